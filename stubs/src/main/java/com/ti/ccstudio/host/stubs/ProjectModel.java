package com.ti.ccstudio.host.stubs;

import com.ti.common.project.core.internal.events.ProjectStateMonitor;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Stand-in for the host's project model (CDT managed build plus the vendor's project plug-ins): the build
 * settings of a project that has the stand-in nature, kept in its project-scope preferences (node
 * {@value #PLUGIN_ID}). Each configuration's option values are kept in a child node named after the
 * configuration, under the option's id.
 */
public class ProjectModel {

	public static final String PLUGIN_ID = "com.ti.ccstudio.host.stubs"; //$NON-NLS-1$

	public static final String NATURE_ID = PLUGIN_ID + ".nature"; //$NON-NLS-1$

	public static final String BUILDER_ID = PLUGIN_ID + ".builder"; //$NON-NLS-1$

	/** Tool chain: TI (default), TICLANG or GNU. */
	public static final String KEY_TOOL_CHAIN = "toolChain"; //$NON-NLS-1$

	/** Output type: EXECUTABLE (default) or LIBRARY. */
	public static final String KEY_OUTPUT_TYPE = "outputType"; //$NON-NLS-1$

	/** Comma-separated configuration names (default "Debug"). */
	public static final String KEY_CONFIGURATIONS = "configurations"; //$NON-NLS-1$

	/** Active configuration name (default: the first configuration). */
	public static final String KEY_ACTIVE_CONFIGURATION = "activeConfiguration"; //$NON-NLS-1$

	/** ISA family (default "ARM"). */
	public static final String KEY_ISA_FAMILY = "isaFamily"; //$NON-NLS-1$

	/** Codegen tools version (default "20.2.0"). */
	public static final String KEY_CODEGEN_VERSION = "codegenVersion"; //$NON-NLS-1$

	/** Build artifact name without extension (default: the project name). */
	public static final String KEY_ARTIFACT_NAME = "artifactName"; //$NON-NLS-1$

	/** Product locations, separated by the platform path separator (default: none). */
	public static final String KEY_PRODUCTS = "products"; //$NON-NLS-1$

	/** Compiler option: optimization level, "0" (default) to "3", compiled as gcc -O0 to -O3. */
	public static final String OPTION_OPT_LEVEL = "compiler.opt_level"; //$NON-NLS-1$

	/** Linker option: the XML link-info file (relative to the build directory); gcc does not write it. */
	public static final String OPTION_XML_LINK_INFO = "linker.xml_link_info"; //$NON-NLS-1$

	/** Linker option: the map file (relative to the build directory), linked with -Wl,-Map=. */
	public static final String OPTION_MAP_FILE = "linker.map_file"; //$NON-NLS-1$

	/** The project-scope preferences that hold the project's build settings. */
	public static IEclipsePreferences getPreferences(IProject project) {
		return new ProjectScope(project).getNode(PLUGIN_ID);
	}

	/** A setting of a project that has the stand-in nature, else {@code null}. */
	public static String getSetting(IProject project, String key, String defaultValue) {
		try {
			if (project == null || !project.isAccessible() || !project.hasNature(NATURE_ID)) {
				return null;
			}
		} catch (CoreException e) {
			return null;
		}
		return getPreferences(project).get(key, defaultValue);
	}

	/** The named configuration of a project that has the stand-in nature, else {@code null}. */
	public static Configuration getConfiguration(IProject project, String name) {
		String names = getSetting(project, KEY_CONFIGURATIONS, "Debug"); //$NON-NLS-1$
		if (names == null || name == null) {
			return null;
		}
		List<String> list = Arrays.asList(names.split("\\s*,\\s*")); //$NON-NLS-1$
		return list.contains(name) ? new Configuration(project, name) : null;
	}

	/** The active configuration of a project that has the stand-in nature, else {@code null}. */
	public static Configuration getActiveConfiguration(IProject project) {
		String names = getSetting(project, KEY_CONFIGURATIONS, "Debug"); //$NON-NLS-1$
		if (names == null) {
			return null;
		}
		return getConfiguration(project, getPreferences(project).get(KEY_ACTIVE_CONFIGURATION, names.split(",")[0].trim())); //$NON-NLS-1$
	}

	/** Makes the named configuration the active one, saves it and tells the project state listeners. */
	public static void setActiveConfiguration(IProject project, String name) throws CoreException {
		Configuration previous = getActiveConfiguration(project);
		getPreferences(project).put(KEY_ACTIVE_CONFIGURATION, name);
		save(project);
		ProjectStateMonitor.INSTANCE.fireActiveConfigurationChanged(project, getActiveConfiguration(project), previous);
	}

	/** Writes the project's build settings to its settings file. */
	public static void save(IProject project) throws CoreException {
		try {
			getPreferences(project).flush();
		} catch (org.osgi.service.prefs.BackingStoreException e) {
			throw new CoreException(org.eclipse.core.runtime.Status.error(e.getMessage(), e));
		}
	}

	/** A build configuration; it is also its own tool chain and gives access to its project. */
	public static class Configuration implements IConfiguration, IToolChain, IManagedProject, ICConfigurationDescription {

		public final IProject project;

		private final String name;

		public final Tool compiler;

		public final Tool linker;

		Configuration(IProject project, String name) {
			this.project = project;
			this.name = name;
			compiler = new Tool(this, new Option[] {
					new Option(OPTION_OPT_LEVEL, "Optimization level (--opt_level, -O)", "--opt_level", "0", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							new String[] { "0", "1", "2", "3" }, "-O") }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			linker = new Tool(this, new Option[] {
					new Option(OPTION_XML_LINK_INFO, "Detailed link information data-base into <file> (--xml_link_info, -xml_link_info)", //$NON-NLS-1$
							"--xml_link_info", "", null, null), //$NON-NLS-1$ //$NON-NLS-2$
					new Option(OPTION_MAP_FILE, "Link information (map) listed into <file> (--map_file, -m)", "--map_file", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							null, "-Wl,-Map=") }); //$NON-NLS-1$
		}

		/** The configuration's option values. */
		public IEclipsePreferences getValues() {
			return (IEclipsePreferences) getPreferences(project).node(name);
		}

		/** The build directory: {@code <project>/<configuration name>}. */
		public IPath getBuildDirectory() {
			return project.getLocation().append(name);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getArtifactName() {
			return getPreferences(project).get(KEY_ARTIFACT_NAME, project.getName());
		}

		@Override
		public IToolChain getToolChain() {
			return this;
		}

		@Override
		public IManagedProject getManagedProject() {
			return this;
		}

		@Override
		public ITool[] getTools() {
			return new ITool[] { compiler, linker };
		}
	}

	/** A tool (compiler or linker) of a configuration. */
	public static class Tool implements ITool {

		public final Configuration configuration;

		public final Option[] options;

		Tool(Configuration configuration, Option[] options) {
			this.configuration = configuration;
			this.options = options;
			for (Option option : options) {
				option.tool = this;
			}
		}
	}

	/** An option of a tool; its value is kept in the configuration's node under its id. */
	public static class Option implements IOption {

		public final String id;

		private final String name;

		private final String command;

		private final String defaultValue;

		/** The applicable values of an enumerated option, else {@code null}. */
		public final String[] values;

		/** The gcc argument that the value is appended to, or {@code null} if gcc has no such option. */
		public final String gccPrefix;

		Tool tool;

		Option(String id, String name, String command, String defaultValue, String[] values, String gccPrefix) {
			this.id = id;
			this.name = name;
			this.command = command;
			this.defaultValue = defaultValue;
			this.values = values;
			this.gccPrefix = gccPrefix;
		}

		/** Whether the option is known by the given command or by an alias listed in its name's last parentheses. */
		public boolean hasAlias(String alias) {
			String aliases = name.substring(name.lastIndexOf('(') + 1, name.lastIndexOf(')'));
			return command.equals(alias) || Arrays.asList(aliases.split("\\s*,\\s*")).contains(alias); //$NON-NLS-1$
		}

		public void setValue(String value) {
			tool.configuration.getValues().put(id, value);
		}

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
			return values == null ? new String[0] : values;
		}

		@Override
		public String getValue() {
			return tool.configuration.getValues().get(id, defaultValue);
		}
	}
}
