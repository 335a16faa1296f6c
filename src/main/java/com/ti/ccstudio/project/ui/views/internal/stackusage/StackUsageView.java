package com.ti.ccstudio.project.ui.views.internal.stackusage;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.ccstudio.project.ui.views.internal.BaseProjectView;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsPlugin;
import com.ti.ccstudio.project.ui.views.internal.stackusage.FunctionData.FunctionPointer;
import com.ti.ccstudio.project.ui.views.internal.widgets.GraphPalette;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * View that shows, per project, a tree of functions with their stack usage. It is read from an XML
 * file generated from the build output and overlaid with user annotations kept in a JSON file.
 */
@SuppressWarnings("restriction")
public class StackUsageView extends BaseProjectView
{
    ///////////////////////////////////////////////////////////////////////////
    // Defines
    ///////////////////////////////////////////////////////////////////////////
    /**
     * ID used for storing preferences
     */
    private static final String PREF_SCOPE_ID = StackUsageView.class.getSimpleName();

    /**
     * Chooses whether the annotation JSON is kept in the project folder or in the default
     * location.
     */
    private static final String PREF__USE_PROJECT_FOLDER = PREF_SCOPE_ID + ".USE_PROJECT_FOLDER";
    /**
     * Set once the user asks not to see the regex search warning again.
     */
    private static final String PREF__HIDE_SEARCH_WARNING = PREF_SCOPE_ID + ".HIDE_SEARCH_WARNING";
    /**
     * Name of the persistent property that is stored on a project. This
     * property is used to keep track of which root nodes to show in the view.
     */
    private static final QualifiedName PROP__SHOW = new QualifiedName(
            StackUsageView.class.getSimpleName(), "SHOW");

    /**
     * Special persistent property value used to indicate that everything should
     * be shown in the tree.
     */
    private static final String SHOW__ALL = "<ALL>";

    /**
     * Special persistent property value used to indicate that the default
     * ranges computed by the view should be shown.
     */
    private static final String SHOW__DEFAULT = "<DEFAULT>";

    /** Function element name in XML */
    private static final String FUNCTION = "function";

    /** Function name element name in XML */
    private static final String FUNCTION_NAME = "name";

    /** File name element name in XML */
    private static final String FILE = "file";

    /** Line number element name in XML */
    private static final String LINE = "line";

    /** Stack size element name in XML */
    private static final String STACK_SIZE = "stack_size";

    /** indirect call element name in XML */
    private static final String MAKES_INDIRECTCALLS = "makes_indirect_call";

    /** is combined element name in XML */
    private static final String IS_COMBINED = "is_combined";

    /** definition seen element name in XML */
    private static final String DEFINITION_SEEN = "definition_seen";

    /** Stack usage info element name in XML */
    private static final String HAS_STACK_USAGE_INFO = "has_stack_usage_info";

    /** Producer element name in XML */
    private static final String PRODUCER = "producer";

    /**
     * Address element name in XML. Parsed as hex by getLong.
     */
    private static final String ADDRESS = "address";

    /** Callee element name in XML */
    private static final String CALLEE = "callee";

    /** calledTimes element name in XML */
    private static final String CALLEDTIMES = "calledTimes";

    /* default search text . */
    private static final String SEARCHTEXT = "Search View";

    protected static final GraphPalette PALETTE = GraphPalette.INSTANCE;

    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Constant set used to indicate that all ranges should be shown in
     * the tree.
     */
    private static final Set<String> SET__ALL = new HashSet<String>();

    /**
     * Constant set used to indicate that default ranges should be shown
     * in the tree.
     */
    private static final Set<String> SET__DEFAULT = new HashSet<String>();

    ///////////////////////////////////////////////////////////////////////////
    // Data members
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The SWT tree object used to display the data in this view.
     */
    private StackBarTree tree;

    /**
     * SWT composite that shows the "Select a project" dialog.
     */
    private Control cmpStart_selectProject;

    /**
     * SWT composite that shows the "Unsupported Tool Chain" dialog.
     */
    private Control cmpStart_unsupportedToolChain;

    /**
     * SWT composite that shows the "Build the project" dialog.
     */
    private Control cmpStart_buildProject;

    /**
     * Note label on the start screen. It also shows errors from the XML generation job.
     */
    private Label errormsg;

    /**
     * Project seen on the previous update step, used to detect a project change.
     */
    protected IProject prevContextProject;

    /**
     * Project the tree was last built for. Job results for any other project are ignored.
     */
    protected IProject viewContextProject;

    public Label getErrormsg() {
        return errormsg;
    }

    /** data structure to store the annoated data. */
    public ArrayList<FunctionData> annotatedData = new ArrayList<FunctionData>();

    /** Data structure to hold function data which gets read form XML file. */
    private ArrayList<FunctionData> content = new ArrayList<FunctionData>();

    /** job which generates the XML data file */
    GenerateXmlFileJob job = null;

    /** flag for viewing annoated data or not. */
    private boolean viewAnnonated = false;

    /** message shown when the demangler is not found */
    private String demanglerFoundMessage = null;

    /** stores the maximum stack size. */
    private long stackSize = 0;

    /**
     * Set of names of all functions (ranges). This set is recomputed whenever a
     * project's output file changes.
     */
    private final Set<String> allRanges = new LinkedHashSet<String>();

    /**
     * Set of names of functions (ranges) that are currently shown in this
     * view's tree. This is a subset of the ranges in {@link #allRanges}.
     */
    private final Set<String> shownRanges = new LinkedHashSet<String>();

    /**
     * Set of names of all default ranges for this view. These ranges are used
     * to initialize the tree if a project has not been explicitly configured
     * with the set of ranges is shows.
     */
    private final Set<String> defaultRanges = new LinkedHashSet<String>();

    /**
     * Names on the current calculateTotal recursion path. This is used to break call cycles.
     */
    private final Set<String> stackTrace = new HashSet<String>();

    /**
     * Memoised total stack per function name. It is cleared before each recalculation.
     */
    private final Map<String, Long> stackUsageCache = new HashMap<String, Long>();

    /**
     * Set of ranges to show in the tree. The values could be the special
     * constants {@link #SET__ALL}, {@link #SET__DEFAULT}, or a list of all the
     * ranges that should be shown.
     */
    private Set<String> showRanges = SET__DEFAULT;

    /**
     * context menu action to perform annotation.
     */
    private IAction annotateAction;

    /**
     * context menu action to perform expand.
     */
    private IAction expandAction;

    /**
     * context menu action to perform collapse.
     */
    private IAction collapseAction;

    /** stores the information of demangler path */
    private File ofdDemangler;

