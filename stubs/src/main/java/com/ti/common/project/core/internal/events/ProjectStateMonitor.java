package com.ti.common.project.core.internal.events;

import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.ui.PlatformUI;

/**
 * Stand-in for the vendor IDE's project state monitor: tells its listeners when a project was built
 * (by the stand-in builder) and when its active configuration changed (through the stand-in model).
 * While the workbench runs, listeners are called later on the UI thread (the views look up their context
 * project there), else at once.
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
		dispatch(listener -> listener.onProjectBuild_Post(describe(project), buildKind));
	}

	/** Tells the listeners that the project's active configuration changed. */
	public void fireActiveConfigurationChanged(IProject project, ICConfigurationDescription newActive,
			ICConfigurationDescription previousActive) {
		dispatch(listener -> listener.onActiveConfigurationChanged(describe(project), newActive, previousActive));
	}

	/** An event: what it calls on a listener. */
	private interface Event {

		void send(IProjectStateListener listener) throws CoreException;
	}

	private void dispatch(Event event) {
		Runnable sendToAll = () -> {
			for (IProjectStateListener listener : listeners) {
				try {
					event.send(listener);
				} catch (CoreException | RuntimeException e) {
					ILog.of(ProjectStateMonitor.class).error(e.getMessage(), e);
				}
			}
		};
		if (PlatformUI.isWorkbenchRunning()) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(sendToAll);
		} else {
			sendToAll.run();
		}
	}

	private static ICProjectDescription describe(IProject project) {
		return () -> project;
	}
}
