package com.ti.ccstudio.host.stubs;

import com.ti.ccstudio.project.core.internal.build.ACommandLineGenerator;
import com.ti.ccstudio.project.core.internal.build.ProjectAdviceManager;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.internal.ui.buildconsole.BuildConsole;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;

/**
 * Stand-in for the host's managed build (CDT plus the vendor's compiler and linker): compiles the project's
 * {@code .c} files with {@code gcc} into the active configuration's build directory and links
 * {@code <artifact>.out} (with the project's linker command files, {@code .ld}, e.g. one that declares the
 * device's MEMORY regions), writing each command and its output to the Build Console.
 */
public class ProjectBuilder extends IncrementalProjectBuilder {

	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		IProject project = getProject();
		ProjectModel.Configuration configuration = ProjectModel.getActiveConfiguration(project);
		// Called even when nothing changed (as CDT's builder); an automatic build then has nothing to do.
		if (configuration == null || (kind == AUTO_BUILD && getDelta(project) != null && getDelta(project).getAffectedChildren().length == 0)) {
			return null;
		}
		BuildConsole.startBuild(project);
		IFolder folder = project.getFolder(configuration.getName());
		build(configuration, folder, null, null, monitor);
		ProjectAdviceManager.getDefault().writeOptionMenu(project);
		ProjectStateMonitor.INSTANCE.fireProjectBuildPost(project, kind);
		return null;
	}

	/**
	 * Compiles and links the configuration into the folder, with one option set to another value.
	 *
	 * @param option the option to override, or {@code null}
	 * @param value the option's value for this build
	 * @return the length of the longest command
	 */
	public static int build(ProjectModel.Configuration configuration, IFolder folder, ProjectModel.Option option, String value,
			IProgressMonitor monitor) throws CoreException {
		createDerived(folder);
		IPath directory = folder.getLocation();
		List<String> objects = new ArrayList<String>();
		int longest = 0;
		boolean failed = false;
		for (IFile source : getSources(configuration.project, "c")) { //$NON-NLS-1$
			List<String> command = new ArrayList<String>(List.of("gcc", "-g", "-fstack-usage", "-ffunction-sections", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					"-fdata-sections")); //$NON-NLS-1$
			addArguments(command, configuration.compiler, option, value);
			command.addAll(List.of("-c", source.getLocation().makeRelativeTo(directory).toOSString(), "-o", getObjectName(source))); //$NON-NLS-1$ //$NON-NLS-2$
			// Linked as CDT's generated makefiles name them ("./main.o"), which is how the map file lists them.
			objects.add("./" + getObjectName(source)); //$NON-NLS-1$
			longest = Math.max(longest, String.join(" ", command).length()); //$NON-NLS-1$
			if (option == null) { // a normal build: the Build Console's guard reads it as the command is written
				ACommandLineGenerator.setMaxCommandLengthProperty(configuration.project, longest);
			}
			failed |= run(command, directory, monitor) != 0;
		}
		if (!failed) {
			List<String> command = new ArrayList<String>(List.of("gcc", "-g")); //$NON-NLS-1$ //$NON-NLS-2$
			command.addAll(objects);
			for (IFile linkerCommandFile : getSources(configuration.project, "ld")) { //$NON-NLS-1$
				command.add(linkerCommandFile.getLocation().makeRelativeTo(directory).toOSString());
			}
			command.addAll(List.of("-o", configuration.getArtifactName() + ".out")); //$NON-NLS-1$ //$NON-NLS-2$
			addArguments(command, configuration.linker, option, value);
			longest = Math.max(longest, String.join(" ", command).length()); //$NON-NLS-1$
			if (option == null) {
				ACommandLineGenerator.setMaxCommandLengthProperty(configuration.project, longest);
			}
			run(command, directory, monitor);
		}
		folder.refreshLocal(IResource.DEPTH_INFINITE, null);
		return longest;
	}

	/** The gcc arguments of the tool's options that have a gcc form and a value. */
	private static void addArguments(List<String> command, ProjectModel.Tool tool, ProjectModel.Option override, String overrideValue) {
		for (ProjectModel.Option option : tool.options) {
			String value = override != null && option.id.equals(override.id) ? overrideValue : option.getValue();
			if (option.gccPrefix != null && !value.isEmpty()) {
				command.add(option.gccPrefix + value);
			}
		}
	}

	/** The project's files with the extension, outside derived (build output) folders. */
	public static List<IFile> getSources(IContainer container, String extension) throws CoreException {
		List<IFile> sources = new ArrayList<IFile>();
		for (IResource member : container.members()) {
			if (member.isDerived()) {
				continue;
			} else if (member instanceof IContainer) {
				sources.addAll(getSources((IContainer) member, extension));
			} else if (extension.equals(member.getFileExtension())) {
				sources.add((IFile) member);
			}
		}
		return sources;
	}

	/** The object file that a source compiles to, in the build directory. */
	public static String getObjectName(IFile source) {
		return source.getFullPath().removeFileExtension().lastSegment() + ".o"; //$NON-NLS-1$
	}

	/** Creates the folder and its missing parents as derived (build output) folders. */
	static void createDerived(IFolder folder) throws CoreException {
		if (!folder.exists()) {
			if (folder.getParent() instanceof IFolder) {
				createDerived((IFolder) folder.getParent());
			}
			folder.create(IResource.FORCE | IResource.DERIVED, true, null);
		}
	}

	/** Runs a command in the directory, writing it and its output to the Build Console; returns its exit code. */
	private static int run(List<String> command, IPath directory, IProgressMonitor monitor) throws CoreException {
		if (monitor != null && monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
		String line = String.join(" ", command); //$NON-NLS-1$
		BuildConsole.write(line + "\n"); //$NON-NLS-1$
		try {
			Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try (InputStream in = process.getInputStream()) {
				in.transferTo(output);
			}
			BuildConsole.write(output.toString(Charset.defaultCharset()));
			return process.waitFor();
		} catch (IOException | InterruptedException e) {
			throw new CoreException(Status.error(line + ": " + e.getMessage(), e)); //$NON-NLS-1$
		}
	}
}
