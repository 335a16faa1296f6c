package org.eclipse.cdt.core.settings.model;

/**
 * Stand-in for CDT's build configuration description.
 */
public interface ICConfigurationDescription {
}
