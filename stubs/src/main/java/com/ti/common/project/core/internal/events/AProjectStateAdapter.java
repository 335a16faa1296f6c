package com.ti.common.project.core.internal.events;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.runtime.CoreException;

/**
 * Stand-in for the vendor IDE's project state listener that ignores every event.
 */
public abstract class AProjectStateAdapter implements IProjectStateListener {

	@Override
	public void onProjectBuild_Post(ICProjectDescription project, int buildKind) throws CoreException {
	}

	@Override
	public void onActiveConfigurationChanged(ICProjectDescription project, ICConfigurationDescription newActiveConfiguration,
			ICConfigurationDescription previousActiveConfiguration) throws CoreException {
	}
}
