/*
 * Runs the toolchain's object-file utility with its call-graph option on the project's build
 * artifact, which writes the stack-usage data file into the project's plugin working location, and
 * then asks the owning StackUsageView to recalculate from that file. Failures found before the
 * tool is launched return an ERROR status. Failures after launch return OK and are reported only
 * through errorMessage. terminate uses the same process field to stop a tool that run is still
 * waiting on.
 */
package com.ti.ccstudio.project.ui.views.internal.stackusage;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class GenerateXmlFileJob
        extends Job
{

    /**
     * Kept in a field so terminate, called from another thread, can destroy the tool that run is
     * blocked on.
     */
    private Process process        = null;
    private ProcessBuilder probuilder = null;

    private File ofdUtility        = null;
    private IPath outfile          = null;
    private IProject contextProject = null;
    /**
     * Set by each failure path of run, including the paths that still return OK status.
     */
    public String errorMessage     = null;
    private StackUsageView view    = null;

    public GenerateXmlFileJob(IProject contextProject,StackUsageView view)
    {
        super("Generate XML file job");
        this.contextProject = contextProject;
        this.view = view;
    }

    public IProject getContextProject()
    {
        return contextProject;
    }

    public void setContextProject(IProject contextProject)
    {
        this.contextProject = contextProject;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor)
    {

        /* Verify valid project is selected */
        if(contextProject == null) {

            errorMessage = ProjectViewsMessages.stackUsageView_msg_selectProject;
            return new Status(IStatus.ERROR,errorMessage,null);
        }

        // getISAUtility returns null unless the project has an ISA family, a codegen version from
        // the TI toolchain or from TI Clang 2.0 or newer, and a matching installed codegen tool.
        ofdUtility = ProjectUtility.getISAUtility(ProjectUtility.STACKINFO_UTILITY, contextProject);
        outfile = ProjectCoreUtils.getBuildArtifactLocation(contextProject);
        IPath workingLocation = contextProject.getWorkingLocation(ProjectViewsPlugin.PLUGIN_ID);
        String outputFile = workingLocation.append(ProjectUtility.DATA_FILE).toOSString();

        /* Check if utility is found */
        if(ofdUtility == null || !ofdUtility.isFile()) {

            errorMessage="No OFD Utility found";
            return new Status(IStatus.ERROR,errorMessage,null);
        }

        /* Check out file on which stack info is generated */
        if(outfile == null || !outfile.toFile().isFile()) {

            errorMessage="No outfile found";
            return new Status(IStatus.ERROR,errorMessage,null);
        }

        /* Skip generation if the data file is newer than the out file */
        File dataFile = new File(outputFile);
        // The comparison is strict. With the data file at 2000 ms and the artifact at 1500 ms,
        // generation is skipped and the view is not recalculated; equal times regenerate.
        if(dataFile.isFile() && dataFile.lastModified() > outfile.toFile().lastModified()) {
            return Status.OK_STATUS;
        }

        // Generate new xml file
        String command[] = new String[]{ofdUtility.getAbsolutePath(),"-cg", "-o",outputFile,outfile.toOSString() };
        // Runs: utility -cg -o <data file> <artifact>.
        probuilder = new ProcessBuilder(command);
        // Merges the tool's error output into standard output so the usage message checked below
        // can be read from getInputStream.
        probuilder.redirectErrorStream(true);
        try {

            process = probuilder.start();
            int errCode = process.waitFor();
            if(errCode != 0) {
                BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String readLine = input.readLine();
                input.close();
                // Only the first output line is checked. Any other nonzero exit falls through to
                // the data-file check, so an older data file that is still present leads to
                // recalculation.
                if(readLine != null && readLine.contains("invalid option")) {
                    errorMessage = "Call graph (-cg) is not supported in OFD utility!";
                    return Status.OK_STATUS;
                }
            }

            /* Verify the data file is generated or not */
            // Without the output file there is nothing to load, so the view is not asked to
            // recalculate.
            if(!dataFile.isFile()) {

                errorMessage = "Data file not generated";
                return Status.OK_STATUS;
            }

        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = e.toString();
            return Status.OK_STATUS;
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that the InterruptedException cleared.
            Thread.currentThread().interrupt();
            errorMessage = e.toString();
            return Status.OK_STATUS;
        }

        // Reached only when the tool gave no unsupported-option message and the data file exists.
        view.calculatData(contextProject);
        return Status.OK_STATUS;
    }

    public void terminate() {

        // Killing the process makes the waitFor in run return, and run then goes on to its
        // exit-code and data-file checks.
        process.destroy();
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }
}
