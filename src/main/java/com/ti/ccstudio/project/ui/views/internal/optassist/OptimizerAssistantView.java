/*
 * Plots benchmark results for the selected project as a bar graph, one bar per applicable value of
 * one build option, and runs new benchmarking sequences as a background job. doUpdateView
 * re-parses the project's benchmarks XML with SAX only when its path or modification time changes.
 * updateGraph then matches the parsed option commands to tools of the active build configuration
 * before adding bars. doUpdateActions sets toolbar enablement and picks either the graph or a
 * startup screen showing at most one instruction. The job writes the running flag on its worker
 * thread; Start resets and schedules the one reused job, and Stop cancels it and waits for it.
 */
package com.ti.ccstudio.project.ui.views.internal.optassist;

import com.ti.ccstudio.debug.ui.launch.CCSLauncher;
import com.ti.ccstudio.project.core.internal.build.ProjectAdviceManager;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.ccstudio.project.ui.views.internal.BaseProjectView;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsImages;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsPlugin;
import com.ti.ccstudio.project.ui.views.internal.tooltips.ActionTooltip;
import com.ti.ccstudio.project.ui.views.internal.widgets.BarGraph;
import com.ti.ccstudio.project.ui.views.internal.widgets.BaseGraphicalViewer;
import com.ti.ccstudio.project.ui.views.internal.widgets.GraphPalette;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills in the base view's hooks for part creation, view update and action update. The update
 * hooks read the handler's parsed data, and updateGraph rebuilds optionMenu, which the Start
 * dialog later offers to the user.
 */
public class OptimizerAssistantView extends BaseProjectView {
    /** Analysis job that runs the benchmark sequence for different values of the selected option. */
    private class AnalysisJob extends Job {
        /**
         * Project and option are set only through reset and read by run, so reset must be called
         * before each schedule; the Start action does this with the dialog's choice.
         */
        private IProject project;

        /**
         * A null option makes run return OK without benchmarking, though it still passes through
         * the finally block that clears the running flag.
         */
        private ProjectAdviceManager.OptionData option;

        /** Construct analysis job. */
        public AnalysisJob() {
            super(ProjectViewsMessages.optimizerAssistantView_task_running);
            // Marks the job as user-initiated in the Eclipse jobs API, so the workbench reports
            // its progress to the user rather than running it silently in the background.
            setUser(true);
        }

        /** Reset analysis job.
         * 
         * @param project Selected project to analyze.
         * @param option Selected option to vary in the benchmark project. */
        public void reset(IProject project, ProjectAdviceManager.OptionData option) {
            this.project = project;
            this.option = option;
        }

