package com.ti.ccstudio.project.ui.views.internal.optassist;

import static com.ti.ccstudio.project.ui.views.internal.UI.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.host.stubs.ProjectModel;
import com.ti.ccstudio.project.core.internal.build.ProjectAdviceManager;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;
import com.ti.ccstudio.project.ui.views.internal.UI;
import com.ti.ccstudio.project.ui.views.internal.tooltips.ActionTooltip.ActionData;
import com.ti.ccstudio.project.ui.views.internal.widgets.BarGraph;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/** Optimizer Assistant view on stand-in projects: the graph of a benchmarks file, the analysis. */
public class OptimizerAssistantViewTest {

	private static final String VIEW_ID = "com.ti.ccstudio.project.ui.views.OptimizerAssistantView"; //$NON-NLS-1$

	private final List<IProject> projects = new ArrayList<>();

	/** Deletes the test's projects, so the views go back to their select-a-project page. */
	@After
	public void deleteProjects() throws Exception {
		autoBuild(true);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		for (IProject project : projects) {
			project.delete(true, true, null);
		}
	}

	private static void autoBuild(boolean on) throws Exception {
		IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
		description.setAutoBuilding(on);
		ResourcesPlugin.getWorkspace().setDescription(description);
	}

	/** A built project with the stand-in nature, a tiny C file and the given settings (key, value, ...). */
	private IProject project(String name, String... settings) throws Exception {
		IProject project = UI.createProject(name, settings, "main.c", "int main(void) { return 0; }\n"); //$NON-NLS-1$ //$NON-NLS-2$
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		projects.add(project);
		return project;
	}

	/** The view, with the project selected in the Project Explorer. */
	private static OptimizerAssistantView show(IProject project) {
		OptimizerAssistantView view = (OptimizerAssistantView) UI.showView(VIEW_ID, null);
		UI.select(new StructuredSelection(project));
		return view;
	}

	private static List<String> startPage(OptimizerAssistantView view) {
		return UI.sync(() -> UI.visibleTexts(field(view, "cmpStart"))); //$NON-NLS-1$
	}

