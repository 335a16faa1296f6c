package com.ti.ccstudio.project.ui.views.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the project views plug-in.
 */
public class ProjectViewsPlugin extends AbstractUIPlugin
{
	public static final String PLUGIN_ID = "com.ti.ccstudio.project.ui.views"; //$NON-NLS-1$

	private static ProjectViewsPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static ProjectViewsPlugin getDefault() {
		return plugin;
	}

	/**
	 * @return the instance-scope preferences of this plug-in
	 */
	public IEclipsePreferences getPreferences() {
		return InstanceScope.INSTANCE.getNode(PLUGIN_ID);
	}

	/**
	 * @param path the plug-in relative path of an image file
	 * @return the image descriptor, or the missing-image descriptor when there is no such file
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		ImageDescriptor descriptor = imageDescriptorFromPlugin(PLUGIN_ID, path);
		return (descriptor != null) ? descriptor : ImageDescriptor.getMissingImageDescriptor();
	}

	public static void log(Throwable t) {
		plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, t.getMessage(), t));
	}
}
