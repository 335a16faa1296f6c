package com.ti.ccstudio.project.ui.views.internal.memalloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.host.stubs.ProjectModel;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;
import com.ti.ccstudio.project.ui.views.internal.UI;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.ui.internal.CommonUIMessages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Memory Allocation view on stand-in projects: a TI project with a hand-made XML link info file and a GNU project
 * linked with a map file and a linker script that declares the memory regions.
 */
public class MemoryAllocationViewTest {

	private static final String VIEW_ID = "com.ti.ccstudio.project.ui.views.MemoryAllocationView"; //$NON-NLS-1$

	private static final String MAIN_C = "int counter = 3;\nstatic char buffer[256];\n\nint main(void)\n{\n" //$NON-NLS-1$
			+ "    buffer[0] = 1;\n    return counter;\n}\n"; //$NON-NLS-1$

	private static final String MEMORY_LD = "MEMORY\n{\n  FLASH (rx) : ORIGIN = 0x00400000, LENGTH = 0x00100000\n" //$NON-NLS-1$
			+ "  RAM (rw!x) : ORIGIN = 0x00600000, LENGTH = 0x00100000\n}\n"; //$NON-NLS-1$

	private static final QualifiedName SHOW_RANGES = new QualifiedName("MemoryAllocationView", "SHOW_RANGES"); //$NON-NLS-1$ //$NON-NLS-2$

	private static IProject ti;

	private static IProject gnu;

	@BeforeClass
	public static void createProjects() throws Exception {
		ti = project("memalloc_ti", "TI", "memalloc_ti_linkInfo.xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Files.writeString(ti.getLocation().append("Debug/memalloc_ti_linkInfo.xml").toFile().toPath(), LinkInfoParserTest.TI_XML); //$NON-NLS-1$
		gnu = project("memalloc_gnu", "GNU", "memalloc_gnu.map", "memory.ld", MEMORY_LD); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@AfterClass
	public static void deleteProjects() throws Exception {
		UI.run(() -> {
			for (IViewReference reference : UI.page().getViewReferences()) {
				if (reference.getId().equals(VIEW_ID)) {
					UI.page().hideView(reference);
				}
			}
			UI.page().closeAllEditors(false);
		});
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.getName().startsWith("memalloc_")) { //$NON-NLS-1$
				project.delete(true, true, null);
			}
		}
	}

	/**
	 * A built project with the stand-in nature, main.c, the tool chain, the linker's link-info option set to the file
	 * (XML for TI, map for GNU; none if null) and more files (name, text, ...).
	 */
	private static IProject project(String name, String toolChain, String linkInfoFile, String... files) throws Exception {
		String[] chainAndType = toolChain.split(":"); //$NON-NLS-1$
		String outputType = chainAndType.length > 1 ? chainAndType[1] : "EXECUTABLE"; //$NON-NLS-1$
		IProject project = UI.createProject(name, new String[] { ProjectModel.KEY_TOOL_CHAIN, chainAndType[0],
				ProjectModel.KEY_OUTPUT_TYPE, outputType }, files);
		if (linkInfoFile != null) {
			ITool linker = linker(project);
			IOption option = toolChain.equals("GNU") ? ProjectCoreUtils.getMapFileOption(linker) : ProjectCoreUtils.getXMLLinkInfoOption(linker); //$NON-NLS-1$
			CTIProjectCoreUtils.setBuildOption(linker, option, linkInfoFile);
			CTIProjectCoreUtils.saveBuildInfo(project);
		}
		project.getFile("main.c").create(new ByteArrayInputStream(MAIN_C.getBytes()), true, null); //$NON-NLS-1$
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		return project;
	}

	private static ITool linker(IProject project) {
		return CTIProjectCoreUtils.getLinkerTool(CTIProjectCoreUtils.getActiveBuildConfiguration(project).getToolChain());
	}

	/** Selects the project in the Project Explorer. */
	private static void select(IProject project) {
		UI.select(new StructuredSelection(project));
	}

