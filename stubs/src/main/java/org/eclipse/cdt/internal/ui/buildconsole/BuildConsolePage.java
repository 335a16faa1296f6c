package org.eclipse.cdt.internal.ui.buildconsole;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.part.Page;

/**
 * Stand-in for CDT's Build Console page: the Build Console's text in a viewer, with the wrap-lines
 * action in the page's tool bar.
 */
public class BuildConsolePage extends Page {

	private final BuildConsole fConsole;
	private BuildConsoleViewer fViewer;
	private WrapLinesAction fWrapAction;

	BuildConsolePage(BuildConsole console) {
		fConsole = console;
	}

	@Override
	public void createControl(Composite parent) {
		fViewer = new BuildConsoleViewer(parent);
		fViewer.setDocument(fConsole.getDocument());
		fWrapAction = new WrapLinesAction(fViewer);
		getSite().getActionBars().getToolBarManager().add(fWrapAction);
	}

	@Override
	public Control getControl() {
		return fViewer.getControl();
	}

	@Override
	public void setFocus() {
		fViewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		fWrapAction.dispose();
		super.dispose();
	}

	/** The project of the build whose output the page shows. */
	private IProject getProject() {
		return fConsole.getProject();
	}
}
