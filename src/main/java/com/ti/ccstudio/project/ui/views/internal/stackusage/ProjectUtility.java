package com.ti.ccstudio.project.ui.views.internal.stackusage;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsPlugin;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Static helpers that locate the stack usage files in a project's working location and find
 * codegen utilities for the project's toolchain.
 */
public class ProjectUtility
{
    /** Name of the data file */
    public static final String DATA_FILE = "stackUsagedata.dat";

    /** Name of the annotation file */
    public static final String ANNOTATED_DATA_FILE = "stackUsageannotated.dat";

    /** Name of the utility to extract stack information from the executable file */
    public static final String STACKINFO_UTILITY = "ofd";

    /** Name of the utility to demangle the function names */
    public static final String DEMANGLER_UTILITY = "dem";

    /** File which contains mangled names */
    public static final String MANGLE_File = "mangle";

    /** File which contains demangled names */
    public static final String DEMANGLE_File = "demangle";
    
    /**
     * Returns the directory where the data file and annotated data file are
     * stored.
     * 
     * @param contextProject Context project for which the directory will be returned
     * @return Directory where the data file and annotated data file are stored
     */
    public static IPath getWorkspaceLocation(final IProject contextProject) {
        // A null project gives null here, and so also from getDataFile and getAnnotatedDataFile;
        // callers must handle that.
        if (contextProject == null) {
            return null;
        }
        return contextProject.getWorkingLocation(ProjectViewsPlugin.PLUGIN_ID);
    }

    /**
     * Runs the demangler utility on the function names of the given content
     * and replaces them with the demangled names.
     *
     * @param contextProject Context project whose working location holds the temporary files
     * @param demanglerUtility Demangler executable
     * @param content Function data whose names are demangled in place
     * @return always null
     */
    public static String runDemangler(final IProject contextProject, File demanglerUtility, ArrayList<FunctionData> content) {
        String mangle = ProjectUtility.getWorkspaceLocation(contextProject)
                .append(ProjectUtility.MANGLE_File)
                .toOSString();

        String demangle = ProjectUtility.getWorkspaceLocation(contextProject)
                .append(ProjectUtility.DEMANGLE_File)
                .toOSString();

        try {
            /* Create a file containing all mangled names */
            FunctionData functionData;
            // One name per line, in list order. That order is the only link between a demangled
            // line and its FunctionData entry.
            PrintWriter writer = new PrintWriter(mangle, "UTF-8");
            for(int i=0;i<content.size();i++) {
                functionData = content.get(i);
                writer.println(functionData.function);
            }
            writer.close();

            /* Run demangler utility */
            String[] command = new String[]{demanglerUtility.getAbsolutePath(),"-q", "-o",demangle,mangle};
            ProcessBuilder probuilder = new ProcessBuilder(command);
            Process process = probuilder.start();

            /* Check the exit value */
            int errCode = process.waitFor();
            // A nonzero exit is only logged to the console. The demangled file is still read if it
            // exists.
            if(errCode != 0){
                BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String readLine = input.readLine();
                input.close();
                System.out.println("Echo Output:\n"+readLine);
                System.out.println("\n\nExit Value is "+errCode);
            }

            /* Read demangled file and update the function name */
            BufferedReader br = null;
            try {
                String sCurrentLine;
                br = new BufferedReader(new FileReader(demangle));
                int lineIndex=0;
                // Line i of the output replaces the name of content.get(i). Fewer lines than
                // entries leave the trailing names unchanged. More lines than entries throw
                // IndexOutOfBoundsException, which the IOException catch does not handle.
                Map<String, String> demangled = new HashMap<String, String>();
                while ((sCurrentLine = br.readLine()) != null) {
                    functionData = content.get(lineIndex);
                    demangled.put(functionData.function, sCurrentLine);
                    functionData.function=sCurrentLine;
                    lineIndex++;
                }
                // Callees name the functions they call as the call graph does, so they are given
                // the same demangled names.
                for (FunctionData data : content) {
                    if (data.getCallee() != null) {
                        for (FunctionData.FunctionPointer c : data.getCallee()) {
                            if (demangled.containsKey(c.function)) {
                                c.function = demangled.get(c.function);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (br != null)br.close();
                } catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        /* Delete temporary files */
        finally {
            // Deletion of both temporary files is attempted on every path, including after an
            // exception.
            File m = new File(mangle);
            m.delete();
            File d = new File(demangle);
            d.delete();
        }
        return null;
    }

    /**
     * Looks for the given name 'utility' tool from the ISA codegen tools utilities.
     *
     * @param utility Tool name to search.
     * @param project Project to get ISA family information
     * @return codegen utility matches with the given name.
     */
    public static File getISAUtility(final String utility, final IProject project) {
        ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(project);
        if (isaFamily == null) {
            return null;
        }

        Version toolVersion = ProjectCoreUtils.getCodegenVersion(project);
        if (toolVersion == null) {
            return null;
        }

        // Check supported tool/version
        boolean isSupportedToolVersion = false;
        // The TI toolchain is accepted at any version. TI Clang is accepted only from 2.0 on: 1.3
        // is rejected, while 2.0 and 2.1 pass because neither is older than 2.0.
        if (toolVersion.toolChain == ICommonTypes.ToolChain.TI) {
            isSupportedToolVersion = true;
        }
        else if ((toolVersion.toolChain == ICommonTypes.ToolChain.TICLANG)
                && (!toolVersion.isOlderThan(Version.parse("2.0")))) {
            isSupportedToolVersion = true;
        }

        if (!isSupportedToolVersion) {
            return null;
        }

        // No codegen tool registered for this ISA family and version means there is no utility to
        // return.
        CodegenToolDescriptor tool =
                CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, toolVersion);
        if (tool == null) {
            return null;
        }

        return tool.getDefinition()
                .getType()
                .findToolExecutable(tool.getLocation()
                        .toFile(), toolVersion, utility);
    }

    /**
     * Returns the data file using the context project settings
     * After mapping the context project to the workspace.
     *
     *@param contextProject Project for which the data file is returned
     * @return the data file for given project.
     */
    public static File getDataFile(final IProject contextProject) {
        IPath workspaceDirectory = getWorkspaceLocation(contextProject);
        if (workspaceDirectory == null) {
            return null;
        }
        return workspaceDirectory.append(DATA_FILE).toFile();
    }

    /**
     * Returns the annotated file using the context project configuration.
     *
     *@param contextProject Project for which the annotated file is returned
     * @return the annotated file for given project.
     */
    public static File getAnnotatedDataFile(final IProject contextProject) {
        IPath workspaceDirectory = getWorkspaceLocation(contextProject);
        if (workspaceDirectory == null) {
            return null;
        }
        return workspaceDirectory.append(ANNOTATED_DATA_FILE).toFile();
    }

    /**
     * Returns the project's annotated file using the context project configuration.
     *
     *@param contextProject Project for which the annotated file is returned
     * @return the annotated file.
     */
    public static File getProjectAnnotatedDataFile(final IProject contextProject) {
        // Resolves in the project's own location rather than the plugin working location, and has
        // no null check, so the project must be non-null.
        return contextProject.getLocation().append(ANNOTATED_DATA_FILE).toFile();
    }
}
