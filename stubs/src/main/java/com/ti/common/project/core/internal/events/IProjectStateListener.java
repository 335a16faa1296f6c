package com.ti.common.project.core.internal.events;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.runtime.CoreException;

/**
 * Stand-in for the vendor IDE's listener of project state events.
 */
public interface IProjectStateListener {

	/** Called after a build of the project. */
	void onProjectBuild_Post(ICProjectDescription project, int buildKind) throws CoreException;

	/** Called after the project's active build configuration changed. */
	void onActiveConfigurationChanged(ICProjectDescription project, ICConfigurationDescription newActiveConfiguration,
			ICConfigurationDescription previousActiveConfiguration) throws CoreException;
}
