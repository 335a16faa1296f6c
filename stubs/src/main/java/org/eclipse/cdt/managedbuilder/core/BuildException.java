package org.eclipse.cdt.managedbuilder.core;

/**
 * Stand-in for CDT managed build's exception for a build setting that cannot be changed.
 */
public class BuildException extends Exception {

	private static final long serialVersionUID = 1L;

	public BuildException(String message) {
		super(message);
	}
}
