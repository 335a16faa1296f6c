package com.ti.ccstudio.project.ui.views.internal;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;

/**
 * Runs every *Test class of this fragment inside the started workbench when the system property
 * {@value #RESULT} names a result file (scripts/test.sh), prints the failures and the counts, and
 * closes the workbench. The property {@value #ONLY} limits the run to classes whose simple names it lists.
 */
public class TestRunner implements IStartup {

	private static final String RESULT = "com.ti.ccstudio.project.ui.views.tests.result"; //$NON-NLS-1$
	private static final String ONLY = "com.ti.ccstudio.project.ui.views.tests.only"; //$NON-NLS-1$

	@Override
	public void earlyStartup() {
		String resultFile = System.getProperty(RESULT);
		if (resultFile == null) {
			return;
		}
		String summary;
		try {
			Result result = new JUnitCore().run(findTestClasses());
			for (Failure failure : result.getFailures()) {
				System.out.println("FAILED " + failure.getTestHeader()); //$NON-NLS-1$
				System.out.println(failure.getTrace());
			}
			int failed = result.getFailureCount();
			summary = (result.getRunCount() - failed) + " passed, " + failed + " failed"; //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Throwable t) {
			t.printStackTrace();
			summary = "0 passed, 1 failed"; //$NON-NLS-1$
		}
		System.out.println(summary);
		try {
			Files.writeString(new File(resultFile).toPath(), summary + "\n"); //$NON-NLS-1$
		} catch (Exception e) {
			e.printStackTrace();
		}
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
	}

	private static Class<?>[] findTestClasses() throws ClassNotFoundException {
		Bundle bundle = ProjectViewsPlugin.getDefault().getBundle();
		String only = System.getProperty(ONLY);
		List<Class<?>> classes = new ArrayList<>();
		Enumeration<URL> entries = bundle.findEntries("/", "*Test.class", true); //$NON-NLS-1$ //$NON-NLS-2$
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			String name = path.substring(1, path.length() - ".class".length()).replace('/', '.'); //$NON-NLS-1$
			if (only == null || only.contains(name.substring(name.lastIndexOf('.') + 1))) {
				classes.add(bundle.loadClass(name));
			}
		}
		return classes.toArray(new Class<?>[0]);
	}
}
