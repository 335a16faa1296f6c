package org.eclipse.cdt.managedbuilder.core;

/**
 * Stand-in for CDT managed build's project (the owner of the build configurations).
 */
public interface IManagedProject {
}
