package com.ti.ccstudio.project.ui.views.internal;

import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.ccstudio.project.ui.views.internal.stackusage.StackUsageView;
import com.ti.ccstudio.project.ui.views.internal.widgets.GraphPalette;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.internal.events.IProjectStateListener;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

/**
 * Base for project views that show one context project and refresh when the workbench selection
 * changes, after a build, or when the active configuration changes. Subclasses build the content
 * and decide what to show or hide.
 */
public abstract class BaseProjectView extends ViewPart
{
	protected Control                       control;
	protected Composite                     cmpStart;
	protected IProject                      contextProject;
	protected IProject                      prevContextProject;
	protected boolean                       isDisposed;

	@Override
	public final void createPartControl(Composite parent)
	{
	    GridLayout gl = new GridLayout();
	    gl.marginWidth = 0;
	    gl.marginHeight = 0;
	    gl.verticalSpacing = 0;
        parent.setLayout(gl);

	    // The startup screen is created before the subclass content, so it sits first in the
	    // parent's grid. It starts excluded and hidden until showStartupScreen(true) is called.
	    cmpStart = new Composite(parent, SWT.NONE);
        GridData gdCmpStart = new GridData (SWT.FILL, SWT.FILL, true, true);
        gdCmpStart.exclude = true;
        cmpStart.setLayoutData(gdCmpStart);
        cmpStart.setLayout(new GridLayout());
        cmpStart.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        cmpStart.setVisible(false);

        // The returned control must be non-null and use GridData layout data, because setFocus and
        // showStartupScreen depend on both.
        control = doCreatePartControl(parent);

		IWorkbenchWindow ww = getSite().getWorkbenchWindow();
		if (ww != null) {
			ww.getSelectionService().addSelectionListener(selectionListener);
		}

		ProjectStateMonitor.INSTANCE.addListener(projectListener);

		// Actions are created before the first updateView so that doUpdateActions can see them.
		createActions(this.getViewSite().getActionBars());

		updateView();
	}

	@Override
	public void dispose()
	{
	    // Set first so that update runnables still queued by asyncExec return without touching
	    // disposed widgets.
	    isDisposed = true;

		// The finally block makes super.dispose run even if removing a listener throws.
		try {
            ProjectStateMonitor.INSTANCE.removeListener(projectListener);

			IWorkbenchWindow ww = getSite().getWorkbenchWindow();
			if (ww != null) {
				ww.getSelectionService().removeSelectionListener(selectionListener);
			}
		}
		finally {
			super.dispose();
		}
	}

	// ======================================================================

	/**
	 * This method creates and adds all actions (toolbar and menus items) to this view.
	 * <p>
	 * This method is used during the {@linkplain #createPartControl initialization}. Override this method in subclasses
	 * to add actions to the view.
	 * <p>
	 * The default implementation does nothing.
	 *
	 * @param actionBars an object used to populate toolbar and menus
	 *
	 * @see #getViewSite
	 * @see IViewSite#getActionBars
	 */
	protected void createActions(IActionBars actionBars) {
	}

	/**
	 * This method creates the UI for the view.
	 *
	 * @param parent the parent component
	 * @return the control representing this view
	 */
	protected abstract Control doCreatePartControl(Composite parent);

	/**
	 * Updates the view's content. The view is in charge of displaying/hiding its components -- error messages will not
	 * be automatically displayed and the content area of the view will not be automatically hidden.
	 *
	 * @param context the project associated with this view
	 */
	protected abstract void doUpdateView(IProject context);

	/**
	 * Updates the view's actions to reflect the specified project.
	 * <p>
	 * The default implementation does nothing. Override this method in subclasses to update actions.
	 *
	 * @param context the project associated with this view
	 */
	protected void doUpdateActions(IProject context) {
	}

	/**
	 * Clears the context of this view.
	 */
	protected void clearContext() {
		contextProject = null;
	}

	/**
	 * Refresh the view asynchronously.
	 */
	protected final void asyncUpdateView()
	{
		// Can be called from any thread, such as project build callbacks. The update runs later on
		// the UI thread and is skipped if the view has been disposed by then.
		Display.getDefault().asyncExec(new Runnable()
			{
				@Override
				public void run() {
					updateView();
				}
			});
	}

	/**
     * Refresh the view in UI thread.
     */
    protected final void updateView()
    {
        if (isDisposed) {
            return;
        }

        // The project is resolved once so that content, actions and description all reflect the
        // same project.
        IProject project = getContextProject();

        doUpdateView(project);
        doUpdateActions(project);

        if (project != null) {
            // The project name fills argument {0}. A subclass message is appended after ": ", for
            // example "<bound text>: <message>".
            String description = NLS.bind(ProjectViewsMessages.baseProjectView_contentDescription, project.getName());
            String message = doGetContentDescription(project);

            if (message != null) {
                description += ": " + message;  //$NON-NLS-1$
            }

            setContentDescription(description);
        }
        else {
            // With no project, a subclass message replaces the generic select-project prompt.
            String message = doGetContentDescription(project);

            if (message != null) {
                setContentDescription(message);
            }
            else {
                setContentDescription(ProjectViewsMessages.baseProjectView_msg_selectProject);
            }
        }
    }
    /**
     * Refresh the view actions asynchronously.
     */
    protected final void asyncUpdateActions()
    {
        Display.getDefault().asyncExec(new Runnable()
            {
                @Override
                public void run() {
                    updateActions();
                }
            });
    }

