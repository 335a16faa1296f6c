/*
 * Holds the user-visible strings of the project views as public static fields, filled once from a
 * properties bundle by the static initializer when the class is first loaded. Eclipse NLS matches
 * each field to the bundle key with the same name, so renaming a field without renaming its key
 * leaves that field without its text. BaseProjectView reads the two baseProjectView strings to
 * build its content description.
 */
package com.ti.ccstudio.project.ui.views.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS supplies initializeMessages and NLS.bind; the class keeps only static state.
 */
public class ProjectViewsMessages extends NLS
{
	/**
	 * Base name of the bundle, resolved as a messages.properties file (plus locale variants) in
	 * this package. If it does not match where the bundle really sits, no field receives its text.
	 */
	private static final String BUNDLE_NAME = "com.ti.ccstudio.project.ui.views.internal.messages"; //$NON-NLS-1$

	static {
		// initialize resource bundle
		initializeMessages(BUNDLE_NAME, ProjectViewsMessages.class);
	}

    // Common strings

    public static String newViewAction_label;
    public static String pinViewAction_label;
    public static String pinViewAction_label_pinTo;
    public static String pinViewAction_label_pinnedTo;

    // BaseProjectView

    public static String baseProjectView_contentDescription;
    /**
     * Used by BaseProjectView.updateView only when there is no context project and
     * doGetContentDescription returns null. With a project, updateView instead passes
     * baseProjectView_contentDescription to NLS.bind with the project name as argument {0}. If the
     * subclass returns a message, updateView then appends ": " and that message. For example, a
     * project named blinky with subclass message X yields the bound text followed by ": X".
     */
    public static String baseProjectView_msg_selectProject;

    // MemoryAllocationView

    public static String memoryAllocationView_description;
    /**
     * The fields are ordinary mutable statics with no setters, so any assignment elsewhere would
     * change the text for every view that reads it.
     */
    public static String memoryAllocationView_msg_selectProject;
    public static String memoryAllocationView_msg_unsupportedOutputType;
    public static String memoryAllocationView_msg_unrecognizedLinkInfoFile;
    public static String memoryAllocationView_msg_buildProject1;
    public static String memoryAllocationView_msg_buildProject2;
    public static String memoryAllocationView_msg_setLinkInfoPath1;
    public static String memoryAllocationView_msg_setLinkInfoPath2;
    public static String memoryAllocationView_msg_setMapFilePath1;
    public static String memoryAllocationView_msg_setMapFilePath2;
    public static String memoryAllocationView_menu_view;
    public static String memoryAllocationView_action_showAllRanges;
    public static String memoryAllocationView_action_showDefaultRanges;
    public static String memoryAllocationView_action_showFilteredRanges;
    public static String memoryAllocationView_action_hideEmptySections;
    public static String memoryAllocationView_menu_sort;
    public static String memoryAllocationView_action_sortBySize;
    public static String memoryAllocationView_action_sortByAddress;
    public static String memoryAllocationView_action_bindToActiveContext;
    public static String memoryAllocationView_action_bindToLinkInfoFile;
    public static String memoryAllocationView_action_remove;
    public static String memoryAllocationView_orphanedGroups;

    // FilterMemoryRangesDialog

    public static String filterMemoryRangesDialog_title;
    public static String filterMemoryRangesDialog_message;

    // OpenLinkInfoFileDialog

    public static String openLinkInfoFileDialog_title;
    public static String openLinkInfoFileDialog_message;
    public static String openLinkInfoFileDialog_error;
    public static String openLinkInfoFileDialog_btn_workspace;

    // StackUsageView

    public static String stackUsageView_description;
    public static String stackUsageView_msg_selectProject;
    public static String stackUsageView_msg_unsupportedToolChain;
	/**
	 * Like every other field here, this is matched by exact name, so its indentation has no
	 * effect.
	 */
	public static String stackUsageView_msg_loading;
    public static String stackUsageView_msg_outfile_missing;
    public static String stackUsageView_msg_ofd_not_found;
    public static String stackUsageView_msg_searchWarning;
    public static String stackUsageView_action_useProjectFolder;
    public static String stackUsageView_msg_tooManyItems;

    // OptimizerAssistantView

    public static String optimizerAssistantView_description;
    public static String optimizerAssistantView_msg_selectProject;
    public static String optimizerAssistantView_msg_startAnalysis1;
    public static String optimizerAssistantView_msg_startAnalysis2;
    public static String optimizerAssistantView_msg_unsupportedToolChain;
    public static String optimizerAssistantView_msg_unsupportedOutputType;
    public static String optimizerAssistantView_msg_upgradeCompiler1;
    public static String optimizerAssistantView_msg_upgradeCompiler2;

    public static String optimizerAssistantView_action_start;
    public static String optimizerAssistantView_action_stop;
    public static String optimizerAssistantView_task_running;
    public static String optimizerAssistantView_barTooltip;

    public static String optimizerAssistantView_action_apply;
    public static String optimizerAssistantView_action_isCurrent;
    public static String optimizerAssistantView_action_launch;

    // StartOptimizationAnalysisDialog

    public static String startOptimizationAnalysisDialog_title;
    public static String startOptimizationAnalysisDialog_message;
    public static String startOptimizationAnalysisDialog_note;
    public static String startOptimizationAnalysisDialog_noteText;
    public static String startOptimizationAnalysisDialog_btn_start;

    // BaseGraphicalViewer

    public static String baseGraphicalViewer_lbl_units;
    /**
     * Values arrive as raw patterns; a pattern with placeholders must go through NLS.bind before
     * display, as baseProjectView_contentDescription does.
     */
    public static String baseGraphicalViewer_tooltip_size;
    public static String baseGraphicalViewer_tooltip_usage;
}
