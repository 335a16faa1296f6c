package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.host.stubs.ProjectBuilder;
import com.ti.ccstudio.host.stubs.ProjectModel;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.internal.ui.buildconsole.BuildConsole;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;

/**
 * Stand-in for the vendor IDE's optimization advice: runs a benchmark sequence (one {@code gcc} build of the
 * project per value of a compiler option, with the code size measured by {@code size}) and keeps the results
 * in the project's benchmarks file, {@code <project working location>/benchmarks.xml}. The benchmark builds
 * go to {@code <project>/benchmarks/<configuration>/<option command without dashes>_<value>/}.
 */
public class ProjectAdviceManager {

	/** An option that a benchmark sequence can vary: its command, the option and its tool. */
	public static class OptionData {

		public final String command;

		public final IOption option;

		public final ITool tool;

		public OptionData(String command, IOption option, ITool tool) {
			this.command = command;
			this.option = option;
			this.tool = tool;
		}
	}

	/** A value of an option: as the tool takes it, as the project settings keep it, and as it is shown. */
	public static class OptionValueData {

		public final String toolLiteral;

		public final String ccsLiteral;

		public final String displayString;

		public OptionValueData(String toolLiteral, String ccsLiteral, String displayString) {
			this.toolLiteral = toolLiteral;
			this.ccsLiteral = ccsLiteral;
			this.displayString = displayString;
		}
	}

	/** Told when a value of the benchmark sequence is done. */
	public interface IBenchmarkResultCallback {

		void onIterationEnd();
	}

	private static final ProjectAdviceManager INSTANCE = new ProjectAdviceManager();

	public static ProjectAdviceManager getDefault() {
		return INSTANCE;
	}

	/** The tool that gives advice: the compiler of a project with the TI tool chain from version 5.0 on, else {@code null}. */
	public static ITool findAdviceTool(IProject project) {
		ProjectModel.Configuration configuration = ProjectModel.getActiveConfiguration(project);
		if (configuration == null || CTIProjectCoreUtils.getToolChain(project) != ICommonTypes.ToolChain.TI
				|| ProjectCoreUtils.getCodegenVersion(project).isOlderThan(Version.parse("5.0"))) { //$NON-NLS-1$
			return null;
		}
		return configuration.compiler;
	}

	/** The project's benchmarks file, or {@code null} if there is none yet. */
	public static File getBenchmarksFile(IProject project) {
		if (project == null || !project.isAccessible()) {
			return null;
		}
		File file = getBenchmarksLocation(project);
		return file.isFile() ? file : null;
	}

	private static File getBenchmarksLocation(IProject project) {
		return project.getWorkingLocation(ProjectModel.PLUGIN_ID).append("benchmarks.xml").toFile(); //$NON-NLS-1$
	}

	/** The applicable values of an enumerated option (the stand-in keeps the tool's literal in the settings). */
	public static List<OptionValueData> getApplicableValues(OptionData optionData) {
		List<OptionValueData> values = new ArrayList<OptionValueData>();
		for (String value : optionData.option.getApplicableValues()) {
			values.add(new OptionValueData(value, value, value));
		}
		return values;
	}

	/** The folder that the benchmark build of the value goes to. */
	public static IFolder getBenchmarkBuildDirectory(IProject project, IConfiguration configuration, OptionData optionData,
			OptionValueData value) {
		return project.getFolder("benchmarks").getFolder(configuration.getName()) //$NON-NLS-1$
				.getFolder(optionData.command.replaceFirst("^-+", "") + '_' + value.toolLiteral); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Writes a benchmarks file listing the options that can be varied, unless the project has one. */
	public void writeOptionMenu(IProject project) {
		if (findAdviceTool(project) != null && getBenchmarksFile(project) == null) {
			writeBenchmarks(project, null, new LinkedHashMap<String, Long>());
		}
	}

	/**
	 * Builds the project once per applicable value of the option and writes the code sizes to the benchmarks
	 * file after each one; stops when the monitor is cancelled.
	 */
	public void runBenchmarkingSequence(IProject project, OptionData optionData, IBenchmarkResultCallback callback,
			IProgressMonitor monitor) throws CoreException {
		ProjectModel.Configuration configuration = ProjectModel.getActiveConfiguration(project);
		List<OptionValueData> values = getApplicableValues(optionData);
		Map<String, Long> sizes = new LinkedHashMap<String, Long>();
		monitor.beginTask(optionData.command, values.size());
		BuildConsole.startBuild(project);
		for (OptionValueData value : values) {
			if (monitor.isCanceled()) {
				break;
			}
			monitor.subTask(value.displayString);
			IFolder folder = getBenchmarkBuildDirectory(project, configuration, optionData, value);
			try {
				ProjectBuilder.build(configuration, folder, (ProjectModel.Option) optionData.option, value.toolLiteral, monitor);
			} catch (OperationCanceledException e) {
				break;
			}
			File artifact = folder.getLocation().append(configuration.getArtifactName() + ".out").toFile(); //$NON-NLS-1$
			if (artifact.isFile()) {
				sizes.put(value.toolLiteral, measureCodeSize(artifact));
			}
			writeBenchmarks(project, optionData.command, sizes);
			callback.onIterationEnd();
			monitor.worked(1);
		}
		monitor.done();
	}

	/** The code size of an executable: the text column of {@code size}. */
	private static long measureCodeSize(File artifact) throws CoreException {
		try {
			Process process = new ProcessBuilder("size", artifact.getAbsolutePath()).start(); //$NON-NLS-1$
			String[] lines = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"); //$NON-NLS-1$
			process.waitFor();
			return Long.parseLong(lines[1].trim().split("\\s+")[0]); //$NON-NLS-1$
		} catch (IOException | InterruptedException | RuntimeException e) {
			throw new CoreException(Status.error("size " + artifact + ": " + e.getMessage(), e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Writes the benchmarks file: the chart of the varied option (if any), its bars and the option menu. */
	private static void writeBenchmarks(IProject project, String command, Map<String, Long> sizes) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<benchmarks>\n"); //$NON-NLS-1$
		if (command != null) {
			xml.append("  <chart option=\"").append(command).append("\" valueLabel=\"Code size (bytes)\" title=\"Code size by ") //$NON-NLS-1$ //$NON-NLS-2$
					.append(command).append("\"/>\n"); //$NON-NLS-1$
			long smallest = sizes.values().stream().min(Long::compare).orElse(0L);
			for (Map.Entry<String, Long> bar : sizes.entrySet()) {
				xml.append("  <bar option_value=\"").append(bar.getKey()).append("\" value=\"").append(bar.getValue()) //$NON-NLS-1$ //$NON-NLS-2$
						.append("\" color=\"").append(bar.getValue() == smallest ? "green" : "blue").append("\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
		for (ProjectModel.Option option : ProjectModel.getActiveConfiguration(project).compiler.options) {
			xml.append("  <menu_item option=\"").append(option.getCommand()).append("\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		xml.append("</benchmarks>\n"); //$NON-NLS-1$
		try {
			Files.writeString(getBenchmarksLocation(project).toPath(), xml);
		} catch (IOException e) {
			org.eclipse.core.runtime.ILog.of(ProjectAdviceManager.class).error(e.getMessage(), e);
		}
	}
}
