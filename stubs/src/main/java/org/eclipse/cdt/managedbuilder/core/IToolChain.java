package org.eclipse.cdt.managedbuilder.core;

/**
 * Stand-in for CDT managed build's tool chain of a configuration.
 */
public interface IToolChain {

	ITool[] getTools();
}
