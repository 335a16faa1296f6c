package com.ti.common.ui.util;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Stand-in for the vendor IDE's common UI utilities.
 */
public class CommonUIUtil {

	/** Adds an empty label to a grid-layout composite, as a spacer row across all its columns. */
	public static Control createSpace(Composite parent) {
		Label space = new Label(parent, SWT.NONE);
		GridData gridData = new GridData();
		gridData.horizontalSpan = ((GridLayout) parent.getLayout()).numColumns;
		space.setLayoutData(gridData);
		return space;
	}

	/** The width hint of a dialog button: the standard button width, or wider if its label needs it. */
	public static int computeWidthHint(Button button) {
		GC gc = new GC(button);
		gc.setFont(button.getFont());
		int widthHint = Dialog.convertHorizontalDLUsToPixels(gc.getFontMetrics(), IDialogConstants.BUTTON_WIDTH);
		gc.dispose();
		return Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
	}

	/** The shell of the active workbench window, or of the first one if none is active. */
	public static Shell getActiveShell() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		}
		return window == null ? null : window.getShell();
	}
}
