package com.ti.ccstudio.project.ui.views.internal.stackusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ti.ccstudio.host.stubs.ProjectModel;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;
import com.ti.ccstudio.project.ui.views.internal.UI;
import com.ti.ccstudio.project.ui.views.internal.widgets.GraphPalette;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.texteditor.ITextEditor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Stack Usage view on small C projects built by the stand-in build: the call tree from ofd, annotations,
 * search, Expand/Collapse and double-click, and the rules of totals and colours.
 */
public class StackUsageViewTest {

	private static final String VIEW_ID = "com.ti.ccstudio.project.ui.views.StackUsageView"; //$NON-NLS-1$

	private static final String MAIN_C = "int fact(int n);\nint sum_buf(int n);\n" //$NON-NLS-1$
			+ "static int helper(int x)\n{\n    volatile char buf[64];\n    buf[0] = (char) x;\n    return buf[0] + x;\n}\n" //$NON-NLS-1$
			+ "int ping(int n);\nint pong(int n)\n{\n    volatile char pad[32];\n    pad[0] = 1;\n    return n > 0 ? ping(n - 1) + pad[0] : 0;\n}\n" //$NON-NLS-1$
			+ "int ping(int n)\n{\n    volatile char pad[16];\n    pad[0] = 2;\n    return n > 0 ? pong(n - 1) + pad[0] : 0;\n}\n" //$NON-NLS-1$
			+ "int printf(const char *, ...);\nint _Z4walki(int x);\nint main(void)\n{\n    int (*fp)(int) = helper;\n" //$NON-NLS-1$
			+ "    printf(\"%d %d %d %d\\n\", fact(5), sum_buf(10), ping(4), fp(3));\n    return helper(1) + _Z4walki(2);\n}\n"; //$NON-NLS-1$

	private static final String UTIL_C = "int fact(int n)\n{\n    volatile long big[8];\n    big[0] = n;\n" //$NON-NLS-1$
			+ "    return n <= 1 ? 1 : n * fact(n - 1) + (int) big[0] * 0;\n}\n" //$NON-NLS-1$
			+ "static int helper(int x)\n{\n    volatile int tmp[200];\n    tmp[0] = x;\n    return tmp[0] * 2;\n}\n" //$NON-NLS-1$
			+ "int sum_buf(int n)\n{\n    volatile int data[100];\n    int i, s = 0;\n    for (i = 0; i < n; i++) data[i] = i;\n" //$NON-NLS-1$
			+ "    for (i = 0; i < n; i++) s += data[i];\n    return s + helper(s) + fact(3);\n}\n" //$NON-NLS-1$
			+ "int _Z4walki(int x)\n{\n    volatile int w[40];\n    w[0] = x;\n    return w[0];\n}\n"; // dem names it walk(int) //$NON-NLS-1$

	private static boolean autoBuilding;

	@BeforeClass
	public static void stopAutoBuild() throws Exception {
		IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
		autoBuilding = description.isAutoBuilding();
		description.setAutoBuilding(false);
		ResourcesPlugin.getWorkspace().setDescription(description);
	}

	@AfterClass
	public static void restoreAutoBuild() throws Exception {
		IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
		description.setAutoBuilding(autoBuilding);
		ResourcesPlugin.getWorkspace().setDescription(description);
	}

