package obritix.javautils.launcher;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formatador dos logs do Installer e do Launcher: uma linha por registro, com
 * data e hora, nível e mensagem
 */
class LoggerFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		return String.format("%1$tF %1$tT %2$s %3$s%n", new Date(record.getMillis()), record.getLevel().getName(),
				formatMessage(record));
	}

}
