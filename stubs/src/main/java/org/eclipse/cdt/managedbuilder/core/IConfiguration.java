package org.eclipse.cdt.managedbuilder.core;

/**
 * Stand-in for CDT managed build's build configuration.
 */
public interface IConfiguration {

	String getName();

	/** Name of the build artifact, without its extension. */
	String getArtifactName();

	IToolChain getToolChain();

	IManagedProject getManagedProject();
}
