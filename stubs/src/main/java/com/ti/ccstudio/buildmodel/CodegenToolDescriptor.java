package com.ti.ccstudio.buildmodel;

import com.ti.common.project.core.Version;

import java.io.File;

import org.eclipse.core.runtime.IPath;

/**
 * Stand-in for the vendor IDE's descriptor of an installed codegen tool set: its location and the type
 * that finds its executables there.
 */
public class CodegenToolDescriptor {

	/** The definition of a tool set: its type. */
	public static class Definition {

		public ToolType getType() {
			return new ToolType();
		}
	}

	/** The type of a tool set, which knows where its executables are. */
	public static class ToolType {

		/** The executable {@code name} in the tool set's folder, or {@code null} if there is none. */
		public File findToolExecutable(File location, Version version, String name) {
			File executable = new File(location, name);
			return executable.isFile() ? executable : null;
		}
	}

	private final IPath location;

	public CodegenToolDescriptor(IPath location) {
		this.location = location;
	}

	public IPath getLocation() {
		return location;
	}

	public Definition getDefinition() {
		return new Definition();
	}
}
