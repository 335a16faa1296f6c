package com.ti.common.ui.internal;

/**
 * Stand-in for the vendor IDE's common UI messages.
 */
public class CommonUIMessages {

	public static String btnBrowse_label = "Browse..."; //$NON-NLS-1$

	public static String btnExpandAll_label = "Expand All"; //$NON-NLS-1$

	public static String btnCollapseAll_label = "Collapse All"; //$NON-NLS-1$
}
