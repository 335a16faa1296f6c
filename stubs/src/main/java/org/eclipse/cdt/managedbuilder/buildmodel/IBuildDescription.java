package org.eclipse.cdt.managedbuilder.buildmodel;

import org.eclipse.core.runtime.IPath;

/**
 * Stand-in for CDT managed build's build description: the steps and resources of a configuration's build.
 */
public interface IBuildDescription {

	/** The build resource at the given file-system location, or {@code null}. */
	IBuildResource getBuildResource(IPath location);
}
