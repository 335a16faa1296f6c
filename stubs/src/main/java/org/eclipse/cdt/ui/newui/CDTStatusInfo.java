package org.eclipse.cdt.ui.newui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Stand-in for CDT's status used by dialog validators.
 */
public class CDTStatusInfo extends Status {

	/** An OK status. */
	public CDTStatusInfo() {
		this(IStatus.OK, ""); //$NON-NLS-1$
	}

	public CDTStatusInfo(int severity, String message) {
		super(severity, "org.eclipse.cdt.ui", message); //$NON-NLS-1$
	}
}