	/** The graph's bars: "label=value", "*" on the current setting, "+apply" and "+launch" for the actions offered. */
	private static String bars(OptimizerAssistantView view) {
		return UI.sync(() -> {
			StringBuilder text = new StringBuilder();
			for (Object bar : (List<?>) field(field(view, "graph"), "bars")) { //$NON-NLS-1$ //$NON-NLS-2$
				text.append(' ').append((String) field(bar, "label")).append('=').append((Object) field(bar, "value")); //$NON-NLS-1$ //$NON-NLS-2$
				text.append((Boolean) field(bar, "isCurrentSetting") ? "*" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				List<ActionData> actions = field(bar, "actions"); //$NON-NLS-1$
				for (ActionData action : actions == null ? List.<ActionData> of() : actions) {
					text.append(action.label.equals(ProjectViewsMessages.optimizerAssistantView_action_launch) ? "+launch" //$NON-NLS-1$
							: action.action != null ? "+apply" : ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return text.toString().trim();
		});
	}

	/** Rests the pointer on the bar until its tooltip opens, then clicks the tooltip's first link: real pointer events, by AWT's robot. */
	private static void clickFirstAction(BarGraph graph, int bar) throws Exception {
		Rectangle[] bounds = new Rectangle[1]; // once painted
		assertTrue(UI.waitFor(10, () -> (bounds[0] = UI.sync(() -> field(((List<?>) field(graph, "bars")).get(bar), "bounds"))) != null)); //$NON-NLS-1$ //$NON-NLS-2$
		Point center = UI.sync(() -> graph.getControl().toDisplay(bounds[0].x + bounds[0].width / 2, bounds[0].y + bounds[0].height / 2));
		Robot robot = new Robot();
		robot.setAutoDelay(100);
		robot.mouseMove(center.x - 1, center.y); // entering the canvas gives no move event: one pixel on gives it
		robot.mouseMove(center.x, center.y);
		Link[] link = new Link[1];
		assertTrue(UI.waitFor(10, () -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				link[0] = shell.isVisible() && (shell.getStyle() & SWT.TOOL) != 0 ? UI.find(shell, Link.class, any -> true) : link[0];
			}
			return link[0] != null;
		}));
		Point target = UI.sync(() -> link[0].toDisplay(4, link[0].getSize().y / 2));
		robot.mouseMove(target.x, target.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	/** Runs Start of the view and presses Start in its dialog with the first option, the stand-in's optimization level. */
	private static void start(OptimizerAssistantView view) {
		Display.getDefault().asyncExec(view::startAnalysis);
		Shell dialog = UI.waitForShell(StartOptimizationAnalysisDialog.class);
		UI.run(() -> {
			assertEquals("Optimization level (--opt_level, -O)", //$NON-NLS-1$
					UI.find(dialog, org.eclipse.swt.widgets.List.class, list -> true).getSelection()[0]);
			UI.find(dialog, Button.class, button -> button.getText().equals(ProjectViewsMessages.startOptimizationAnalysisDialog_btn_start))
					.notifyListeners(SWT.Selection, new Event());
		});
	}

	@Test
	public void startPageShowsTheInstructionForTheProject() throws Exception {
		OptimizerAssistantView view = show(project("oaGnu", ProjectModel.KEY_TOOL_CHAIN, "GNU")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(startPage(view).contains(ProjectViewsMessages.optimizerAssistantView_msg_unsupportedToolChain));
		show(project("oaLibrary", ProjectModel.KEY_OUTPUT_TYPE, "LIBRARY")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(startPage(view).contains(ProjectViewsMessages.optimizerAssistantView_msg_unsupportedOutputType));
		show(project("oaOldCompiler", ProjectModel.KEY_CODEGEN_VERSION, "4.4.0")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(startPage(view).contains(ProjectViewsMessages.optimizerAssistantView_msg_upgradeCompiler2));
		show(project("oaNew")); //$NON-NLS-1$
		assertEquals(List.of(ProjectViewsMessages.optimizerAssistantView_description, "", //$NON-NLS-1$
				ProjectViewsMessages.optimizerAssistantView_msg_startAnalysis1, "", ProjectViewsMessages.optimizerAssistantView_msg_startAnalysis2), //$NON-NLS-1$
				startPage(view));
	}

	@Test
	public void graphShowsTheBenchmarksFileAndAppliesASetting() throws Exception {
		IProject project = project("oaGraph"); //$NON-NLS-1$
		// the benchmark build of -O1 left a program; -O2 has no result; an unknown option is not offered
		ProjectModel.Configuration configuration = ProjectModel.getActiveConfiguration(project);
		ProjectAdviceManager.OptionData level = new ProjectAdviceManager.OptionData("--opt_level", configuration.compiler.options[0], //$NON-NLS-1$
				configuration.compiler);
		File folder = ProjectAdviceManager.getBenchmarkBuildDirectory(project, configuration, level,
				ProjectAdviceManager.getApplicableValues(level).get(1)).getLocation().toFile();
		folder.mkdirs();
		new File(folder, "oaGraph.out").createNewFile(); //$NON-NLS-1$
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		File file = ProjectAdviceManager.getBenchmarksFile(project);
		Files.writeString(file.toPath(), "<benchmarks><chart option=\"--opt_level\" valueLabel=\"Size\" title=\"Sizes\"/>" //$NON-NLS-1$
				+ "<bar option_value=\"3\" value=\"2000\" color=\"green\"/><bar option_value=\"0\" value=\"1500\" color=\"red\"/>" //$NON-NLS-1$
				+ "<bar option_value=\"1\" value=\"1000\" color=\"blue\"/>" //$NON-NLS-1$
				+ "<menu_item option=\"--opt_level\"/><menu_item option=\"--unknown\"/></benchmarks>"); //$NON-NLS-1$
		OptimizerAssistantView view = show(project);
		BarGraph graph = UI.sync(() -> field(view, "graph")); //$NON-NLS-1$
		assertEquals("0=1500* 1=1000+apply+launch 2=-1 3=2000+apply", bars(view)); //$NON-NLS-1$
		assertEquals(List.of("Sizes", "Size", "--opt_level (-O)"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				UI.sync(() -> List.of(field(graph, "title"), field(graph, "xAxisLabel"), field(graph, "yAxisLabel")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(List.of("--opt_level"), UI.sync(() -> List.copyOf(((java.util.Map<?, ?>) field(view, "optionMenu")).keySet()))); //$NON-NLS-1$ //$NON-NLS-2$

		clickFirstAction(graph, 3); // apply this setting
		UI.waitFor(10, () -> bars(view).endsWith("3=2000*")); //$NON-NLS-1$
		assertEquals("0=1500+apply 1=1000+apply+launch 2=-1 3=2000*", bars(view)); //$NON-NLS-1$
		assertTrue(Files.readString(project.getLocation().append(".settings/com.ti.ccstudio.host.stubs.prefs").toFile().toPath()) //$NON-NLS-1$
				.contains("compiler.opt_level=3")); //$NON-NLS-1$

		// a double-click on the Y axis opens the project's properties
		Rectangle[] yAxis = new Rectangle[1];
		assertTrue(UI.waitFor(10, () -> (yAxis[0] = UI.sync(() -> field(graph, "yAxisBounds"))) != null)); //$NON-NLS-1$

		// the pointer crosses from one bar to the next before the first bar's tooltip has opened: the next one's is set up
		UI.sync(() -> {
			List<?> bars = field(graph, "bars"); //$NON-NLS-1$
			for (Object bar : bars.subList(0, 2)) {
				Rectangle bounds = field(bar, "bounds"); //$NON-NLS-1$
				Event move = new Event();
				move.x = bounds.x + bounds.width / 2;
				move.y = bounds.y + bounds.height / 2;
				graph.getControl().notifyListeners(SWT.MouseMove, move);
			}
			assertEquals(bars.get(1), field(graph, "currentBar")); //$NON-NLS-1$
			return null;
		});
		Display.getDefault().asyncExec(() -> {
			Event event = new Event();
			event.x = yAxis[0].x + 2;
			event.y = yAxis[0].y + 2;
			graph.getControl().notifyListeners(SWT.MouseDoubleClick, event);
		});
		Shell properties = UI.waitForShell(PreferenceDialog.class);
		UI.run(() -> ((PreferenceDialog) properties.getData()).close());
	}

	@Test
	public void startRunsTheSequenceAsAUserJobAndStopCancelsIt() throws Exception {
		OptimizerAssistantView view = show(project("oaRun")); //$NON-NLS-1$
		Job job = UI.sync(() -> field(view, "analysisJob")); //$NON-NLS-1$
		IAction startAction = UI.sync(() -> field(view, "startAction")); //$NON-NLS-1$
		IAction stopAction = UI.sync(() -> field(view, "stopAction")); //$NON-NLS-1$
		autoBuild(false); // no build of the project refreshes the toolbar: the job's end must
		// the sequence waits for the workspace in its first build (its folder is not there yet) until Stop has cancelled it
		ISchedulingRule workspace = ResourcesPlugin.getWorkspace().getRoot();
		CountDownLatch stopping = new CountDownLatch(1);
		Job.getJobManager().beginRule(workspace, null);
		try {
			start(view);
			assertTrue(UI.waitFor(20, () -> stopAction.isEnabled() && !startAction.isEnabled()));
			Display.getDefault().asyncExec(() -> {
				job.cancel(); // as Stop does first: the first build then ends before it writes a bar
				stopping.countDown();
				stopAction.run();
			});
			stopping.await();
		} finally {
			Job.getJobManager().endRule(workspace);
		}
		job.join();
		assertEquals(IStatus.CANCEL, job.getResult().getSeverity());
		assertTrue(UI.waitFor(10, () -> startAction.isEnabled() && !stopAction.isEnabled()));

		start(view);
		assertTrue(UI.waitFor(60, () -> job.getResult().isOK() && startAction.isEnabled()));
		assertTrue(job.isUser());
		assertTrue(bars(view), bars(view).matches("0=\\d+\\*\\+launch 1=\\d+\\+apply\\+launch 2=\\d+\\+apply\\+launch 3=\\d+\\+apply\\+launch")); //$NON-NLS-1$
		assertTrue(!UI.sync(() -> stopAction.isEnabled()));
	}

	/** An option of a test tool: name, command and applicable values. */
	private static ProjectAdviceManager.OptionData option(String name, String command, String alias, String... values) {
		IOption option = new IOption() {

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getCommand() {
				return command;
			}

			@Override
			public String getToolTip() {
				return name;
			}

			@Override
			public String[] getApplicableValues() {
				return values;
			}

			@Override
			public String getValue() {
				return ""; //$NON-NLS-1$
			}
		};
		return new ProjectAdviceManager.OptionData(alias, option, null);
	}

	@Test
	public void optionDisplayStrings() throws Exception {
		IProject project = project("oaNames"); //$NON-NLS-1$
		ProjectModel.Tool compiler = ProjectModel.getActiveConfiguration(project).compiler;
		assertEquals("--opt_level (-O)", //$NON-NLS-1$
				OptimizerAssistantView.getShortOptionDisplayString(new ProjectAdviceManager.OptionData("--opt_level", compiler.options[0], compiler))); //$NON-NLS-1$
		assertEquals("--speed", OptimizerAssistantView.getShortOptionDisplayString(option("Speed (--speed)", "--speed", "--speed"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("No aliases", OptimizerAssistantView.getShortOptionDisplayString(option("No aliases", "--na", "--na"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// a mutually exclusive group: its name is the value that holds the command, else the command
		ProjectAdviceManager.OptionData mutex = option("Code model", "@mutex", "--small", "Large (--large)", "Small (--small)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("Small (--small)", OptimizerAssistantView.getLongOptionDisplayString(mutex)); //$NON-NLS-1$
		assertEquals("--small", OptimizerAssistantView.getShortOptionDisplayString(mutex)); //$NON-NLS-1$
		assertEquals("--tiny", OptimizerAssistantView.getLongOptionDisplayString(option("Code model", "@mutex", "--tiny", "Large (--large)"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
