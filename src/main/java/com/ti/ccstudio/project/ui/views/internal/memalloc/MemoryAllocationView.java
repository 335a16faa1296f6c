/*
 * Shows the memory layout of a linked program as a bar tree with three levels: memory areas, then
 * logical groups, then object components, each row carrying a size bar. The data comes from one of
 * three sources: the context project's build configuration (followed or pinned), or a file the
 * user picks. For a configuration, the linker options give the file path: XML link info for the TI
 * and TICLANG toolchains, a map file for GNU. A parser for that file is cached per project, and
 * doUpdateView parses it and calls updateTree to rebuild the tree, after which doUpdateActions
 * syncs the actions and the start-page instructions. The range filter is stored per project, the
 * empty-section and sort flags are global preferences, and double-clicking a component opens its
 * source file at the symbol.
 */
package com.ti.ccstudio.project.ui.views.internal.memalloc;

import com.ti.ccstudio.project.core.internal.build.temp.BuildDescriptionManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.views.internal.BaseProjectView;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsImages;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsPreferences;
import com.ti.ccstudio.project.ui.views.internal.widgets.BarTree;
import com.ti.ccstudio.project.ui.views.internal.widgets.GraphPalette;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.model.CoreModelUtil;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.managedbuilder.buildmodel.IBuildDescription;
import org.eclipse.cdt.managedbuilder.buildmodel.IBuildResource;
import org.eclipse.cdt.managedbuilder.buildmodel.IBuildStep;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

@SuppressWarnings("restriction")
public class MemoryAllocationView extends BaseProjectView {

    /**
     * Where the view takes its input from. ACTIVE_CONTEXT follows the selected project and its
     * active configuration, BUILD_CONFIGURATION keeps a pinned configuration, and LINK_INFO_FILE
     * binds to a chosen file with no project at all.
     */
    private enum InputType {

        ACTIVE_CONTEXT, BUILD_CONFIGURATION, LINK_INFO_FILE;

        /**
         * Null, blank or unknown text falls back to ACTIVE_CONTEXT, so a damaged memento value
         * simply restores follow-the-selection mode. Upper-casing with Locale.ENGLISH makes the
         * match case-insensitive without locale-specific letter rules; for example "
         * build_configuration " becomes BUILD_CONFIGURATION.
         */
        public static InputType fromString(String s) {
            if (s == null || (s = s.trim()).length() == 0) {
                return ACTIVE_CONTEXT;
            }
            try {
                return InputType.valueOf(s.toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException e) {
                return ACTIVE_CONTEXT;
            }
        }

    }

    /**
     * Per-project state kept in a project session property by getCachedState. PROP__CACHED_STATE
     * is a static key, so every open instance of this view reads and writes the same object for a
     * given project.
     */
    private class CachedState {

        /**
         * Keyed by configuration name, so switching between configurations of one project reuses
         * parsers already created instead of building new ones.
         */
        public final Map<String, AParsedLinkInfo> configurationNameToParsedLinkInfo = new HashMap<String, AParsedLinkInfo>();

        /**
         * Written by the BarTree expansion listener on every expand or collapse. It stays null
         * until the first such change, and doUpdateView hands it to updateTree when this project's
         * parser becomes the displayed one again.
         */
        public Set<Object> treeExpansionState;

    }

    /**
     * Qualifier shared by the preference keys and the project property names below.
     */
    private static final String PREF_SCOPE_ID = MemoryAllocationView.class.getSimpleName();

    /**
     * Global preferences stored as "true"/"false" strings. updateTree re-reads both on every
     * rebuild, so they apply to every project and every view instance.
     */
    private static final String PREF__SHOW_EMPTY_SECTIONS = PREF_SCOPE_ID + ".SHOW_EMPTY_SECTIONS"; //$NON-NLS-1$
    private static final String PREF__SORT_BY_ADDRESS = PREF_SCOPE_ID + ".SORT_BY_ADDRESS"; //$NON-NLS-1$

    private static final QualifiedName PROP__CACHED_STATE = new QualifiedName(PREF_SCOPE_ID, "CACHED_STATE"); //$NON-NLS-1$
    private static final QualifiedName PROP__SHOW_RANGES = new QualifiedName(PREF_SCOPE_ID, "SHOW_RANGES"); //$NON-NLS-1$

    /**
     * Encoded property values for the two special filters. decodeShowProperty maps them to the
     * SET__ALL and SET__DEFAULT sentinels.
     */
    private static final String SHOW__ALL = "<ALL>"; //$NON-NLS-1$
    private static final String SHOW__DEFAULT = "<DEFAULT>"; //$NON-NLS-1$

    /**
     * Keys for TreeItem.setData on component rows whose object file resolved to a workspace file.
     * The double-click handler reads them back.
     */
    private static final String DATA__SOURCE_FILE = "SOURCE_FILE"; //$NON-NLS-1$
    private static final String DATA__SYMBOL = "SYMBOL"; //$NON-NLS-1$

    /**
     * Memento keys written by saveState and read back by init.
     */
    private static final String MEM__INPUT_TYPE = "INPUT_TYPE"; //$NON-NLS-1$
    private static final String MEM__PROJECT_NAME = "PROJECT_NAME"; //$NON-NLS-1$
    private static final String MEM__CONFIG_NAME = "CONFIG_NAME"; //$NON-NLS-1$
    private static final String MEM__FILE_PATH = "FILE_PATH"; //$NON-NLS-1$

    /**
     * Empty sentinel sets whose meaning comes only from identity: updateTree tests toShow ==
     * SET__ALL or == SET__DEFAULT, and their contents are never consulted.
     */
    private static final Set<String> SET__ALL = new HashSet<String>();
    private static final Set<String> SET__DEFAULT = new HashSet<String>();

    // Comparators -- used to sort Logical Groups and Object Components
    private static final Comparator<AParsedLinkInfo.AMemorySection> COMPARATOR__BY_ADDRESS = new Comparator<AParsedLinkInfo.AMemorySection>() {

        @Override
        public int compare(AParsedLinkInfo.AMemorySection o1, AParsedLinkInfo.AMemorySection o2) {
            // Orders by ascending address; on equal addresses the larger section comes first, then
            // by name. Example: two sections at the same address with sizes 8 and 32 are listed 32
            // first. It sorts both logical groups and object components.
            int v = 0;
            if (v == 0) {
                v = Long.valueOf(o1.address).compareTo(Long.valueOf(o2.address));
            }
            if (v == 0) {
                v = Long.valueOf(o2.size).compareTo(Long.valueOf(o1.size));
            }
            if (v == 0) {
                v = o1.name.compareTo(o2.name);
            }
            return v;
        }

    };

    private static final Comparator<AParsedLinkInfo.AMemorySection> COMPARATOR__BY_SIZE = new Comparator<AParsedLinkInfo.AMemorySection>() {

        @Override
        public int compare(AParsedLinkInfo.AMemorySection o1, AParsedLinkInfo.AMemorySection o2) {
            // Orders by descending size, then ascending address, then name. Example: sizes 100 at
            // 0x20, 100 at 0x10 and 4 at 0x00 are listed as the 0x10 entry, the 0x20 entry, then
            // the size-4 entry.
            int v = 0;
            if (v == 0) {
                v = Long.valueOf(o2.size).compareTo(Long.valueOf(o1.size));
            }
            if (v == 0) {
                v = Long.valueOf(o1.address).compareTo(Long.valueOf(o2.address));
            }
            if (v == 0) {
                v = o1.name.compareTo(o2.name);
            }
            return v;
        }

    };

    /**
     * Created in doCreatePartControl; createActions adds listeners to it, so it must exist before
     * the actions are built.
     */
    private BarTree tree;

