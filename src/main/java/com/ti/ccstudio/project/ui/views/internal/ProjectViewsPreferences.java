/*
 * Reads this plug-in's string preferences through the platform preferences service, returning null
 * when none is found. Writes go to a preference node that is fetched from the plug-in once and
 * cached, and a null value removes the key.
 */
package com.ti.ccstudio.project.ui.views.internal;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public abstract class ProjectViewsPreferences
{
	public static String get(String key)
	{
		return Platform.getPreferencesService().getString(ProjectViewsPlugin.PLUGIN_ID, key, null, null);
	}

	public static void set(String key, String value)
	{
		if (value == null) {
			getStore().remove(key);
		}
		else {
			getStore().put(key, value);
		}
	}

	private static IEclipsePreferences store;

	private static synchronized IEclipsePreferences getStore()
	{
		if (store == null) {
			store = ProjectViewsPlugin.getDefault().getPreferences();
		}

		return store;
	}
}
