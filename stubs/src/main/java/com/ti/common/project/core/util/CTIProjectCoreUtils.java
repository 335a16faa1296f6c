package com.ti.common.project.core.util;

import com.ti.ccstudio.host.stubs.ProjectModel;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.products.ProductReference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Stand-in for the vendor IDE's project utilities, answered from the stand-in project model
 * ({@link ProjectModel}). Projects without the stand-in nature have no build settings.
 */
public class CTIProjectCoreUtils {

	public static IConfiguration getActiveBuildConfiguration(IProject project) {
		return ProjectModel.getActiveConfiguration(project);
	}

	public static IConfiguration findBuildConfigurationByName(String name, IProject project) {
		return ProjectModel.getConfiguration(project, name);
	}

	public static ICommonTypes.ToolChain getToolChain(IProject project) {
		String toolChain = ProjectModel.getSetting(project, ProjectModel.KEY_TOOL_CHAIN, ICommonTypes.ToolChain.TI.name());
		return toolChain == null ? null : ICommonTypes.ToolChain.valueOf(toolChain);
	}

	public static ICommonTypes.ToolChain getToolChain(IConfiguration configuration) {
		return getToolChain(((ProjectModel.Configuration) configuration).project);
	}

	public static OutputTypeReference getOutputType(IProject project) {
		String outputType = ProjectModel.getSetting(project, ProjectModel.KEY_OUTPUT_TYPE, OutputType.EXECUTABLE.name());
		return outputType == null ? null : new OutputTypeReference(OutputType.valueOf(outputType));
	}

	/** The build directory: {@code <project>/<configuration name>}. */
	public static IPath getBuildDirectory(IConfiguration configuration) {
		return ((ProjectModel.Configuration) configuration).getBuildDirectory();
	}

	/** The build artifact: {@code <build directory>/<artifact name>.out}. */
	public static IPath getBuildArtifactLocation(IConfiguration configuration) {
		return getBuildDirectory(configuration).append(configuration.getArtifactName() + ".out"); //$NON-NLS-1$
	}

	public static ITool getLinkerTool(IToolChain toolChain) {
		return ((ProjectModel.Configuration) toolChain).linker;
	}

	/** The tool's option whose command or alias is the given one, else {@code null}. */
	public static IOption findOptionByAlias(String alias, ITool tool) {
		for (ProjectModel.Option option : ((ProjectModel.Tool) tool).options) {
			if (option.hasAlias(alias)) {
				return option;
			}
		}
		return null;
	}

	/** Changes an option's value; {@link #saveBuildInfo} makes it persist. */
	public static void setBuildOption(ITool tool, IOption option, String value) throws BuildException {
		((ProjectModel.Option) option).setValue(value);
	}

	public static void saveBuildInfo(IProject project) {
		try {
			ProjectModel.save(project);
		} catch (CoreException e) {
			ILog.of(CTIProjectCoreUtils.class).log(e.getStatus());
		}
	}

	public static void saveBuildInfo(IManagedProject managedProject) {
		saveBuildInfo(((ProjectModel.Configuration) managedProject).project);
	}

	/** The products the project refers to (setting {@value ProjectModel#KEY_PRODUCTS}). */
	public static List<ProductReference> getProducts(IConfiguration configuration) {
		List<ProductReference> products = new ArrayList<ProductReference>();
		String locations = ProjectModel.getSetting(((ProjectModel.Configuration) configuration).project, ProjectModel.KEY_PRODUCTS, ""); //$NON-NLS-1$
		for (String location : locations.split(File.pathSeparator)) {
			if (!location.isEmpty()) {
				products.add(new ProductReference(new Path(location)));
			}
		}
		return products;
	}
}
