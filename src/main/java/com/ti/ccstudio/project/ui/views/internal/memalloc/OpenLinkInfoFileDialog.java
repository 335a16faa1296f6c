package com.ti.ccstudio.project.ui.views.internal.memalloc;

import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.cdt.ui.newui.CDTStatusInfo;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.views.navigator.ResourceComparator;

/**
 * Simple dialog to open Link Info file. It provides a way for the user to
 * select a file from the workspace.
 */
public class OpenLinkInfoFileDialog extends InputDialog {

	/**
	 * Set by the two browse buttons, and on OK from the path in the text field, typed or browsed.
	 */
	private File selectedLinkInfoFile;


	/**
	 * CTOR.
	 *
	 * @param parentShell
	 *            the parent shell
	 */
	public OpenLinkInfoFileDialog(Shell parentShell) {
		// With no initial value and a null validator, the text field is never validated.
		super(parentShell, ProjectViewsMessages.openLinkInfoFileDialog_title,
				ProjectViewsMessages.openLinkInfoFileDialog_message, null, null);
	}

	/**
	 * Returns the file selected by the user or null.
	 *
	 * @return the selected file, if any
	 */
	public File getSelectedLinkInfoFile() {
		return selectedLinkInfoFile;
	}

	@Override
	protected void okPressed() {
		String path = getText().getText().trim();
		if (!path.isEmpty()) {
			selectedLinkInfoFile = new File(path);
		}
		super.okPressed();
	}

	/**
	 * Override to add the "Browse in Workspace" and external "Browse" buttons.
	 * @param parent the parent composite
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		Composite cmpButtonArea = new Composite((Composite) dialogArea, SWT.NONE);
		// This starts with zero columns because createButton adds one column to the parent's
		// GridLayout for each button it creates.
		GridLayout glButtonArea = new GridLayout(0, false); // SUPPRESS CHECKSTYLE IndentationCheck
		glButtonArea.marginWidth = 0;
		glButtonArea.marginHeight = 0;
		cmpButtonArea.setLayout(glButtonArea);
		cmpButtonArea.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		// Move the area above the error message
		try {
			// This reads a private JFace field by name. If it fails, the buttons simply stay below
			// the error text.
			Field errorMessageTextField = InputDialog.class.getDeclaredField("errorMessageText"); //$NON-NLS-1$
			errorMessageTextField.setAccessible(true);
			Text errorMessageText = (Text) errorMessageTextField.get(this);
			cmpButtonArea.moveAbove(errorMessageText);
		} catch (Exception e) {
			// Not that big of a deal if something fails
		}
		// Ids 3 and 4 are neither OK nor Cancel, so buttonPressed does nothing for them and only
		// the listener below reacts.
		Button workspaceButton = createButton(cmpButtonArea, 3, ProjectViewsMessages.openLinkInfoFileDialog_btn_workspace, false);
		GridData gdWorkspaceButton = new GridData(CommonUIUtil.computeWidthHint(workspaceButton), SWT.DEFAULT);
		workspaceButton.setLayoutData(gdWorkspaceButton);
		workspaceButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent ev) {
				IFile currentFile = null;
				String currentPathText = getText().getText();
				// First try to generate a workspace-relative path out of the input absolute path
				if ((currentPathText != null) && !((currentPathText = currentPathText.trim()).isEmpty())) {
					// getFileForLocation returns null for paths outside the workspace, and then no
					// initial selection is made.
					currentFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(Path.fromOSString(currentPathText));
				}
				ElementTreeSelectionDialog dialog =
						new ElementTreeSelectionDialog(getShell(), new WorkbenchLabelProvider(), new WorkbenchContentProvider());
				dialog.setTitle(ProjectViewsMessages.openLinkInfoFileDialog_title);
				dialog.setMessage(ProjectViewsMessages.openLinkInfoFileDialog_message);
				dialog.setAllowMultiple(false);
				dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
				dialog.setInitialSelection(currentFile);
				dialog.setComparator(new ResourceComparator(ResourceComparator.NAME));
				dialog.addFilter(new ViewerFilter() {
					@Override
					public boolean select(Viewer viewer, Object parent, Object element) {
						// Folders are always shown so the user can reach files. Among files, only
						// the exact lowercase extensions "xml" and "map" are listed.
						if (element instanceof IContainer) return true;
						if (element instanceof IFile) {
							String ext = ((IFile) element).getFileExtension();
							if ("xml".equals(ext) || "map".equals(ext)) //$NON-NLS-1$ //$NON-NLS-2$
								return true;
						}
						return false;
					}
				});
				dialog.setValidator(new ISelectionStatusValidator() {
					@Override
					public IStatus validate(Object[] selection) {
						// A lone folder selection is rejected. An empty selection passes here and
						// is caught by the result check below.
						if ((selection != null) && (selection.length == 1) &&
								(!(selection[0] instanceof IFile))) {
							return new CDTStatusInfo(IStatus.ERROR, ProjectViewsMessages.openLinkInfoFileDialog_error);
						}
						return new CDTStatusInfo();
					}
				});
				if (dialog.open() == ElementTreeSelectionDialog.OK) {
					Object[] rs = dialog.getResult();
					if ((rs != null) && (rs.length == 1)) {
						selectedLinkInfoFile = ((IResource) rs[0]).getLocation().toFile();
						// Document displaying absolute path
						getText().setText(selectedLinkInfoFile.getAbsolutePath());
					}
				}
			}
		});
		Button externalButton = createButton(cmpButtonArea, 4, CommonUIMessages.btnBrowse_label, false);
		GridData gdExternalButton = new GridData(CommonUIUtil.computeWidthHint(externalButton), SWT.DEFAULT);
		externalButton.setLayoutData(gdExternalButton);
		externalButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent ev) {
				FileDialog browseDialog = new FileDialog(getParentShell());
				String currentName = getText().getText();
				if ((currentName != null) && (currentName.trim().length() != 0)) {
					// If they entered a filename then start in its folder
					File initialLocation = new File(currentName);
					if (initialLocation.isFile()) {
						browseDialog.setFilterPath(initialLocation.getParent());
					}
				}
				// The first entry is the default filter, and "*.*" lets any file be picked.
				browseDialog.setFilterExtensions(new String[] { "*.xml;*.map", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
				String result = browseDialog.open();
				if (result != null) {
					selectedLinkInfoFile = new File(result);
					getText().setText(selectedLinkInfoFile.getAbsolutePath());
				}
			}
		});
	}

}
