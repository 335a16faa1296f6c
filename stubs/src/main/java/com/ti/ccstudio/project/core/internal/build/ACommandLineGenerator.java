package com.ti.ccstudio.project.core.internal.build;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Stand-in for the vendor IDE's build command line generator: keeps the length of the longest command
 * of a project's last build (recorded by the stand-in builder as each command is formed, so while a build
 * runs, its longest so far) as a persistent project property.
 */
public abstract class ACommandLineGenerator {

	private static final QualifiedName MAX_COMMAND_LENGTH = new QualifiedName("com.ti.ccstudio.host.stubs", "maxCommandLength"); //$NON-NLS-1$ //$NON-NLS-2$

	/** The length of the longest command of the project's last build; 0 if unknown. */
	public static int getMaxCommandLengthProperty(IProject project) {
		try {
			String length = project == null ? null : project.getPersistentProperty(MAX_COMMAND_LENGTH);
			return length == null ? 0 : Integer.parseInt(length);
		} catch (CoreException e) {
			return 0;
		}
	}

	public static void setMaxCommandLengthProperty(IProject project, int length) throws CoreException {
		project.setPersistentProperty(MAX_COMMAND_LENGTH, Integer.toString(length));
	}
}
