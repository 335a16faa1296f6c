package com.ti.ccstudio.host.stubs;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Stand-in for the host's C/C++ project nature: a project with it has the stand-in project model
 * ({@link ProjectModel}) and is built by the stand-in builder ({@link ProjectBuilder}), which it adds.
 */
public class ProjectNature implements IProjectNature {

	private IProject project;

	@Override
	public void configure() throws CoreException {
		IProjectDescription description = project.getDescription();
		for (ICommand command : description.getBuildSpec()) {
			if (ProjectModel.BUILDER_ID.equals(command.getBuilderName())) {
				return;
			}
		}
		ICommand command = description.newCommand();
		command.setBuilderName(ProjectModel.BUILDER_ID);
		ICommand[] commands = description.getBuildSpec();
		ICommand[] newCommands = java.util.Arrays.copyOf(commands, commands.length + 1);
		newCommands[commands.length] = command;
		description.setBuildSpec(newCommands);
		project.setDescription(description, null);
	}

	@Override
	public void deconfigure() throws CoreException {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
