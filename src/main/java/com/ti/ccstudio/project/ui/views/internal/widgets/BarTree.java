package com.ti.ccstudio.project.ui.views.internal.widgets;

import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Tree-like hierarchical bar graph with three columns: label, size, and bar.<br>
 * Allows for two levels of folders (3ish nesting levels including items).<br>
 * <strong>Uses default GC and locks widget while processing
 * - handle thread safety externally</strong>
 */
public class BarTree extends BaseGraphicalViewer {

	protected static final String DATA__ID = "ID";	// String, use to recover expansion state - clear tree to change ID format
	protected static final String DATA__SIZE = "SIZE";	// Long
	protected static final String DATA__CAPACITY = "CAPACITY";	// Long
	protected static final String DATA__COLOUR = "COLOUR";	// RGB
	protected static final String DATA__DERIVED_SIZE = "DERIVED_SIZE";	// Long
	protected static final String DATA__BAR_BOUNDS = "BAR_BOUNDS";	// Rectangle

	protected static final int COL__OBJECT = 0;
	protected static final int COL__SIZE = 1;

	protected Tree tree;
	protected String units;	// to show in tool tip
	protected ContentState contentState = new ContentState();
	protected final Set<Object> expansionState = new HashSet<Object>();

	/**
	 * Listener for expansion state changes.
	 */
	public static abstract class AListener {

		/**
		 * Update notification.
		 * @param newState - current expansion state
		 */
		public void onExpansionStateChanged(final Set<Object> newState) { }

	}

	/**
	 * Data structure to store per-update content state.
	 */
	protected class ContentState {

		public final Map<Integer, Integer> maxLabelWidths = new HashMap<Integer, Integer>();	// keyed to nesting level
		public final Map<Integer, Integer> maxSizeLabelWidths = new HashMap<Integer, Integer>();	// keyed to nesting level

	}

	/**
	 * Listeners are notified in the order they were added, and each is held only once.
	 */
	private final Set<AListener> listeners = new LinkedHashSet<AListener>();


	/**
	 * Constructor.
	 * @param parent
	 */
	public BarTree(final Composite parent) {
		super(parent);
	}

