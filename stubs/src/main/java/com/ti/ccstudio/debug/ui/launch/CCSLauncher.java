package com.ti.ccstudio.debug.ui.launch;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILog;

/**
 * Stand-in for the vendor IDE's debugger launcher. There is no debugger or device here: a launch request
 * is only recorded in the workbench log.
 */
public class CCSLauncher {

	public static void launch(IProject project, IFile program, String mode) {
		ILog.of(CCSLauncher.class).info("Launch request (" + mode + "): " + program.getFullPath() + " of project " + project.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
