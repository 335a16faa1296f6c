package org.eclipse.cdt.managedbuilder.buildmodel;

/**
 * Stand-in for CDT managed build's build resource (a file that a build step reads or writes).
 */
public interface IBuildResource {

	/** The step that produces this resource, or {@code null} for a source. */
	IBuildStep getProducerStep();
}
