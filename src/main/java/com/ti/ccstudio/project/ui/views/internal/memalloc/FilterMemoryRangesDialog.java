package com.ti.ccstudio.project.ui.views.internal.memalloc;

import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * Dialog to choose the memory ranges shown in the Memory Allocation view: a checkable list of all
 * ranges, with the ranges shown now checked.
 */
public class FilterMemoryRangesDialog extends ListSelectionDialog {

	/**
	 * CTOR.
	 *
	 * @param allRanges
	 *            every memory range, in the order to list them
	 * @param shownRanges
	 *            the ranges to check initially
	 * @param parentShell
	 *            the parent shell
	 */
	@SuppressWarnings("deprecation")
	public FilterMemoryRangesDialog(Set<String> allRanges, Set<String> shownRanges, Shell parentShell) {
		super(parentShell, allRanges, ArrayContentProvider.getInstance(), new LabelProvider(),
				ProjectViewsMessages.filterMemoryRangesDialog_message);
		setTitle(ProjectViewsMessages.filterMemoryRangesDialog_title);
		setInitialElementSelections(new ArrayList<String>(shownRanges));
	}

	/**
	 * Returns the ranges checked when the dialog was closed with OK, in the order of all ranges.
	 * The set is new, so the sets given to the constructor stay unchanged.
	 *
	 * @return the memory ranges to show
	 */
	public Set<String> getMemoryRangesToShow() {
		Set<String> ranges = new LinkedHashSet<String>();
		Object[] result = getResult();
		if (result != null) {
			for (Object range : result) {
				ranges.add((String) range);
			}
		}
		return ranges;
	}

}
