package org.eclipse.cdt.internal.ui.buildconsole;

import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Stand-in for CDT's Build Console "Word Wrap" action: a check action that switches the viewer's
 * word wrap. It starts from the {@link CUIPlugin#PREF_BUILDCONSOLE_WRAP_LINES} preference, follows
 * it when it changes, and sets it when the user switches it.
 */
public class WrapLinesAction extends Action implements IPropertyChangeListener {

	private final BuildConsoleViewer fViewer;
	private final IPreferenceStore fStore = CUIPlugin.getDefault().getPreferenceStore();

	public WrapLinesAction(BuildConsoleViewer viewer) {
		super("Word Wrap", AS_CHECK_BOX); //$NON-NLS-1$
		setToolTipText("Word Wrap"); //$NON-NLS-1$
		fViewer = viewer;
		setChecked(fStore.getBoolean(CUIPlugin.PREF_BUILDCONSOLE_WRAP_LINES));
		fStore.addPropertyChangeListener(this);
	}

	/** Checks or unchecks the action and sets the viewer's word wrap to match. */
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		fViewer.getTextWidget().setWordWrap(checked);
	}

	/** The user's choice is the preference, which the Build Console pages follow. */
	@Override
	public void run() {
		fStore.setValue(CUIPlugin.PREF_BUILDCONSOLE_WRAP_LINES, isChecked());
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (CUIPlugin.PREF_BUILDCONSOLE_WRAP_LINES.equals(event.getProperty())) {
			setChecked(fStore.getBoolean(CUIPlugin.PREF_BUILDCONSOLE_WRAP_LINES));
		}
	}

	public void dispose() {
		fStore.removePropertyChangeListener(this);
	}
}
