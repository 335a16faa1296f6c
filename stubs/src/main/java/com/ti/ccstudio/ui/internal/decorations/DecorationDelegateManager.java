package com.ti.ccstudio.ui.internal.decorations;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Stand-in for what the vendor IDE does with decoration delegates: at workbench start it creates the
 * delegates contributed to the {@code com.ti.ccstudio.host.stubs.decorationDelegates} extension point
 * and tells them of every part opened or closed, in every workbench window, the ones open already
 * included.
 */
public class DecorationDelegateManager implements IStartup, IWindowListener, IPartListener2 {

	private static final String EXTENSION_POINT = "com.ti.ccstudio.host.stubs.decorationDelegates"; //$NON-NLS-1$

	private final List<DecorationDelegate> delegates = new ArrayList<>();

	@Override
	public void earlyStartup() {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			try {
				delegates.add((DecorationDelegate) element.createExecutableExtension("class")); //$NON-NLS-1$
			} catch (CoreException e) {
				Platform.getLog(DecorationDelegateManager.class).log(e.getStatus());
			}
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.getDisplay().asyncExec(() -> {
			workbench.addWindowListener(this);
			for (IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
				windowOpened(window);
			}
		});
	}

	@Override
	public void windowOpened(IWorkbenchWindow window) {
		window.getPartService().addPartListener(this);
		for (IWorkbenchPage page : window.getPages()) {
			for (IWorkbenchPartReference reference : page.getViewReferences()) {
				partOpened(reference);
			}
			for (IWorkbenchPartReference reference : page.getEditorReferences()) {
				partOpened(reference);
			}
		}
	}

	@Override
	public void windowClosed(IWorkbenchWindow window) {
		window.getPartService().removePartListener(this);
	}

	@Override
	public void windowActivated(IWorkbenchWindow window) { }

	@Override
	public void windowDeactivated(IWorkbenchWindow window) { }

	@Override
	public void partOpened(IWorkbenchPartReference partRef) {
		IWorkbenchPart part = partRef.getPart(false);
		if (part != null) {
			for (DecorationDelegate delegate : delegates) {
				delegate.handlePartOpened(part);
			}
		}
	}

	@Override
	public void partClosed(IWorkbenchPartReference partRef) {
		IWorkbenchPart part = partRef.getPart(false);
		if (part != null) {
			for (DecorationDelegate delegate : delegates) {
				delegate.handlePartClosed(part);
			}
		}
	}
}
