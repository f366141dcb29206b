# Stand-in do servidor de storage. Monta, para cada ambiente do config.json, a pasta de onde o Installer
# e o Launcher baixam os arquivos (<appAcronym>.ico, launcher.jar, app.jar, parameters.json, app.jar.md5 e
# parameters.json.md5) e a serve por HTTP em localhost com "python3 -m http.server".
# Uso, depois de "mvn package": python3 stubs/storage.py [PASTA]  (padrão: target/storage)
import hashlib
import json
import os
import shutil
import subprocess
import sys
import tempfile
from urllib.parse import urlparse

stubs = os.path.dirname(os.path.abspath(__file__))
project = os.path.dirname(stubs)
root = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(project, 'target', 'storage'))
with open(os.path.join(project, 'src', 'main', 'resources', 'config.json')) as f:
    config = json.load(f)

# app.jar: o stand-in da aplicação (stubs/app/App.java)
build = tempfile.mkdtemp()
subprocess.run(['javac', '--release', '11', '-d', build, os.path.join(stubs, 'app', 'App.java')], check=True)
app_jar = os.path.join(build, 'app.jar')
subprocess.run(['jar', '--create', '--file', app_jar, '--main-class', 'App', '-C', build, 'App.class'], check=True)

for environment in config['environments']:
    url = urlparse(environment['storageUrl'])
    folder = os.path.join(root, url.path.strip('/'))
    os.makedirs(folder, exist_ok=True)
    shutil.copy(os.path.join(stubs, 'app.ico'), os.path.join(folder, config['appAcronym'] + '.ico'))
    shutil.copy(os.path.join(project, 'target', 'launcher.jar'), folder)
    shutil.copy(app_jar, folder)
    parameters = {
        'protocolVersion': '5',
        'wrongProtocolVersionMessage': 'Esta versão do launcher não é mais suportada: reinstale a aplicação.',
        'environments': {environment['acronym']: ['--ambiente=_LAUNCHER_ENV_', '--launcher=_LAUNCHER_VERSION_']},
    }
    with open(os.path.join(folder, 'parameters.json'), 'w', encoding='utf-8') as f:
        json.dump(parameters, f, ensure_ascii=False, indent=4)
    # O Launcher compara o corpo inteiro do .md5: apenas o MD5 em hexadecimal minúsculo
    for name in ('app.jar', 'parameters.json'):
        with open(os.path.join(folder, name), 'rb') as f:
            md5 = hashlib.md5(f.read()).hexdigest()
        with open(os.path.join(folder, name + '.md5'), 'w') as f:
            f.write(md5)

print('Storage em ' + root + ', servido em http://' + url.netloc + '/', flush=True)
os.execvp(sys.executable, [sys.executable, '-m', 'http.server', str(url.port), '--bind', '127.0.0.1',
                           '--directory', root])