    /**
     * Preference store object used to read/write the persistent settings for
     * this view
     */
    private IPreferenceStore store = ProjectUIPlugin.getDefault()
            .getPreferenceStore();

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////
    /**
     * This method calculate the total stacksize of a function
     * 
     * @param dataValue
     *        Functiondata
     * @return Long of stack used .
     */
    private long calculateTotal(FunctionData dataValue) {
        // Totals are the function's own stack plus the largest total among its callees, because
        // only one callee runs at a time. Example: own 16, callees with totals 40 and 24, total 16
        // + 40 = 56. A function whose callee list is null is neither cached nor put on the call
        // chain, and its total is just its own usage.
        dataValue.totalStackSpace = dataValue.getUsedStackSpace();
        long maxcalleestack = 0;
        if (dataValue.getCallee() != null)
        {
            // stackTrace holds the functions on the current recursion path. A callee already on
            // that path adds nothing, so a call cycle such as A to B to A ends instead of
            // recursing forever.
            stackTrace.add(dataValue.function);
            for (Iterator<FunctionPointer> iterator = dataValue.getCallee().iterator(); iterator
                    .hasNext();) {
                FunctionPointer c = iterator.next();
                FunctionData findFunction = findFunction(content, c.function);
                long tempStackInfo = 0;
                // A callee is skipped when it is not in content, when it is the function itself,
                // or when it is already on the call chain.
                if (findFunction != null && !dataValue.function.equals(findFunction.function)
                        && !stackTrace.contains(findFunction.function)) {
                    // Totals are memoised per name. A total cached while some ancestors were on
                    // the call chain leaves those ancestors out, and later lookups reuse that
                    // value, so results inside a cycle depend on the order in which content is
                    // walked.
                    if (stackUsageCache.containsKey(findFunction.function)) {
                        tempStackInfo = stackUsageCache.get(findFunction.function);
                    } else {
                        tempStackInfo = calculateTotal(findFunction);
                    }
                    if (tempStackInfo > maxcalleestack) {
                        maxcalleestack = tempStackInfo;
                    }
                }
            }
            // The function comes off the chain before its total is cached, so sibling branches can
            // reach it again.
            stackTrace.remove(dataValue.function);
            dataValue.totalStackSpace += maxcalleestack;
            stackUsageCache.put(dataValue.function, dataValue.totalStackSpace);
        }
        return dataValue.totalStackSpace;
    }

    /**
     * Assigns a colour to the function according to its percentage of the
     * maximum stack size.
     * 
     * @param data
     *        FunctionData
     */
    private void calculatePercentage(FunctionData data) {
        // The percentage is truncated to an int. Example: stackSize 200 and total 161 give 80.5,
        // which becomes 80 and so green; a total of 170 gives 85 and yellow. Above 100 is red.
        int percent = (int) (data.totalStackSpace * 100.0F / stackSize);
        RGB color = null;
        if (percent > 100) {
            color = GraphPalette.getRGB("red", GraphPalette.RGB__RED);
        } else if (percent > 80) {
            color = GraphPalette.getRGB("yellow", GraphPalette.RGB__YELLOW);
        } else {
            color = GraphPalette.getRGB("green", GraphPalette.RGB__GREEN);
        }
        // A colour that is already set is kept. Only functions without one get the computed
        // colour.
        if (data.colour == null) {
            data.colour = color;
        }
    }

    private long getLong(String address) {
        // Only the lowercase "0x" prefix is removed. Text such as "0X1A" fails to parse and yields
        // 0.
        if (address.startsWith("0x")) {
            address = address.substring(2);
        }
        try {
            // The text is read as hex, so "0x1A" gives 26. BigInteger.longValue keeps only the low
            // 64 bits of larger values.
            BigInteger bInt = new BigInteger(address, 16);
            return bInt.longValue();
        } catch (NumberFormatException e) {
            return 0;
        }

    }

