package com.ti.ccstudio.project.ui.views.internal.optassist;

import com.ti.ccstudio.project.core.internal.build.ProjectAdviceManager;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/** Dialog to pick the option whose values the optimization analysis compares. */
public class StartOptimizationAnalysisDialog extends Dialog {
    /** Options to choose from, in the order of the option menu. */
    private final List<ProjectAdviceManager.OptionData> options;

    /** List of the options. */
    private org.eclipse.swt.widgets.List lstOptions;

    /** Option selected when the dialog closed, or null. */
    private ProjectAdviceManager.OptionData selectedOption;

    /** Construct the dialog.
     * 
     * @param project Project to analyze.
     * @param options Option menu from the benchmarks file.
     * @param parentShell Parent shell. */
    public StartOptimizationAnalysisDialog(IProject project, Collection<ProjectAdviceManager.OptionData> options, Shell parentShell) {
        super(parentShell);
        this.options = new ArrayList<ProjectAdviceManager.OptionData>(options);
    }

    /** Get the selected option.
     * 
     * @return Option to vary, or null if none was selected. */
    public ProjectAdviceManager.OptionData getSelectedOption() {
        return selectedOption;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(ProjectViewsMessages.startOptimizationAnalysisDialog_title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        Label lblMessage = new Label(composite, SWT.NONE);
        lblMessage.setText(ProjectViewsMessages.startOptimizationAnalysisDialog_message);
        // Options are listed by their long display string, in the order of the option menu.
        lstOptions = new org.eclipse.swt.widgets.List(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        GridData gdLstOptions = new GridData(SWT.FILL, SWT.FILL, true, true);
        gdLstOptions.heightHint = lstOptions.getItemHeight() * 8;
        gdLstOptions.widthHint = convertWidthInCharsToPixels(60);
        lstOptions.setLayoutData(gdLstOptions);
        for (ProjectAdviceManager.OptionData option : options)
            lstOptions.add(OptimizerAssistantView.getLongOptionDisplayString(option));
        lstOptions.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                getButton(IDialogConstants.OK_ID).setEnabled(lstOptions.getSelectionIndex() != -1);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Double-click starts the analysis with the option clicked.
                if (lstOptions.getSelectionIndex() != -1)
                    okPressed();
            }
        });
        // Note.
        Composite cmpNote = new Composite(composite, SWT.NONE);
        GridLayout glCmpNote = new GridLayout(2, false);
        glCmpNote.marginWidth = 0;
        glCmpNote.marginHeight = 0;
        cmpNote.setLayout(glCmpNote);
        cmpNote.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        Label lblNote = new Label(cmpNote, SWT.NONE);
        lblNote.setText(ProjectViewsMessages.startOptimizationAnalysisDialog_note);
        lblNote.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
        lblNote.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        Label lblNoteText = new Label(cmpNote, SWT.WRAP);
        lblNoteText.setText(ProjectViewsMessages.startOptimizationAnalysisDialog_noteText);
        GridData gdLblNoteText = new GridData(SWT.FILL, SWT.TOP, true, false);
        gdLblNoteText.widthHint = convertWidthInCharsToPixels(50);
        lblNoteText.setLayoutData(gdLblNoteText);
        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, ProjectViewsMessages.startOptimizationAnalysisDialog_btn_start, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // The first option is preselected, so Start is only disabled when the menu is empty.
        if (!options.isEmpty())
            lstOptions.select(0);
        getButton(IDialogConstants.OK_ID).setEnabled(!options.isEmpty());
    }

    @Override
    protected void okPressed() {
        int index = lstOptions.getSelectionIndex();
        // Items were added in the order of the options, so the list index maps straight to it.
        selectedOption = index != -1 ? options.get(index) : null;
        super.okPressed();
    }
}