	@Override
	protected Control createControl(final Composite parent) {
		tree = new Tree(parent, SWT.MULTI);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		tree.addTreeListener(new TreeListener() {

			@Override
			public void treeExpanded(final TreeEvent e) {
				expansionState.add(e.item.getData(BarTree.DATA__ID));
				notifyListeners();
			}

			@Override
			public void treeCollapsed(final TreeEvent e) {
				expansionState.remove(e.item.getData(BarTree.DATA__ID));
				notifyListeners();
			}

			private void notifyListeners() {
				// Each listener gets the same copy, so keeping it or passing it back to
				// startUpdate cannot change the live state.
				final Set<Object> expansionStateCopy =
						new HashSet<Object>(expansionState);
				for (final AListener l : listeners) {
					l.onExpansionStateChanged(expansionStateCopy);
				}
			}

		});

		tree.addMouseMoveListener(new MouseMoveListener() {

			private TreeItem currentItem;


			@Override
			public void mouseMove(final MouseEvent e) {

				TreeItem ti = tree.getItem(new Point(e.x, e.y));
				if (ti == null) {	// use inset rather than offset
					// The bars are painted to the right of each row's own bounds, where getItem
					// finds nothing. So the scan steps left 10 px at a time until it reaches a row
					// or x reaches 0; the item it finds is then checked against the bar or text it
					// belongs to.
					for (int x = e.x;(x > 0) && (ti == null);x -= 10) {
						ti = tree.getItem(new Point(x, e.y));
					}
				}
				int nestingLevel = -1;
				Rectangle barBounds = null;
				if (ti != null) {
					nestingLevel = BarTree.getNestingLevel(ti);
					// Level 2 rows have no bar. A hit found by the leftward scan only counts when
					// the pointer is over the row's size text.
					if (nestingLevel == 2) {	// include underlying text in bounds so label works
						if ((ti != tree.getItem(new Point(e.x, e.y)))	// needed for insetted hits
								&& !ti.getTextBounds(BarTree.COL__SIZE).contains(e.x, e.y)) {
							ti = null;
						}
					} else {
						barBounds = (Rectangle) ti.getData(BarTree.DATA__BAR_BOUNDS);
						// A level 0 or 1 row with no recorded bar bounds keeps the scanned hit.
						// That happens when nothing was painted for it, for example a size of 0.
						if ((barBounds != null)
								&& (ti != tree.getItem(new Point(e.x, e.y)))	// needed for insetted hits
								&& !barBounds.contains(e.x, e.y)) {
							ti = null;
						}
					}
				}
				// The tooltip is only reset when the hovered item changes, not on every pixel of
				// movement.
				if (ti == currentItem) {
					return;
				}
				currentItem = ti;

				String tooltipText = null;
				if (ti != null) {
					if (units == null) {
						units = ProjectViewsMessages.baseGraphicalViewer_lbl_units;
					}

					final Long size = BarTree.getSizeData(ti, 0L);
					tooltipText = NLS.bind(
							ProjectViewsMessages.baseGraphicalViewer_tooltip_size,
							toDisplayString(size, false), units);
					// Example: size 250 with capacity 1000 shows 25%. Only top-level rows with a
					// positive capacity show usage.
					if (nestingLevel == 0) {
						final Long capacity = getCapacityData(ti);
						if ((capacity != null) && (capacity.longValue() > 0L)) {
							tooltipText = NLS.bind(
									ProjectViewsMessages.baseGraphicalViewer_tooltip_usage,
									new Object[] { toDisplayString(size, false),
											BarTree.toDisplayString(capacity, false), units,
											Long.valueOf((size * 100) / capacity) });
						}
					}
				}
				tree.setToolTipText(tooltipText);

			}
		});

		new TreeColumn(tree, SWT.LEFT, BarTree.COL__OBJECT);
		new TreeColumn(tree, SWT.RIGHT, BarTree.COL__SIZE);

		// GTK draws the rows over what the paint listener drew, so each row's bar is drawn again
		// with its row, when the row's last column is painted. Owner drawing makes GTK ignore the
		// items' text colours, so a coloured label is drawn again in its colour.
		tree.addListener(SWT.PaintItem, e -> {
			final TreeItem ti = (TreeItem) e.item;
			if (e.index == BarTree.COL__SIZE) {
				e.gc.setClipping((Rectangle) null);
				final GC treeGC = gc;
				gc = e.gc;
				try {
					paint(ti);
				} finally {
					gc = treeGC;
				}
			} else if (((e.detail & SWT.SELECTED) == 0) && !ti.getForeground(e.index).equals(tree.getForeground())) {
				final Point extent = e.gc.stringExtent(ti.getText(e.index));
				e.gc.setForeground(ti.getForeground(e.index));
				e.gc.drawString(ti.getText(e.index), e.x + (e.width - extent.x) / 2,
						e.y + (e.height - extent.y) / 2, false);
			}
		});

		return tree;
	}

	public void setUnits(final String units) {
		this.units = units;
	}

	public void addListener(final AListener l) {
		listeners.add(l);
	}

	public void removeListener(final AListener l) {
		listeners.remove(l);
	}

	/**
	 * Add item to composite including capacity for std method for: progress bars, bins
	 * @param label
	 * @param size
	 * @param capacity
	 * @return TreeItem created
	 */
	public TreeItem addItem(final String label, final long size,
			final long capacity) {
		return addItem(label, size, capacity, null);
	}

	/**
	 * Alt method for format bar colouring.
	 * @param label
	 * @param size
	 * @param capacity
	 * @param colour for bar
	 * @return TreeItem created
	 */
	public TreeItem addItem(final String label, final long size,
			final long capacity, final RGB colour) {

		final TreeItem ti = new TreeItem(tree, SWT.NULL);
		ti.setText(label);
		// A top-level ID is just its label, so top-level items with equal labels share one
		// expansion entry.
		ti.setData(BarTree.DATA__ID, label);
		// Negative sizes are stored as 0, which marks the size as derived from the children (see
		// getSizeData).
		ti.setData(BarTree.DATA__SIZE, Math.max(size, 0L));
		ti.setData(BarTree.DATA__CAPACITY, capacity);
		ti.setData(BarTree.DATA__COLOUR, colour);

		contentState.maxLabelWidths.put(Integer.valueOf(0),
				Integer.valueOf(Math.max(getMaxLabelWidth(0),
				gc.stringExtent(label).x)));
		// Level 2 is passed because getMaxLabelWidth includes every shallower level.
		tree.getColumn(BarTree.COL__OBJECT).setWidth(getMaxLabelWidth(2) + 30);

		return ti;

	}