    /**
     * this method reads data from generated xml file.
     *
     * @see FunctionData
     * @return ArrayList<FunctionData>
     * @throws Exception
     *         .
     */
    private ArrayList<FunctionData> getXmlData() throws Exception {
        IProject contextProject = getContextProject();
        File file = ProjectUtility.getDataFile(contextProject);
        ArrayList<FunctionData> functions = new ArrayList<FunctionData>();
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(file);
        doc.getDocumentElement().normalize();
        NodeList nList = doc.getElementsByTagName(FUNCTION);
        FunctionData data = null;

        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode = nList.item(temp);

            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;

                // Every function element must have all of these children. A missing one makes
                // item(0) return null, the read throws, and calculatData returns null.
                // getElementsByTagName searches all descendants, not only direct children.
                String name = eElement.getElementsByTagName(FUNCTION_NAME).item(0).getTextContent();
                // Long.decode accepts decimal, "0x" hex and leading-zero octal, so "010" becomes
                // 8.
                String stack_size = eElement.getElementsByTagName(STACK_SIZE).item(0)
                        .getTextContent();
                String makes_indirect_call = eElement.getElementsByTagName(MAKES_INDIRECTCALLS)
                        .item(0).getTextContent();
                String is_combined = eElement.getElementsByTagName(IS_COMBINED).item(0)
                        .getTextContent();
                String definition_seen = eElement.getElementsByTagName(DEFINITION_SEEN).item(0)
                        .getTextContent();
                String producer = eElement.getElementsByTagName(PRODUCER).item(0).getTextContent();
                String has_stack_usage_info = eElement.getElementsByTagName(HAS_STACK_USAGE_INFO)
                        .item(0).getTextContent();

                String filename = eElement.getElementsByTagName(FILE).item(0).getTextContent();
                String line = eElement.getElementsByTagName(LINE).item(0).getTextContent();
                String address = eElement.getElementsByTagName(ADDRESS).item(0).getTextContent();

                NodeList calleeNodeList = eElement.getElementsByTagName(CALLEE);
                ArrayList<FunctionPointer> calleeList = new ArrayList<FunctionPointer>(calleeNodeList.getLength());

                // Each callee element becomes one entry with a call count of 1, so a callee listed
                // twice appears twice. Empty callee elements are dropped.
                for (int i = 0; i < calleeNodeList.getLength(); i++) {
                    Node calleeItem = calleeNodeList.item(i);
                    if (calleeItem.getTextContent() != null
                            && calleeItem.getTextContent().length() != 0) {
                        calleeList.add(new FunctionPointer(calleeItem.getTextContent(), 1, null));
                    }
                }
                // Functions with an empty name are dropped, but their callee list has already been
                // built.
                if (name != null && name.length() != 0) {

                    // Whether the source file can be opened is decided here at load time, from the
                    // file path in the XML.
                    data = new FunctionData(name, filename, line, Boolean
                            .parseBoolean(makes_indirect_call), Boolean.parseBoolean(is_combined),
                            Boolean.parseBoolean(definition_seen), Boolean
                                    .parseBoolean(has_stack_usage_info),
                            resolveSourceFile(filename) != null, producer, getLong(address), Long
                                    .decode(stack_size), calleeList);
                    functions.add(data);
                }
            }

        }
        return functions;
    }

    /**
     * This method is responsible for resetting existing data before data is
     * loaded.
     */
    public void resetData() {
        IProject currentActiveProject = getContextProject();
        // The lists are replaced rather than cleared, so a list already handed elsewhere keeps its
        // old contents. Data is dropped only when the project changes from a non-null previous
        // project, or when an annotation change is pending.
        if ((prevContextProject != null && (currentActiveProject != null && !currentActiveProject
                .equals(prevContextProject))) || viewAnnonated) {
            annotatedData = new ArrayList<FunctionData>();
            content = new ArrayList<FunctionData>();
        }
    }

    /**
     * This method parses the xml file and retrieve the data into content
     * variable
     *
     * @param contextProject
     * @return FunctionData[] .
     */
    public FunctionData[] calculatData(IProject contextProject) {
        try {
            // Content is replaced before anything else. If a later step throws, the error is logged
            // and the content is emptied rather than left without totals and colours.
            content = getXmlData();

            ofdDemangler = ProjectUtility.getISAUtility(ProjectUtility.DEMANGLER_UTILITY, contextProject);

            if (ofdDemangler != null && ofdDemangler.isFile()) // to check whether
                                                               // demangler exists
                                                               // or not
            {
                // Annotations are matched by function name after this step, so demangling has to
                // run before mergeContent.
                ProjectUtility.runDemangler(contextProject, ofdDemangler, content);
                demanglerFoundMessage = null;
            } else {
                // When no demangler file was found, the path may be null and then appears as
                // "null" in the message. The message is shown as the view's content description.
                demanglerFoundMessage = "Demangler not found in " + ofdDemangler;
            }

            annotatedData = getAnnotatedData();
            mergeContent();
            // mark the functions that are called by another function
            for (int i = 0; i < content.size(); i++) {
                FunctionData functionData = content.get(i);

                ArrayList<FunctionPointer> callee = functionData.getCallee();
                if (callee != null) {
                    for (Iterator<FunctionPointer> iterator = callee.iterator(); iterator.hasNext();) {
                        FunctionPointer c = iterator.next();
                        FunctionData calleeFunction = findFunction(content, c.function);
                        if (calleeFunction != null) {
                            calleeFunction.setHasCaller(true);
                        }
                    }
                }
            }
            // The cache and call chain are cleared before totals are recomputed, because they hold
            // values from the previous content.
            stackSize = 0;
            stackUsageCache.clear();
            stackTrace.clear();
            for (int i = 0; i < content.size(); i++) {
                FunctionData functionData = content.get(i);
                functionData.totalStackSpace = calculateTotal(functionData);
                if (functionData.totalStackSpace > stackSize) {
                    stackSize = functionData.totalStackSpace;
                }
            }
            // The tree needs the maximum before any colour is computed, and every percentage is
            // relative to this maximum.
            tree.setStacksize(stackSize);
            for (int i = 0; i < content.size(); i++) {
                FunctionData functionData = content.get(i);
                calculatePercentage(functionData);
            }
            return content.toArray(new FunctionData[0]);
        } catch (Exception e) {
            ProjectViewsPlugin.log(e);
            content = new ArrayList<FunctionData>();
        }
        return null;
    }

    /**
     * This method is responsible for merging annotated data with actual data
     * loaded from xml file
     */
    private void mergeContent() {
        // Annotated data is linked to the loaded function, not copied into it. Functions without
        // an annotation have any earlier link cleared.
        for (Iterator<FunctionData> iterator = content.iterator(); iterator.hasNext();) {
            FunctionData originalData = iterator.next();
            FunctionData found = findFunction(annotatedData, originalData.function);
            if (found != null) {
                originalData.setAnnonated(true);
                originalData.setAnnotatedData(found);
            } else {
                originalData.setAnnonated(false);
                originalData.setAnnotatedData(null);
            }
        }

    }

    /**
     * This method perform the merging data , found annotated data from xml is
     * merged with actual function data
     * 
     * @param fdata
     *        FunctionData
     * @param found
     *        FunctionData
     */
    private void mergeData(FunctionData fdata, FunctionData found) {
        // Copies the user-editable fields from the second function into the first. The name, file,
        // line and address stay unchanged.
        fdata.setUsedStackSpace(found.getUsedStackSpace());
        fdata.setIndirectCalls(found.isIndirectCalls());
        fdata.setCombined(found.isCombined());
        fdata.setHasStackUsageInfo(found.isHasStackUsageInfo());
        fdata.setDefinitionSeen(found.isDefinitionSeen());
        fdata.setCallee(found.getCallee());
    }

    /**
     * finds a function based on function name
     * 
     * @param array
     * @param functionName
     * @return
     */
    private static FunctionData findFunction(ArrayList<FunctionData> array, String functionName) {
        // Linear search by exact name. With duplicate names the first entry wins.
        FunctionData functionData = null;
        for (int i = 0; i < array.size(); i++) {
            functionData = array.get(i);
            if (functionData.function.equals(functionName)) {
                return functionData;
            }
        }
        return null;
    }

    /**
     * Retrieves the annotated function data stored in JSON file and returns the
     * data in the same format as returned by xml file
     * 
     * @return List<FunctionData>
     */
    private ArrayList<FunctionData> getAnnotatedData() {
        try {
            ArrayList<FunctionData> retVal = new ArrayList<FunctionData>();
            File annotated;
            // The file location follows the use-project-folder preference, so toggling it switches
            // to a different annotation file.
            if (store.getBoolean(PREF__USE_PROJECT_FOLDER)) {
                annotated = ProjectUtility.getProjectAnnotatedDataFile(getContextProject());
            } else {
                annotated = ProjectUtility.getAnnotatedDataFile(getContextProject());
            }
            // A missing or empty file means no annotations and gives an empty list, as does a
            // JSON error.
            if (!annotated.exists()) {
                return retVal;
            }
            String jsonText = readFile(annotated);

            if (jsonText == null || jsonText.length() == 0) {
                return retVal;
            }

            JSONArray jsonarray = new JSONArray(jsonText);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject item = jsonarray.getJSONObject(i);

                // getInt limits annotated stack sizes to the int range.
                long stack_size = item.getInt(STACK_SIZE);
                String name = getString(item, FUNCTION_NAME);
                boolean makes_indirect_call = item.getBoolean(MAKES_INDIRECTCALLS);
                boolean is_combined = item.getBoolean(IS_COMBINED);
                boolean has_stack_info = item.getBoolean(HAS_STACK_USAGE_INFO);
                boolean definition_seen = item.getBoolean(DEFINITION_SEEN);
                ArrayList<FunctionPointer> callee = getCalleeData(item);
                if (name != null) {
                    // Annotated entries carry no file, line or producer, and their address is 0.
                    retVal.add(new FunctionData(name, null, null, makes_indirect_call,
                            is_combined, definition_seen, has_stack_info, false, null, 0,
                            stack_size, callee));
                }
            }
            return retVal;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<FunctionData>();
    }

    /**
     * Converts the list of function data from arraylist to JSONArray
     * 
     * @param list
     * @return
     * @throws JSONException
     */
    public JSONArray itemListToJsonConvert(ArrayList<FunctionData> list) throws JSONException {
        // The keys written here are the same ones read back by getAnnotatedData and getCalleeData.
        // Every function must have a non-null callee list.
        JSONArray toReturn = new JSONArray();
        for (Iterator<FunctionData> iterator = list.iterator(); iterator.hasNext();) {
            FunctionData data = iterator.next();
            JSONObject item = new JSONObject();
            item.put(FUNCTION_NAME, data.function);
            item.put(DEFINITION_SEEN, data.isDefinitionSeen());
            item.put(HAS_STACK_USAGE_INFO, data.isHasStackUsageInfo());
            item.put(MAKES_INDIRECTCALLS, data.isIndirectCalls());
            item.put(IS_COMBINED, data.isCombined());
            item.put(STACK_SIZE, data.getUsedStackSpace());
            // handle callee list
            JSONArray callee = new JSONArray();
            for (Iterator<FunctionPointer> faIterator = data.getCallee().iterator(); faIterator
                    .hasNext();) {
                FunctionPointer fPointer = faIterator.next();
                JSONObject pointer = new JSONObject();
                pointer.put(CALLEDTIMES, fPointer.calledTimes);
                pointer.put(FUNCTION, fPointer.function);
                callee.put(pointer);
            }

            item.put(CALLEE, callee);
            toReturn.put(item);
        }

        return toReturn;
    }

    /**
     * Helps to store the annotated data in a JSON file
     */
    private void storeAnnotatedData() {
        try {
            JSONArray jsonarray = itemListToJsonConvert(annotatedData);

            File annotated;
            if (store.getBoolean(PREF__USE_PROJECT_FOLDER)) {
                annotated = ProjectUtility.getProjectAnnotatedDataFile(getContextProject());
            } else {
                annotated = ProjectUtility.getAnnotatedDataFile(getContextProject());
            }

            writeFile(annotated, jsonarray);
            // Makes the next update reload the XML and remerge the annotations just written.
            viewAnnonated = true; // set to merge xml data with Annotated data
                                  // when contents is updated

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ArrayList<FunctionPointer> getCalleeData(JSONObject item) {
        ArrayList<FunctionPointer> retVal = null;
        try {
            // A function with no callee array, or a malformed one, gets a null list instead of an
            // empty one.
            JSONArray jsArray = (JSONArray) item.get(CALLEE);

            retVal = new ArrayList<FunctionPointer>(jsArray.length());
            for (int i = 0; i < jsArray.length(); i++) {
                String function = getString(((JSONObject) jsArray.get(i)), FUNCTION);
                int calledTimes = ((JSONObject) jsArray.get(i)).getInt(CALLEDTIMES);
                retVal.add(new FunctionPointer(function, calledTimes, null));
            }
            return retVal;
        } catch (JSONException e) {

            return null;
        }
    }

    private String readFile(File filename) {
        String result = "";

        try {
            BufferedReader br = new BufferedReader(new FileReader(filename));

            String line;
            StringBuilder sb = new StringBuilder();

            // Lines are joined without separators. This is fine for JSON, but newlines inside
            // string values are lost.
            line = br.readLine();
            while (line != null) {
                sb.append(line);

                line = br.readLine();
            }
            br.close();
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String writeFile(File filename, JSONArray data) {
        String result = "";

        try {
            FileWriter file = new FileWriter(filename);
            file.write(data.toString());
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String getString(JSONObject jsonObj, String property) {
        try {
            return jsonObj.getString(property);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        super.init(site, memento);

        // A secondary view instance gets its id appended to the title as " <id>", so several
        // instances can be told apart.
        if (site.getSecondaryId() != null) {
            // Initialize the view part's name so that the view's name appears
            // properly in
            // the view's title bar and tab.
            //
            setPartName(getPartName() + MessageFormat.format(" <{0}>", //$NON-NLS-1$
                site.getSecondaryId()));
        }
    }

    @Override
    public void saveState(IMemento memento) {
        super.saveState(memento);
    }

    @Override
    public void dispose() {
        // super.dispose still runs if disposing the tree throws.
        try {
            tree.dispose();
        } finally {
            super.dispose();
        }
    }

    @Override
    protected String doGetContentDescription(IProject contextProject) {
        return demanglerFoundMessage;
    }

    @Override
    protected Control doCreatePartControl(Composite parent) {
        parent.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__RED));

        tree = new StackBarTree(parent, stackSize);
        tree.getTree().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateActions();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                TreeItem ti = (TreeItem) e.item;
                FunctionData fdata = (FunctionData) ti.getData(StackBarTree.FUNCTION_DATA);
                openSourceFile(fdata);
            }
        });
        // Children are filled in lazily when SWT asks for their data. Child i is paired with
        // callee i of the parent, so this relies on the child count matching the parent's callee
        // list. Children whose callee is unknown or is the parent itself are left as they are.
        tree.getTree().addListener(SWT.SetData, new Listener() {
            @Override
            public void handleEvent(Event e) {
                TreeItem ti = (TreeItem) e.item;
                TreeItem parentItem = ti.getParentItem();
                if (parentItem != null) {
                    FunctionData fdata = (FunctionData) parentItem
                            .getData(StackBarTree.FUNCTION_DATA);
                    for (int i = 0; i < parentItem.getItemCount(); i++) {
                        TreeItem childItem = parentItem.getItem(i);
                        FunctionPointer pointer = fdata.getCallee().get(i);
                        FunctionData data = findFunction(content, pointer.function);
                        if (data != null && !data.function.equals(fdata.function)) {
                            String label = data.function;
                            if (pointer.calledTimes > 1) {
                                label = label + " (" + pointer.calledTimes + ")";
                            }
                            tree.modifyItem(label, data, childItem);
                        }
                    }
                }
            }
        });

        // TODO: Controls probably should be created by a inner class based on each control's name

        Label lblNote = new Label(cmpStart, SWT.WRAP);
        lblNote.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        lblNote.setText(ProjectViewsMessages.stackUsageView_description);
        lblNote.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        errormsg = lblNote;

        // Guide user to select a project
        //
        Composite cmp = new Composite(cmpStart, SWT.NONE);
        GridLayout glCmp = new GridLayout();
        glCmp.marginWidth = 0;
        glCmp.marginHeight = 0;
        cmp.setLayout(glCmp);
        cmp.setLayoutData(new GridData());
        cmp.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        cmpStart_selectProject = cmp;
        {
            Composite parentComposite = cmp;

            Control cmp1 = CommonUIUtil.createSpace(parentComposite);
            cmp1.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
            Label lbl = new Label(parentComposite, SWT.NONE);
            lbl.setText(ProjectViewsMessages.stackUsageView_msg_selectProject);
            lbl.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        }

        // Inform user that the tool chain is not supported.
        //
        cmp = new Composite(cmpStart, SWT.NONE);
        glCmp = new GridLayout(2, false);
        glCmp.marginWidth = 0;
        glCmp.marginHeight = 0;
        cmp.setLayout(glCmp);
        cmp.setLayoutData(new GridData());
        cmp.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        cmpStart_unsupportedToolChain = cmp;
        {
            Composite parentComposite = cmp;

            Control cmp1 = CommonUIUtil.createSpace(parentComposite);
            cmp1.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
            {
                Label img = new Label(parentComposite, SWT.NONE);
                img.setImage(PlatformUI.getWorkbench().getSharedImages()
                        .getImage(ISharedImages.IMG_OBJS_INFO_TSK));
                img.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
                Label lbl = new Label(parentComposite, SWT.NONE);
                lbl.setText(ProjectViewsMessages.stackUsageView_msg_unsupportedToolChain);
                lbl.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
            }
        }

        // Guide user to build the project
        //
        cmp = new Composite(cmpStart, SWT.NONE);
        glCmp = new GridLayout(3, false);
        glCmp.marginWidth = 0;
        glCmp.marginHeight = 0;
        cmp.setLayout(glCmp);
        cmp.setLayoutData(new GridData());
        cmp.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
        cmpStart_buildProject = cmp;
        {
            Composite parentComposite = cmp;

            Control cmp1 = CommonUIUtil.createSpace(parentComposite);
            cmp1.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
            {
                Label img = new Label(parentComposite, SWT.NONE);
                img.setImage(PlatformUI.getWorkbench().getSharedImages()
                        .getImage(ISharedImages.IMG_OBJS_INFO_TSK));
                img.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
                Label lbl = new Label(parentComposite, SWT.NONE);
                lbl.setText(ProjectViewsMessages.memoryAllocationView_msg_buildProject1);
                lbl.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
                {
                    Link lnk = new Link(parentComposite, SWT.NONE);
                    lnk.setText(ProjectViewsMessages.memoryAllocationView_msg_buildProject2);
                    lnk.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
                    lnk.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetDefaultSelected(SelectionEvent e) {
                            widgetSelected(e);
                        }

                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // The incremental build runs in the background. Build errors are
                            // ignored, and the job always reports OK.
                            Job build = new Job("") {
                                @Override
                                protected IStatus run(IProgressMonitor arg0) {
                                    try {
                                        getContextProject().build(
                                                IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
                                    } catch (CoreException e) {
                                    }
                                    return Status.OK_STATUS;
                                }
                            };
                            build.schedule();
                        }
                    });
                }
            }
        }

        return tree.getTree();
    }

    @Override
    protected void createActions(IActionBars actionBars) {
        ControlContribution searchContribution = new ControlContribution("Search") {
            @Override
            public boolean isDynamic() {
                return true;
            }

            @Override
            protected Control createControl(Composite parent) {
                parent.setRedraw(true);
                final Text text = new Text(parent, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH
                        | SWT.ICON_CANCEL | SWT.WRAP);
                // The placeholder text doubles as the empty state. The focus handlers swap it out
                // on entry and restore it when the field is left empty.
                text.setText(SEARCHTEXT);
                text.setForeground(PALETTE.getShadow(GraphPalette.getRGB("dark_grey",
                    GraphPalette.RGB__DARK_GREY)));
                text.addFocusListener(new FocusListener() {
                    @Override
                    public void focusGained(FocusEvent arg0) {
                        Text source = (Text) arg0.getSource();
                        if (source.getText().equals(SEARCHTEXT)) {
                            source.setForeground(PALETTE.getShadow(GraphPalette.getRGB("black",
                                GraphPalette.RGB__BLACK)));
                            source.setText("");
                        }
                    }

                    @Override
                    public void focusLost(FocusEvent arg0) {
                        Text source = (Text) arg0.getSource();
                        if (source.getText().equals(SEARCHTEXT) || source.getText().equals("")) {
                            source.setForeground(PALETTE.getShadow(GraphPalette.getRGB("dark_grey",
                                GraphPalette.RGB__DARK_GREY)));
                            source.setText(SEARCHTEXT);
                        }
                    }
                });

                text.addListener(SWT.Traverse, new Listener() {
                    @Override
                    public void handleEvent(Event event) {
                        if (event.detail == SWT.TRAVERSE_RETURN) {

                            // The warning is shown on every search until the user ticks the
                            // do-not-show-again toggle, whose state is then saved.
                            boolean doHide = store
                                    .getBoolean(StackUsageView.PREF__HIDE_SEARCH_WARNING);

                            if (!doHide) {
                                doHide = MessageDialogWithToggle.openInformation(
                                    CommonUIUtil.getActiveShell(),
                                    ProjectUIMessages.MessageBox_infoTitle,
                                    ProjectViewsMessages.stackUsageView_msg_searchWarning,
                                    ProjectUIMessages.MessageBox_doNotShowAgain, doHide, null, null)
                                        .getToggleState();

                                store
                                        .setValue(StackUsageView.PREF__HIDE_SEARCH_WARNING, doHide);
                            }
                            // find regex and select treeitems
                            String regex = text.getText();
                            TreeItem[] selection = tree.getTree().getItems();
                            TreeItem[] foundTreeNodes = findTreeNodes(regex, selection);
                            tree.getTree().setSelection(foundTreeNodes);
                        }
                    }
                });
                return text;
            }
        };
        actionBars.getToolBarManager().add(searchContribution);

        Action useProjectFolderAction = new Action(
                ProjectViewsMessages.stackUsageView_action_useProjectFolder, Action.AS_CHECK_BOX) {
            @Override
            public void run() {
                // The location of the annotation file changes, so annotations are reloaded from
                // the other file.
                boolean useProjectFolder = store
                        .getBoolean(StackUsageView.PREF__USE_PROJECT_FOLDER);
                store.setValue(StackUsageView.PREF__USE_PROJECT_FOLDER, !useProjectFolder);
                updateActions();
                viewAnnonated = true;
                resetData();
                updateView();
            }
        };
        useProjectFolderAction.setChecked(store.getBoolean(StackUsageView.PREF__USE_PROJECT_FOLDER));
        actionBars.getMenuManager().add(useProjectFolderAction);

        MenuManager menuMgr = new MenuManager();
        Menu menu = menuMgr.createContextMenu(tree.getTree());
        tree.getTree().setMenu(menu);

        annotateAction = new Action("Annotate...",
                Action.AS_PUSH_BUTTON) {
            @Override
            public void run() {
                TreeItem[] selection = tree.getTree().getSelection();
                if (selection.length > 0) {

                    FunctionData fdata = (FunctionData) selection[0].getData(StackBarTree.FUNCTION_DATA);

                    AnnotateFunctionDialog d = new AnnotateFunctionDialog(getSite().getShell(),
                            fdata, content);

                    if (d.open() != Dialog.OK) {
                        return;
                    }
                    FunctionData annotation = d.getFunctionData();

                    FunctionData foundInContents = findFunction(content, annotation.function);
                    FunctionData foundInAnnotatedData = findFunction(annotatedData, annotation.function);

                    // An annotation equal to the loaded data is removed instead of stored.
                    if (foundInContents != null && foundInContents.isEqual(annotation)) {
                        foundInContents.setAnnonated(false);
                        foundInContents.setAnnotatedData(null);
                        if (foundInAnnotatedData != null) {
                            annotatedData.remove(foundInAnnotatedData);
                        }

                    }
                    // An existing annotation is updated in place. Otherwise a new one is added
                    // only if it differs from the loaded data.
                    if (foundInAnnotatedData != null) {
                        mergeData(foundInAnnotatedData, annotation);
                    } else if (!foundInContents.isEqual(annotation)) {
                        annotatedData.add(annotation);
                    }
                    storeAnnotatedData();
                    resetData();
                    updateView();
                }
            }
        };

        menuMgr.add(annotateAction);

        expandAction = new Action("Expand",
                Action.AS_PUSH_BUTTON) {
            Long startTime;

            Boolean dialogShown;

            @Override
            public void run() {

                TreeItem[] selection = tree.getTree().getSelection();
                startTime = System.currentTimeMillis();
                dialogShown = false;

                expand(selection);

            }

            private void expand(TreeItem[] items) {

                // Check expansion time frame does not exceed the 10000ms limit
                if ((System.currentTimeMillis()) - startTime > 10000) {
                    if (!dialogShown) {
                        MessageDialog.openInformation(CommonUIUtil.getActiveShell(),
                            ProjectUIMessages.MessageBox_infoTitle,
                            ProjectViewsMessages.stackUsageView_msg_tooManyItems);
                        dialogShown = true;
                    }
                    return;
                }

                for (TreeItem item : items) {

                    ArrayList<String> parents = getParentItems(item);

                    // An item whose trimmed label equals an ancestor's label is not expanded,
                    // which stops recursive call chains from expanding without end. Labels carry
                    // the " (n)" call count suffix, so the comparison includes it.
                    if (!parents.contains(item.getText().trim())) {
                        item.setExpanded(true);
                        TreeItem[] children = item.getItems();
                        if (children != null && children.length != 0) {
                            expand(children);
                        }
                    }
                }
            }

            private ArrayList<String> getParentItems(TreeItem item) {

                ArrayList<String> parents = new ArrayList<String>();
                TreeItem current = item;
                TreeItem parent;
                while ((parent = current.getParentItem()) != null) {
                    parents.add(parent.getText().trim());
                    current = parent;
                }
                return parents;
            }
        };
        menuMgr.add(expandAction);

        collapseAction = new Action("Collapse",
                Action.AS_PUSH_BUTTON) {
            Long startTime;

            Boolean dialogShown;

            @Override
            public void run() {
                TreeItem[] selection = tree.getTree().getSelection();
                startTime = System.currentTimeMillis();
                dialogShown = false;

                collapse(selection);
            }

            private void collapse(TreeItem[] items) {
                // Check collapsing time frame does not exceed the 10000ms limit
                if ((System.currentTimeMillis()) - startTime > 10000) {
                    if (!dialogShown) {
                        MessageDialog.openInformation(CommonUIUtil.getActiveShell(),
                            ProjectUIMessages.MessageBox_infoTitle,
                            ProjectViewsMessages.stackUsageView_msg_tooManyItems);
                        dialogShown = true;
                    }
                    return;
                }

                for (TreeItem item : items) {
                    // Only an expanded item has expanded items below it; a call cycle below a
                    // collapsed one would be walked without end.
                    boolean expanded = item.getExpanded();
                    item.setExpanded(false);
                    TreeItem[] children = item.getItems();
                    if (expanded && children != null && children.length != 0) {
                        collapse(children);
                    }
                }
            }
        };// end Collapse

        menuMgr.add(collapseAction);
    }

    /**
     * search the given regex and find the tree items
     * 
     * @param regex
     * @param items
     * @return TreeItem[].
     */
    private TreeItem[] findTreeNodes(String regex, TreeItem[] items) {
        ArrayList<TreeItem> retVal = new ArrayList<TreeItem>();
        // Only items with function data are matched and descended into. The search covers items
        // that already exist below each root.
        for (TreeItem item : items) {
            FunctionData data = (FunctionData) item.getData(StackBarTree.FUNCTION_DATA);
            if (data != null) {
                if (data.function.matches(regex)) {
                    retVal.add(item);
                }
                TreeItem[] foundTreeNode = findTreeNodes(regex, item.getItems());
                for (TreeItem childNode : foundTreeNode) {
                    retVal.add(childNode);
                }
            }
        }
        return retVal.toArray(new TreeItem[0]);
    }

    /**
     * This method retrieve the expanded nodes of the tree
     * 
     * @param items
     * @param result
     */
    private void getExpandedItems(TreeItem[] items, ArrayList<String> result) {
        for (TreeItem item : items) {
            FunctionData data = (FunctionData) item.getData(StackBarTree.FUNCTION_DATA);
            // An item without function data ends the scan of the whole level, not just that item.
            if (data == null) {
                return;
            }
            if (item.getExpanded()) {
                result.add(data.function);
            }
            // recursive call
            TreeItem[] children = item.getItems();
            if (children != null && children.length != 0) {
                getExpandedItems(children, result);
            }
        }
    }

    /**
     * reset the expanded of the tree nodes which are provided by arraylist
     * 
     * @param items
     * @param list
     */
    private void setExpandedItems(TreeItem[] items, ArrayList<String> list) {
        for (TreeItem item : items) {
            FunctionData data = (FunctionData) item.getData(StackBarTree.FUNCTION_DATA);
            // Stops the scan of this level at the first item without function data, like
            // getExpandedItems.
            if (data == null) {
                return;
            }
            for (String fun : list) {
                if ((data.function).equals(fun)) {
                    item.setExpanded(true);
                }
            }
            // recursive call
            TreeItem[] children = item.getItems();
            if (children != null && children.length != 0) {
                setExpandedItems(children, list);
            }
        }
    }

    /**
     * Returns true when the tree should be rebuilt from the current content. Returns false while
     * data is missing or being generated, and then the matching start screen is shown.
     */
    protected boolean doUpdateStep() {
        IProject contextProject = getContextProject();
        String errorMessage = null;
        if (contextProject == null) {
            errorMessage = ProjectViewsMessages.stackUsageView_msg_selectProject;
            showErrorMsg(errorMessage);
            return true;
        }

        // This compares references, while resetData compares with equals.
        if (contextProject != prevContextProject) {
            resetData();
        }
        prevContextProject = contextProject;

        // A pending annotation or storage change forces a reload on this update, and the flag is
        // cleared so it happens once.
        if (viewAnnonated) {
            resetData();
            viewAnnonated = false;
        }

        IPath outfile = ProjectCoreUtils.getBuildArtifactLocation(contextProject);
        File dataFile = ProjectUtility.getDataFile(contextProject);
        File ofdUtility = ProjectUtility.getISAUtility(ProjectUtility.STACKINFO_UTILITY, contextProject);

        if (ofdUtility == null || !ofdUtility.isFile()) {
            errorMessage = ProjectViewsMessages.stackUsageView_msg_ofd_not_found;
        } else {

            if (outfile == null || !outfile.toFile().isFile()) {
                errorMessage = ProjectViewsMessages.stackUsageView_msg_outfile_missing;
            } else {
                // The XML is regenerated when it is missing or older than the build output. Equal
                // timestamps count as current.
                if (!(dataFile != null && dataFile.isFile() && (dataFile.lastModified()) >= (outfile
                        .toFile().lastModified()))) {
                    errorMessage = ProjectViewsMessages.stackUsageView_msg_loading;

                    // While the job runs, this step reports the loading message and returns false,
                    // so the tree is not rebuilt until the job finishes and asks for an update.
                    // The view now waits for this project, so the job's result is applied.
                    viewContextProject = contextProject;
                    // The listener is added before the job is scheduled, so a quick job's end is
                    // not missed.
                    job = new GenerateXmlFileJob(contextProject, StackUsageView.this);
                    job.addJobChangeListener(new IJobChangeListener() {

                        @Override
                        public void sleeping(IJobChangeEvent arg0) {
                        }

                        @Override
                        public void scheduled(IJobChangeEvent arg0) {
                        }

                        @Override
                        public void running(IJobChangeEvent arg0) {
                        }

                        @Override
                        public void done(IJobChangeEvent arg0) {

                            // The listener runs on the job's thread, so widget changes go through
                            // asyncExec. Results are applied only if the job's project is still
                            // the view's project, or if the view has none yet.
                            if (arg0.getJob() instanceof GenerateXmlFileJob) {
                                GenerateXmlFileJob localJob = (GenerateXmlFileJob) arg0.getJob();
                                IProject jobContextProject = localJob.getContextProject();
                                if (jobContextProject == viewContextProject
                                        || viewContextProject == null) {
                                    final String error = localJob.getErrorMessage();
                                    Display.getDefault().asyncExec(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean showStartupScreen = error != null;
                                            showStartupScreen(showStartupScreen);
                                            if (showStartupScreen)
                                                errormsg.setText(error);
                                        }
                                    });

                                    // After a successful run, cached data is dropped so the next
                                    // update reparses the new file.
                                    if (error == null) {
                                        resetData();
                                        asyncUpdateView();
                                    }
                                }

                            }
                        }

                        @Override
                        public void awake(IJobChangeEvent arg0) {
                        }

                        @Override
                        public void aboutToRun(IJobChangeEvent arg0) {
                        }
                    });
                    job.schedule();

                } else if (content.size() == 0) {
                    calculatData(getContextProject());
                    showErrorMsg(errorMessage);
                    return true;
                }
            }
        }
        if (errorMessage != null) {
            showErrorMsg(errorMessage);
            return false;
        } else {

            showErrorMsg(errorMessage);
            return true;
        }
    }

    /**
     * Shows the error message
     *
     * @param errorMessage
     *        .
     */
    private void showErrorMsg(String errorMessage) {
        // A null message hides the start screen and shows the tree.
        boolean showStartupScreen = errorMessage != null;

        showStartupScreen(showStartupScreen);

        if (showStartupScreen == true) {
            // The message is matched by reference against the message constants, so only those
            // exact objects choose a composite. The loading message selects none of the three.
            showStartupInstruction(cmpStart_selectProject,
                errorMessage == ProjectViewsMessages.stackUsageView_msg_selectProject);
            showStartupInstruction(cmpStart_unsupportedToolChain,
                errorMessage == ProjectViewsMessages.stackUsageView_msg_ofd_not_found);
            showStartupInstruction(cmpStart_buildProject,
                errorMessage == ProjectViewsMessages.stackUsageView_msg_outfile_missing);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ti.ccstudio.project.ui.views.internal.BaseProjectView#
     * doUpdateView(org.eclipse.core.resources.IProject)
     */
    @Override
    protected void doUpdateView(IProject contextProject) {
        // Legend visibility is recomputed from content even when the tree is not rebuilt.
        if (doUpdateStep()) {
            viewContextProject = contextProject;
            tree.clear();
            allRanges.clear();
            shownRanges.clear();
            defaultRanges.clear();

            try {
                updateTree(contextProject);
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }
        // determines the legend visibility
        boolean indirectCallsFlag = false;
        boolean isCombinedFlag = false;
        boolean definitonSeenFlag = false;
        boolean hasStackInfoFlag = false;
        boolean sourceFileAvailableFlag = false;

        for (Iterator<FunctionData> iterator = content.iterator(); iterator.hasNext();) {
            FunctionData data = iterator.next();
            if (data.isIndirectCalls()) {
                indirectCallsFlag = true;
            }
            if (data.isCombined()) {
                isCombinedFlag = true;
            }
            if (!data.isDefinitionSeen()) {
                definitonSeenFlag = true;
            }
            if (!data.isHasStackUsageInfo()) {
                hasStackInfoFlag = true;
            }
            if (data.isCanOpenSourceFile()) {
                sourceFileAvailableFlag = true;
            }
        }

        tree.setInDirectLegendVisibility(indirectCallsFlag);
        tree.setIsCombinedLegendVisibility(isCombinedFlag);
        tree.setDefinitionSeenLegendVisibility(definitonSeenFlag);
        tree.setHasStackInfoLegendVisibility(hasStackInfoFlag);
        tree.setSourceFileAvailableLegendVisibility(sourceFileAvailableFlag);
        // The legend changed its size, so it is placed again.
        tree.getTree().getParent().layout();

    }

    /**
     * Adds an item into the tree, either as a root or below the given item
     *
     * @param tree
     * @param fdata
     * @param treeItem
     * @param numberOfTimes
     */
    private void addTreeItem(StackBarTree tree, FunctionData fdata, TreeItem treeItem,
            int numberOfTimes) {
        // Roots are added without a call count. Children show " (n)" only when called more than
        // once.
        if (treeItem == null) {
            this.tree.addItem(fdata);
        } else {
            String label = fdata.function;
            if (numberOfTimes > 1) {
                label = label + " (" + numberOfTimes + ")";
            }
            this.tree.addItem(label, fdata, treeItem);
        }
    }

    /**
     * Rebuilds the tree with the functions that are not called by any other
     * function and records their names in {@link #allRanges}.
     *
     * @param contextProject
     *        The Eclipse project resource to compute the tree for. This value
     *        may be <code>null</code>.
     * @throws CoreException
     *         Thrown if an error occurs accessing the project's persistent
     *         properties.
     */
    private void updateTree(IProject contextProject) throws CoreException {
        // endUpdate runs in finally, so the tree leaves update mode even if reading the project
        // property throws.
        tree.startUpdate();
        try {
            // Discard previous values
            //
            allRanges.clear();
            shownRanges.clear();
            defaultRanges.clear();

            // Read and decode the project property that dictates which nodes
            // should be shown in this view (e.g. <ALL>, <DEFAULT>, or
            // a list of explicit roots to show).
            //
            if (contextProject != null) {
                String propShow = contextProject.getPersistentProperty(PROP__SHOW);
                decodeShowProperty(propShow);
            }
            // Only functions that no loaded function calls become roots. Functions that only call
            // each other, such as A calling B and B calling A with no other caller, therefore
            // never appear as roots.
            for (int i = 0; i < content.size(); i++) {
                FunctionData obj = content.get(i);
                if (!obj.isHasCaller()) {
                    allRanges.add(obj.function);
                    addTreeItem(tree, obj, null, 0);
                }
            }
        } finally {
            tree.endUpdate();
        }
    }

    /**
     * return the tree
     *
     * @return StackBarTree .
     */
    public StackBarTree getTree() {
        return tree;
    }

    /*
     * (non-Javadoc)
     * @see com.ti.ccstudio.project.ui.views.internal.BaseProjectView#
     * clearContext()
     */
    @Override
    protected void clearContext() {
        // Going back to SET__DEFAULT drops any explicit range list for the previous project.
        super.clearContext();
        resetData();
        showRanges = SET__DEFAULT;
    }

    /**
     * Decodes a persistent property value retrieved from an Eclipse resource
     * that indicates which shown ranges this view should display.
     *
     * @param propShow
     *        The property value. This may be one of the special property
     *        values: <code>SHOW__ALL</code>, <code>SHOW__DEFAULT</code>, or a
     *        comma separated list of the ranges to show in this view's tree.
     * @return Returns a Set of the ranges that should be shown in the view. The
     *         set might contain special constants {@link #SET__ALL} or
     *         {@link #SET__DEFAULT}.
     */
    private static Set<String> decodeShowProperty(String propShow) {
        Set<String> toShow = new HashSet<String>();

        // null and "<DEFAULT>" both mean the default ranges. The special sets are returned as the
        // shared constants, and since both are empty they can only be told apart by reference.
        if (!SHOW__DEFAULT.equals(propShow) && (propShow != null)) {
            if (SHOW__ALL.equals(propShow)) {
                // Show Everything
                //
                return SET__ALL;
            } else {
                // Looks like the regular case. The property contains a comma
                // separated list of keys to show. We assume that these keys
                // identify keys (i.e. function names) that are to be shown.
                //
                String[] ss = propShow.split(",");
                for (String tok : ss) {
                    if (tok != null) {
                        tok = tok.trim();
                        if (tok.length() > 0) {
                            toShow.add(tok);
                        }
                    }
                }
            }
        } else {
            // Show the default ranges
            //
            return SET__DEFAULT;
        }
        return toShow;
    }

    /**
     * Resolve the source file to an {@link IFile ifile} or
     * {@link IFileStore ifileStore} depending on which one was found.
     * 
     * @param path
     *        Location of the source file
     * @return Either a {@link IFile} or a {@link IFileStore} depending on which
     *         one was found. Return null if neither could be found.
     */
    private Object resolveSourceFile(String path) {

        // Lookup order: an existing absolute path, then the path relative to the build directory
        // inside the workspace, then the path relative to each product location. The workspace
        // case returns an IFile and the others return an IFileStore.
        if (path == null || path.isEmpty()) {
            return null;
        }

        // Absolute path can be found in the file filesystem
        File f = new File(path);
        if (f.isAbsolute() && f.exists()) {
            return EFS.getLocalFileSystem().getStore(f.toURI());
        }

        IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(super
                .getContextProject());
        if (configuration == null) {
            return null;
        }
        // Checking for relative path in the build directory
        IPath buildDirectory = CTIProjectCoreUtils.getBuildDirectory(configuration);
        if (buildDirectory == null) {
            return null;
        }

        IFile sourceFile = ResourcesPlugin.getWorkspace().getRoot()
                .getFileForLocation(buildDirectory.append(path));
        if (sourceFile != null && sourceFile.exists()) {
            return sourceFile;
        }
        // checking for relative path in the product
        for (Iterator<ProductReference> iterator = CTIProjectCoreUtils.getProducts(configuration)
                .iterator(); iterator.hasNext();) {
            ProductReference productRef = iterator.next();
            IPath productLocation = productRef.getProduct().getLocation();
            File file = productLocation.append(path).toFile();
            if (file.exists()) {
                return EFS.getLocalFileSystem().getStore(file.toURI());
            }
        }
        return null;
    }

    /**
     * This method opens the source file for the given functiondata
     * 
     * @param fdata
     *        FunctionData
     * @return ITextEditor .
     */
    public ITextEditor openSourceFile(FunctionData fdata) {
        // Returns null without opening anything when the file cannot be resolved.
        Object o = resolveSourceFile(fdata.file);
        ITextEditor editor = null;
        try {
            if (o instanceof IFile) {
                editor = (ITextEditor) IDE.openEditor(PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow().getActivePage(), (IFile) o);
                IRegion lineInfo = resolveLineInfo(editor, fdata);
                if (lineInfo != null) {
                    editor.selectAndReveal(lineInfo.getOffset(), lineInfo.getLength());
                }

            } else if (o instanceof IFileStore) {
                // file exists outside the workspace (absolute path or inside a product)

                editor = (ITextEditor) IDE.openEditorOnFileStore(PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow().getActivePage(), (IFileStore) o);
                IRegion lineInfo = resolveLineInfo(editor, fdata);
                if (lineInfo != null) {
                    editor.selectAndReveal(lineInfo.getOffset(), lineInfo.getLength());
                }
            }
        } catch (PartInitException e) {
            e.printStackTrace();
        }
        return editor;
    }

    /**
     * This method returns the corresponding line information from the opened
     * editor
     * 
     * @param editor
     * @param fdata
     * @return
     */

    private IRegion resolveLineInfo(ITextEditor editor, FunctionData fdata) {
        IDocumentProvider provider = editor.getDocumentProvider();
        IDocument document = provider.getDocument(editor.getEditorInput());
        // The line text is always read as hex, prefix or not. "0x1f" is line 31, and a bare "12"
        // is line 18. One is subtracted because document lines start at 0.
        String hex = fdata.line.toLowerCase().startsWith("0x") ? fdata.line.substring(2) : fdata.line;
        IRegion lineInfo = null;
        try {
            lineInfo = document.getLineInformation((int) Long.parseLong(hex, 16) - 1);
        } catch (NumberFormatException | BadLocationException e) {
            // On a parse or range error the file stays open without a selection.
            e.printStackTrace();
        }
        return lineInfo;
    }

}
