package com.ti.ccstudio.project.ui.views.internal.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.project.ui.views.internal.UI;


import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.console.IConsoleConstants;
import org.junit.After;
import org.junit.Test;

/**
 * The Build Console guard: while the Console view is open, a Build Console page whose text passes 30000
 * characters, or whose project's longest build command passes 3000 characters, does not wrap its lines; the
 * user's "wrap lines" preference is restored when the view closes.
 */
public class ConsoleViewDecoratorTest {

	private static final IPreferenceStore PREFS = CUIPlugin.getDefault().getPreferenceStore();
	private static final String MAIN_C = "int main(void) { return 0; }\n"; //$NON-NLS-1$

	/** Turns wrapping on and opens the Console view: the guard remembers the preference and turns it off. */
	private static IViewPart openConsoleView() {
		PREFS.setValue(CUIPlugin.PREF_BUILDCONSOLE_WRAP_LINES, true);
		IViewPart view = UI.showView(IConsoleConstants.ID_CONSOLE_VIEW, null);
		assertFalse(PREFS.getBoolean(CUIPlugin.PREF_BUILDCONSOLE_WRAP_LINES));
		return view;
	}

	/** Creates a project of the stand-in model with the files (name, text, ...) and waits for its first build. */
	private static void build(String name, String... files) throws Exception {
		IProject project = UI.createProject(name, new String[0], files);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		if (!project.getFile("Debug/" + name + ".out").exists()) { //$NON-NLS-1$ //$NON-NLS-2$
			project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null); // autobuild is off
		}
	}

	/** The Build Console page's text length and word wrap, once the console's pending changes are applied. */
	private static String state() {
		return UI.sync(() -> {
			StyledText text = (StyledText) ConsolePageTracker.pages.iterator().next().getControl();
			return (text.getCharCount() > 30000 ? "long" : "short") + " text, wrap " + (text.getWordWrap() ? "on" : "off"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		});
	}

	@After
	public void closeConsoleViewAndDeleteProjects() throws Exception {
		UI.run(() -> {
			IViewPart view = UI.page().findView(IConsoleConstants.ID_CONSOLE_VIEW);
			if (view != null) {
				UI.page().hideView(view);
			}
		});
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.getName().startsWith("console_")) { //$NON-NLS-1$
				project.delete(true, true, null);
			}
		}
	}

	@Test
	public void longOutputTurnsWrappingOffAShortBuildGetsItBack() throws Exception {
		IViewPart view = openConsoleView();
		UI.run(() -> UI.page().hideView(view));
		assertTrue(PREFS.getBoolean(CUIPlugin.PREF_BUILDCONSOLE_WRAP_LINES)); // restored when the view closes
		openConsoleView();
		StringBuilder source = new StringBuilder(MAIN_C);
		for (int i = 0; i < 400; i++) {
			source.append("#warning one line of a long build output\n"); //$NON-NLS-1$
		}
		build("console_long_output", "main.c", source.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("long text, wrap off", state()); //$NON-NLS-1$
		build("console_short", "main.c", MAIN_C); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("short text, wrap on", state()); //$NON-NLS-1$
		assertTrue(PREFS.getBoolean(CUIPlugin.PREF_BUILDCONSOLE_WRAP_LINES));
	}

	@Test
	public void aLongBuildCommandAloneTurnsWrappingOff() throws Exception {
		openConsoleView();
		// 13 objects of 240-character names: the link command passes 3000 characters, the output stays short
		String[] files = new String[26];
		for (int i = 0; i < 13; i++) {
			files[2 * i] = "f" + i + "x".repeat(238) + ".c"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			files[2 * i + 1] = i == 0 ? MAIN_C : "int f" + i + "(void) { return " + i + "; }\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// its first build, with the view open: the length counts as the commands are written
		build("console_long_command", files); //$NON-NLS-1$
		assertEquals("short text, wrap off", state()); //$NON-NLS-1$
	}
}
