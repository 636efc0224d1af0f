package com.ixravio.management.util;

import java.util.Objects;

/**
 * Key of one group of repeated messages, as used by
 * {@link com.ixravio.management.logging.RepetitiveLogger}. Two groups with the same name are equal.
 */
public final class Group {
	private final String name;

	/**
	 * @param name the name of the group
	 */
	public Group(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Group && Objects.equals(name, ((Group) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
