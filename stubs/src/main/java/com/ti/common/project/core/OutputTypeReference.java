package com.ti.common.project.core;

/**
 * Stand-in for the vendor IDE's reference to a project's output type.
 */
public class OutputTypeReference {

	private final OutputType type;

	public OutputTypeReference(OutputType type) {
		this.type = type;
	}

	/** Whether the referenced output type is the given type (the stand-in has no type hierarchy). */
	public boolean isSubTypeOf(OutputType other) {
		return type == other;
	}
}
