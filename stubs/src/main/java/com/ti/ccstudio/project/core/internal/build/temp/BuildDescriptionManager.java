package com.ti.ccstudio.project.core.internal.build.temp;

import com.ti.ccstudio.host.stubs.ProjectBuilder;
import com.ti.ccstudio.host.stubs.ProjectModel;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.buildmodel.IBuildDescription;
import org.eclipse.cdt.managedbuilder.buildmodel.IBuildResource;
import org.eclipse.cdt.managedbuilder.buildmodel.IBuildStep;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Stand-in for CDT managed build's build description manager: describes the stand-in build of a
 * configuration as one compile step per source file, whose output is the object file in the build directory.
 */
public class BuildDescriptionManager {

	/** A file of the build, at a file-system location. */
	private static class BuildResource implements IBuildResource, IBuildStep {

		private final IPath location;

		private final BuildResource source;

		BuildResource(IPath location, BuildResource source) {
			this.location = location;
			this.source = source;
		}

		/** The compile step that produced an object file (the object stands for its own step), else {@code null}. */
		@Override
		public IBuildStep getProducerStep() {
			return source == null ? null : this;
		}

		@Override
		public IBuildResource[] getInputResources() {
			return new IBuildResource[] { source };
		}
	}

	/** Describes the build of the configuration; the delta and flags are not used by the stand-in. */
	public static IBuildDescription createBuildDescription(IConfiguration configuration, IResourceDelta delta, int flags)
			throws CoreException {
		final Map<IPath, BuildResource> resources = new HashMap<IPath, BuildResource>();
		ProjectModel.Configuration model = (ProjectModel.Configuration) configuration;
		for (IFile source : ProjectBuilder.getSources(model.project, "c")) { //$NON-NLS-1$
			IPath object = model.getBuildDirectory().append(ProjectBuilder.getObjectName(source));
			resources.put(object, new BuildResource(object, new BuildResource(source.getLocation(), null)));
		}
		return new IBuildDescription() {
			@Override
			public IBuildResource getBuildResource(IPath location) {
				return resources.get(location);
			}
		};
	}

	/** The workspace file at the build resource's location, or {@code null}. */
	public static IResource findResourceForBuildResource(IBuildResource resource) {
		return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(((BuildResource) resource).location);
	}
}
