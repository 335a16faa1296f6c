package com.ti.ccstudio.project.ui.views.internal;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;

import com.ti.ccstudio.host.stubs.ProjectModel;

/**
 * Test helpers: run on the UI thread, wait for a condition or a dialog, find a control, read the texts a view shows, select in the Project
 * Explorer, make a project of the stand-in model, read a private field.
 */
public final class UI {

	private UI() {
	}

	public static <T> T sync(Callable<T> callable) {
		Object[] result = new Object[1];
		Throwable[] error = new Throwable[1];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = callable.call();
			} catch (Throwable t) {
				error[0] = t;
			}
		});
		if (error[0] != null) {
			throw new AssertionError(error[0]);
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	public static void run(Runnable runnable) {
		sync(() -> {
			runnable.run();
			return null;
		});
	}

	/** Waits up to {@code seconds} for the condition, checked on the UI thread. */
	public static boolean waitFor(int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (sync(() -> condition.getAsBoolean())) {
				return true;
			}
			sleep(100);
		}
		return false;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	public static IViewPart showView(String id, String secondaryId) {
		return sync(() -> page().showView(id, secondaryId, IWorkbenchPage.VIEW_ACTIVATE));
	}

	/** The texts of the visible labels and links below the control (on the UI thread). */
	public static List<String> visibleTexts(Control control) {
		List<String> texts = new ArrayList<>();
		collect(control, texts);
		return texts;
	}

	private static void collect(Control control, List<String> texts) {
		if (!control.isVisible()) {
			return;
		}
		if (control instanceof Label) {
			texts.add(((Label) control).getText());
		} else if (control instanceof Link) {
			texts.add(((Link) control).getText());
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, texts);
			}
		}
	}

	/** The first control of the type below the control that passes the test, or null. */
	public static <T> T find(Control control, Class<T> type, Predicate<T> test) {
		if (type.isInstance(control) && test.test(type.cast(control))) {
			return type.cast(control);
		}
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			T found = find(child, type, test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits for the shell of a window of the type (a dialog opened asynchronously). */
	public static Shell waitForShell(Class<?> windowType) {
		Shell[] shell = new Shell[1];
		if (!waitFor(20, () -> {
			for (Shell candidate : Display.getCurrent().getShells()) {
				shell[0] = windowType.isInstance(candidate.getData()) && candidate.isVisible() ? candidate : shell[0];
			}
			return shell[0] != null;
		})) {
			throw new AssertionError(windowType.getName());
		}
		return shell[0];
	}

	/** Selects in the Project Explorer, which makes a selected project the views' context project. */
	public static void select(ISelection selection) {
		run(() -> {
			try {
				((ISetSelectionTarget) page().showView(IPageLayout.ID_PROJECT_EXPLORER)).selectReveal(selection);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/**
	 * Creates a project of the stand-in model, in one workspace operation, with the settings (key, value, ...) and
	 * the files (path, text, ...); it is not built here.
	 */
	public static IProject createProject(String name, String[] settings, String... files) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		ResourcesPlugin.getWorkspace().run(monitor -> {
			project.create(null);
			project.open(null);
			for (int i = 0; i < settings.length; i += 2) {
				ProjectModel.getPreferences(project).put(settings[i], settings[i + 1]);
			}
			ProjectModel.save(project);
			IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { ProjectModel.NATURE_ID });
			project.setDescription(description, null);
			for (int i = 0; i < files.length; i += 2) {
				IFile file = project.getFile(files[i]);
				if (file.getParent() instanceof IFolder && !file.getParent().exists()) {
					((IFolder) file.getParent()).create(true, true, null);
				}
				file.create(new ByteArrayInputStream(files[i + 1].getBytes()), true, null);
			}
		}, null);
		return project;
	}

	/** The value of a (private) field of the object's class or a superclass. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object object, String name) throws ReflectiveOperationException {
		for (Class<?> type = object.getClass();; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(object);
			} catch (NoSuchFieldException e) {
				if (type.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}
}