    /**
     * Start-page instruction panels. doUpdateActions shows or hides each one through
     * showStartupInstruction whenever the start page is displayed.
     */
    private Control cmpStart_selectProject;

    private Control cmpStart_unsupportedOutputType;

    private Control cmpStart_unrecognizedLinkInfoFile;

    private Control cmpStart_setLinkInfoPath;

    private Control cmpStart_setMapFilePath;

    private Control cmpStart_buildProject;

    /**
     * This field is set when InputType == BUILD_CONFIGURATION
     */
    private IConfiguration contextBuildConfiguration;

    /**
     * Cached build description of the context build configuration. It is created on demand and used to map an object
     * file path to its build resource so that the source file can be located.
     */
    private IBuildDescription buildDescription;

    /**
     * Determines where the View should obtain the contents of the Memory Map. By default, it will use the Active context
     */
    private InputType inputType = InputType.ACTIVE_CONTEXT;

    /**
     * The parser currently shown. In LINK_INFO_FILE mode it is the only source. In the other modes
     * doUpdateView compares it by identity with the parser for the context to tell whether the
     * input switched.
     */
    private AParsedLinkInfo parsedLinkInfo;

    /**
     * Contains all memory ranges found in the link info file
     */
    private final Set<String> allRanges = new LinkedHashSet<String>();

    /**
     * Contains the memory ranges to show currently in the tree
     */
    private final Set<String> shownRanges = new LinkedHashSet<String>();

    /**
     * Contains the memory ranges defined to be selected by default
     */
    private final Set<String> defaultRanges = new LinkedHashSet<String>();

    // Stores the actual filter used
    private Set<String> showRanges = SET__DEFAULT;

    /**
     * Reloaded from the preference at the start of each updateTree; the hide-empty action flips it
     * and writes it back.
     */
    private boolean showEmptySections = false;

    /**
     * Reloaded from the preference in updateTree; true selects COMPARATOR__BY_ADDRESS and false
     * selects COMPARATOR__BY_SIZE for every level of the tree.
     */
    private boolean sortByAddress = false;

    /**
     * These actions are built in createActions; doUpdateActions sets their enabled and checked
     * states after each update.
     */
    private IAction showAllRangesAction;

    private IAction showDefaultRangesAction;

    private IAction showFilteredRangesAction;

    private IAction hideEmptySectionsAction;

    private IAction sortBySizeAction;

    private IAction sortByAddressAction;

    private IAction openLinkInfoFileAction;

    /**
     * Enabled only when the selection is non-empty and holds top-level rows only, whose labels are
     * range names.
     */
    private IAction removeAction;

    /**
     * Check-box action: checked means the view is bound to a fixed configuration or file rather
     * than following the selection.
     */
    private IAction pinViewAction;

    @Override
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        // Restores the input mode from the memento, which is null on a first open and then leaves
        // ACTIVE_CONTEXT. A pinned configuration needs an existing project and a matching
        // configuration name, and a bound file must still exist; otherwise the mode falls back to
        // ACTIVE_CONTEXT.
        super.init(site, memento);

        // Allow multiple views to be opened
        if (site.getSecondaryId() != null) {
            // Extra instances created by the new-view action get numeric secondary ids, so the
            // second view's title gets " <1>" appended, keeping titles apart.
            setPartName(getPartName() + MessageFormat.format(" <{0}>", site.getSecondaryId())); //$NON-NLS-1$
        }

        // Restore the pinned state
        if (memento != null) {
            inputType = InputType.fromString(memento.getString(MEM__INPUT_TYPE));
        }

        // Attempt to restore the Project and/or Build Configuration pinning
        boolean inputFound = false;
        if (inputType == InputType.BUILD_CONFIGURATION) {
            // getProject returns a handle even for a name with no project behind it, which is why
            // exists() is checked before the configuration lookup.
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(memento.getString(MEM__PROJECT_NAME));
            if (project != null && project.exists()) {
                IConfiguration configuration = CTIProjectCoreUtils.findBuildConfigurationByName(memento.getString(MEM__CONFIG_NAME), project);
                if (configuration != null) {
                    // Sets the inherited contextProject field; getContextProject returns it while
                    // pinned, so the view keeps this project whatever is selected later.
                    contextProject = project;
                    contextBuildConfiguration = configuration;
                    inputFound = true;
                }
            }
        } else if (inputType == InputType.LINK_INFO_FILE) {
            File file = new File(memento.getString(MEM__FILE_PATH));
            if (file.isFile()) {
                // The parser is only created here. doUpdateView later finds it equal to the field
                // and calls parse() in its else branch, whose result decides whether the tree is
                // built.
                parsedLinkInfo = createParsedLinkInfo(file);
                inputFound = true;
            }
        }
        if (!inputFound) {
            inputType = InputType.ACTIVE_CONTEXT;
        }
    }

    @Override
    public void saveState(IMemento memento) {
        // Writes exactly the keys init reads back: always the mode, plus project and configuration
        // names when pinned, or the absolute file path when bound to a file.
        super.saveState(memento);

        memento.putString(MEM__INPUT_TYPE, inputType.toString());
        if (inputType == InputType.BUILD_CONFIGURATION) {
            memento.putString(MEM__PROJECT_NAME, getContextProject().getName());
            memento.putString(MEM__CONFIG_NAME, getContextBuildConfiguration().getName());
        } else if (inputType == InputType.LINK_INFO_FILE) {
            memento.putString(MEM__FILE_PATH, parsedLinkInfo.linkInfoFile.getAbsolutePath());
        }
    }

    @Override
    public void dispose() {
        // The finally block makes super.dispose run even if disposing the tree throws.
        try {
            tree.dispose();
        } finally {
            super.dispose();
        }
    }

    @Override
    protected String doGetContentDescription(IProject contextProject) {
        // File mode shows the bound path; otherwise the parser's own title, or null when nothing
        // is loaded and the start page is shown.
        if (inputType == InputType.LINK_INFO_FILE) {
            return "File: " + parsedLinkInfo.linkInfoFile.getAbsolutePath(); //$NON-NLS-1$
        } else if (parsedLinkInfo != null) {
            return parsedLinkInfo.getTitle();
        } else {
            return null;
        }
    }

