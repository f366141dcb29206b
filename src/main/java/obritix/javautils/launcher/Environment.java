/*
 * A named deployment target with a storage base URL whose identity is its acronym alone: equal
 * acronyms mean equal objects and equal hashes, even when the names or URLs differ.
 */
package obritix.javautils.launcher;

import java.util.Objects;

public class Environment {

	public final String name;
	public final String acronym;
	public final String storageUrl;

	public Environment(String acronym, String name, String storageUrl) {
		this.name = name;
		this.acronym = acronym;
		if (!storageUrl.endsWith("/")) {
			storageUrl += '/';
		}
		this.storageUrl = storageUrl;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		Environment that = (Environment) o;
		return acronym.equals(that.acronym);
	}

	@Override
	public int hashCode() {
		return Objects.hash(acronym);
	}

	@Override
	public String toString() {
		return name + " (" + acronym + ")";
	}
}