        /* (non-Javadoc)
         * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor) */
        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // Set before anything else, so the action update queued on the next line sees the job
            // as running. Start is then disabled, because it requires the flag to be false, and
            // Stop becomes enabled for a selected project.
            isAnalysisRunning = true;
            asyncUpdateActions();
            // All 100 units are handed to one SubProgressMonitor below, so the benchmarking
            // sequence reports across the job's whole progress range.
            monitor.beginTask(getName(), 100);
            try {
                // Check that user selected a value.
                if (option == null) {
                    return Status.OK_STATUS;
                }
                // Run benchmark project.
                ProjectAdviceManager.getDefault().runBenchmarkingSequence(project, option,
                    new ProjectAdviceManager.IBenchmarkResultCallback() {
                        @Override
                        public void onIterationEnd() {
                            // Refreshes the view after each benchmark iteration. Because
                            // doUpdateView skips parsing unless the benchmarks file's path or
                            // timestamp changed, new bars appear only once the sequence has
                            // rewritten the file.
                            asyncUpdateView();
                        }

                    }, new SubProgressMonitor(monitor, 100));
                // Checked after the sequence returns, so a cancel from the Stop action is reported
                // as CANCEL_STATUS rather than OK.
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
            } catch (Exception e) {
                // Failures are logged, and the job still ends with OK_STATUS after the finally
                // block runs.
                ProjectViewsPlugin.log(e);
            } finally {
                // Runs on every exit path, including cancel and exceptions, so the running flag
                // cannot stay set and the toolbar shows Start enabled again.
                isAnalysisRunning = false;
                asyncUpdateActions();
                monitor.done();
            }
            return Status.OK_STATUS;
        }
    }

    /** Graph itself. */
    private BarGraph graph;

    /** Composite controls for user instructions. */
    private Control cmpStart_selectProject, cmpStart_startAnalysis, cmpStart_unsupportedToolChain, cmpStart_unsupportedOutputType,
            cmpStart_upgradeCompiler;

    /** SAX handler used to parse the benchmarks file. */
    private final BenchmarkContentHandler saxContentHandler = new BenchmarkContentHandler();

    /** Option menu from the benchmarks file. */
    private final Map<String, ProjectAdviceManager.OptionData> optionMenu = new LinkedHashMap<String, ProjectAdviceManager.OptionData>();

    /** Analysis job from the benchmark sequence to run on user request. */
    private final AnalysisJob analysisJob = new AnalysisJob();

    /** Flags whether benchmark analysis sequence is currently running. */
    private boolean isAnalysisRunning;

    /** File currently selected for parsing. */
    private File currentBenchmarksFile;

    /** Current timestamp for the benchmarks file. */
    private long currentBenchmarksFileTimestamp;

    /**
     * The graph is disposed first; the finally ensures the base view is still disposed if that
     * throws.
     */
    @Override
    public void dispose() {
        try {
            graph.dispose();
        } finally {
            super.dispose();
        }
    }

    /** Run the action to open the dialog and start the analysis. */
    public void startAnalysis() {
        // Refreshes the view first so the Start action's enablement reflects the current project
        // and parsed data. When Start is disabled, this returns without any message.
        updateView();
        if (startAction.isEnabled())
            startAction.run();
    }

    @Override
    protected String doGetContentDescription(IProject contextProject) {
        return null;
    }

    // Actions.

    /** Run optimization analysis action. */
    private IAction startAction;

    /** Stop optimization analysis action. */
    private IAction stopAction;

    /**
     * Start is enabled only when advice is supported and no analysis runs, and Stop only while one
     * runs. Both are set in doUpdateActions, not here.
     */
    @Override
    protected void createActions(IActionBars actionBars) {
        // Start.
        startAction = new Action(ProjectViewsMessages.optimizerAssistantView_action_start,
                ProjectViewsImages.getImageDescriptor(ProjectViewsImages.IMG__START)) { // Run button.
                    @Override
                    public void run() {
                        // Both actions act on the current context project and do nothing when none
                        // is selected.
                        IProject project = getContextProject();
                        if (project != null) {
                            // The dialog is offered the options resolved by the last updateGraph,
                            // in the order their menu items first appeared in the benchmarks file.
                            StartOptimizationAnalysisDialog dialog = new StartOptimizationAnalysisDialog(project, optionMenu.values(),
                                getSite().getShell());
                            // Cancelling the dialog leaves the job unscheduled.
                            if (dialog.open() != Dialog.OK)
                                return;
                            ProjectAdviceManager.OptionData selectedOption = dialog.getSelectedOption();
                            // The single job instance is reused: reset replaces its project and
                            // option before each schedule.
                            analysisJob.reset(project, selectedOption);
                            getProgressService().schedule(analysisJob);
                        }
                    }
                };
        startAction.setDisabledImageDescriptor(ProjectViewsImages.getImageDescriptor(ProjectViewsImages.IMG__START__DISABLED));
        actionBars.getToolBarManager().add(startAction);
        // Stop.
        stopAction = new Action(ProjectViewsMessages.optimizerAssistantView_action_stop,
                ProjectViewsImages.getImageDescriptor(ProjectViewsImages.IMG__STOP)) { // Stop button.
                    @Override
                    public void run() {
                        IProject project = getContextProject();
                        if (project != null) {
                            // cancel marks the job's monitor as cancelled. join then waits until
                            // run has returned, including its finally block that clears the
                            // running flag.
                            analysisJob.cancel();
                            try {
                                analysisJob.join();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                };
        stopAction.setDisabledImageDescriptor(ProjectViewsImages.getImageDescriptor(ProjectViewsImages.IMG__STOP__DISABLED));
        actionBars.getToolBarManager().add(stopAction);
    }

    // Initialization.

    @Override
    protected Control doCreatePartControl(Composite parent) {
        // Create graph.
        graph = new BarGraph(parent);

        // Set-up the "start" screen.
        // - Initial description.
        Label lblNote = new Label(cmpStart, SWT.WRAP);
        // Everything from here to the return goes into cmpStart, the base view's startup
        // container, and every widget is given the graph palette background.
        lblNote.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        lblNote.setText(ProjectViewsMessages.optimizerAssistantView_description);
        lblNote.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        // - Instructions to select a project.
        Composite cmpSelectProject = new Composite(cmpStart, SWT.NONE);
        // Zero margins keep each instruction row's content aligned with the description label
        // above it.
        GridLayout glCmpSelectProject = new GridLayout();
        glCmpSelectProject.marginWidth = 0;
        glCmpSelectProject.marginHeight = 0;
        cmpSelectProject.setLayout(glCmpSelectProject);
        cmpSelectProject.setLayoutData(new GridData());
        cmpSelectProject.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        {
            // The row's composite is kept in a field so doUpdateActions can show or hide the whole
            // row at once.
            cmpStart_selectProject = cmpSelectProject;
            CommonUIUtil.createSpace(cmpSelectProject).setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND)); // space
            Label lblSelectProject = new Label(cmpSelectProject, SWT.NONE);
            lblSelectProject.setText(ProjectViewsMessages.optimizerAssistantView_msg_selectProject);
            lblSelectProject.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        }
        // - Instructions for unsupported tool-chain.
        Composite cmpUnsupportedToolChain = new Composite(cmpStart, SWT.NONE);
        GridLayout glCmpUnsupportedToolChain = new GridLayout(2, false);
        glCmpUnsupportedToolChain.marginWidth = 0;
        glCmpUnsupportedToolChain.marginHeight = 0;
        cmpUnsupportedToolChain.setLayout(glCmpUnsupportedToolChain);
        cmpUnsupportedToolChain.setLayoutData(new GridData());
        cmpUnsupportedToolChain.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        {
            cmpStart_unsupportedToolChain = cmpUnsupportedToolChain;
            CommonUIUtil.createSpace(cmpUnsupportedToolChain).setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND)); // space
            Label imgUnsupportedToolChain = new Label(cmpUnsupportedToolChain, SWT.NONE);
            // Uses the workbench's shared information icon, which belongs to the workbench and is
            // not disposed here.
            imgUnsupportedToolChain.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK));
            imgUnsupportedToolChain.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
            Label lblUnsupportedToolChain = new Label(cmpUnsupportedToolChain, SWT.NONE);
            lblUnsupportedToolChain.setText(ProjectViewsMessages.optimizerAssistantView_msg_unsupportedToolChain);
            lblUnsupportedToolChain.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        }
        // - Instructions for unsupported output type.
        Composite cmpUnsupportedOutputType = new Composite(cmpStart, SWT.NONE);
        GridLayout glCmpUnsupportedOutputType = new GridLayout(2, false);
        glCmpUnsupportedOutputType.marginWidth = 0;
        glCmpUnsupportedOutputType.marginHeight = 0;
        cmpUnsupportedOutputType.setLayout(glCmpUnsupportedOutputType);
        cmpUnsupportedOutputType.setLayoutData(new GridData());
        cmpUnsupportedOutputType.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        {
            cmpStart_unsupportedOutputType = cmpUnsupportedOutputType;
            CommonUIUtil.createSpace(cmpUnsupportedOutputType).setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND)); // space
            Label imgUnsupportedOutputType = new Label(cmpUnsupportedOutputType, SWT.NONE);
            imgUnsupportedOutputType.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK));
            imgUnsupportedOutputType.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
            Label lblUnsupportedOutputType = new Label(cmpUnsupportedOutputType, SWT.NONE); // label
            lblUnsupportedOutputType.setText(ProjectViewsMessages.optimizerAssistantView_msg_unsupportedOutputType);
            lblUnsupportedOutputType.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        }
        // - Instructions for compiler upgrade.
        Composite cmpUpgradeCompiler = new Composite(cmpStart, SWT.NONE);
        GridLayout glCmpUpgradeCompiler = new GridLayout(3, false);
        glCmpUpgradeCompiler.marginWidth = 0;
        glCmpUpgradeCompiler.marginHeight = 0;
        cmpUpgradeCompiler.setLayout(glCmpUpgradeCompiler);
        cmpUpgradeCompiler.setLayoutData(new GridData());
        cmpUpgradeCompiler.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        {
            cmpStart_upgradeCompiler = cmpUpgradeCompiler;
            CommonUIUtil.createSpace(cmpUpgradeCompiler).setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND)); // space
            Label imgUpgradeCompiler = new Label(cmpUpgradeCompiler, SWT.NONE);
            imgUpgradeCompiler.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK));
            imgUpgradeCompiler.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
            // The compiler-upgrade row pairs a plain label with a link that opens the project's
            // properties.
            Label lblUpgradeCompiler = new Label(cmpUpgradeCompiler, SWT.NONE); // label 1
            lblUpgradeCompiler.setText(ProjectViewsMessages.optimizerAssistantView_msg_upgradeCompiler1);
            lblUpgradeCompiler.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
            Link lnkUpgradeCompiler = new Link(cmpUpgradeCompiler, SWT.NONE); // link
            lnkUpgradeCompiler.setText(ProjectViewsMessages.optimizerAssistantView_msg_upgradeCompiler2);
            lnkUpgradeCompiler.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
            lnkUpgradeCompiler.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                    // Default selection, for example pressing Enter on the focused link, is routed
                    // to the same handler as a click.
                    widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Open "general" properties page preselected.
                    final PreferenceDialog propertiesDialog = PreferencesUtil.createPropertyDialogOn(Display.getCurrent()
                            .getActiveShell(), getContextProject(), "com.ti.ccstudio.project.ui.properties.general", null, null); //$NON-NLS-1$
                    if (propertiesDialog != null) {
                        final String treeNodeId = "com.ti.ccstudio.project.ui.properties.general"; //$NON-NLS-1$
                        // The same page id is also stored as shell data under a flag key before
                        // the dialog is opened.
                        propertiesDialog.getShell().setData("FLAG__PRESELECT_TREE_NODE", treeNodeId); //$NON-NLS-1$
                        propertiesDialog.open();
                    }
                }
            });
        }
        // - Instructions for analysis.
        Composite cmpStartAnalysis = new Composite(cmpStart, SWT.NONE);
        GridLayout glCmpStartAnalysis = new GridLayout(3, false);
        glCmpStartAnalysis.marginWidth = 0;
        glCmpStartAnalysis.marginHeight = 0;
        cmpStartAnalysis.setLayout(glCmpStartAnalysis);
        cmpStartAnalysis.setLayoutData(new GridData());
        cmpStartAnalysis.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        {
            cmpStart_startAnalysis = cmpStartAnalysis;
            CommonUIUtil.createSpace(cmpStartAnalysis).setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND)); // space
            Label lblStartAnalysis = new Label(cmpStartAnalysis, SWT.NONE); // label 1
            lblStartAnalysis.setText(ProjectViewsMessages.optimizerAssistantView_msg_startAnalysis1);
            lblStartAnalysis.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
            Label imgStartAnalysis = new Label(cmpStartAnalysis, SWT.NONE); // image
            // Shows the same image as the Start toolbar button next to the instruction text.
            imgStartAnalysis.setImage(ProjectViewsImages.getImage(ProjectViewsImages.IMG__START));
            imgStartAnalysis.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
            Link lnkStartAnalysis = new Link(cmpStartAnalysis, SWT.NONE); // link
            lnkStartAnalysis.setText(ProjectViewsMessages.optimizerAssistantView_msg_startAnalysis2);
            lnkStartAnalysis.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
            lnkStartAnalysis.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Runs the action directly without checking isEnabled. This row is shown only
                    // when doUpdateActions found Start enabled.
                    startAction.run();
                }
            });
        }
        // The graph's control becomes the part's main control, while the startup rows live in the
        // separate cmpStart container.
        return graph.getControl();
    }

    /**
     * Called with the current context project. It rebuilds parsed data and the graph only when the
     * benchmarks file is new or changed.
     */
    @Override
    protected void doUpdateView(IProject contextProject) {
        File benchmarksFile = ProjectAdviceManager.getBenchmarksFile(contextProject);
        // With no benchmarks file, all parsed and cached state is cleared. doUpdateActions then
        // finds no bars and shows the startup screen unless an analysis is running.
        if (benchmarksFile == null) {
            graph.clear();
            optionMenu.clear();
            saxContentHandler.reset();
            currentBenchmarksFile = null;
            currentBenchmarksFileTimestamp = 0;
            return;
        }
        long benchmarksFileTimestamp = benchmarksFile.lastModified();
        // Skips parsing when both the path and the modification time match the last parse.
        // File.lastModified returns 0 for a missing file, so after one failed attempt at a path
        // that does not exist yet, that path compares as unchanged until the file appears.
        if (benchmarksFile.equals(currentBenchmarksFile) && benchmarksFileTimestamp == currentBenchmarksFileTimestamp)
            return;
        // The cache key is recorded before parsing, so a file that fails to parse is not retried
        // until its path or timestamp changes.
        currentBenchmarksFile = benchmarksFile;
        currentBenchmarksFileTimestamp = benchmarksFileTimestamp;
        try {
            // Initialize SAX parser.
            synchronized (this) {
                // The factory and parser are created once, under the view's monitor, and reused
                // for every later parse. External general and parameter entities are switched off
                // before the parser is built.
                if (saxParserFactory == null) {
                    saxParserFactory = SAXParserFactory.newInstance();
                    // Do not resolve external entities.
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
                    saxParser = saxParserFactory.newSAXParser();
                }
            }
            // If newSAXParser threw, the factory is already set and the parser stays null.
            // Creation is then never retried, and every later update returns here without parsing.
            if (saxParser == null)
                return;
            // The handler keeps its results across parses, so it is cleared before each one.
            // Without this, bars and menu items from an earlier file would remain.
            saxContentHandler.reset();
            saxParser.reset();
            saxParser.parse(benchmarksFile, saxContentHandler);
            // The graph is rebuilt only after a complete parse. A parse error, such as a bar whose
            // value is not a number, skips this step and is logged below.
            updateGraph(contextProject);
        } catch (Exception x) {
            ProjectViewsPlugin.log(x);
        }
    }

    /** Update graph using the actual SAX parsed data from the benchmark results.
     * 
     * @param contextProject Selected project from which benchmark results were generated.
     * @throws CoreException If an internal error occurs. */
    private void updateGraph(final IProject contextProject) throws CoreException {
        // startUpdate and endUpdate bracket every change to the graph, and the finally runs
        // endUpdate on the early returns too.
        graph.startUpdate();
        try {
            // Get the active build configuration for the context project.
            optionMenu.clear();
            // optionMenu has just been emptied, so when the project has no active configuration
            // the Start dialog receives no options.
            final IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(contextProject);
            if (configuration == null)
                return;
            // Update option menu with selected configuration.
            for (String optionCommand : saxContentHandler.optionMenu) {
                // For each menu command, the tools of the active tool-chain are searched in order,
                // and the first tool with an option matching that alias wins. Commands that match
                // no tool are left out of optionMenu.
                ITool[] tools = configuration.getToolChain().getTools();
                for (ITool tool : tools) {
                    IOption option = CTIProjectCoreUtils.findOptionByAlias(optionCommand, tool);
                    if (option != null) {
                        optionMenu.put(optionCommand, new ProjectAdviceManager.OptionData(optionCommand, option, tool));
                        break;
                    }
                }
            }
            // Find varied option.
            final ProjectAdviceManager.OptionData variedOption = optionMenu.get(saxContentHandler.variedOption);
            // The chart's varied option must also have resolved as a menu item. Otherwise no
            // title, axis labels or bars are set.
            if (variedOption == null)
                return;
            // Update graph.
            graph.setTitle(saxContentHandler.title);
            graph.setXAxisLabel(saxContentHandler.valueLabel);
            // The Y axis shows the short option name, and double-clicking it opens the properties
            // dialog at that option.
            graph.setYAxisLabel(getShortOptionDisplayString(variedOption));
            graph.setYAxisTooltip(variedOption.option.getToolTip());
            graph.setYAxisDoubleclickAction(new Runnable() {
                @Override
                public void run() {
                    ProjectUIUtils.openPropertiesDialog(contextProject, variedOption.option);
                }
            });
            // Bars follow the order of the option's applicable values, not the file order, and
            // file bars are looked up by each value's toolLiteral. For example, with four
            // applicable values and file bars for two of them, four bars are added, two of them
            // grey placeholders with value -1.
            for (ProjectAdviceManager.OptionValueData value : ProjectAdviceManager.getApplicableValues(variedOption)) {
                BarData barData = saxContentHandler.bars.get(value.toolLiteral);
                if (barData != null) {
                    String barTooltip = NLS.bind(ProjectViewsMessages.optimizerAssistantView_barTooltip, new Object[] {
                            saxContentHandler.valueLabel, BaseGraphicalViewer.toDisplayString(barData.value, false),
                            getShortOptionDisplayString(variedOption), value.displayString });
                    // A value is the current setting when its ccsLiteral equals the option's
                    // present value. That bar is flagged, and its first tooltip action is
                    // informational, with no runnable.
                    boolean isCurrentSetting = value.ccsLiteral.equals(variedOption.option.getValue());
                    // The build artifact is looked up in this value's benchmark build directory,
                    // under the file name of the active configuration's artifact.
                    IFolder buildDirectory = ProjectAdviceManager.getBenchmarkBuildDirectory(contextProject, configuration, variedOption,
                            value);
                    IResource buildArtifactResource = buildDirectory.findMember(
                            CTIProjectCoreUtils.getBuildArtifactLocation(configuration).lastSegment());
                    List<ActionTooltip.ActionData> actions = new LinkedList<ActionTooltip.ActionData>();
                    if (isCurrentSetting) // "currently active setting".
                        actions.add(new ActionTooltip.ActionData(NLS.bind(ProjectViewsMessages.optimizerAssistantView_action_isCurrent,
                                configuration.getName()), ProjectViewsImages.getImage(ProjectViewsImages.IMG__COMPLETE_STATUS), null));
                    else
                        // "apply this setting".
                        actions.add(new ActionTooltip.ActionData(NLS.bind(ProjectViewsMessages.optimizerAssistantView_action_apply,
                                configuration.getName()), ProjectViewsImages.getImage(ProjectViewsImages.IMG__APPLY_SETTING), new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Applies the value to the option, saves the build info and
                                    // rebuilds the graph, so the current-setting flag and actions
                                    // move to the newly applied bar. Errors are logged.
                                    CTIProjectCoreUtils.setBuildOption(variedOption.tool, variedOption.option, value.ccsLiteral);
                                    CTIProjectCoreUtils.saveBuildInfo(configuration.getManagedProject());
                                    updateGraph(contextProject);
                                } catch (Exception e) {
                                    ProjectViewsPlugin.log(e);
                                }
                            }
                        }));
                    // The debugger launch action is added only when the benchmark build left an
                    // artifact that exists as a file.
                    if (buildArtifactResource != null && buildArtifactResource.exists() && buildArtifactResource instanceof IFile) // "load in debugger".
                        actions.add(new ActionTooltip.ActionData(ProjectViewsMessages.optimizerAssistantView_action_launch,
                                ProjectViewsImages.getImage(ProjectViewsImages.IMG__DEBUG_PROGRAM), new Runnable() {
                            @Override
                            public void run() {
                                // Launches the artifact in the "debug" launch mode against the
                                // context project.
                                CCSLauncher.launch(contextProject, (IFile) buildArtifactResource, "debug"); //$NON-NLS-1$
                            }
                        }));
                    // Bars with no data in the file are drawn grey with value -1, no tooltip and
                    // no actions.
                    graph.addBar(value.displayString, barTooltip, barData.colour, barData.value, actions, isCurrentSetting);
                } else
                    // Missing data point.
                    graph.addBar(value.displayString, null, GraphPalette.RGB__GREY, -1, null, false);
            }
        } finally {
            graph.endUpdate();
        }
    }

    /**
     * Runs a chain of checks, each needing the one before: project selected, the supported
     * tool-chain, an executable output type, and an advice tool found for the project. For
     * example, a project on the supported tool-chain whose output type is not a subtype of
     * executable fails the third check, so adviceSupported is false and Start stays disabled.
     */
    @Override
    protected void doUpdateActions(IProject contextProject) {
        // Check that tool-chain and output type is supported.
        ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(contextProject);
        OutputTypeReference outputType = CTIProjectCoreUtils.getOutputType(contextProject);
        boolean projectSelected = contextProject != null;
        boolean toolChainSupported = projectSelected && toolChain == ICommonTypes.ToolChain.TI;
        // The output type is asked isSubTypeOf only when the tool-chain check passed, because &&
        // short-circuits.
        boolean outputTypeSupported = toolChainSupported && outputType.isSubTypeOf(OutputType.EXECUTABLE);
        boolean adviceSupported = outputTypeSupported && ProjectAdviceManager.findAdviceTool(contextProject) != null;
        // The graph counts as available only when the last parse produced at least one bar.
        boolean analysisAvailable = adviceSupported && !saxContentHandler.bars.isEmpty();
        // Enable/disable actions.
        startAction
                .setEnabled(adviceSupported && !isAnalysisRunning && ProjectAdviceManager.getDefault() != null);
        // Stop needs a selected project, matching the guard in its run method.
        stopAction.setEnabled(projectSelected && isAnalysisRunning);
        // Show graph or user instructions.
        boolean showStartupScreen = !analysisAvailable && !isAnalysisRunning;
        // The startup screen replaces the graph when there are no bars and no analysis is running.
        // During a run, the graph stays visible even while it is still empty.
        showStartupScreen(showStartupScreen);
        if (showStartupScreen) {
            // The five conditions are stages of the same chain and exclude each other, so at most
            // one instruction row is shown. When advice is supported but Start is disabled because
            // the manager is unavailable, none is shown.
            showStartupInstruction(cmpStart_selectProject, !projectSelected);
            showStartupInstruction(cmpStart_unsupportedToolChain, projectSelected && !toolChainSupported);
            showStartupInstruction(cmpStart_unsupportedOutputType, toolChainSupported && !outputTypeSupported);
            showStartupInstruction(cmpStart_upgradeCompiler, outputTypeSupported && !adviceSupported);
            showStartupInstruction(cmpStart_startAnalysis, startAction.isEnabled());
        }
        // The busy state follows the running flag.
        showBusy(isAnalysisRunning);
    }

    /** Get short option display string.
     * 
     * @param optionData Option.
     * @return Short option display string. */
    protected static String getShortOptionDisplayString(ProjectAdviceManager.OptionData optionData) {
        // Takes the text inside the last pair of parentheses of the long name. If that text holds
        // a comma, it keeps the part before the comma and puts the rest in parentheses. For
        // example, "Speed (--x, -y)" gives "--x (-y)" and "Speed (--x)" gives "--x", while a name
        // without such a pair comes back unchanged.
        String name = getLongOptionDisplayString(optionData);
        int start = name.lastIndexOf('(');
        int end = name.lastIndexOf(')');
        // start < end rejects names whose last ')' comes before the last '('.
        if (start != -1 && end != -1 && start < end) {
            name = name.substring(start + 1, end);
            int nComma = name.indexOf(',');
            if (nComma != -1)
                name = name.substring(0, nComma) + " (" + name.substring(nComma + 1, name.length()).trim() + ')'; //$NON-NLS-1$
        }
        return name;
    }

    /** Get long option display string.
     * 
     * @param optionData Option.
     * @return Long option display string. */
    protected static String getLongOptionDisplayString(ProjectAdviceManager.OptionData optionData) {
        // Normally the option's own name. For a mutex option, the command is used instead,
        // replaced by the first applicable value literal that contains it. With command "-x" and
        // values "Slow (-x)" and "Fast (-y)", the result is "Slow (-x)", which the short form
        // turns into "-x".
        String name = optionData.option.getName();
        if ("@mutex".equals(optionData.option.getCommand())) { //$NON-NLS-1$
            name = optionData.command;
            for (String literalName : optionData.option.getApplicableValues())
                if (literalName.contains(optionData.command)) {
                    name = literalName;
                    break;
                }
        }
        return name;
    }

    /** Data for a plotted bar. */
    private class BarData {
        /** Bar colour. */
        private RGB colour;

        /** Bar value. */
        private long value;

        /** Construct data for a bar.
         * 
         * @param colour Bar colour.
         * @param value Bar value. */
        public BarData(RGB colour, long value) {
            // Holds one bar element's colour and parsed value; bars missing from the file never
            // get a BarData.
            this.colour = colour;
            this.value = value;
        }
    }

    /** SAX handler used to parse the benchmarks file. */
    private class BenchmarkContentHandler extends DefaultHandler {
        /** Name of the option varied in the benchmark series. */
        private String variedOption;

        /** Label for the plotted values. */
        private String valueLabel;

        /** Title of the optimization advice graph. */
        private String title;

        /** Map of the plotted bar data. */
        private final Map<String, BarData> bars = new HashMap<String, BarData>();

        /** Main option menu to show to the user. */
        private final Set<String> optionMenu = new LinkedHashSet<String>();

        /** Reset the SAX content handler. */
        public void reset() {
            // Clears everything read from the previous file. doUpdateView calls it before each
            // parse and when the project has no benchmarks file.
            variedOption = null;
            valueLabel = null;
            title = null;
            bars.clear();
            optionMenu.clear();
        }

        /**
         * Elements are matched by qName, since the factory keeps its default non-namespace-aware
         * setting, under which qName carries the element name. Other elements are ignored.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // If the file has more than one chart element, the attributes of the last one win, and
            // missing attributes become null.
            if ("chart".equals(qName)) { //$NON-NLS-1$
                // Graph properties.
                variedOption = attributes.getValue("option"); //$NON-NLS-1$
                valueLabel = attributes.getValue("valueLabel"); //$NON-NLS-1$
                title = attributes.getValue("title"); //$NON-NLS-1$
            } else if ("bar".equals(qName)) { //$NON-NLS-1$
                // Plotted bar data.
                String label = attributes.getValue("option_value"); //$NON-NLS-1$
                // The colour attribute is passed to the palette with grey as the default.
                RGB colour = GraphPalette.getRGB(attributes.getValue("color"), GraphPalette.RGB__GREY); //$NON-NLS-1$
                // A missing or non-numeric value makes Long.parseLong throw NumberFormatException.
                // That ends the parse, and the exception reaches doUpdateView's catch.
                long value = Long.parseLong(attributes.getValue("value")); //$NON-NLS-1$
                // Bars are keyed by option_value, so a repeated label keeps only the last bar.
                // Menu items go into an insertion-ordered set, which drops repeats and keeps
                // first-seen order.
                bars.put(label, new BarData(colour, value));
            } else if ("menu_item".equals(qName)) { //$NON-NLS-1$
                // User benchmark option menu.
                optionMenu.add(attributes.getValue("option")); //$NON-NLS-1$
            }
        }
    }

    /** SAX parser factory. */
    private SAXParserFactory saxParserFactory;

    /** SAX parser instance. */
    private SAXParser saxParser;
}
