package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;

/**
 * Stand-in for CDT's project description: the project whose build settings changed or were built.
 */
public interface ICProjectDescription {

	IProject getProject();
}
