package com.ti.common.core;

/**
 * Stand-in for the vendor IDE's common types: the tool chain families a project can build with.
 */
public interface ICommonTypes {

	/** Tool chain family of a project. */
	enum ToolChain {
		TI, TICLANG, GNU
	}
}
