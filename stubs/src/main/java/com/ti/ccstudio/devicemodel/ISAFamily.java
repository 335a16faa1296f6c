package com.ti.ccstudio.devicemodel;

/**
 * Stand-in for the vendor IDE's device model ISA family (e.g. ARM, MSP430, C2000): just its name.
 */
public class ISAFamily {

	private final String name;

	public ISAFamily(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
