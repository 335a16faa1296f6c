package org.eclipse.cdt.managedbuilder.core;

/**
 * Stand-in for CDT managed build's tool option.
 */
public interface IOption {

	String getName();

	/** The option's command, e.g. "--opt_level". */
	String getCommand();

	String getToolTip();

	/** The names of the values an enumerated option can take (empty for a free-text option). */
	String[] getApplicableValues();

	/** The current value in its configuration. */
	String getValue();
}