	/**
	 * Add item as child of another std method for: icons, filenames, etc
	 * @param label
	 * @param size
	 * @param parent folder
	 * @return TreeItem created
	 */
	public TreeItem addItem(final String label, final long size,
			final TreeItem parent) {
		return addItem(label, size, null, parent);
	}

	/**
	 * Alt method for format (different label vs # resources).
	 * @param label
	 * @param size
	 * @param colour for bar
	 * @param parent folder
	 * @return TreeItem created
	 */
	public TreeItem addItem(final String label, final long size,
			final RGB colour, final TreeItem parent) {
		final TreeItem ti = new TreeItem(parent, SWT.NULL);

		String id = label;
		if (parent.getData(BarTree.DATA__ID) != null) {
			// A child ID is the path of labels from the top, for example "a/b/c". Expansion state
			// is matched by this string.
			id = (String) parent.getData(BarTree.DATA__ID) + '/' + id;	// delimiter arbitrary
		}
		ti.setText(BarTree.COL__OBJECT, label);
		ti.setData(BarTree.DATA__ID, id);
		ti.setData(BarTree.DATA__SIZE, Math.max(size, 0L));
		ti.setData(BarTree.DATA__COLOUR, colour);

		final int nestingLevel = getNestingLevel(ti);

		if (nestingLevel == 2) {	// item level
			ti.setText(BarTree.COL__SIZE, toDisplayString(size));
		}

		// A parent stored with size 0 takes its size from the sum of the sizes added under it.
		// Example: children of 300 and 200 give it a derived size of 500. A negative (derived)
		// size counts as 0, as it is stored.
		Long parentSize = (Long) parent.getData(BarTree.DATA__SIZE);
		if (parentSize.longValue() == 0L) {
			Long derivedParentSize = (Long) parent.getData(BarTree.DATA__DERIVED_SIZE);
			if (derivedParentSize == null) {
				derivedParentSize = 0L;
			}
			parentSize = Long.valueOf(derivedParentSize + Math.max(size, 0L));
			parent.setData(BarTree.DATA__DERIVED_SIZE, parentSize);	// compromise for now
		}

		// Levels 0 and 1 share one maximum, because both tree levels draw their labels in the same
		// column.
		if (nestingLevel == 1) {	// folder level
			int maxLabelWidth = Math.max(getMaxLabelWidth(0), getMaxLabelWidth(1));
			maxLabelWidth =
					Math.max(maxLabelWidth, gc.stringExtent(label).x + 20); // nudge for < > icons
			contentState.maxLabelWidths.put(Integer.valueOf(0), Integer.valueOf(maxLabelWidth));
			contentState.maxLabelWidths.put(Integer.valueOf(1), Integer.valueOf(maxLabelWidth));
		} else {
			// Only level 2 and deeper reach here. The 20 px per level allows for indentation, so a
			// 100 px label at level 2 counts as 140.
			contentState.maxLabelWidths.put(Integer.valueOf(nestingLevel),
					Integer.valueOf(Math.max(getMaxLabelWidth(nestingLevel),
					gc.stringExtent(label).x + (20 * nestingLevel))));
		}
		contentState.maxSizeLabelWidths.put(Integer.valueOf(nestingLevel),
				Integer.valueOf(Math.max(getMaxSizeLabelWidth(nestingLevel),
				gc.stringExtent(toDisplayString(size)).x)));
		tree.getColumn(BarTree.COL__OBJECT).setWidth(getMaxLabelWidth(2) + 30);
		tree.getColumn(BarTree.COL__SIZE).setWidth(getMaxSizeLabelWidth(2) + 30);

		return ti;

	}

