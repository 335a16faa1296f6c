package org.eclipse.cdt.managedbuilder.buildmodel;

/**
 * Stand-in for CDT managed build's build step (e.g. one compile command).
 */
public interface IBuildStep {

	IBuildResource[] getInputResources();
}
