/*
 * Edits the stack-usage annotation of one function in a modal dialog and hands back the edited
 * copy. The constructor clones the function with its overlay folded in, and the stack size field,
 * the four checkboxes and the callee list all start from that copy and write into it; the original
 * is read only by Reset. OK rebuilds the callee pointers from the list's names and parses the
 * stack size. Cancel or closing the window leaves getFunctionData returning null, so callers tell
 * the outcomes apart by that value after open returns.
 */
package com.ti.ccstudio.project.ui.views.internal.stackusage;

import com.ti.ccstudio.project.ui.views.internal.stackusage.FunctionData.FunctionPointer;
import com.ti.common.ui.util.CommonUIUtil;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;

public class AnnotateFunctionDialog extends Dialog {
	/**
	 * Working copy that every control edits; it is replaced by Reset and set to null on cancel or
	 * window close.
	 */
	FunctionData fData = null;
	/**
	 * The function passed in; it is not changed here and is read only to rebuild the working copy
	 * on Reset.
	 */
	FunctionData originalData = null;
	
	/**
	 * Every known function, used as the pool for the Add dialog and to match callee names to
	 * entries.
	 */
	FunctionData[] functions;
	Shell parent;
	Text stackSizeInput = null;
	Button indirectCallTrueButton = null;
	Button isCombinedTrueButton = null;
	Button definitionSeenTrueButton = null;
	Button hasStackInfoTrueButton = null;
	protected List functionList;
    protected List selectedList;
	ToolItem fNewEntry;
	ToolItem fRemoveEntry;
	ToolItem fSelectEntry;

	public AnnotateFunctionDialog(Shell parent, FunctionData functionData, ArrayList<FunctionData> functions) {
		super(parent);
		
		this.parent = parent;
		// The clone has no overlay, so the setters the listeners call change exactly what the
		// getters return, and its callee pointers are copies, so list edits here do not reach
		// functionData.
		fData = (FunctionData)functionData.cloneWithAnnonation();
		this.originalData = functionData;
		this.functions = functions.toArray(new FunctionData[0]);
	}

