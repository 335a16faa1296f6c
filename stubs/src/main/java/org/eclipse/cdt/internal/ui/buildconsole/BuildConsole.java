package org.eclipse.cdt.internal.ui.buildconsole;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.AbstractConsole;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.part.IPageBookViewPage;

/**
 * Stand-in for CDT's Build Console: the console in the Console view that a build writes to.
 * Its text lives in one document, changed on the UI thread only.
 */
public class BuildConsole extends AbstractConsole {

	private static final String NAME = "Build Console"; //$NON-NLS-1$
	private static BuildConsole console;

	private final IDocument document = new Document();
	private IProject project;

	private BuildConsole() {
		super(NAME, null);
	}

	/** Starts the output of a build of the given project: clears the console and makes it show that project. */
	public static void startBuild(IProject project) {
		if (PlatformUI.getWorkbench().getDisplay().isDisposed()) {
			return; // an autobuild after the workbench closed
		}
		final BuildConsole console = getConsole();
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			console.project = project;
			console.setName(NAME + " [" + project.getName() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
			console.document.set(""); //$NON-NLS-1$
		});
	}

	/** Appends text (a command or its output) to the console. */
	public static void write(String text) {
		if (PlatformUI.getWorkbench().getDisplay().isDisposed()) {
			return;
		}
		final BuildConsole console = getConsole();
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			try {
				console.document.replace(console.document.getLength(), 0, text);
			} catch (BadLocationException e) {
				// The end of the document is always a valid location
			}
		});
	}

	/** The Build Console, added to the console manager on first use. */
	private static synchronized BuildConsole getConsole() {
		if (console == null) {
			console = new BuildConsole();
			ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
		}
		return console;
	}

	IDocument getDocument() {
		return document;
	}

	IProject getProject() {
		return project;
	}

	@Override
	public IPageBookViewPage createPage(IConsoleView view) {
		return new BuildConsolePage(this);
	}
}
