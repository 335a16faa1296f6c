package com.ti.ccstudio.project.core.util;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.host.stubs.ProjectModel;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Stand-in for the vendor IDE's CCS project utilities, answered from the stand-in project model
 * ({@link ProjectModel}).
 */
public class ProjectCoreUtils {

	public static ISAFamily getISAFamily(IProject project) {
		String isaFamily = ProjectModel.getSetting(project, ProjectModel.KEY_ISA_FAMILY, "ARM"); //$NON-NLS-1$
		return isaFamily == null ? null : new ISAFamily(isaFamily);
	}

	/** The codegen tools version, of the project's tool chain. */
	public static Version getCodegenVersion(IProject project) {
		String version = ProjectModel.getSetting(project, ProjectModel.KEY_CODEGEN_VERSION, "20.2.0"); //$NON-NLS-1$
		return version == null ? null : new Version(CTIProjectCoreUtils.getToolChain(project), version);
	}

	/** The build artifact of the active configuration, or {@code null}. */
	public static IPath getBuildArtifactLocation(IProject project) {
		IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
		return configuration == null ? null : CTIProjectCoreUtils.getBuildArtifactLocation(configuration);
	}

	public static IOption getXMLLinkInfoOption(ITool linkerTool) {
		return ((ProjectModel.Tool) linkerTool).options[0];
	}

	public static IOption getMapFileOption(ITool linkerTool) {
		return ((ProjectModel.Tool) linkerTool).options[1];
	}

	/** The XML link-info file of the active configuration, or {@code null} without one. */
	public static IPath getXMLLinkInfoPath(IProject project) {
		IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
		return configuration == null ? null : getXMLLinkInfoPath(configuration);
	}

	/** The XML link-info option's value resolved against the build directory; empty when unset. */
	public static IPath getXMLLinkInfoPath(IConfiguration configuration) {
		return resolve(configuration, getXMLLinkInfoOption(CTIProjectCoreUtils.getLinkerTool(configuration.getToolChain())));
	}

	/** The map file of the active configuration, or {@code null} without one. */
	public static IPath getMapFilePath(IProject project) {
		IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
		return configuration == null ? null : getMapFilePath(configuration);
	}

	/** The map-file option's value resolved against the build directory; empty when unset. */
	public static IPath getMapFilePath(IConfiguration configuration) {
		return resolve(configuration, getMapFileOption(CTIProjectCoreUtils.getLinkerTool(configuration.getToolChain())));
	}

	private static IPath resolve(IConfiguration configuration, IOption option) {
		IPath value = new Path(option.getValue().trim());
		if (value.isEmpty() || value.isAbsolute()) {
			return value;
		}
		return CTIProjectCoreUtils.getBuildDirectory(configuration).append(value);
	}
}
