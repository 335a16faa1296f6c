package com.ti.ccstudio.project.ui.internal;

import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Stand-in for the vendor IDE's project UI plug-in; it is the activator of the stand-in bundle, and its
 * preference store is the bundle's instance-scope store.
 */
public class ProjectUIPlugin extends AbstractUIPlugin {

	private static ProjectUIPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// the host's CDT UI plug-in saves its store when it stops; the stand-in store is saved with this bundle
		CUIPlugin.getDefault().savePreferenceStore();
		plugin = null;
		super.stop(context);
	}

	public static ProjectUIPlugin getDefault() {
		return plugin;
	}
}
