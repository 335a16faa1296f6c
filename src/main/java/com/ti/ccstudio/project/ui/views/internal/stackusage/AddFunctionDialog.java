/*
 * Shows a modal dialog with a read-only drop-down of function names and, when OK is pressed,
 * records the chosen name for the caller to read through getSelection. The combo is filled in
 * array order, so its item index equals the array index that okPressed uses to look the name back
 * up.
 */
package com.ti.ccstudio.project.ui.views.internal.stackusage;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

class AddFunctionDialog extends Dialog {
    private String message = "Select functions to add";
	private String selection = null;
	FunctionData[] functions = null;
	Combo functionCombo = null;
    public AddFunctionDialog(Shell parent, FunctionData[] functions) {
        super(parent);
        this.functions = functions;
    }

    public String getMessage () {
        return this.message;
    }

    public void setMessage (String message) {
        this.message = message;
    }
    
    public String getSelection() {
    	return this.selection;
    }

    public void setSelection(String string) {
		this.selection = string;
	}
	/* (non-Javadoc)
     * Method declared on Dialog.
     */
    protected void okPressed() {
    	int selectionIndex = functionCombo.getSelectionIndex();
        setSelection(functions[selectionIndex].function);
        super.okPressed();
    }
    
    /* (non-Javadoc)
     * Method declared on Dialog.
     */
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite)super.createDialogArea(parent);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        parent.setLayoutData(gridData);
        createDropdown(composite);
        return composite;
    }

    /* (non-Javadoc)
     * Method declared on Window.
     */
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        // The message becomes the window title; configureShell runs when the shell is created, so
        // setMessage must be called before open to change it.
        shell.setText(this.message);
    }

    private void createDropdown(Composite composite) {
    	composite.setLayout(new GridLayout(2, false));
    	functionCombo = new Combo(composite, SWT.DROP_DOWN|SWT.READ_ONLY);
	    for(int i=0;i<functions.length;i++) {
	    	functionCombo.add(functions[i].function,i);
	    }
		// Preselects the first entry, so pressing OK without touching the combo returns the first
		// function's name.
		functionCombo.select(0);
    }
}
