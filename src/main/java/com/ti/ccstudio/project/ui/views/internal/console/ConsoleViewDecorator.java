package com.ti.ccstudio.project.ui.views.internal.console;

import com.ti.ccstudio.project.core.internal.build.ACommandLineGenerator;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsPlugin;
import com.ti.ccstudio.ui.internal.decorations.DecorationDelegate;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.cdt.internal.ui.buildconsole.BuildConsolePage;
import org.eclipse.cdt.internal.ui.buildconsole.BuildConsoleViewer;
import org.eclipse.cdt.internal.ui.buildconsole.WrapLinesAction;
import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.internal.console.ConsoleView;

/**
 * This is a hack to force line-wrapping to be disabled in the Build Console
 * View in case any of the visible pages exceeds certain text size restrictions.
 */
public class ConsoleViewDecorator extends DecorationDelegate {

	/**
	 * The copy key holds the "wrap lines" value as it was when the Console View last opened, so it
	 * can be restored later.
	 */
	private static final String
			PREF__WRAP_LINES__ORIG = "buildConsoleWrapLines",
			PREF__WRAP_LINES__COPY = PREF__WRAP_LINES__ORIG + "_COPY";
	private static final IPreferenceStore PREFS = CUIPlugin.getDefault().getPreferenceStore();
	/** The text length threshold in character count. */
	private static final int TEXT_LENGTH_THRESHOLD = 30000;
	/** The maximum length a command used to build a project is allowed to have on this Console. */
	private static final int COMMAND_LENGTH_THRESHOLD = 3000;
	/** The Console Views open now; only the first to open and the last to close touch the copy. */
	private static int openConsoleViews;

	@Override
	public void handlePartOpened(IWorkbenchPart part) {
		if (!(part instanceof ConsoleView) || (openConsoleViews++ > 0))
			return;
		// Remember the current value, then disable line-wrapping if it is enabled
		PREFS.setValue(PREF__WRAP_LINES__COPY, PREFS.getBoolean(PREF__WRAP_LINES__ORIG));
		// The copy is written before wrapping is forced off, so the original choice is never lost.
		if (PREFS.getBoolean(PREF__WRAP_LINES__ORIG)) {
			PREFS.setValue(PREF__WRAP_LINES__ORIG, false);
		}
	}

	@Override
	public void handlePartClosed(IWorkbenchPart part) {
		// Wrapping is turned back on only if it was on at open time and is still off now.
		if (!(part instanceof ConsoleView) || (--openConsoleViews > 0))
			return;
		// Restore the original value of the "wrap lines" preference
		if (PREFS.getBoolean(PREF__WRAP_LINES__COPY) &&
				!(PREFS.getBoolean(PREF__WRAP_LINES__ORIG))) {
			PREFS.setValue(PREF__WRAP_LINES__ORIG, true);
		}
	}

	public static void handlePageOpened(final BuildConsolePage page) {
		try {
			// This reads a private CDT field by name. If the field is missing, the exception is
			// logged and no listener is attached.
			Field fViewer = BuildConsolePage.class.getDeclaredField("fViewer");
			fViewer.setAccessible(true);
			BuildConsoleViewer viewer = (BuildConsoleViewer) fViewer.get(page);
			viewer.addTextListener(new ITextListener() {
				@Override
				public void textChanged(TextEvent event) {
					boolean shouldDisableLineWrapping = false;
					// Each change on any page re-checks every tracked page. A page over either
					// threshold loses wrapping. The others get it back if the user had it on.
					for (BuildConsolePage page : ConsolePageTracker.pages) {
						if ((getTextLength(page) > TEXT_LENGTH_THRESHOLD) ||
								(ACommandLineGenerator.getMaxCommandLengthProperty(
										getProject(page)) > COMMAND_LENGTH_THRESHOLD)) {
							shouldDisableLineWrapping = true;
							// Disable line-wrapping now if it is enabled
							setLineWrappingEnabled(page, false);
						} else if (PREFS.getBoolean(PREF__WRAP_LINES__COPY) ||
								PREFS.getBoolean(PREF__WRAP_LINES__ORIG)) {
							setLineWrappingEnabled(page, true);
						}
					}
					// Restore the original value of the "wrap lines" preference
					if (!shouldDisableLineWrapping &&
							PREFS.getBoolean(PREF__WRAP_LINES__COPY) &&
							!(PREFS.getBoolean(PREF__WRAP_LINES__ORIG))) {
						PREFS.setValue(PREF__WRAP_LINES__ORIG, true);
					}
				}
			});
		} catch (Exception x) {
			ProjectViewsPlugin.log(x);
		}
	}

	private static int getTextLength(BuildConsolePage page) {
		int textLength = 0;
		Control control = page.getControl();
		// Pages whose control is not a StyledText count as length 0, so the text threshold never
		// triggers for them.
		if (control instanceof StyledText) {
			textLength = ((StyledText) control).getCharCount();
		}
		return textLength;
	}

	private static IProject getProject(BuildConsolePage page) {
		try {
			Method method = BuildConsolePage.class.getDeclaredMethod("getProject");
			method.setAccessible(true);
			return (IProject) method.invoke(page);
		} catch (Exception x) {
			ProjectViewsPlugin.log(x);
			return null;
		}
	}

	private static void setLineWrappingEnabled(BuildConsolePage page, boolean enabled) {
		try {
			Field fWrapAction = BuildConsolePage.class.getDeclaredField("fWrapAction");
			fWrapAction.setAccessible(true);
			WrapLinesAction action = (WrapLinesAction) fWrapAction.get(page);
			// A missing action is left alone, and the state is set only when it actually changes.
			if ((action != null) && (action.isChecked() != enabled)) {
				action.setChecked(enabled);
			}
		} catch (Exception x) {
			ProjectViewsPlugin.log(x);
		}
	}

}
