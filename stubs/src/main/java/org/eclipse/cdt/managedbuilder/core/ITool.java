package org.eclipse.cdt.managedbuilder.core;

/**
 * Stand-in for CDT managed build's tool (compiler, linker) of a tool chain.
 */
public interface ITool {
}