    @Override
    protected void createActions(IActionBars actionBars) {
        // Removes the selected top-level rows from the shown ranges. Example: ranges FLASH, RAM
        // and SRAM all shown, removing RAM stores the property "FLASH,SRAM," so later rebuilds for
        // this project keep RAM hidden.
        removeAction = new Action(ProjectViewsMessages.memoryAllocationView_action_remove, ProjectViewsImages
                .getImageDescriptor(ProjectViewsImages.IMG__REMOVE)) {

            @Override
            public void run() {
                IProject project = getContextProject();
                try {
                    for (TreeItem item : tree.getTree().getSelection()) {
                        shownRanges.remove(item.getText());
                    }
                    // A copy is required because updateTree clears and refills shownRanges; if
                    // showRanges aliased it, the filter would be emptied before the areas are
                    // tested against it.
                    showRanges = new LinkedHashSet<String>(shownRanges);
                    // With no project (file mode) the filter lives only in showRanges, since
                    // updateTree reads the property only when a project is present.
                    if (project != null) {
                        project.setPersistentProperty(PROP__SHOW_RANGES, encodeShowProperty(allRanges, shownRanges));
                    }
                    updateTree(project, true);
                    updateActions();
                } catch (CoreException e) {
                    // Ignore
                }
            }

        };
        removeAction.setDisabledImageDescriptor(ProjectViewsImages.getImageDescriptor(ProjectViewsImages.IMG__REMOVE__DISABLED));
        actionBars.getToolBarManager().add(removeAction);

        actionBars.getToolBarManager().add(new Separator());

        actionBars.getToolBarManager().add(new Action(CommonUIMessages.btnExpandAll_label, ProjectViewsImages
                .getImageDescriptor(ProjectViewsImages.IMG__EXPAND_ALL)) {

            @Override
            public void run() {
                // Expands every top-level row recursively, parents before children.
                for (TreeItem item : tree.getTree().getItems()) {
                    expand(item);
                }
            }

            private void expand(TreeItem item) {
                item.setExpanded(true);
                Event e = new Event();
                e.item = item;
                // setExpanded does not raise SWT events, so an Expand event is sent by hand to let
                // the BarTree listeners react as if the user had expanded the row.
                tree.getTree().notifyListeners(SWT.Expand, e);
                for (TreeItem child : item.getItems()) {
                    expand(child);
                }
            }

        });

        actionBars.getToolBarManager().add(new Action(CommonUIMessages.btnCollapseAll_label, ProjectViewsImages
                .getImageDescriptor(ProjectViewsImages.IMG__COLLAPSE_ALL)) {

            @Override
            public void run() {
                for (TreeItem item : tree.getTree().getItems()) {
                    collapse(item);
                }
            }

            private void collapse(TreeItem item) {
                // Collapses children before their parent and sends a Collapse event for each,
                // since setExpanded alone notifies no listener.
                for (TreeItem child : item.getItems()) {
                    collapse(child);
                }
                item.setExpanded(false);
                Event e = new Event();
                e.item = item;
                tree.getTree().notifyListeners(SWT.Collapse, e);
            }

        });

        actionBars.getToolBarManager().add(new Separator());

        actionBars.getToolBarManager().add(new Action(ProjectViewsMessages.newViewAction_label, ProjectViewsImages
                .getImageDescriptor(ProjectViewsImages.IMG__NEW_VIEW)) {

            @Override
            public void run() {
                // Opens another instance using the smallest free secondary id counting from 1.
                // Example: with views "1" and "2" open, it opens "3"; the loop ends because only a
                // finite number of views can be open.
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                try {
                    for (int i = 1;; i++) {
                        String secondaryId = Integer.toString(i);
                        if (page.findViewReference("com.ti.ccstudio.project.ui.views.MemoryAllocationView", secondaryId) == null) { //$NON-NLS-1$
                            page.showView("com.ti.ccstudio.project.ui.views.MemoryAllocationView", secondaryId, IWorkbenchPage.VIEW_ACTIVATE); //$NON-NLS-1$
                            break;
                        }
                    }
                } catch (PartInitException e) {
                    // Ignore
                }
            }

        });

        pinViewAction = new Action(ProjectViewsMessages.pinViewAction_label, IAction.AS_CHECK_BOX) {

            @Override
            public void run() {
                // Checking pins the current project and configuration; unchecking clears the
                // context and follows the active selection again.
                if (pinViewAction.isChecked()) {
                    contextBuildConfiguration = getContextBuildConfiguration();
                }
                // The mode is set before clearContext because clearContext does nothing while the
                // mode is BUILD_CONFIGURATION; unpinning therefore really drops the pinned
                // configuration.
                inputType = pinViewAction.isChecked() ? InputType.BUILD_CONFIGURATION : InputType.ACTIVE_CONTEXT;
                if (inputType == InputType.ACTIVE_CONTEXT) {
                    clearContext();
                    updateView();
                } else {
                    // Pinning keeps the current data, so the tree is only rebuilt for the pinned
                    // project with its expansion kept.
                    updateTree(getContextProject(), true);
                    updateActions();
                }
            }

        };
        pinViewAction.setImageDescriptor(ProjectViewsImages.getImageDescriptor(ProjectViewsImages.IMG__PIN_VIEW));
        pinViewAction.setDisabledImageDescriptor(ProjectViewsImages.getImageDescriptor(ProjectViewsImages.IMG__PIN_VIEW__DISABLED));
        actionBars.getToolBarManager().add(pinViewAction);

        IMenuManager viewMenu = new MenuManager(ProjectViewsMessages.memoryAllocationView_menu_view, "menu.view"); //$NON-NLS-1$

        showAllRangesAction = new Action(ProjectViewsMessages.memoryAllocationView_action_showAllRanges, IAction.AS_CHECK_BOX) {

            @Override
            public void run() {
                // Selects the SET__ALL sentinel and stores "<ALL>" on the project, because
                // updateTree prefers the project property over the field whenever a project is
                // present.
                IProject project = getContextProject();
                try {
                    showRanges = SET__ALL;
                    if (project != null) {
                        project.setPersistentProperty(PROP__SHOW_RANGES, SHOW__ALL);
                    }
                    updateTree(project, true);
                    updateActions();
                } catch (CoreException e) {
                    // Ignore
                }
            }

        };

        showDefaultRangesAction = new Action(ProjectViewsMessages.memoryAllocationView_action_showDefaultRanges, IAction.AS_CHECK_BOX) {

            @Override
            public void run() {
                // Same as show-all, but with the SET__DEFAULT sentinel, which shows only areas
                // whose display attribute is "yes".
                IProject project = getContextProject();
                try {
                    showRanges = SET__DEFAULT;
                    if (project != null) {
                        project.setPersistentProperty(PROP__SHOW_RANGES, SHOW__DEFAULT);
                    }
                    updateTree(project, true);
                    updateActions();
                } catch (CoreException e) {
                    // Ignore
                }
            }

        };

        showFilteredRangesAction = new Action(ProjectViewsMessages.memoryAllocationView_action_showFilteredRanges, ProjectViewsImages
                .getImageDescriptor(ProjectViewsImages.IMG__FILTER)) {

            @Override
            public void run() {
                IProject project = getContextProject();
                try {
                    // The dialog receives every range plus the ones shown now; cancelling leaves
                    // the filter untouched.
                    FilterMemoryRangesDialog dialog = new FilterMemoryRangesDialog(allRanges, shownRanges, getSite().getShell());
                    if (dialog.open() != Window.OK) {
                        return;
                    }
                    showRanges = dialog.getMemoryRangesToShow();
                    if (project != null) {
                        // If the user picks every range, encodeShowProperty stores "<ALL>" instead
                        // of a list, so ranges that appear later in the file are shown too.
                        project.setPersistentProperty(PROP__SHOW_RANGES, encodeShowProperty(allRanges, dialog.getMemoryRangesToShow()));
                    }
                    updateTree(project, true);
                    updateActions();
                } catch (CoreException e) {
                    // Ignore
                }
            }

        };

        hideEmptySectionsAction = new Action(ProjectViewsMessages.memoryAllocationView_action_hideEmptySections, IAction.AS_CHECK_BOX) {

            @Override
            public void run() {
                // Flips the flag and saves it in one step. The menu item reads "hide", so
                // doUpdateActions checks it when showEmptySections is false.
                ProjectViewsPreferences.set(PREF__SHOW_EMPTY_SECTIONS, Boolean.toString(showEmptySections = !showEmptySections));
                updateTree(getContextProject(), true);
                updateActions();
            }

        };

        viewMenu.add(showAllRangesAction);
        viewMenu.add(showDefaultRangesAction);
        viewMenu.add(showFilteredRangesAction);
        viewMenu.add(new Separator());
        viewMenu.add(hideEmptySectionsAction);

        actionBars.getMenuManager().add(viewMenu);

        IMenuManager sortMenu = new MenuManager(ProjectViewsMessages.memoryAllocationView_menu_sort, "menu.sort"); //$NON-NLS-1$

        sortBySizeAction = new Action(ProjectViewsMessages.memoryAllocationView_action_sortBySize, IAction.AS_CHECK_BOX) {

            @Override
            public void run() {
                // Each sort action sets its own order; updateActions then checks exactly one of them.
                ProjectViewsPreferences.set(PREF__SORT_BY_ADDRESS, Boolean.toString(sortByAddress = false));
                updateTree(getContextProject(), true);
                updateActions();
            }

        };

        sortByAddressAction = new Action(ProjectViewsMessages.memoryAllocationView_action_sortByAddress, IAction.AS_CHECK_BOX) {

            @Override
            public void run() {
                // The preference write matters more than the field: updateTree reloads
                // sortByAddress from the preference before sorting.
                ProjectViewsPreferences.set(PREF__SORT_BY_ADDRESS, Boolean.toString(sortByAddress = true));
                updateTree(getContextProject(), true);
                updateActions();
            }

        };

        sortMenu.add(sortBySizeAction);
        sortMenu.add(sortByAddressAction);

        actionBars.getMenuManager().add(sortMenu);

        openLinkInfoFileAction = new Action(ProjectViewsMessages.memoryAllocationView_action_bindToLinkInfoFile, ProjectViewsImages
                .getImageDescriptor(ProjectViewsImages.IMG__OPEN_XML_FILE)) {

            @Override
            public void run() {
                // A picked file replaces any project-based input. The mode is set before
                // clearContext so that a pinned configuration is also released. clearContext then
                // resets the configuration, the build description and the filter before the view
                // refreshes.
                OpenLinkInfoFileDialog dialog = new OpenLinkInfoFileDialog(getSite().getShell());
                if (dialog.open() != Window.OK) {
                    return;
                }
                parsedLinkInfo = createParsedLinkInfo(dialog.getSelectedLinkInfoFile());
                inputType = InputType.LINK_INFO_FILE;
                clearContext();
                updateView();
            }

        };

        actionBars.getMenuManager().add(new Separator());
        actionBars.getMenuManager().add(openLinkInfoFileAction);

        tree.getTree().addMenuDetectListener(new MenuDetectListener() {

            public void menuDetected(MenuDetectEvent event) {
                // The context menu is rebuilt on every right-click; the previous one is disposed
                // first so only one menu is attached to the tree at a time.
                Menu m = tree.getTree().getMenu();
                if (m != null) {
                    m.dispose();
                }

                // With remove disabled, for example when a child row is selected, no menu is
                // attached and the right-click shows nothing.
                if (!removeAction.isEnabled()) {
                    return;
                }

                m = new Menu(tree.getTree());
                MenuItem mi = new MenuItem(m, SWT.NONE);
                mi.setText(ProjectViewsMessages.memoryAllocationView_action_remove);
                mi.setImage(ProjectViewsImages.getImage(ProjectViewsImages.IMG__REMOVE));
                mi.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Runs the same removal as the toolbar button.
                        removeAction.run();
                    }

                });

                tree.getTree().setMenu(m);
            }

        });

        tree.getTree().addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Both values are present only on component rows whose object file resolved
                // through the build description; other rows do nothing on double-click.
                IFile sourceFile = (IFile) e.item.getData(DATA__SOURCE_FILE);
                String symbol = (String) e.item.getData(DATA__SYMBOL);
                if (sourceFile != null) {
                    try {
                        ITextEditor editor = (ITextEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), sourceFile);

                        if (symbol != null) {
                            boolean symbolFound = false;
                            // The symbol search needs the CDT translation unit of the opened file;
                            // without one the editor just places the caret at the start.
                            ITranslationUnit tu = CoreModelUtil.findTranslationUnit(sourceFile);
                            if (tu != null) {
                                try {
                                    IASTTranslationUnit tuAST = tu.getAST();
                                    IASTFileLocation location = null;

                                    // Try to locate the ASTNode by checking the function definitions
                                    for (IASTDeclaration decl : tuAST.getDeclarations()) {
                                        if (decl instanceof IASTFunctionDefinition) {
                                            // A definition matches if its whole raw text equals
                                            // the symbol, or if its declarator name does. Example:
                                            // symbol "main" matches "int main(void) { ... }"
                                            // through the declarator name.
                                            if (((IASTFunctionDefinition) decl).getRawSignature().equals(symbol)) {
                                                location = ((IASTFunctionDefinition) decl).getFileLocation();
                                                break;
                                            } else {
                                                IASTName declaratorName = (((IASTFunctionDefinition) decl).getDeclarator()).getName();
                                                if (declaratorName.getRawSignature().equals(symbol)) {
                                                    location = declaratorName.getFileLocation();
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Then try the global variable declarations
                                    for (IASTDeclaration decl : tuAST.getDeclarations()) {
                                        // A definition found above is kept; a prototype of the
                                        // function would also match here.
                                        if (location == null && decl instanceof IASTSimpleDeclaration) {
                                            // Each declarator of a simple declaration is checked.
                                            // Example: for "int a, counter;" and symbol "counter",
                                            // the second declarator matches.
                                            IASTDeclarator[] declarators = ((IASTSimpleDeclaration) decl).getDeclarators();
                                            for (IASTDeclarator declarator : declarators) {
                                                IASTName declaratorName = declarator.getName();

                                                if (declaratorName.getRawSignature().equals(symbol)) {
                                                    location = declaratorName.getFileLocation();
                                                    break;
                                                }
                                            }
                                            // The inner break leaves only the declarator loop;
                                            // this check then ends the declaration loop as well.
                                            if (location != null) {
                                                break;
                                            }
                                        }
                                    }

                                    // Highlight source code lines
                                    if (location != null && location.getFileName().equals(sourceFile.getLocation().toOSString())) {
                                        editor.selectAndReveal(location.getNodeOffset(), location.getNodeLength());
                                        symbolFound = true;
                                    }
                                } catch (CoreException e1) {
                                    // Ignore
                                }
                            }
                            if (!symbolFound) {
                                // Fallback when no location matched: the caret moves to the start
                                // of the file with nothing selected.
                                editor.selectAndReveal(0, 0);
                            }
                        } else {
                            editor.selectAndReveal(0, 0);
                        }
                    } catch (PartInitException e1) {
                        // Ignore
                    }
                }
            }

        });

    }

    /**
     * Builds the tree as the main control and fills the inherited start-page composite cmpStart
     * with one panel per instruction. Each panel is stored in a cmpStart_ field so doUpdateActions
     * can toggle it; panels with a Link act on the context configuration.
     */
    @Override
    protected Control doCreatePartControl(Composite parent) {
        // Create the Tree
        tree = new BarTree(parent);
        tree.getTree().addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Selection changes can enable or disable remove, so the action state is refreshed
                // on each one.
                updateActions();
            }

        });
        tree.addListener(new BarTree.AListener() {

            @Override
            public void onExpansionStateChanged(Set<Object> newState) {
                IProject contextProject = getContextProject();
                if (contextProject != null) {
                    // Stores the expansion state in the project's cached state so doUpdateView can
                    // restore it when this project's parser is displayed again.
                    getCachedState(contextProject).treeExpansionState = newState;
                }
            }

        });

        // ====== Start page ======

        // [Start] Note
        Label lblNote = new Label(cmpStart, SWT.WRAP);
        lblNote.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        lblNote.setText(ProjectViewsMessages.memoryAllocationView_description);
        lblNote.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));

        // [Start] Select Project
        Composite selectProjectComposite = new Composite(cmpStart, SWT.NONE);
        GridLayout selectProjectLayout = new GridLayout();
        selectProjectLayout.marginWidth = 0;
        selectProjectLayout.marginHeight = 0;
        selectProjectComposite.setLayout(selectProjectLayout);
        selectProjectComposite.setLayoutData(new GridData());
        selectProjectComposite.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        cmpStart_selectProject = selectProjectComposite;

        CommonUIUtil.createSpace(selectProjectComposite).setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        Label selectProjectLabel = new Label(selectProjectComposite, SWT.NONE);
        selectProjectLabel.setText(ProjectViewsMessages.memoryAllocationView_msg_selectProject);
        selectProjectLabel.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));

        // [Start] Unsupported output type
        Composite unsupportedComposite = new Composite(cmpStart, SWT.NONE);
        GridLayout unsupportedLayout = new GridLayout(2, false);
        unsupportedLayout.marginWidth = 0;
        unsupportedLayout.marginHeight = 0;
        unsupportedComposite.setLayout(unsupportedLayout);
        unsupportedComposite.setLayoutData(new GridData());
        unsupportedComposite.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        cmpStart_unsupportedOutputType = unsupportedComposite;

        CommonUIUtil.createSpace(unsupportedComposite).setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        Label unsupportedIcon = new Label(unsupportedComposite, SWT.NONE);
        unsupportedIcon.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK));
        unsupportedIcon.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        Label unsupportedLabel = new Label(unsupportedComposite, SWT.NONE);
        unsupportedLabel.setText(ProjectViewsMessages.memoryAllocationView_msg_unsupportedOutputType);
        unsupportedLabel.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));

        // [Start] Unrecognized content in Link Info File
        Composite unrecognizedComposite = new Composite(cmpStart, SWT.NONE);
        GridLayout unrecognizedLayout = new GridLayout(2, false);
        unrecognizedLayout.marginWidth = 0;
        unrecognizedLayout.marginHeight = 0;
        unrecognizedComposite.setLayout(unrecognizedLayout);
        unrecognizedComposite.setLayoutData(new GridData());
        unrecognizedComposite.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        cmpStart_unrecognizedLinkInfoFile = unrecognizedComposite;

        CommonUIUtil.createSpace(unrecognizedComposite).setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        Label unrecognizedIcon = new Label(unrecognizedComposite, SWT.NONE);
        unrecognizedIcon.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK));
        unrecognizedIcon.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        Label unrecognizedLabel = new Label(unrecognizedComposite, SWT.NONE);
        unrecognizedLabel.setText(ProjectViewsMessages.memoryAllocationView_msg_unrecognizedLinkInfoFile);
        unrecognizedLabel.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));

        // [Start] Set the Link Info XML file option
        Composite setLinkInfoComposite = new Composite(cmpStart, SWT.NONE);
        GridLayout setLinkInfoLayout = new GridLayout(3, false);
        setLinkInfoLayout.marginWidth = 0;
        setLinkInfoLayout.marginHeight = 0;
        setLinkInfoComposite.setLayout(setLinkInfoLayout);
        setLinkInfoComposite.setLayoutData(new GridData());
        setLinkInfoComposite.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        cmpStart_setLinkInfoPath = setLinkInfoComposite;

        CommonUIUtil.createSpace(setLinkInfoComposite).setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        Label setLinkInfoIcon = new Label(setLinkInfoComposite, SWT.NONE);
        setLinkInfoIcon.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK));
        setLinkInfoIcon.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        Label setLinkInfoLabel = new Label(setLinkInfoComposite, SWT.NONE);
        setLinkInfoLabel.setText(ProjectViewsMessages.memoryAllocationView_msg_setLinkInfoPath1);
        setLinkInfoLabel.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        Link setLinkInfoLink = new Link(setLinkInfoComposite, SWT.NONE);
        setLinkInfoLink.setText(ProjectViewsMessages.memoryAllocationView_msg_setLinkInfoPath2);
        setLinkInfoLink.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        setLinkInfoLink.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Fills in the linker's XML link info option and saves the project's build
                // settings. Example: artifact "blinky" gives "blinky_linkInfo.xml". Any missing
                // project, configuration or linker tool ends the handler silently.
                IProject project = getContextProject();
                if (project == null) {
                    return;
                }

                IConfiguration configuration = getContextBuildConfiguration();
                if (configuration == null) {
                    return;
                }

                ITool linkerTool = CTIProjectCoreUtils.getLinkerTool(configuration.getToolChain());
                if (linkerTool == null) {
                    return;
                }

                try {
                    CTIProjectCoreUtils.setBuildOption(linkerTool, ProjectCoreUtils.getXMLLinkInfoOption(linkerTool),
                            configuration.getArtifactName() + "_linkInfo.xml"); //$NON-NLS-1$
                    CTIProjectCoreUtils.saveBuildInfo(project);
                } catch (BuildException e1) {
                    // Ignore
                }
            }

        });

        // [Start] Set the Map file option
        Composite setMapFileComposite = new Composite(cmpStart, SWT.NONE);
        GridLayout setMapFileLayout = new GridLayout(3, false);
        setMapFileLayout.marginWidth = 0;
        setMapFileLayout.marginHeight = 0;
        setMapFileComposite.setLayout(setMapFileLayout);
        setMapFileComposite.setLayoutData(new GridData());
        setMapFileComposite.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        cmpStart_setMapFilePath = setMapFileComposite;

        CommonUIUtil.createSpace(setMapFileComposite).setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        Label setMapFileIcon = new Label(setMapFileComposite, SWT.NONE);
        setMapFileIcon.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK));
        setMapFileIcon.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        Label setMapFileLabel = new Label(setMapFileComposite, SWT.NONE);
        setMapFileLabel.setText(ProjectViewsMessages.memoryAllocationView_msg_setMapFilePath1);
        setMapFileLabel.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        Link setMapFileLink = new Link(setMapFileComposite, SWT.NONE);
        setMapFileLink.setText(ProjectViewsMessages.memoryAllocationView_msg_setMapFilePath2);
        setMapFileLink.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        setMapFileLink.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                IProject project = getContextProject();
                if (project == null) {
                    return;
                }

                IConfiguration configuration = getContextBuildConfiguration();
                if (configuration == null) {
                    return;
                }

                ITool linkerTool = CTIProjectCoreUtils.getLinkerTool(configuration.getToolChain());
                if (linkerTool == null) {
                    return;
                }

                try {
                    // Same as the link info handler, but fills in the linker's map file option;
                    // artifact "blinky" gives "blinky.map".
                    CTIProjectCoreUtils.setBuildOption(linkerTool, ProjectCoreUtils.getMapFileOption(linkerTool), configuration.getArtifactName() + ".map"); //$NON-NLS-1$
                    CTIProjectCoreUtils.saveBuildInfo(project);
                } catch (BuildException e1) {
                    // Ignore
                }
            }

        });

        // [Start] Build Project
        Composite buildProjectComposite = new Composite(cmpStart, SWT.NONE);
        GridLayout buildProjectLayout = new GridLayout(3, false);
        buildProjectLayout.marginWidth = 0;
        buildProjectLayout.marginHeight = 0;
        buildProjectComposite.setLayout(buildProjectLayout);
        buildProjectComposite.setLayoutData(new GridData());
        buildProjectComposite.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        cmpStart_buildProject = buildProjectComposite;

        CommonUIUtil.createSpace(buildProjectComposite).setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        Label buildProjectIcon = new Label(buildProjectComposite, SWT.NONE);
        buildProjectIcon.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK));
        buildProjectIcon.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        Label buildProjectLabel = new Label(buildProjectComposite, SWT.NONE);
        buildProjectLabel.setText(ProjectViewsMessages.memoryAllocationView_msg_buildProject1);
        buildProjectLabel.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        Link buildProjectLink = new Link(buildProjectComposite, SWT.NONE);
        buildProjectLink.setText(ProjectViewsMessages.memoryAllocationView_msg_buildProject2);
        buildProjectLink.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        buildProjectLink.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Build the project in a background job
                new Job("") { //$NON-NLS-1$

                    @Override
                    protected IStatus run(IProgressMonitor monitor) {
                        try {
                            getContextProject().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
                        } catch (CoreException e) {
                            // Ignore
                        }
                        return Status.OK_STATUS;
                    }

                }.schedule();
            }

        });

        return tree.getTree();
    }

    @Override
    protected void doUpdateView(IProject contextProject) {
        // No parser means nothing to show, so the tree and all three range sets are cleared and
        // the field reset; doUpdateActions then shows the start page.
        AParsedLinkInfo parsedLinkInfo = getParsedLinkInfo(contextProject);
        if (parsedLinkInfo == null) {
            tree.clear();
            allRanges.clear();
            shownRanges.clear();
            defaultRanges.clear();
            this.parsedLinkInfo = null;
        } else {
            boolean updateNeeded = false;
            boolean preserveExpansion = true;
            Set<Object> cachedExpansionState = null;
            // A different parser is a full switch: it is parsed, the tree is rebuilt without
            // keeping the current expansion, and the project's cached expansion state is restored
            // instead.
            if (parsedLinkInfo != this.parsedLinkInfo) {
                this.parsedLinkInfo = parsedLinkInfo;
                parsedLinkInfo.parse();
                updateNeeded = true;
                preserveExpansion = false;
                cachedExpansionState = getCachedState(contextProject).treeExpansionState;
            } else {
                // Same parser: it is re-parsed, and the tree is rebuilt, with expansion kept, only
                // when parse() reports a change.
                updateNeeded = parsedLinkInfo.parse();
            }
            if (updateNeeded) {
                updateTree(contextProject, preserveExpansion, cachedExpansionState);
            }
        }
    }

    private void updateTree(IProject contextProject, boolean preserveExpansion) {
        updateTree(contextProject, preserveExpansion, null);
    }

    /**
     * Rebuilds the whole tree from parsedLinkInfo between startUpdate and endUpdate; the finally
     * block makes endUpdate run even if building throws. As a side effect the three range sets are
     * refilled, and doUpdateActions reads them for the filter actions.
     */
    private void updateTree(IProject contextProject, boolean preserveExpansion, Set<Object> restoreExpansionState) {
        // With no link info file loaded (start page shown) there is no tree to rebuild.
        if (parsedLinkInfo == null) {
            return;
        }
        tree.startUpdate(preserveExpansion, restoreExpansionState);
        try {
            allRanges.clear();
            shownRanges.clear();
            defaultRanges.clear();
            // Both flags come from the global preferences on every rebuild, overwriting any value
            // left in the fields.
            showEmptySections = Boolean.parseBoolean(ProjectViewsPreferences.get(PREF__SHOW_EMPTY_SECTIONS));
            sortByAddress = Boolean.parseBoolean(ProjectViewsPreferences.get(PREF__SORT_BY_ADDRESS));

            Set<String> toShow = showRanges;
            if (contextProject != null) {
                try {
                    // When a project is present, its stored property overrides the showRanges
                    // field; a missing property decodes to SET__DEFAULT.
                    toShow = decodeShowProperty(contextProject.getPersistentProperty(PROP__SHOW_RANGES));
                } catch (CoreException e) {
                    // Ignore
                }
            }

            // Orphaned groups go under one red root row and skip both the range filter and the
            // empty-section check, so every orphaned group and component is listed.
            Set<? extends AParsedLinkInfo.ALogicalGroup> orphanedLogicalGroups = parsedLinkInfo.getOrphanedLogicalGroups();
            if (orphanedLogicalGroups != null && !orphanedLogicalGroups.isEmpty()) {
                TreeItem tiMA = tree.addItem(ProjectViewsMessages.memoryAllocationView_orphanedGroups, -1L, -1L, GraphPalette.RGB__RED);
                for (AParsedLinkInfo.ALogicalGroup lg : orphanedLogicalGroups) {
                    TreeItem tiLG = tree.addItem(lg.name, lg.size, GraphPalette.getRGB(lg.colour, GraphPalette.RGB__RED), tiMA);
                    List<AParsedLinkInfo.AObjectComponent> ocs = new LinkedList<AParsedLinkInfo.AObjectComponent>(lg.getObjectComponents());
                    Collections.sort(ocs, sortByAddress ? COMPARATOR__BY_ADDRESS : COMPARATOR__BY_SIZE);
                    for (AParsedLinkInfo.AObjectComponent oc : ocs) {
                        TreeItem ti = tree.addItem(oc.getLabel(), oc.size, tiLG);
                        // Attempt to resolve the Object Component associated with this path to a resource in the workspace
                        IFile sourceFile = resolveToSourceFile(oc.getObjectFile());
                        if (sourceFile != null) {
                            ti.setForeground(0, Display.getDefault().getSystemColor(SWT.COLOR_LINK_FOREGROUND));
                            ti.setData(DATA__SOURCE_FILE, sourceFile);
                            if (oc.symbol != null) {
                                ti.setData(DATA__SYMBOL, oc.symbol);
                            }
                        }
                    }
                }
            }

            for (AParsedLinkInfo.AMemoryArea ma : parsedLinkInfo.getMemoryAreas()) {
                // "never" areas are skipped before being recorded, so they cannot be chosen in the
                // filter dialog either. "yes" marks a default range; any other value is listed but
                // not shown by default.
                if ("never".equals(ma.display)) { //$NON-NLS-1$
                    continue;
                }
                if ("yes".equals(ma.display)) { //$NON-NLS-1$
                    defaultRanges.add(ma.name);
                }
                // allRanges and defaultRanges are filled before the filter test, so they always
                // list every eligible area, including hidden ones.
                allRanges.add(ma.name);

                // The sentinels are tested by identity, and any other set by name. Example: with
                // toShow {"RAM"}, the area FLASH is recorded in allRanges but gets no row.
                if (toShow == SET__ALL
                        || (toShow == SET__DEFAULT && defaultRanges.contains(ma.name)) || toShow.contains(ma.name)) {
                    shownRanges.add(ma.name);
                } else {
                    continue;
                }

                // Area rows show used space against total length; the parser's colour is used when
                // GraphPalette.getRGB can use it, otherwise green.
                TreeItem tiMA = tree.addItem(ma.name, ma.usedSpace, ma.length, GraphPalette.getRGB(ma.colour, GraphPalette.RGB__GREEN));
                List<AParsedLinkInfo.ALogicalGroup> lgs = new LinkedList<AParsedLinkInfo.ALogicalGroup>(ma.getLogicalGroups());
                Collections.sort(lgs, sortByAddress ? COMPARATOR__BY_ADDRESS : COMPARATOR__BY_SIZE);
                for (AParsedLinkInfo.ALogicalGroup lg : lgs) {
                    // Zero-size groups are dropped unless empty sections are enabled; the same
                    // rule applies to components below.
                    if (lg.size == 0 && !showEmptySections) {
                        continue;
                    }

                    TreeItem tiLG = tree.addItem(lg.name, lg.size, GraphPalette.getRGB(lg.colour, GraphPalette.RGB__CYAN), tiMA);
                    List<AParsedLinkInfo.AObjectComponent> ocs = new LinkedList<AParsedLinkInfo.AObjectComponent>(lg.getObjectComponents());
                    Collections.sort(ocs, sortByAddress ? COMPARATOR__BY_ADDRESS : COMPARATOR__BY_SIZE);
                    for (AParsedLinkInfo.AObjectComponent oc : ocs) {
                        if (oc.size == 0 && !showEmptySections) {
                            continue;
                        }

                        TreeItem ti = tree.addItem(oc.getLabel(), oc.size, tiLG);
                        // Attempt to resolve the Object Component associated with this path to a resource in the workspace
                        IFile sourceFile = resolveToSourceFile(oc.getObjectFile());
                        if (sourceFile != null) {
                            ti.setForeground(0, Display.getDefault().getSystemColor(SWT.COLOR_LINK_FOREGROUND));
                            ti.setData(DATA__SOURCE_FILE, sourceFile);
                            if (oc.symbol != null) {
                                ti.setData(DATA__SYMBOL, oc.symbol);
                            }
                        }
                    }
                }
            }
        } finally {
            tree.endUpdate();
        }
    }

    @Override
    protected void doUpdateActions(IProject contextProject) {
        // Computes a set of state flags, then applies them to the actions and the start-page
        // panels. Each flag requires a selected project where that matters. linkInfoValid needs an
        // existing file that yielded at least one memory area.
        OutputTypeReference outputType = CTIProjectCoreUtils.getOutputType(contextProject);
        ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(contextProject);
        IPath xmlLinkInfoPath = ProjectCoreUtils.getXMLLinkInfoPath(contextProject);
        IPath mapFilePath = ProjectCoreUtils.getMapFilePath(contextProject);
        AParsedLinkInfo parsedLinkInfo = getParsedLinkInfo(contextProject);

        boolean projectSelected = contextProject != null;
        boolean outputTypeSupported = projectSelected && outputType != null && outputType.isSubTypeOf(OutputType.EXECUTABLE);
        boolean linkInfoPathSet = projectSelected && xmlLinkInfoPath != null && !xmlLinkInfoPath.isEmpty();
        boolean mapFilePathSet = projectSelected && mapFilePath != null && !mapFilePath.isEmpty();
        boolean linkInfoAvailable = parsedLinkInfo != null && parsedLinkInfo.linkInfoFile.isFile();
        boolean linkInfoValid = linkInfoAvailable && !parsedLinkInfo.getMemoryAreas().isEmpty();

        showAllRangesAction.setEnabled(!allRanges.isEmpty());
        showDefaultRangesAction.setEnabled(!defaultRanges.isEmpty());
        showFilteredRangesAction.setEnabled(!allRanges.isEmpty());
        showAllRangesAction.setChecked(false);
        showDefaultRangesAction.setChecked(false);
        // The default check wins when both match, for example when every area is marked default;
        // at most one of the two is checked.
        if (!defaultRanges.isEmpty() && defaultRanges.equals(shownRanges)) {
            showDefaultRangesAction.setChecked(true);
        } else if (!allRanges.isEmpty() && allRanges.equals(shownRanges)) {
            showAllRangesAction.setChecked(true);
        }
        hideEmptySectionsAction.setChecked(!showEmptySections);
        sortBySizeAction.setChecked(!sortByAddress);
        sortByAddressAction.setChecked(sortByAddress);

        // Remove needs a non-empty selection of top-level rows only. A single child row disables
        // it, because only area names can be removed from the filter.
        boolean allowRemove = tree.getTree().getSelectionCount() > 0;
        for (TreeItem ti : tree.getTree().getSelection()) {
            if (ti.getParentItem() != null) {
                allowRemove = false;
                break;
            }
        }
        removeAction.setEnabled(allowRemove);

        // The pin action starts disabled and unchecked each time, then the current mode re-enables
        // it. The tooltip reads "pin to" or "pinned to" followed by "Project [Configuration]".
        pinViewAction.setEnabled(false);
        pinViewAction.setChecked(false);
        pinViewAction.setToolTipText(ProjectViewsMessages.pinViewAction_label);
        if (inputType == InputType.ACTIVE_CONTEXT || inputType == InputType.BUILD_CONFIGURATION) {
            IConfiguration contextConfiguration = getContextBuildConfiguration();
            if (projectSelected && contextConfiguration != null) {
                pinViewAction.setEnabled(true);
                if (inputType == InputType.BUILD_CONFIGURATION) {
                    pinViewAction.setChecked(true);
                    pinViewAction.setToolTipText(NLS.bind(ProjectViewsMessages.pinViewAction_label_pinnedTo,
                            MessageFormat.format("{0} [{1}]", contextProject.getName(), contextConfiguration .getName()))); //$NON-NLS-1$
                } else {
                    pinViewAction.setToolTipText(NLS.bind(ProjectViewsMessages.pinViewAction_label_pinTo,
                            MessageFormat.format("{0} [{1}]", contextProject.getName(), contextConfiguration .getName()))); //$NON-NLS-1$
                }
            }
        } else if (inputType == InputType.LINK_INFO_FILE) {
            // In file mode the pin appears checked. Unchecking it runs the pin action, which
            // returns the view to following the selection.
            if (linkInfoAvailable) {
                pinViewAction.setEnabled(true);
                pinViewAction.setChecked(true);
                pinViewAction.setToolTipText(NLS.bind(ProjectViewsMessages.pinViewAction_label_pinnedTo, parsedLinkInfo.linkInfoFile.getName()));
            }
        }

        // The start page replaces the tree whenever there is no valid parser, that is, a missing
        // file or one with no memory areas.
        boolean showStartupScreen = !linkInfoValid;
        showStartupScreen(showStartupScreen);

        if (showStartupScreen) {
            // The instruction shown matches the first missing step. Example: a GNU executable
            // project with no map path shows only the set-map-file panel. Once the path is set but
            // the file is missing, only the build panel shows; a file that parses to no areas
            // shows only the unrecognized panel.
            showStartupInstruction(cmpStart_selectProject, inputType != InputType.LINK_INFO_FILE && !projectSelected);
            showStartupInstruction(cmpStart_unsupportedOutputType, projectSelected && !outputTypeSupported);
            showStartupInstruction(
                    cmpStart_setLinkInfoPath,
                    outputTypeSupported
                            && (toolChain == ICommonTypes.ToolChain.TI || toolChain == ICommonTypes.ToolChain.TICLANG) && !linkInfoPathSet);
            showStartupInstruction(cmpStart_setMapFilePath, outputTypeSupported && toolChain == ICommonTypes.ToolChain.GNU && !mapFilePathSet);
            showStartupInstruction(cmpStart_buildProject, ((toolChain == ICommonTypes.ToolChain.TI && linkInfoPathSet) ||
            (toolChain == ICommonTypes.ToolChain.TICLANG && linkInfoPathSet) || (toolChain == ICommonTypes.ToolChain.GNU && mapFilePathSet))
                    && !linkInfoAvailable);
            showStartupInstruction(cmpStart_unrecognizedLinkInfoFile, linkInfoAvailable && !linkInfoValid);
        }
    }

    /**
     * Attaches a CachedState to the project on first use. With a null project or a CoreException,
     * a fresh throwaway instance is returned, so anything written to it is not kept.
     */
    private CachedState getCachedState(IProject contextProject) {
        CachedState cachedState = null;
        if (contextProject != null) {
            try {
                cachedState = (CachedState) contextProject.getSessionProperty(PROP__CACHED_STATE);
                if (cachedState == null) {
                    contextProject.setSessionProperty(PROP__CACHED_STATE, cachedState = new CachedState());
                }
            } catch (CoreException e) {
                // Ignore
            }
        }
        if (cachedState == null) {
            cachedState = new CachedState();
        }
        return cachedState;
    }

    /**
     * In file mode the bound parser is returned as is. Otherwise a parser cached under the
     * configuration name is returned first. Failing that, the toolchain chooses the path: XML link
     * info for TI and TICLANG, map file for GNU. null results when there is no configuration, the
     * toolchain is another one, the path is empty, or the file does not exist.
     */
    private AParsedLinkInfo getParsedLinkInfo(IProject contextProject) {
        if (inputType == InputType.LINK_INFO_FILE) {
            return parsedLinkInfo;
        }

        CachedState cachedState = null;
        IPath linkInfoFilePath = null;
        IConfiguration contextConfiguration = getContextBuildConfiguration();
        if (contextConfiguration != null) {
            cachedState = getCachedState(contextProject);
            AParsedLinkInfo cachedParser = cachedState.configurationNameToParsedLinkInfo.get(contextConfiguration.getName());
            // A cached parser is returned without re-checking its file; doUpdateActions tests
            // linkInfoFile.isFile() on its own.
            if (cachedParser != null) {
                return cachedParser;
            }

            ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(contextConfiguration);
            if (toolChain == ICommonTypes.ToolChain.TI || toolChain == ICommonTypes.ToolChain.TICLANG) {
                linkInfoFilePath = ProjectCoreUtils.getXMLLinkInfoPath(contextConfiguration);
            } else if (toolChain == ICommonTypes.ToolChain.GNU) {
                linkInfoFilePath = ProjectCoreUtils.getMapFilePath(contextConfiguration);
            }
        }
        if (linkInfoFilePath != null && !linkInfoFilePath.isEmpty()) {
            File linkInfoFile = linkInfoFilePath.toFile();
            if (linkInfoFile.isFile()) {
                // A new parser is created only for a different file; when the current parser
                // already reads this file, it is reused and not added to the cache.
                if (parsedLinkInfo == null || !parsedLinkInfo.linkInfoFile.equals(linkInfoFile)) {
                    AParsedLinkInfo newParsedLinkInfo = createParsedLinkInfo(linkInfoFile);
                    // cachedState is non-null here, because a path is only set inside the branch
                    // that fetched it.
                    cachedState.configurationNameToParsedLinkInfo.put(contextConfiguration.getName(), newParsedLinkInfo);
                    return newParsedLinkInfo;
                } else {
                    return parsedLinkInfo;
                }
            }
        }

        return null;
    }

    private AParsedLinkInfo createParsedLinkInfo(File linkInfoFile) {
        // The parser is chosen by file name alone: names ending in ".xml" (case-sensitive) get the
        // XML parser, and everything else is read as a GNU map.
        if (linkInfoFile.getName().endsWith(".xml")) { //$NON-NLS-1$
            return new ParsedLinkInfo_TIXML(linkInfoFile);
        }
        return new ParsedLinkInfo_GNUMap(linkInfoFile);
    }

    /**
     * Follows object file, then its producer step, then that step's single input, then the
     * workspace resource. Example: relative "src/main.obj" becomes the build directory plus
     * "src/main.obj"; if its compile step has the one input main.c, that IFile is returned. A
     * missing link at any step gives null and the row stays plain.
     */
    private IFile resolveToSourceFile(IPath objectFilePath) {
        if (objectFilePath == null) {
            return null;
        }

        // If the object file uses a relative path, resolve it with respect to the build directory
        if (!objectFilePath.isAbsolute()) {
            IConfiguration configuration = getContextBuildConfiguration();
            if (configuration == null) {
                return null;
            }
            IPath buildDirectory = CTIProjectCoreUtils.getBuildDirectory(configuration);
            if (buildDirectory == null) {
                return null;
            }
            objectFilePath = buildDirectory.append(objectFilePath);
        }

        IBuildDescription bd = getBuildDescription();
        if (bd == null) {
            return null;
        }

        IBuildResource objectBuildResource = bd.getBuildResource(objectFilePath);
        if (objectBuildResource == null) {
            return null;
        }

        // The object file should have a producer step (i.e. the compile command) to proceed with the lookup
        IBuildStep compileStep = objectBuildResource.getProducerStep();
        if (compileStep == null) {
            return null;
        }

        // The object file may have one single input (i.e. the source file) to proceed with the
        // lookup
        IBuildResource[] sourceBuildResources = compileStep.getInputResources();
        // A step with zero or several inputs cannot name one source file, so the lookup stops
        // there.
        if (sourceBuildResources == null || sourceBuildResources.length != 1) {
            return null;
        }

        IResource sourceResource = BuildDescriptionManager.findResourceForBuildResource(sourceBuildResources[0]);
        if (sourceResource instanceof IFile) {
            return (IFile) sourceResource;
        } else {
            return null;
        }
    }

    @Override
    protected IProject getContextProject() {
        // File mode has no project; while pinned, the stored project is kept; otherwise the base
        // class supplies the selection's project.
        if (inputType == InputType.LINK_INFO_FILE) {
            return null;
        } else if (inputType == InputType.BUILD_CONFIGURATION && contextBuildConfiguration != null) {
            // While pinned, the project of the pinned configuration is kept.
            return contextProject;
        } else {
            return super.getContextProject();
        }
    }

    private IConfiguration getContextBuildConfiguration() {
        // A pinned configuration takes priority; otherwise the active configuration of the context
        // project is used.
        if (contextBuildConfiguration != null) {
            return contextBuildConfiguration;
        } else {
            return CTIProjectCoreUtils.getActiveBuildConfiguration(getContextProject());
        }
    }

    private IBuildDescription getBuildDescription() {
        // Created on first use and reused until clearContext resets it to null; if creation fails,
        // the next call tries again.
        if (buildDescription == null) {
            try {
                IConfiguration configuration = getContextBuildConfiguration();
                if (configuration != null) {
                    buildDescription = BuildDescriptionManager.createBuildDescription(configuration, null, 0);
                }
            } catch (CoreException e) {
                // Ignore
            }
        }
        return buildDescription;
    }

    @Override
    protected void clearContext() {
        // Clears the context only when not pinned. In the other modes it also drops the
        // configuration and build description and resets the filter to the default ranges.
        if (inputType == InputType.BUILD_CONFIGURATION) {
            // Do nothing, since we're pinned on the last valid Build Configuration
            return;
        }

        super.clearContext();
        contextBuildConfiguration = null;
        buildDescription = null;
        showRanges = SET__DEFAULT;
    }

    private static Set<String> decodeShowProperty(String propShow) {
        // Turns the stored property back into a filter. Example: "FLASH, RAM,," gives {FLASH,
        // RAM}, since tokens are trimmed and empty ones skipped. The special values return the
        // sentinels themselves, so updateTree's identity checks still work.
        Set<String> toShow = new HashSet<String>();
        if (propShow == null || SHOW__DEFAULT.equals(propShow)) {
            return SET__DEFAULT;
        }
        if (SHOW__ALL.equals(propShow)) {
            return SET__ALL;
        }
        for (String tok : propShow.split(",")) { //$NON-NLS-1$
            if (tok == null || (tok = tok.trim()).length() == 0) {
                continue;
            }
            toShow.add(tok);
        }
        return toShow;
    }

    private static String encodeShowProperty(Set<String> allRanges, Set<String> shownRanges) {
        // Set.equals ignores order, so showing every known range is stored as "<ALL>". Otherwise
        // each name gets a trailing comma; example {FLASH, RAM} gives "FLASH,RAM,", which
        // decodeShowProperty reads back because it skips the empty last token.
        if (allRanges.equals(shownRanges)) {
            return SHOW__ALL;
        }
        StringBuilder sb = new StringBuilder();
        for (String range : shownRanges) {
            sb.append(range + ',');
        }
        return sb.toString();
    }

}
