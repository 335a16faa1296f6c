package com.ti.ccstudio.ui.internal.decorations;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Stand-in for the vendor IDE's decoration delegate: a contribution to the
 * {@code com.ti.ccstudio.host.stubs.decorationDelegates} extension point that is told when a
 * workbench part opens or closes, in any workbench window (see {@link DecorationDelegateManager}).
 */
public abstract class DecorationDelegate {

	/** Called when the part has opened, or was already open when the workbench started. */
	public abstract void handlePartOpened(IWorkbenchPart part);

	/** Called when the part has closed. */
	public abstract void handlePartClosed(IWorkbenchPart part);
}
