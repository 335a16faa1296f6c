package com.ti.ccstudio.project.core.internal.tools;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.project.core.Version;

import java.io.File;

import org.eclipse.core.runtime.Path;

/**
 * Stand-in for the vendor IDE's discovery of installed codegen tools: one tool set, in the folder given
 * by the Java system property {@value #TOOLS_PROPERTY} (the start and test commands pass the stand-in
 * utilities' folder), for every ISA family and version.
 */
public class CodegenToolDiscoveryManager {

	public static final String TOOLS_PROPERTY = "com.ti.ccstudio.codegen.tools"; //$NON-NLS-1$

	public static final CodegenToolDiscoveryManager INSTANCE = new CodegenToolDiscoveryManager();

	/** The tool set for the ISA family and version, or {@code null} if no tools folder is set. */
	public CodegenToolDescriptor getCodegenTool(ISAFamily isaFamily, Version version) {
		String folder = System.getProperty(TOOLS_PROPERTY);
		if (folder == null || !new File(folder).isDirectory()) {
			return null;
		}
		return new CodegenToolDescriptor(new Path(folder));
	}
}