	/** The project with the stand-in nature and the given files (name, text, ...), created once. */
	private static IProject project(String name, String... files) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		return project.exists() ? project : UI.createProject(name, new String[0], files);
	}

	/** The demo project, built. */
	private static IProject demo() throws Exception {
		IProject project = project("stackDemo", "main.c", MAIN_C, "util.c", UTIL_C); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (!project.getFile("Debug/stackDemo.out").exists()) { //$NON-NLS-1$
			project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		}
		return project;
	}

	/** Selects the project in the Project Explorer and shows the view. */
	private static StackUsageView show(IProject project) {
		// A new project may not be in the Project Explorer's tree yet.
		assertTrue(UI.waitFor(20, () -> {
			try {
				((ISetSelectionTarget) UI.page().showView(IPageLayout.ID_PROJECT_EXPLORER)).selectReveal(new StructuredSelection(project));
			} catch (PartInitException e) {
				throw new IllegalStateException(e);
			}
			return project.equals(((IStructuredSelection) UI.page().getSelection(IPageLayout.ID_PROJECT_EXPLORER)).getFirstElement());
		}));
		return (StackUsageView) UI.showView(VIEW_ID, null);
	}

	/** The root item of the function if the tree shows it, else {@code null} (on the UI thread). */
	private static TreeItem item(StackUsageView view, String name) {
		Tree tree = view.getTree().getTree();
		for (TreeItem item : tree.isVisible() ? tree.getItems() : new TreeItem[0]) {
			if (item.getText().trim().equals(name)) {
				return item;
			}
		}
		return null;
	}

	/** Waits for the tree to show the root function and returns its item. */
	private static TreeItem root(StackUsageView view, String name) {
		if (!UI.waitFor(60, () -> item(view, name) != null)) {
			fail(name + " " + UI.sync(() -> view.getContentDescription() + UI.visibleTexts(view.getTree().getTree().getParent())));
		}
		return UI.sync(() -> item(view, name));
	}

	private static FunctionData data(TreeItem item) {
		item.getText(); // a virtual item gets its data when it is read
		return (FunctionData) item.getData(StackBarTree.FUNCTION_DATA);
	}

	/** The children of the item by function name (the item is expanded). */
	private static Map<String, TreeItem> children(TreeItem item) {
		item.setExpanded(true);
		Map<String, TreeItem> children = new HashMap<>();
		for (TreeItem child : item.getItems()) {
			children.put(data(child).function, child);
		}
		return children;
	}

	private static long maxTotal(TreeItem item) {
		return children(item).values().stream().mapToLong(c -> data(c).totalStackSpace).max().orElse(0);
	}

	private static List<Control> all(Control control, List<Control> list) {
		list.add(control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				all(child, list);
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Control> T find(Control parent, Class<T> type, String text) {
		for (Control control : all(parent, new ArrayList<>())) {
			String t = control instanceof Button ? ((Button) control).getText() : control instanceof Link ? ((Link) control).getText() : null;
			if (type.isInstance(control) && (text == null || text.equals(t))) {
				return (T) control;
			}
		}
		throw new AssertionError(type.getSimpleName() + " " + text); //$NON-NLS-1$
	}

	private static void select(Widget control) {
		control.notifyListeners(SWT.Selection, new Event());
	}

	/** Waits for the shell whose title starts with the text. */
	private static Shell shell(String title) {
		Shell[] found = new Shell[1];
		assertTrue(title, UI.waitFor(20, () -> {
			for (Shell shell : Display.getDefault().getShells()) {
				if (shell.isVisible() && shell.getText().startsWith(title)) {
					found[0] = shell;
				}
			}
			return found[0] != null;
		}));
		return found[0];
	}

	/** Runs a context menu action of the tree on the item (on the UI thread). */
	private static void contextMenu(StackUsageView view, TreeItem item, String action) {
		view.getTree().getTree().setSelection(item);
		Menu menu = view.getTree().getTree().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem menuItem : menu.getItems()) {
			if (menuItem.getText().equals(action)) {
				select(menuItem);
			}
		}
	}

	/** Annotates the function of the root item with the dialog: edits it, then presses OK. */
	private static void annotate(StackUsageView view, String function, Consumer<Shell> edit) {
		TreeItem item = root(view, function);
		Display.getDefault().asyncExec(() -> contextMenu(view, item, "Annotate...")); //$NON-NLS-1$
		Shell dialog = shell("Annotate Function " + function); //$NON-NLS-1$
		edit.accept(dialog);
		UI.run(() -> select(find(dialog, Button.class, "OK"))); //$NON-NLS-1$
	}

	/** Searches the view from its search field, later (the warning may open). */
	private static void search(Text field, String regex) {
		Display.getDefault().asyncExec(() -> {
			field.setText(regex);
			Event enter = new Event();
			enter.detail = SWT.TRAVERSE_RETURN;
			field.notifyListeners(SWT.Traverse, enter);
		});
	}

	private static boolean emptyAnnotations(File file) {
		try {
			return annotations(file).isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	private static JSONArray annotations(File file) throws Exception {
		return new JSONArray(file.exists() ? Files.readString(file.toPath()) : "[]"); //$NON-NLS-1$
	}

	private static void useProjectFolder(StackUsageView view) {
		UI.run(() -> {
			for (IContributionItem item : view.getViewSite().getActionBars().getMenuManager().getItems()) {
				if (item instanceof ActionContributionItem) {
					((ActionContributionItem) item).getAction().run();
				}
			}
		});
	}

	/**
	 * A project whose ofd data, newer than its (fake) program, is the call graph of the functions (name, stack size,
	 * callees, ...).
	 */
	private static IProject callGraph(String name, String[][] functions) throws Exception {
		IProject project = project(name, "Debug/" + name + ".out", "not an ELF file"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		StringBuilder xml = new StringBuilder("<call_graph>"); //$NON-NLS-1$
		for (String[] f : functions) {
			xml.append("<function><name>" + f[0] + "</name><stack_size>" + f[1] + "</stack_size>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "<makes_indirect_call>false</makes_indirect_call><is_combined>false</is_combined>" //$NON-NLS-1$
					+ "<definition_seen>true</definition_seen><producer/><has_stack_usage_info>true</has_stack_usage_info>" //$NON-NLS-1$
					+ "<file/><line>0x0</line><address>0x0</address>"); //$NON-NLS-1$
			for (int i = 2; i < f.length; i++) {
				xml.append("<callee>" + f[i] + "</callee>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			xml.append("</function>"); //$NON-NLS-1$
		}
		File data = ProjectUtility.getDataFile(project);
		Files.writeString(data.toPath(), xml + "</call_graph>"); //$NON-NLS-1$
		data.setLastModified(project.getFile("Debug/" + name + ".out").getLocation().toFile().lastModified() + 1000); //$NON-NLS-1$ //$NON-NLS-2$
		return project;
	}

	@Test
	public void startPagesThenTheBuiltCallTree() throws Exception {
		IProject project = project("stackBuild", "main.c", MAIN_C, "util.c", UTIL_C); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		StackUsageView view = show(project);
		Composite page = UI.sync(() -> view.getTree().getTree().getParent());
		assertTrue(UI.waitFor(20, () -> UI.visibleTexts(page).contains(ProjectViewsMessages.memoryAllocationView_msg_buildProject1)));

		// A tool chain without the codegen utilities has no ofd.
		ProjectModel.getPreferences(project).put(ProjectModel.KEY_TOOL_CHAIN, "GNU"); //$NON-NLS-1$
		ProjectModel.setActiveConfiguration(project, "Debug"); //$NON-NLS-1$
		assertTrue(UI.waitFor(20, () -> UI.visibleTexts(page).contains(ProjectViewsMessages.stackUsageView_msg_unsupportedToolChain)));
		ProjectModel.getPreferences(project).put(ProjectModel.KEY_TOOL_CHAIN, "TI"); //$NON-NLS-1$
		ProjectModel.setActiveConfiguration(project, "Debug"); //$NON-NLS-1$
		assertTrue(UI.waitFor(20, () -> UI.visibleTexts(page).contains(ProjectViewsMessages.memoryAllocationView_msg_buildProject1)));

		// The start page's link builds the project; ofd then gives the call tree.
		UI.run(() -> select(find(page, Link.class, ProjectViewsMessages.memoryAllocationView_msg_buildProject2)));
		TreeItem main = root(view, "main"); //$NON-NLS-1$
		UI.run(() -> {
			// ping, pong and walk(int) (as dem names _Z4walki, its callee entry too) are called by main
			assertEquals(1, view.getTree().getTree().getItemCount());
			FunctionData mainData = data(main);
			Map<String, TreeItem> children = children(main);
			assertEquals(Arrays.asList("fact", "helper", "ping", "printf", "sum_buf", "walk(int)"), children.keySet().stream().sorted().toList()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			assertEquals(mainData.getUsedStackSpace() + maxTotal(main), mainData.totalStackSpace);
			assertEquals(Long.toString(mainData.getUsedStackSpace()), main.getText(1));
			assertTrue(data(children.get("helper")).isCombined()); // the two static helpers //$NON-NLS-1$
			FunctionData printf = data(children.get("printf")); //$NON-NLS-1$
			assertFalse(printf.isDefinitionSeen() || printf.isHasStackUsageInfo());
			assertEquals(0, children.get("fact").getItemCount()); // calls only itself //$NON-NLS-1$
			assertEquals(GraphPalette.RGB__YELLOW, mainData.colour);

			List<String> legend = new ArrayList<>();
			for (Control control : all(page, new ArrayList<>())) {
				if (control instanceof CLabel && control.isVisible()) {
					legend.add(((CLabel) control).getText());
				}
			}
			assertTrue(legend.toString(), legend.containsAll(List.of("= indirect calls ", "= duplicate functions ", //$NON-NLS-1$ //$NON-NLS-2$
					"Italics = no definition found", "Grey text = missing stack info"))); //$NON-NLS-1$ //$NON-NLS-2$
			Rectangle legendBounds = find(page, CLabel.class, null).getParent().getBounds();
			assertTrue(legendBounds + " in " + page.getClientArea(), legendBounds.x + legendBounds.width <= page.getClientArea().width);

			Rectangle name = main.getTextBounds(0);
			String tooltip = view.getTree().getToolTip(main, new Point(name.x + 2, name.y + 2));
			assertTrue(tooltip, tooltip.contains("Address: 0x" + Long.toHexString(mainData.address)) //$NON-NLS-1$
					&& tooltip.contains("Makes indirect calls")); //$NON-NLS-1$
		});

		// The bar of the largest total is drawn in yellow.
		assertTrue(UI.waitFor(10, () -> main.getData("BAR_BOUNDS") != null)); //$NON-NLS-1$
		RGB bar = UI.sync(() -> {
			Tree tree = view.getTree().getTree();
			Rectangle bounds = (Rectangle) main.getData("BAR_BOUNDS"); //$NON-NLS-1$
			Image image = new Image(tree.getDisplay(), tree.getSize().x, tree.getSize().y);
			GC gc = new GC(tree);
			gc.copyArea(image, 0, 0);
			gc.dispose();
			ImageData pixels = image.getImageData();
			image.dispose();
			return pixels.palette.getRGB(pixels.getPixel(bounds.x + 5, bounds.y + bounds.height / 2));
		});
		assertTrue(bar.toString(), bar.red > 200 && bar.green > 200 && bar.blue < 180);
	}

	@Test
	public void annotationsAreSavedMergedAndReset() throws Exception {
		IProject project = demo();
		StackUsageView view = show(project);
		TreeItem main = root(view, "main"); //$NON-NLS-1$
		long size = UI.sync(() -> data(main).getUsedStackSpace());
		// Escape and the close box cancel, as Cancel does
		UI.run(() -> {
			AnnotateFunctionDialog dialog = new AnnotateFunctionDialog(view.getSite().getShell(), data(main), new ArrayList<>());
			dialog.setBlockOnOpen(false);
			dialog.open();
			dialog.getShell().close();
			assertNull(dialog.getFunctionData());
		});
		annotate(view, "main", dialog -> { //$NON-NLS-1$
			UI.run(() -> {
				find(dialog, Text.class, null).setText("1000"); //$NON-NLS-1$
				org.eclipse.swt.widgets.List callees = find(dialog, org.eclipse.swt.widgets.List.class, null);
				callees.setSelection(new String[] { "helper" }); //$NON-NLS-1$
				callees.getMenu().notifyListeners(SWT.Show, new Event());
				select(callees.getMenu().getItem(0)); // Remove
			});
			Display.getDefault().asyncExec(() -> select(find(dialog, Button.class, "Add"))); //$NON-NLS-1$
			Shell add = shell("Select functions to add"); //$NON-NLS-1$
			UI.run(() -> {
				Combo functions = find(add, Combo.class, null);
				functions.select(functions.indexOf("pong")); //$NON-NLS-1$
				select(find(add, Button.class, "OK")); //$NON-NLS-1$
			});
			assertTrue(UI.waitFor(10, () -> find(dialog, org.eclipse.swt.widgets.List.class, null).indexOf("pong") == 0)); //$NON-NLS-1$
		});
		File file = ProjectUtility.getAnnotatedDataFile(project);
		assertTrue(UI.waitFor(20, () -> file.exists()));
		JSONObject saved = annotations(file).getJSONObject(0);
		assertEquals(1000, saved.getInt("stack_size")); //$NON-NLS-1$
		assertFalse(saved.getJSONArray("callee").toString().contains("helper")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(saved.getJSONArray("callee").toString().contains("\"pong\"")); //$NON-NLS-1$ //$NON-NLS-2$

		// A new view reads the annotation back and lays it over the loaded data.
		UI.run(() -> UI.page().hideView(view));
		StackUsageView reopened = show(project);
		TreeItem annotated = root(reopened, "main"); //$NON-NLS-1$
		UI.run(() -> {
			FunctionData data = data(annotated);
			assertTrue(data.isAnnotated());
			assertEquals(1000, data.getUsedStackSpace());
			assertEquals(1000 + maxTotal(annotated), data.totalStackSpace);
			assertTrue(children(annotated).containsKey("pong") && !children(annotated).containsKey("helper")); //$NON-NLS-1$ //$NON-NLS-2$
		});

		// Reset gives the loaded values back, and an annotation equal to them is dropped.
		annotate(reopened, "main", dialog -> UI.run(() -> select(find(dialog, Button.class, "Reset")))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(UI.waitFor(20, () -> emptyAnnotations(file)));
		assertTrue(UI.waitFor(20, () -> item(reopened, "main") != null && !data(item(reopened, "main")).isAnnotated())); //$NON-NLS-1$ //$NON-NLS-2$

		// With "use project folder" the annotations are kept in the project's own file.
		useProjectFolder(reopened);
		try {
			annotate(reopened, "main", dialog -> UI.run(() -> find(dialog, Text.class, null).setText("77"))); //$NON-NLS-1$ //$NON-NLS-2$
			File projectFile = ProjectUtility.getProjectAnnotatedDataFile(project);
			assertTrue(UI.waitFor(20, () -> projectFile.exists()));
			assertEquals(77, annotations(projectFile).getJSONObject(0).getInt("stack_size")); //$NON-NLS-1$
			assertTrue(annotations(file).isEmpty());
		} finally {
			useProjectFolder(reopened);
		}
		assertTrue(UI.waitFor(20, () -> item(reopened, "main") != null && data(item(reopened, "main")).getUsedStackSpace() == size)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void searchExpandCollapseAndOpenSource() throws Exception {
		StackUsageView view = show(demo());
		ProjectUIPlugin.getDefault().getPreferenceStore().setValue("StackUsageView.HIDE_SEARCH_WARNING", false); //$NON-NLS-1$
		TreeItem main = root(view, "main"); //$NON-NLS-1$

		// Expand stops where a function calls one of its callers again.
		UI.run(() -> {
			contextMenu(view, main, "Expand"); //$NON-NLS-1$
			assertTrue(main.getExpanded());
			TreeItem pong = children(children(main).get("ping")).get("pong"); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(pong.getExpanded());
			assertFalse(pong.getItem(0).getExpanded());
		});

		// The search selects every function whose name matches; the warning is shown until it is turned off.
		Text search = UI.sync(() -> find(((org.eclipse.jface.action.ToolBarManager) view.getViewSite().getActionBars()
				.getToolBarManager()).getControl(), Text.class, null));
		search(search, "p.*"); //$NON-NLS-1$
		Shell warning = shell(ProjectUIMessages.MessageBox_infoTitle);
		UI.run(() -> {
			Button toggle = find(warning, Button.class, ProjectUIMessages.MessageBox_doNotShowAgain);
			toggle.setSelection(true);
			select(toggle);
			select(find(warning, Button.class, "OK")); //$NON-NLS-1$
		});
		assertTrue(UI.waitFor(10, () -> view.getTree().getTree().getSelectionCount() == 4)); // ping, pong, ping, printf
		search(search, "sum_.*"); //$NON-NLS-1$
		assertTrue(UI.waitFor(10, () -> {
			TreeItem[] selection = view.getTree().getTree().getSelection();
			return selection.length == 1 && data(selection[0]).function.equals("sum_buf"); //$NON-NLS-1$
		}));

		// A double-click opens the function's file at its line.
		UI.run(() -> {
			contextMenu(view, main, "Collapse"); //$NON-NLS-1$
			assertFalse(main.getExpanded() || main.getItem(0).getExpanded());
			TreeItem sumBuf = children(main).get("sum_buf"); //$NON-NLS-1$
			Event event = new Event();
			event.item = sumBuf;
			view.getTree().getTree().notifyListeners(SWT.DefaultSelection, event);
			ITextEditor editor = (ITextEditor) UI.page().getActiveEditor();
			assertEquals("util.c", editor.getEditorInput().getName()); //$NON-NLS-1$
			ITextSelection line = (ITextSelection) editor.getSelectionProvider().getSelection();
			assertEquals(Integer.parseInt(data(sumBuf).line.substring(2), 16) - 1, line.getStartLine());
			assertTrue(line.getText(), line.getText().contains("sum_buf")); //$NON-NLS-1$
			UI.page().closeAllEditors(false);
		});
	}

	@Test
	public void inclusiveTotalsWithSharedCalleesAndCyclesAndTheirColours() throws Exception {
		// a(10) calls b(20), c(5) and e(1); b and c share d(100), which calls itself; e and f(2) call each other.
		IProject project = callGraph("stackRules", new String[][] { { "a", "10", "b", "c", "e" }, { "b", "20", "d" }, { "c", "5", "d" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
				{ "d", "100", "d" }, { "e", "1", "f" }, { "f", "2", "e", "d" } }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
		StackUsageView view = show(project);
		TreeItem a = root(view, "a"); //$NON-NLS-1$
		UI.run(() -> {
			assertEquals(1, view.getTree().getTree().getItemCount());
			Map<String, TreeItem> children = children(a);
			FunctionData b = data(children.get("b")), c = data(children.get("c")), e = data(children.get("e")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			FunctionData d = data(children(children.get("b")).get("d")); //$NON-NLS-1$ //$NON-NLS-2$
			// Only the largest callee counts, a shared callee once per path, a call back into the chain not at all.
			assertEquals(100, d.totalStackSpace);
			assertEquals(120, b.totalStackSpace);
			assertEquals(105, c.totalStackSpace);
			assertEquals(103, e.totalStackSpace);
			assertEquals(130, data(a).totalStackSpace);
			// Yellow above 80 % of the largest total (truncated): b 92 %, c 80.7 %, d 76 %.
			assertEquals(GraphPalette.RGB__YELLOW, data(a).colour);
			assertEquals(GraphPalette.RGB__YELLOW, b.colour);
			assertEquals(GraphPalette.RGB__GREEN, c.colour);
			assertEquals(GraphPalette.RGB__GREEN, d.colour);
			assertNotEquals(GraphPalette.RGB__RED, e.colour);
		});
	}

	@Test
	public void namesWithRegexCharactersAndNoStackAtAll() throws Exception {
		// names as dem gives them for C++; no function takes any stack
		String apply = "apply(int (*)(int), int)"; //$NON-NLS-1$
		IProject project = callGraph("stackNames", new String[][] { { "main", "0", apply }, { apply, "0", "twice(int)" }, { "twice(int)", "0" } }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		StackUsageView view = show(project);
		TreeItem main = root(view, "main"); //$NON-NLS-1$
		UI.run(() -> {
			assertEquals(List.of("twice(int)"), List.copyOf(children(children(main).get(apply)).keySet())); //$NON-NLS-1$
			Rectangle bar = main.getBounds(2);
			assertEquals(NLS.bind(ProjectViewsMessages.baseGraphicalViewer_tooltip_size, "0", ProjectViewsMessages.baseGraphicalViewer_lbl_units), //$NON-NLS-1$
					view.getTree().getToolTip(main, new Point(bar.x + bar.width / 2, bar.y + 2)));
		});
	}
}
