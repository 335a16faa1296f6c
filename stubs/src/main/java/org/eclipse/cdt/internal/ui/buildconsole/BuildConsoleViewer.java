package org.eclipse.cdt.internal.ui.buildconsole;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Stand-in for CDT's Build Console viewer: a read-only text viewer on the console's document.
 */
public class BuildConsoleViewer extends TextViewer {

	public BuildConsoleViewer(Composite parent) {
		super(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
		setEditable(false);
		getTextWidget().setFont(JFaceResources.getTextFont());
	}
}
