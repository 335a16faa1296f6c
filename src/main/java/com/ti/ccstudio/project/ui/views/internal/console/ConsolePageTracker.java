package com.ti.ccstudio.project.ui.views.internal.console;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.cdt.internal.ui.buildconsole.BuildConsolePage;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.part.IPageBookViewPage;

/**
 * Tracks the Build Console pages opened in the Console View, so that some of
 * their internal components can be adjusted in some very specific scenarios.
 */
public class ConsolePageTracker implements IConsolePageParticipant {

	/**
	 * Shared by all trackers. It holds the Build Console pages currently open, in opening order,
	 * and the wrap-lines listener rereads it on every text change.
	 */
	public static final Set<BuildConsolePage> pages = new LinkedHashSet<>();
	private BuildConsolePage page;

	@Override
	public void init(IPageBookViewPage page, IConsole console) {
		if (page instanceof BuildConsolePage) {
			// The page is added before its listener is attached, so the first check already counts
			// this page.
			pages.add(this.page = (BuildConsolePage) page);
			ConsoleViewDecorator.handlePageOpened(this.page);
		}
	}

	@Override
	public void activated() { }

	@Override
	public void deactivated() { }

	@Override
	public void dispose() {
		// This is a no-op for participants that never saw a Build Console page, because a
		// LinkedHashSet accepts remove(null).
		pages.remove(this.page);
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

}