    /**
     * Refresh the view actions in UI thread.
     */
    protected final void updateActions()
    {
        if (isDisposed) {
            return;
        }

        IProject project = getContextProject();
        doUpdateActions(project);
    }

	/**
	 * Subclasses can override this method to provide additional information about the view.
	 *
	 * @param context the current project
	 * @return a text describing the view or {@code null}
	 */
	protected String doGetContentDescription(IProject context) {
		return null;
	}

	@Override
	public void setFocus()
	{
	    // Focus goes to whichever of the content or the startup screen is currently shown.
	    if (control.isVisible()) {
	        control.setFocus();
	    }
	    else {
	        cmpStart.setFocus();
	    }
	}

    /**
     * Sets whether to show startup screen or display view content.
     *
     * @param showStartupScreen if {@code true} then startup screen is shown
     *            and view content is hidden; otherwise view content is shown
     *            and startup screen is hidden.
     */
    protected void showStartupScreen(boolean showStartupScreen) {
        // Exactly one of the content control and the startup screen is included and visible. The
        // parent is then laid out again so the excluded one takes no space.
        boolean showGraph = !showStartupScreen;
        ((GridData)control.getLayoutData()).exclude = !showGraph;
        control.setVisible(showGraph);

        ((GridData)cmpStart.getLayoutData()).exclude = !showStartupScreen;
        cmpStart.setVisible(showStartupScreen);

        cmpStart.getParent().layout(true);
    }

    /**
     * Sets the visibility of a startup instruction screen.
     *
     * @param instruction descriptive instruction that is shown in the startup
     *            screen
     * @param showInstruction if {@code true} then the instruction is shown
     */
    protected void showStartupInstruction(Control instruction, boolean showInstruction) {
        ((GridData)instruction.getLayoutData()).exclude = !showInstruction;
        // The instruction must be a child of the startup screen with GridData layout data,
        // otherwise the cast fails.
        instruction.setVisible(showInstruction);
        cmpStart.layout(true);
    }

	/**
	 * Obtains the current active project.
	 *
	 * @return the project object or {@code null}
	 */
	protected IProject getContextProject() {
		// Each call resolves the project again and overwrites the contextProject field as a side
		// effect.
		contextProject = ProjectUIUtils.findContextProject();
		return contextProject;
	}

	/**
	 * Returns the {@link IWorkbenchSiteProgressService} object for this view.
	 *
	 * @return the service object or {@code null}
	 */
	protected IWorkbenchSiteProgressService getProgressService() {
		// May return null, so callers must check before scheduling work.
		return getSite().getService(IWorkbenchSiteProgressService.class);
	}

    /**
     * Interprets a string as a number. If string begins with <b>0x</b> then it is treated as a hexadecimal value;
     * otherwise it is treated as a decimal value.
     *
     * @param s a string to interpret
     * @return a long integer; or 0 if string cannot be interpreted
     */
    protected static long toLong(String s) {
        // For example "0x1F" gives 31 and "42" gives 42. "0X1F", blank text, values outside the
        // long range and "0xFFFFFFFFFFFFFFFF" all give 0, the same as "0". A null string throws
        // NullPointerException, which is not caught.
        try {
            if (s.startsWith("0x")) {  //$NON-NLS-1$
                return Long.parseLong(s.substring(2), 16);
            } else {
                return Long.parseLong(s);
            }
        } catch (NumberFormatException e) {
            // bad long format
        }

        return 0;
    }

	// ======================================================================

	/** A (resource) selection listener that updates the view. */
	private final ISelectionListener selectionListener =
		new ISelectionListener()
		{
			@Override
            public void selectionChanged(IWorkbenchPart part, ISelection selection)
			{
				// Selections made in this view, and selections from parts that are not visible, do
				// not trigger a refresh.
				if ((part == BaseProjectView.this) || (!part.getSite().getPage().isPartVisible(part))) {
					return;
				}
				// Only the exact StackUsageView class is checked, not its subclasses. The projects
				// are compared by reference, and calling getContextProject here also refreshes
				// contextProject, which is stored just below.
				if(StackUsageView.class == BaseProjectView.this.getClass() && prevContextProject==getContextProject())
				{
					return; // the stack usage view is not refreshed while the context project stays the same
				}
				prevContextProject = contextProject;
				// The context is cleared first so that updateView resolves the project again from
				// the new selection.
				clearContext();
				updateView();
			}
		};

	private final IProjectStateListener projectListener =
		new AProjectStateAdapter()
		{
			@Override
            public void onProjectBuild_Post(ICProjectDescription project, int buildKind) throws CoreException
			{
				updateViewIfApplicable(project.getProject());
			}

			@Override
            public void onActiveConfigurationChanged(
                    ICProjectDescription project,
                    ICConfigurationDescription newActiveConfiguration,
                    ICConfigurationDescription previousActiveConfiguration) throws CoreException
            {
                updateViewIfApplicable(project.getProject());
            }

			private void updateViewIfApplicable(IProject affectedProject)
			{
				// This local variable shadows the field. Events for projects other than the
				// current context project are ignored.
				IProject contextProject = getContextProject();
				if (contextProject == null) {
					return;
				}

				if (contextProject.equals(affectedProject) == false) {
					return;
				}

				// Asynchronous because project events may arrive outside the UI thread.
				asyncUpdateView();
			}
		};
}
