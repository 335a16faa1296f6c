package com.ti.ccstudio.project.ui.util;

import com.ti.common.ui.util.CommonUIUtil;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Stand-in for the vendor IDE's project UI utilities.
 */
public class ProjectUIUtils {

	/**
	 * The context project: the project of the first selected resource in the active window (the active
	 * part's selection, else the Project Explorer's), else of the active editor's file; {@code null} if none.
	 */
	public static IProject findContextProject() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		if (Display.getCurrent() == null) {
			final IProject[] project = new IProject[1];
			Display display = PlatformUI.getWorkbench().getDisplay();
			if (!display.isDisposed()) {
				display.syncExec(() -> project[0] = findContextProject());
			}
			return project[0];
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		}
		if (window == null) {
			return null;
		}
		IResource resource = getFirstResource(window.getSelectionService().getSelection());
		if (resource == null) {
			resource = getFirstResource(window.getSelectionService().getSelection(IPageLayout.ID_PROJECT_EXPLORER));
		}
		IWorkbenchPage page = window.getActivePage();
		IEditorPart editor = page == null ? null : page.getActiveEditor();
		if (resource == null && editor != null) {
			resource = editor.getEditorInput().getAdapter(IFile.class);
		}
		return resource == null ? null : resource.getProject();
	}

	private static IResource getFirstResource(ISelection selection) {
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			return Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class);
		}
		return null;
	}

	/** Opens the project's properties dialog; the option to show is handed to the dialog's pages. */
	public static void openPropertiesDialog(IProject project, IOption option) {
		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(CommonUIUtil.getActiveShell(), project, null, null, option);
		if (dialog != null) {
			dialog.open();
		}
	}
}
