package com.ti.common.project.core.internal.events;

import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;

/**
 * Stand-in for the vendor IDE's project state monitor: tells its listeners when a project was built
 * (by the stand-in builder) and when its active configuration changed (through the stand-in model).
 * Listeners are called on the thread that caused the event.
 */
public class ProjectStateMonitor {

	public static final ProjectStateMonitor INSTANCE = new ProjectStateMonitor();

	private final CopyOnWriteArrayList<IProjectStateListener> listeners = new CopyOnWriteArrayList<IProjectStateListener>();

	public void addListener(IProjectStateListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(IProjectStateListener listener) {
		listeners.remove(listener);
	}

	/** Tells the listeners that the project was built. */
	public void fireProjectBuildPost(final IProject project, int buildKind) {
		for (IProjectStateListener listener : listeners) {
			try {
				listener.onProjectBuild_Post(describe(project), buildKind);
			} catch (CoreException | RuntimeException e) {
				ILog.of(ProjectStateMonitor.class).error(e.getMessage(), e);
			}
		}
	}

	/** Tells the listeners that the project's active configuration changed. */
	public void fireActiveConfigurationChanged(IProject project, ICConfigurationDescription newActive,
			ICConfigurationDescription previousActive) {
		for (IProjectStateListener listener : listeners) {
			try {
				listener.onActiveConfigurationChanged(describe(project), newActive, previousActive);
			} catch (CoreException | RuntimeException e) {
				ILog.of(ProjectStateMonitor.class).error(e.getMessage(), e);
			}
		}
	}

	private static ICProjectDescription describe(final IProject project) {
		return new ICProjectDescription() {
			@Override
			public IProject getProject() {
				return project;
			}
		};
	}
}