	public Tree getTree() {
		return tree;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ti.ccstudio.project.ui.views.internal.widgets.BaseGraphicalViewer#clear()
	 */
	@Override
	public void clear() {
		// expansionState is deliberately kept, so endUpdate can re-expand the rebuilt rows whose
		// IDs match.
		contentState = new ContentState();
		tree.removeAll();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ti.ccstudio.project.ui.views.internal.widgets.BaseGraphicalViewer#startUpdate()
	 */
	@Override
	public void startUpdate() {
		startUpdate(false, null);
	}

	/**
	 * Convenience method for value-based IDs.
	 * @param preserveExpansion true to retain expansion state across restart
	 * @param restoreExpansionState value of expansion state to restore or null
	 */
	public void startUpdate(final boolean preserveExpansion,
			final Set<Object> restoreExpansionState) {

		try {
			// When preserveExpansion is true, the current state is kept and restoreExpansionState
			// is ignored.
			if (!preserveExpansion) {	// destroying what will be restored
				expansionState.clear();	// discard previous state before any paints happen
				if (restoreExpansionState != null) {
					expansionState.addAll(restoreExpansionState);
				}
			}
		} finally {
			super.startUpdate();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ti.ccstudio.project.ui.views.internal.widgets.BaseGraphicalViewer#endUpdate()
	 */
	@Override
	public void endUpdate() {
		try {
			// Expansion is restored before redraw is switched back on, so the re-expanded rows
			// appear in a single repaint.
			restoreExpandedElements(tree.getItems());
		} finally {
			super.endUpdate();
		}
	}

	private void restoreExpandedElements(final TreeItem[] treeItems) {
		if (expansionState.isEmpty()) {
			return;
		}

		for (final TreeItem ti : treeItems) {

			// Only expanded items are searched deeper. A child ID in the set has no effect while
			// its parent's ID is absent.
			if (expansionState.contains(ti.getData(BarTree.DATA__ID))) {
				ti.setExpanded(true);
				restoreExpandedElements(ti.getItems());
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ti.ccstudio.project.ui.views.internal.widgets.BaseGraphicalViewer#paint()
	 */
	@Override
	protected void paint() {
		// The early return is needed because paint(TreeItem) reads tree.getItem(0), which requires
		// at least one item.
		if (tree.getItemCount() == 0) {
			return;
		}

		for (final TreeItem ti : tree.getItems()) {
			paint(ti);
		}
	}

	private void paint(final TreeItem ti) {

		final Rectangle tBounds = tree.getBounds();
		final Rectangle tiBounds = ti.getBounds();
		// translation from TreeItem bounds to graphic bounds is empirical:
		// tiBounds.x is offset by location chain, Y coords are direct
		// no easy way to map nested bounds, but TreeItems are easy to access
		final Rectangle ti1Bounds = tree.getItem(0).getBounds();	// X primarily
		final int nestingLevel = getNestingLevel(ti);

		final int maxLabelWidth = getMaxLabelWidth(nestingLevel);	// use this instead of label widths

		// Rows at levels 0 and 1 erase everything right of their text, which clears bars left from
		// an earlier, wider paint. The bar bounds are reset so the hover test never uses stale
		// bounds when no bar gets drawn below.
		if (nestingLevel != 2) {	// erase pixels at end of line or collapsed siblings
			gc.setBackground(PALETTE.get(GraphPalette.RGB__BACKGROUND));
			gc.fillRectangle(
					tiBounds.x + tiBounds.width + 2,
					tiBounds.y, tBounds.width, tiBounds.height);
			ti.setData(BarTree.DATA__BAR_BOUNDS, null);	// clean-up in case overridden later
		}

		Long size = getSizeData(ti, 0L);
		Long capacity = getCapacityData(ti);

		boolean unknownCapacity = false;
		// With no positive capacity, the size itself is the scale, so the bar spans the full width
		// and no percentage is shown. If the size is also 0, there is no bar to draw.
		if ((capacity == null) || (capacity.longValue() <= 0L)) {
			capacity = size;	// proxy for graphing
			unknownCapacity = true;
			if (capacity.longValue() == 0L) {
				return;
			}
		}

		RGB colour = (RGB) ti.getData(BarTree.DATA__COLOUR);
		if (colour == null) {
			colour = GraphPalette.RGB__GREY;
		}

		// Example: a 600 px tree with 200 px labels leaves 345 px. The column sum is used instead
		// when it is larger.
		final int graphicWidth = Math.max(tBounds.width - maxLabelWidth - 55,
				tree.getColumn(BarTree.COL__OBJECT).getWidth()
						+ tree.getColumn(BarTree.COL__SIZE).getWidth()
						- maxLabelWidth - 30);
		// Example: graphicWidth 400 and capacity 1000 give a scale of 0.4, so a size of 250 draws
		// a 100 px bar.
		final double xScale = (double) graphicWidth / capacity.doubleValue();
		int nestingLevelSpecificHeightAdjustment = 0;
		if (nestingLevel > 0) {
			// Example: an 18 px row gives a top bar 17 px high and sub-level bars 8 px high.
			nestingLevelSpecificHeightAdjustment = -tiBounds.height / 2;	// smaller bars on sub-levels
		}

		// we need to force the bars to be rendered similarly across OS's
		int osSpecificHeightAdjustment = 0;
		if ("linux".equals(Platform.getOS())) {
			osSpecificHeightAdjustment = -1;	// shorten bars on linux platform
		}

		final int barCapacity = (int) (capacity.longValue() * xScale);
		final int barHeight = (tiBounds.height - 1) + nestingLevelSpecificHeightAdjustment + osSpecificHeightAdjustment;
		final int barSize = (int) (size.longValue() * xScale);
		// On Linux the bar is one pixel shorter and its origin moves down one pixel.
		final Point barOrigin = new Point(ti1Bounds.x + maxLabelWidth + 10,
				tiBounds.y + (labelHeight - barHeight) / 2 - osSpecificHeightAdjustment);

		//	draw capacity range
		if (nestingLevel == 0) {
			gc.setForeground(PALETTE.getShadow(GraphPalette.RGB__GRID_LINE));
			gc.setLineStyle(SWT.LINE_SOLID);
			gc.drawRectangle(barOrigin.x + 1, barOrigin.y + 1, barCapacity, barHeight);
			gc.setForeground(PALETTE.getHighlight(GraphPalette.RGB__GREY));
			gc.setBackground(PALETTE.get(GraphPalette.RGB__GREY));
			gc.fillGradientRectangle(barOrigin.x + 1, barOrigin.y + 1, barCapacity,
					barHeight, false);
			final String capacityLabel = toDisplayString(capacity);
			gc.setForeground(PALETTE.get(GraphPalette.RGB__TEXT));
			gc.drawString(capacityLabel,
					barOrigin.x + barCapacity - gc.stringExtent(capacityLabel).x - 5,
					barOrigin.y + (barHeight - labelHeight) / 2, true);

			// For top-level rows the hover area is the whole capacity track, not just the filled
			// part.
			ti.setData(BarTree.DATA__BAR_BOUNDS, new Rectangle(
					barOrigin.x + 1, barOrigin.y + 1, barCapacity, barHeight));
		}

		//	draw bar in top folder, embedded folders and items
		if (nestingLevel < 2) {
			if (size > 0L) {
				gc.setForeground(PALETTE.get(GraphPalette.RGB__GRID_LINE));
				gc.setLineStyle(SWT.LINE_SOLID);
				gc.setLineWidth(1);
				gc.drawLine(barOrigin.x, barOrigin.y, barOrigin.x, barOrigin.y + barHeight);
				if (nestingLevel == 0) {
					gc.setForeground(PALETTE.getShadow(colour));
				} else {
					gc.setForeground(PALETTE.get(colour));
				}
				gc.setLineStyle(SWT.LINE_SOLID);
				gc.drawRectangle(barOrigin.x + 1, barOrigin.y + 1, barSize, barHeight);
				if (nestingLevel == 0) {
					gc.setForeground(PALETTE.get(colour));
					gc.setBackground(PALETTE.getShadow(colour));
				} else {
					gc.setForeground(PALETTE.getHighlight(colour));
					gc.setBackground(PALETTE.get(colour));
				}
				gc.fillGradientRectangle(barOrigin.x + 1, barOrigin.y + 1, barSize,
						barHeight, false);
				String sizeLabel = toDisplayString(size);
				// Example: 250 of 1000 appends " (25%)".
				if ((nestingLevel == 0) && !unknownCapacity) {
					sizeLabel += MessageFormat.format(" ({0}%)",
							size.longValue() * 100L / capacity.longValue());
				}
				int xOffset = barOrigin.x + barSize - gc.stringExtent(sizeLabel).x - 5;
				// The label sits inside the bar's end only if the bar leaves at least 10 px spare;
				// otherwise it goes just past the bar.
				if (barSize < gc.stringExtent(sizeLabel).x + 10) {
					xOffset = barOrigin.x + barSize + 5;
				}
				gc.setForeground(PALETTE.get(GraphPalette.RGB__TEXT));
				gc.drawString(sizeLabel, xOffset, barOrigin.y + (barHeight - labelHeight) / 2,
						true);

				if (nestingLevel != 0) {
					ti.setData(BarTree.DATA__BAR_BOUNDS, new Rectangle(barOrigin.x + 1,
							barOrigin.y + 1, barSize, barHeight));
				}
			}
		}

		// force expanded nodes to be redrawn
		if (ti.getExpanded()) {
			for (final TreeItem child : ti.getItems()) {
				paint(child);
			}
		}

	}

	/**
	 * Compute maximum string length for labels at nesting level
	 * Iterates downward (more conservative):<br>
	 * f1<br>
	 * .....f2<br>
	 * ..........f3
	 * @param nestingLevel
	 * @return pixel width of biggest string
	 */
	private int getMaxLabelWidth(final int nestingLevel) {
		int maxWidth = 0;

		final Integer maxWidthObject = contentState.maxLabelWidths.get(Integer.valueOf(nestingLevel));
		if (maxWidthObject != null) {
			maxWidth = maxWidthObject.intValue();
		}

		// The width at level n is the largest recorded for levels 0 through n, so deeper columns
		// are never narrower than shallower ones.
		if (nestingLevel != 0) {
			maxWidth = Math.max(maxWidth, getMaxLabelWidth(nestingLevel - 1));	// iterate downward
		}

		return maxWidth;

	}

	private int getMaxSizeLabelWidth(final int nestingLevel) {
		int maxWidth = 0;

		final Integer maxWidthObject =
				contentState.maxSizeLabelWidths.get(Integer.valueOf(nestingLevel));
		if (maxWidthObject != null) {
			maxWidth = maxWidthObject.intValue();
		}

		return maxWidth;

	}

	/**
	 * Helper to calculate indentation, and thus level of nesting.
	 * @param ti
	 * @return nesting level relative to base
	 */
	protected static int getNestingLevel(final TreeItem ti) {
		int nestingLevel = 0;
		for (TreeItem parent = ti.getParentItem();
				parent != null; parent = parent.getParentItem()) {
			nestingLevel++;
		}
		return nestingLevel;
	}

	/**
	 * A stored size of 0 means "derived". The derived sum from the children is used if present,
	 * otherwise defaultValue.
	 */
	private static Long getSizeData(final TreeItem ti, final Long defaultValue) {
		Long size = (Long) ti.getData(BarTree.DATA__SIZE);
		if (size.longValue() == 0L) {	// derived value
			size = (Long) ti.getData(BarTree.DATA__DERIVED_SIZE);
			if (size == null) {
				size = defaultValue;
			}
		}
		return size;
	}

	/**
	 * Compute capacity that bar represents.<br>
	 * Capacity is inherited from a parent container.<br>
	 * Use summation of sizes if capacity needs to be dynamically synthesized
	 * - make sure interpretation remains consistent
	 * @param ti
	 * @return graph capacity or null
	 */
	private static Long getCapacityData(final TreeItem ti) {
		// With no stored capacity, a child is scaled against its parent's effective size. Example:
		// a child of 200 under a parent of 500 fills 40% of the graph width. A top-level item with
		// no capacity returns null.
		Long capacity = (Long) ti.getData(BarTree.DATA__CAPACITY);
		if (capacity == null) {
			if (ti.getParentItem() != null) {
				capacity = getSizeData(ti.getParentItem(), null);
			}
		}
		return capacity;
	}

}