	/** The view (with the secondary id, or the first one), after selecting the project. */
	private static MemoryAllocationView show(String secondaryId, IProject project) {
		MemoryAllocationView view = (MemoryAllocationView) UI.showView(VIEW_ID, secondaryId);
		select(project);
		return view;
	}

	private static Tree tree(MemoryAllocationView view) {
		return UI.sync(() -> UI.field(view, "control")); //$NON-NLS-1$
	}

	/** All rows of the tree, indented by two spaces a level. */
	private static List<String> rows(MemoryAllocationView view) {
		return UI.sync(() -> {
			List<String> rows = new ArrayList<String>();
			addRows(rows, "", tree(view).getItems()); //$NON-NLS-1$
			return rows;
		});
	}

	private static void addRows(List<String> rows, String indent, TreeItem[] items) {
		for (TreeItem item : items) {
			rows.add(indent + item.getText());
			addRows(rows, indent + "  ", item.getItems()); //$NON-NLS-1$
		}
	}

	/** Waits until the view shows the rows. */
	private static void assertRows(MemoryAllocationView view, String... rows) {
		UI.waitFor(30, () -> List.of(rows).equals(rows(view)));
		assertEquals(List.of(rows), rows(view));
	}

	private static TreeItem row(MemoryAllocationView view, String text) {
		return UI.sync(() -> find(tree(view).getItems(), text));
	}

	private static TreeItem find(TreeItem[] items, String text) {
		for (TreeItem item : items) {
			TreeItem found = item.getText().equals(text) ? item : find(item.getItems(), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts the start page shows, once it shows the expected one. */
	private static List<String> startPage(MemoryAllocationView view, String expected) {
		UI.waitFor(30, () -> UI.visibleTexts(cmpStart(view)).contains(expected));
		return UI.sync(() -> UI.visibleTexts(cmpStart(view)));
	}

	private static Composite cmpStart(MemoryAllocationView view) {
		return UI.sync(() -> UI.field(view, "cmpStart")); //$NON-NLS-1$
	}

	/** The view's action (tool bar or menus) with the text. */
	private static IAction action(MemoryAllocationView view, String text) {
		return UI.sync(() -> {
			List<IContributionItem> items = new ArrayList<IContributionItem>();
			items.addAll(List.of(view.getViewSite().getActionBars().getToolBarManager().getItems()));
			items.addAll(List.of(view.getViewSite().getActionBars().getMenuManager().getItems()));
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i) instanceof IContributionManager) {
					items.addAll(List.of(((IContributionManager) items.get(i)).getItems()));
				} else if (items.get(i) instanceof ActionContributionItem
						&& text.equals(((ActionContributionItem) items.get(i)).getAction().getText())) {
					return ((ActionContributionItem) items.get(i)).getAction();
				}
			}
			throw new AssertionError(text);
		});
	}

	/** Runs the action as a click on it does: a check box is toggled first. */
	private static void click(IAction action) {
		UI.run(() -> {
			if (action.getStyle() == IAction.AS_CHECK_BOX) {
				action.setChecked(!action.isChecked());
			}
			action.run();
		});
	}

	/** Runs the action, which opens a dialog of the type, and returns the dialog's shell. */
	private static Shell openDialog(IAction action, Class<?> dialogType) {
		Display.getDefault().asyncExec(action::run);
		return UI.waitForShell(dialogType);
	}

	private static void select(Control control) {
		control.notifyListeners(SWT.Selection, new Event());
	}

	private static void pressOk(Shell shell) {
		select(UI.find(shell, Button.class, button -> IDialogConstants.OK_LABEL.equals(button.getText())));
	}

	private static String xml(XMLMemento memento) throws Exception {
		StringWriter writer = new StringWriter();
		memento.save(writer);
		return writer.toString();
	}

