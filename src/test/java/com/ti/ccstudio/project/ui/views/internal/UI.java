package com.ti.ccstudio.project.ui.views.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/** Test helpers: run on the UI thread, wait for a condition, read the texts a view shows. */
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
}
