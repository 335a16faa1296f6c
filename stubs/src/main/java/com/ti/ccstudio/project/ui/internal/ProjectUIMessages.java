package com.ti.ccstudio.project.ui.internal;

/**
 * Stand-in for the vendor IDE's project UI messages.
 */
public class ProjectUIMessages {

	public static String MessageBox_infoTitle = "Information"; //$NON-NLS-1$

	public static String MessageBox_doNotShowAgain = "Do not show this message again"; //$NON-NLS-1$
}