    protected boolean isResizable() {
        return true;
    } 
    
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite)super.createDialogArea(parent);
        createFunctionInfo(composite);
        createInputBox(composite, "Stack Size:");
        // Each listener reads the fData field when the box is clicked, not when it is built, so
        // after Reset the clicks update the new working copy.
        indirectCallTrueButton = createRadioOptions(composite, "Indirect Calls", fData.isIndirectCalls(), new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				Object source = arg0.getSource();
				if(source instanceof Button) {
					fData.setIndirectCalls(((Button)source).getSelection());
				}
			}
		});
        isCombinedTrueButton = createRadioOptions(composite, "Is Combined", fData.isCombined(), new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				Object source = arg0.getSource();
				if(source instanceof Button) {
					fData.setCombined(((Button)source).getSelection());
				}
			}
		});
        definitionSeenTrueButton = createRadioOptions(composite, "Definition Seen", fData.isDefinitionSeen(), new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				Object source = arg0.getSource();
				if(source instanceof Button) {
					fData.setDefinitionSeen(((Button)source).getSelection());
				}
			}
		});
        hasStackInfoTrueButton = createRadioOptions(composite, "Has Stack Usage Info", fData.isHasStackUsageInfo(), new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				Object source = arg0.getSource();
				if(source instanceof Button) {
					fData.setHasStackUsageInfo(((Button)source).getSelection());
				}
			}
		});
        createCalleelist(composite);
        return composite;
    }
    
    protected void createButtonsForButtonBar(Composite parent) {
        // create OK, Cancel and Reset buttons
        createButton(parent, IDialogConstants.OK_ID, "OK", false);
        // Cancel is the default button, so pressing Enter cancels rather than confirms.
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", true);
        // Reset uses NO_ID, which buttonPressed below handles itself.
        createButton(parent, IDialogConstants.NO_ID, "Reset", false);
    }
	
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Annotate Function "+fData.function);
    }
    
    public boolean close() {
		return super.close();
	} 

	protected void createFunctionInfo(Composite cmp) {
		GridData gridInfoData = new GridData();
		gridInfoData.grabExcessHorizontalSpace = true;
		gridInfoData.horizontalSpan = 2;
		gridInfoData.horizontalAlignment = SWT.FILL;
		
		Label fileLabel = new Label(cmp, SWT.NONE);
		fileLabel.setText("File:  "+fData.file);
		fileLabel.setLayoutData(gridInfoData);
		fileLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.getDefaultFont().toString()));
		
		Label lineLabel = new Label(cmp, SWT.NONE);
		lineLabel.setText("Line No:   "+fData.line);
		lineLabel.setLayoutData(gridInfoData);
		lineLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.getDefaultFont().toString()));
		
		Label addresssLabel = new Label(cmp, SWT.NONE);
		// Example: address 4096 shows as 0x1000.
		addresssLabel.setText("Address: 0x"+Long.toHexString(fData.address));
		addresssLabel.setLayoutData(gridInfoData);
		addresssLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.getDefaultFont().toString()));
		
	}
	protected void createInputBox(Composite cmp, String Name) {
		GridData gridstackdata = new GridData();
		gridstackdata.grabExcessHorizontalSpace = true;
		gridstackdata.horizontalAlignment = SWT.FILL;
		Label stacksizelabel = new Label(cmp, SWT.NONE);
		stacksizelabel.setText(Name);
		stacksizelabel.setLayoutData(gridstackdata);
		stacksizelabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.getDefaultFont().toString()));
		
		stackSizeInput = new Text(cmp, SWT.BORDER | SWT.RIGHT);
		// Shows the copy's effective stack size; okPressed parses this text back as a long.
		stackSizeInput.setText(String.valueOf(fData.getUsedStackSpace()));
		stackSizeInput.setLayoutData(gridstackdata);
	}
	
	
	/**
	 * Puts a bold title and one checkbox in their own six-column row and returns the checkbox so
	 * updateDialog can set it after Reset; value only sets the starting state, and the listener is
	 * what writes changes to fData.
	 */
	protected Button createRadioOptions(Composite cmp, String title, boolean value, SelectionListener listener) {
		Composite container = new Composite(cmp , SWT.NONE);
	    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
	      true));
	    GridLayout layout = new GridLayout(6 ,false);
	    container.setLayout(layout);
	    
		Label titleLabel = new Label(container, SWT.NONE);
		titleLabel.setText(title+":");
		titleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.getDefaultFont().toString()));
		
		Button trueButton = new Button(container, SWT.CHECK);
		if(value)
			trueButton.setSelection(true);
		else
			trueButton.setSelection(false);
		trueButton.addSelectionListener(listener);
		return trueButton;
	}
	
	protected void createCalleelist(Composite composite) {
		GridData gridData2 = new GridData(GridData.VERTICAL_ALIGN_END);
		gridData2.horizontalSpan = 4;
		gridData2.horizontalAlignment = SWT.FILL;
		gridData2.heightHint = 64;
		Label label = new Label(composite, SWT.NONE);
		label.setText("Callee List");
		label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.getDefaultFont().toString()));
		selectedList = new List(composite, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI); 
		selectedList.setLayoutData(gridData2);
		// Outer loop over all functions, inner loop over the copy's callees: a name is listed once
		// per callee entry that names it, in the order of the functions array, and a callee whose
		// name matches no known function is not shown. Example: functions [a, b, c] and callees
		// [c, a] list a then c.
		for(int i=0;i<functions.length;i++) {
			// Shadows the field; this.fData below is the working copy.
			FunctionData fData = functions[i];
			for(int j=0;j<this.fData.getCallee().size();j++) {
				FunctionPointer dataPointer = this.fData.getCallee().get(j);
				if(dataPointer.function.equals(fData.function))
					selectedList.add(fData.function);
			}
		}
		final Menu menu = new Menu(selectedList);
	    selectedList.setMenu(menu);
	    menu.addMenuListener(new MenuAdapter() {
	      public void menuShown(MenuEvent e) {
	        // Only with a selected row are the old items disposed and a fresh Remove item created;
	        // rebuilding on each opening keeps listeners from piling up.
	        int selected = selectedList.getSelectionIndex();
	        if (selected < 0 || selected >= selectedList.getItemCount()) {
	          return;
	        }
	        // Remove previous menu popup
	        MenuItem[] items = menu.getItems();
	        for (int i = 0; i < items.length; i++) {
	          items[i].dispose();
	        }
	        // Create new menu item
	        MenuItem newItem = new MenuItem(menu, SWT.NONE);
	        newItem.setText("Remove");
	        newItem.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  // All selected rows are removed in one call with the whole index array.
	        	  int[] selectionIndices = selectedList.getSelectionIndices();
	        	  selectedList.remove(selectionIndices);
	          }
	        });
	      }
	    });
		createAddButton(composite);
	}
	  
    protected void createAddButton(Composite composite) {
        // Dialog.createButton registers the button under id 10, so clicks also reach
        // buttonPressed, where only Reset's id gets extra handling here.
        final Button addButton = createButton(composite, 10, "Add", false); 
        GridData gdAddButton= new GridData(CommonUIUtil.computeWidthHint(addButton), SWT.DEFAULT);
        addButton.setLayoutData(gdAddButton);
        addButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent ev) {
            	AddFunctionDialog d = new AddFunctionDialog(composite.getShell(), functions);
                // Any result other than OK, including closing the chooser, adds nothing.
                if(d.open() != IDialogConstants.OK_ID){
                    return;
                }
                String selection = d.getSelection();
                if ((selection != null) && (selection.length() != 0)) {
                	// Inserted at the top of the list; names already listed are not checked, so
                	// the same name can appear twice and OK then builds one pointer per row.
                	selectedList.add(selection, 0);
                }
            }
        });
    }
    protected void createRemoveButton(Composite composite, Object layoutData) {
    	Button removeButton = createButton(composite, 11, "Remove", false); 
    	removeButton.setLayoutData(layoutData);
    	removeButton.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent ev) {
    			int[] selectionIndices = selectedList.getSelectionIndices();
    			for(int i=0;i<selectionIndices.length;i++) {
    				functionList.add(selectedList.getItem(selectionIndices[i]));
    				selectedList.remove(selectionIndices[i]);
    			}
    		}
    	});
    }
    /* (non-Javadoc)
     * Method declared on Dialog.
     */
    protected void buttonPressed(int buttonId) {
        // super handles OK and Cancel; for NO_ID it does nothing, leaving the Reset work below.
        super.buttonPressed(buttonId);
        if (buttonId == IDialogConstants.NO_ID) {
            // Reset drops the annotation: cloneOriginal copies the function's own loaded values
            // and skips the overlay, and the dialog stays open.
            fData = (FunctionData)originalData.cloneOriginal();
        	updateDialog();
        }
    }

	/**
	 * Pushes the current fData into every control; the null checks cover controls not yet built.
	 * The callee list here follows the callee order and shows every entry, unlike
	 * createCalleelist, which filters and orders by the functions array.
	 */
	private void updateDialog() {
		if(stackSizeInput != null)
			stackSizeInput.setText(String.valueOf(fData.getUsedStackSpace()));
		if(indirectCallTrueButton != null)
		{
			if(fData.isIndirectCalls())
				indirectCallTrueButton.setSelection(true);
			else
				indirectCallTrueButton.setSelection(false);
		}
		if(isCombinedTrueButton != null)
		{
			if(fData.isCombined())
				isCombinedTrueButton.setSelection(true);
			else
				isCombinedTrueButton.setSelection(false);
		}
		if(definitionSeenTrueButton != null)
		{
			if(fData.isDefinitionSeen())
				definitionSeenTrueButton.setSelection(true);
			else
				definitionSeenTrueButton.setSelection(false);
		}
		if(hasStackInfoTrueButton != null)
		{
			if(fData.isHasStackUsageInfo())
				hasStackInfoTrueButton.setSelection(true);
			else
				hasStackInfoTrueButton.setSelection(false);
		}
		selectedList.removeAll();
		for(int j=0;j<fData.getCallee().size();j++) {
			  FunctionPointer dataPointer = fData.getCallee().get(j);
			  selectedList.add(dataPointer.function);
		  }
		
	}

	protected void cancelPressed() {
        // Null tells the caller of getFunctionData that the edit was abandoned.
        fData = null;
        super.cancelPressed();
    }

	protected void handleShellCloseEvent() {
        // Escape and the window's close box cancel too.
        fData = null;
        super.handleShellCloseEvent();
    }
	
	protected void okPressed() {
        // Rebuilds the callees from the rows shown: each row name is matched against every known
        // function and gives one pointer per match with a call count of 1, so earlier counts are
        // not kept. Example: rows [b, a] give pointers b then a.
        ArrayList<FunctionPointer> calleeList = new ArrayList<FunctionPointer>(selectedList.getItemCount());
        String[] items = selectedList.getItems();
        for (String name : items) {
        	for(int i=0;i<functions.length;i++) {
        		FunctionData fData = functions[i];
        		if(fData.function.equals(name)) {
        			int calledTimes = 1;
        			FunctionPointer dataPointer = new FunctionPointer(name, calledTimes, fData);
        			calleeList.add(dataPointer);
        		}
        	}
		}
        // The callees are stored before the stack size is checked; if parsing fails and OK is
        // pressed again, the loop above runs again from the list and replaces this value.
        fData.setCallee(calleeList);
        
        // Long.parseLong takes decimal digits with an optional sign, so "128" is stored as 128,
        // while "0x80" or an empty field throws.
        if(stackSizeInput != null)
        	try{ fData.setUsedStackSpace(Long.parseLong(stackSizeInput.getText())); }catch(Exception e){
        		// Not a number: the dialog stays open on the stack size.
        		stackSizeInput.selectAll();
        		stackSizeInput.setFocus();
        		return;
        	}
        // Reached only with a valid number; super sets the OK return code and closes the dialog.
        super.okPressed();
    }

	/**
	 * Null after Cancel or close; otherwise the working copy, not annotated, holding the edited
	 * values as its own fields.
	 */
	public FunctionData getFunctionData() {
		return fData;
	}
}
