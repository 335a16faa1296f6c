package com.ti.common.project.core;

/**
 * Stand-in for the vendor IDE's project output types.
 */
public enum OutputType {
	EXECUTABLE, LIBRARY
}