	/** The XML link info of a TI project as a tree, default ranges, empty sections hidden, sorted by size. */
	@Test
	public void xmlLinkInfoShowsAreasSectionsComponentsAndOrphans() {
		MemoryAllocationView view = show(null, ti);
		assertRows(view, ProjectViewsMessages.memoryAllocationView_orphanedGroups, "  .vtable", "    .vtable", //$NON-NLS-1$ //$NON-NLS-2$
				"FLASH", "  .text", "    .text:_c_int00 ( rts.lib<boot.obj> )", "    .text:main ( main.o )", "  .intvecs", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"SRAM", "  UNION_1", "    .stack", "    .sysmem", "  .bss", "    .bss:buffer ( main.o )", "  .data", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				"    .data:counter ( main.o )"); //$NON-NLS-1$
		assertEquals("Project memalloc_ti: Link map of demo.out", UI.sync(view::getContentDescription)); //$NON-NLS-1$
		assertTrue(UI.sync(() -> tree(view).isVisible()));
		// the orphans' header sums sizes of 0 and has no capacity: no bar, while FLASH has its own
		assertTrue(UI.waitFor(10, () -> row(view, "FLASH").getData("BAR_BOUNDS") != null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(null, UI.sync(() -> row(view, ProjectViewsMessages.memoryAllocationView_orphanedGroups).getData("BAR_BOUNDS"))); //$NON-NLS-1$
	}

	/** The real map file of a GNU project linked with a linker script that declares FLASH and RAM. */
	@Test
	public void gnuMapFileShowsTheLinkersRegionsAndSections() {
		MemoryAllocationView view = show(null, gnu);
		UI.waitFor(30, () -> rows(view).contains("    .text.main ( main.o )")); //$NON-NLS-1$
		List<String> rows = rows(view);
		assertTrue(rows.toString(), rows.containsAll(List.of("FLASH", "  .text", "    .text.main ( main.o )", "RAM", "  .data", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"    .data.counter ( main.o )", "  .bss", "    .bss.buffer ( main.o )"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(rows.indexOf("RAM") > rows.indexOf("    .text.main ( main.o )")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Project memalloc_gnu", UI.sync(view::getContentDescription)); //$NON-NLS-1$
	}

	/** Open Link Info File with a typed path binds the view to that file and checks the pin. */
	@Test
	public void openLinkInfoFileBindsTheViewToATypedPath() throws Exception {
		File map = LinkInfoParserTest.write("typed.map", LinkInfoParserTest.GNU_MAP); //$NON-NLS-1$
		MemoryAllocationView view = show("3", ti); //$NON-NLS-1$
		Shell shell = openDialog(action(view, ProjectViewsMessages.memoryAllocationView_action_bindToLinkInfoFile), OpenLinkInfoFileDialog.class);
		UI.run(() -> {
			UI.find(shell, Text.class, text -> (text.getStyle() & SWT.READ_ONLY) == 0).setText(map.getPath());
			pressOk(shell);
		});
		assertRows(view, ProjectViewsMessages.memoryAllocationView_orphanedGroups, "  .bss", "    .bss.buffer ( main.o )", "FLASH", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"  .text", "    .text.main ( main.o )", "    .text ( libc.a<memcpy.o> )", "  .note.gnu.build-id", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"    .note.gnu.build-id ( main.o )", "RAM", "  .data", "    .data.counter ( main.o )", "    .data"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("File: " + map.getAbsolutePath(), UI.sync(view::getContentDescription)); //$NON-NLS-1$
		IAction pin = action(view, ProjectViewsMessages.pinViewAction_label);
		assertTrue(UI.sync(() -> pin.isEnabled() && pin.isChecked()));
		select(gnu);
		assertEquals("File: " + map.getAbsolutePath(), UI.sync(view::getContentDescription)); //$NON-NLS-1$
		UI.run(() -> UI.page().hideView(view));
	}

	/** Show All, Filter..., Remove and Show Default; the choice is a persistent property of the project. */
	@Test
	public void memoryRangeFiltersAreKeptPerProject() throws Exception {
		MemoryAllocationView view = show(null, ti);
		assertTrue(UI.waitFor(30, () -> rows(view).contains("SRAM"))); //$NON-NLS-1$
		assertTrue(UI.sync(() -> action(view, ProjectViewsMessages.memoryAllocationView_action_showDefaultRanges).isChecked()));
		click(action(view, ProjectViewsMessages.memoryAllocationView_action_showAllRanges));
		assertTrue(rows(view).contains("BOOT_ROM")); //$NON-NLS-1$
		assertEquals("<ALL>", ti.getPersistentProperty(SHOW_RANGES)); //$NON-NLS-1$

		Shell shell = openDialog(action(view, ProjectViewsMessages.memoryAllocationView_action_showFilteredRanges), FilterMemoryRangesDialog.class);
		UI.run(() -> {
			for (TableItem item : UI.find(shell, Table.class, table -> true).getItems()) {
				item.setChecked(!item.getText().equals("FLASH")); //$NON-NLS-1$
			}
			pressOk(shell);
		});
		assertTrue(UI.waitFor(10, () -> !rows(view).contains("FLASH"))); //$NON-NLS-1$
		assertEquals("SRAM,BOOT_ROM,", ti.getPersistentProperty(SHOW_RANGES)); //$NON-NLS-1$

		UI.run(() -> {
			tree(view).setSelection(row(view, "SRAM")); //$NON-NLS-1$
			select(tree(view));
		});
		IAction remove = action(view, ProjectViewsMessages.memoryAllocationView_action_remove);
		assertTrue(UI.sync(remove::isEnabled));
		click(remove);
		assertEquals("BOOT_ROM,", ti.getPersistentProperty(SHOW_RANGES)); //$NON-NLS-1$
		assertFalse(rows(view).contains("SRAM")); //$NON-NLS-1$

		// Another project has its own filter; coming back reads this project's property.
		ti.setPersistentProperty(SHOW_RANGES, "FLASH,"); //$NON-NLS-1$
		select(gnu);
		select(ti);
		assertRows(view, ProjectViewsMessages.memoryAllocationView_orphanedGroups, "  .vtable", "    .vtable", //$NON-NLS-1$ //$NON-NLS-2$
				"FLASH", "  .text", "    .text:_c_int00 ( rts.lib<boot.obj> )", "    .text:main ( main.o )", "  .intvecs"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		click(action(view, ProjectViewsMessages.memoryAllocationView_action_showDefaultRanges));
		assertEquals("<DEFAULT>", ti.getPersistentProperty(SHOW_RANGES)); //$NON-NLS-1$
		assertTrue(rows(view).contains("SRAM") && !rows(view).contains("BOOT_ROM")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Hide Empty Sections and the two sort orders, workbench preferences read by the view. */
	@Test
	public void emptySectionsAndSortOrder() {
		MemoryAllocationView view = show(null, ti);
		assertTrue(UI.waitFor(30, () -> rows(view).contains("FLASH"))); //$NON-NLS-1$
		IAction hideEmpty = action(view, ProjectViewsMessages.memoryAllocationView_action_hideEmptySections);
		IAction byAddress = action(view, ProjectViewsMessages.memoryAllocationView_action_sortByAddress);
		IAction bySize = action(view, ProjectViewsMessages.memoryAllocationView_action_sortBySize);
		assertTrue(UI.sync(() -> hideEmpty.isChecked() && bySize.isChecked() && !byAddress.isChecked()));
		try {
			click(hideEmpty);
			click(byAddress);
			click(byAddress); // choosing the sort in force keeps it
			assertTrue(UI.sync(() -> !hideEmpty.isChecked() && !bySize.isChecked() && byAddress.isChecked()));
			List<String> rows = rows(view);
			assertEquals(rows.toString(), List.of("FLASH", "  .intvecs", "  .text", "    .text:main ( main.o )", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					"    .text:_c_int00 ( rts.lib<boot.obj> )", "    .text:unused ( main.o )", "SRAM", "  .data"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					rows.subList(rows.indexOf("FLASH"), rows.indexOf("  .data") + 1)); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			click(hideEmpty);
			click(bySize);
		}
		assertFalse(rows(view).contains("    .text:unused ( main.o )")); //$NON-NLS-1$
	}

	/** Pin keeps the project and configuration; New View opens "<1>"; the memento brings the pin back. */
	@Test
	public void pinNewViewAndRestoredState() throws Exception {
		MemoryAllocationView view = show(null, gnu);
		assertTrue(UI.waitFor(30, () -> rows(view).contains("RAM"))); //$NON-NLS-1$
		IAction pin = action(view, ProjectViewsMessages.pinViewAction_label);
		click(pin);
		try {
			select(ti);
			assertEquals("Project memalloc_gnu", UI.sync(view::getContentDescription)); //$NON-NLS-1$
			assertTrue(rows(view).contains("RAM") && UI.sync(pin::isChecked)); //$NON-NLS-1$
			// another active configuration, not built, leaves the pinned one shown
			ProjectModel.getPreferences(gnu).put(ProjectModel.KEY_CONFIGURATIONS, "Debug,Release"); //$NON-NLS-1$
			ProjectModel.setActiveConfiguration(gnu, "Release"); //$NON-NLS-1$
			UI.run(() -> { });
			assertTrue(rows(view).contains("RAM")); //$NON-NLS-1$
			ProjectModel.setActiveConfiguration(gnu, "Debug"); //$NON-NLS-1$

			XMLMemento memento = XMLMemento.createWriteRoot("view"); //$NON-NLS-1$
			UI.run(() -> view.saveState(memento));
			MemoryAllocationView restored = new MemoryAllocationView();
			XMLMemento again = XMLMemento.createWriteRoot("view"); //$NON-NLS-1$
			UI.run(() -> {
				try {
					restored.init(view.getViewSite(), XMLMemento.createReadRoot(new java.io.StringReader(xml(memento))));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				restored.saveState(again);
			});
			assertTrue(xml(again), xml(again).contains("INPUT_TYPE=\"BUILD_CONFIGURATION\"") //$NON-NLS-1$
					&& xml(again).contains("PROJECT_NAME=\"memalloc_gnu\"") && xml(again).contains("CONFIG_NAME=\"Debug\"")); //$NON-NLS-1$ //$NON-NLS-2$

			click(action(view, ProjectViewsMessages.newViewAction_label));
			IViewReference second = UI.sync(() -> UI.page().findViewReference(VIEW_ID, "1")); //$NON-NLS-1$
			assertNotNull(second);
			MemoryAllocationView secondView = (MemoryAllocationView) UI.sync(() -> second.getView(true));
			assertEquals("Memory Allocation <1>", UI.sync(secondView::getPartName)); //$NON-NLS-1$
			assertTrue(UI.waitFor(30, () -> rows(secondView).contains("SRAM"))); //$NON-NLS-1$
			UI.run(() -> UI.page().hideView(second));
		} finally {
			click(pin);
		}
		assertEquals("Project memalloc_ti", UI.sync(view::getContentDescription).split(":")[0]); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The start page says what is missing, and its links set the linker option and build the project. */
	@Test
	public void startPageInstructionsAndLinks() throws Exception {
		MemoryAllocationView view = show(null, project("memalloc_lib", "TI:LIBRARY", null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(startPage(view, ProjectViewsMessages.memoryAllocationView_msg_unsupportedOutputType)
				.contains(ProjectViewsMessages.memoryAllocationView_msg_unsupportedOutputType));

		IProject plain = project("memalloc_plain", "TI", null); //$NON-NLS-1$ //$NON-NLS-2$
		select(plain);
		// with no file shown, the view's sort order and empty-section choice are only remembered
		assertTrue(startPage(view, ProjectViewsMessages.memoryAllocationView_msg_setLinkInfoPath1).contains(ProjectViewsMessages.memoryAllocationView_msg_setLinkInfoPath2));
		click(action(view, ProjectViewsMessages.memoryAllocationView_action_sortBySize));
		clickLink(view, ProjectViewsMessages.memoryAllocationView_msg_setLinkInfoPath1, ProjectViewsMessages.memoryAllocationView_msg_setLinkInfoPath2);
		assertEquals("memalloc_plain_linkInfo.xml", ProjectCoreUtils.getXMLLinkInfoOption(linker(plain)).getValue()); //$NON-NLS-1$
		assertTrue(Files.readString(plain.getFile(".settings/com.ti.ccstudio.host.stubs.prefs").getLocation().toFile().toPath()) //$NON-NLS-1$
				.contains("linker.xml_link_info=memalloc_plain_linkInfo.xml")); //$NON-NLS-1$
		select(ti);
		select(plain);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		// the autobuild's post-build event and the view update it queues run before the file is there
		UI.run(() -> { });
		UI.run(() -> { });
		Files.writeString(plain.getLocation().append("Debug/memalloc_plain_linkInfo.xml").toFile().toPath(), "<link_info/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		clickLink(view, ProjectViewsMessages.memoryAllocationView_msg_buildProject1, ProjectViewsMessages.memoryAllocationView_msg_buildProject2);
		assertTrue(startPage(view, ProjectViewsMessages.memoryAllocationView_msg_unrecognizedLinkInfoFile)
				.contains(ProjectViewsMessages.memoryAllocationView_msg_unrecognizedLinkInfoFile));

		IProject plainGnu = project("memalloc_plain_gnu", "GNU", null); //$NON-NLS-1$ //$NON-NLS-2$
		select(plainGnu);
		clickLink(view, ProjectViewsMessages.memoryAllocationView_msg_setMapFilePath1, ProjectViewsMessages.memoryAllocationView_msg_setMapFilePath2);
		assertEquals("memalloc_plain_gnu.map", ProjectCoreUtils.getMapFileOption(linker(plainGnu)).getValue()); //$NON-NLS-1$
	}

	/** Waits for the start page instruction, then clicks its link. */
	private static void clickLink(MemoryAllocationView view, String instruction, String link) throws Exception {
		assertTrue(startPage(view, instruction).toString(), startPage(view, instruction).contains(link));
		UI.run(() -> select(UI.find(cmpStart(view), Link.class, l -> l.isVisible() && l.getText().equals(link))));
	}

	/** Expand/Collapse All; double-click on a component of the build opens its source at the symbol, else at the start. */
	@Test
	public void expandCollapseAndOpenTheSourceOfAComponent() throws Exception {
		MemoryAllocationView view = show(null, gnu);
		assertTrue(UI.waitFor(30, () -> row(view, ".text.main ( main.o )") != null)); //$NON-NLS-1$
		click(action(view, CommonUIMessages.btnExpandAll_label));
		assertTrue(UI.sync(() -> row(view, ".text").getExpanded() && row(view, "RAM").getExpanded())); //$NON-NLS-1$ //$NON-NLS-2$
		click(action(view, CommonUIMessages.btnCollapseAll_label));
		assertFalse(UI.sync(() -> row(view, ".text").getExpanded() || row(view, "FLASH").getExpanded())); //$NON-NLS-1$ //$NON-NLS-2$

		assertEquals(MAIN_C.indexOf("main(") + ":4", openSource(view, ".text.main ( main.o )")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("0:0", openSource(view, ".bss.buffer ( main.o )")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Double-clicks the row and returns the selection ("offset:length") in the editor of main.c it opens. */
	private static String openSource(MemoryAllocationView view, String text) {
		return UI.sync(() -> {
			UI.page().closeAllEditors(false);
			Event event = new Event();
			event.item = row(view, text);
			tree(view).notifyListeners(SWT.DefaultSelection, event);
			ITextEditor editor = (ITextEditor) UI.page().getActiveEditor();
			assertEquals(gnu.getFile("main.c"), ((FileEditorInput) editor.getEditorInput()).getFile()); //$NON-NLS-1$
			ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
			return selection.getOffset() + ":" + selection.getLength(); //$NON-NLS-1$
		});
	}
}
