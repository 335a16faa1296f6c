package com.ti.common.project.core;

import com.ti.common.core.ICommonTypes;

/**
 * Stand-in for the vendor IDE's codegen tool version: a dotted number and the tool chain it belongs to.
 */
public class Version {

	/** Tool chain of the codegen tools, or {@code null} if not known. */
	public final ICommonTypes.ToolChain toolChain;

	private final int[] numbers;

	/**
	 * @param toolChain tool chain of the codegen tools, or {@code null}
	 * @param text dotted version such as "2.0" or "20.2.7.LTS"; the first part that is not a number ends it
	 */
	public Version(ICommonTypes.ToolChain toolChain, String text) {
		this.toolChain = toolChain;
		String[] parts = text.trim().split("\\."); //$NON-NLS-1$
		int count = 0;
		int[] parsed = new int[parts.length];
		for (String part : parts) {
			try {
				parsed[count] = Integer.parseInt(part);
			} catch (NumberFormatException e) {
				break;
			}
			count++;
		}
		numbers = java.util.Arrays.copyOf(parsed, count);
	}

	/** Parses a dotted version of no particular tool chain. */
	public static Version parse(String text) {
		return new Version(null, text);
	}

	/** Whether this version is numerically lower than the other one (missing parts count as 0). */
	public boolean isOlderThan(Version other) {
		for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
			int a = i < numbers.length ? numbers[i] : 0;
			int b = i < other.numbers.length ? other.numbers[i] : 0;
			if (a != b) {
				return a < b;
			}
		}
		return false;
	}
}
