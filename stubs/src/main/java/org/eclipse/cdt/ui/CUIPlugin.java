package org.eclipse.cdt.ui;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Stand-in for the CDT UI plug-in: its preference store (instance scope of "org.eclipse.cdt.ui").
 */
public class CUIPlugin {

	/** Whether the Build Console wraps its lines. */
	public static final String PREF_BUILDCONSOLE_WRAP_LINES = "buildConsoleWrapLines"; //$NON-NLS-1$

	private static final CUIPlugin plugin = new CUIPlugin();

	private ScopedPreferenceStore preferenceStore;

	public static CUIPlugin getDefault() {
		return plugin;
	}

	public synchronized IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.eclipse.cdt.ui"); //$NON-NLS-1$
			// The Build Console guard of the project views exists because the host wraps lines unless told not to
			preferenceStore.setDefault(PREF_BUILDCONSOLE_WRAP_LINES, true);
		}
		return preferenceStore;
	}

	/** Saves the store, as the host plug-in does when it stops. */
	public synchronized void savePreferenceStore() throws IOException {
		if (preferenceStore != null) {
			preferenceStore.save();
		}
	}
}
