package com.ti.ccstudio.project.ui.views.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

/** Each view opens from its id and, with no project selected, shows its select-a-project start page. */
public class StartPageTest {

	private static final String PREFIX = "com.ti.ccstudio.project.ui.views."; //$NON-NLS-1$

	private static void assertStartPage(String viewId, String selectProjectMessage) {
		BaseProjectView view = (BaseProjectView) UI.showView(PREFIX + viewId, null);
		UI.run(() -> {
			assertTrue(viewId, view.cmpStart.isVisible());
			assertFalse(viewId, view.control.isVisible());
			assertTrue(viewId + ": " + UI.visibleTexts(view.cmpStart),
					UI.visibleTexts(view.cmpStart).contains(selectProjectMessage));
			UI.page().hideView(view);
		});
	}

	@Test
	public void viewsOpenOnTheirSelectProjectPage() {
		// nothing selected and no editor open: no context project
		UI.run(() -> {
			UI.page().closeAllEditors(false);
		});
		UI.select(StructuredSelection.EMPTY);
		assertStartPage("MemoryAllocationView", ProjectViewsMessages.memoryAllocationView_msg_selectProject); //$NON-NLS-1$
		assertStartPage("StackUsageView", ProjectViewsMessages.stackUsageView_msg_selectProject); //$NON-NLS-1$
		assertStartPage("OptimizerAssistantView", ProjectViewsMessages.optimizerAssistantView_msg_selectProject); //$NON-NLS-1$
	}
}
