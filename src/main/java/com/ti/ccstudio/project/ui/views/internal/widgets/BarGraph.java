package com.ti.ccstudio.project.ui.views.internal.widgets;

import com.ti.ccstudio.project.ui.views.internal.tooltips.ActionTooltip;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Horizontal bar graph: a title, one row per bar with its label on the Y axis and its value along
 * the X axis, and a label for each axis.<br>
 * Hovering a bar shows an {@link ActionTooltip} with the bar's text and actions; hovering the Y
 * axis shows its tooltip, and a double-click on it runs its action.<br>
 * <strong>Uses default GC and locks widget while processing
 * - handle thread safety externally</strong>
 */
public class BarGraph extends BaseGraphicalViewer {

	private static final int MARGIN = 10;
	private static final int MARKER_WIDTH = 10;	// room for the current setting marker

	/**
	 * Data of one bar, with the row bounds recorded by the last paint for hit testing.
	 */
	protected static class Bar {

		public final String label;
		public final String tooltip;
		public final RGB colour;
		public final long value;	// -1 for a missing data point
		public final List<ActionTooltip.ActionData> actions;
		public final boolean isCurrentSetting;
		public Rectangle bounds;

		public Bar(final String label, final String tooltip, final RGB colour, final long value,
				final List<ActionTooltip.ActionData> actions, final boolean isCurrentSetting) {
			this.label = label;
			this.tooltip = tooltip;
			this.colour = colour;
			this.value = value;
			this.actions = actions;
			this.isCurrentSetting = isCurrentSetting;
		}

	}

	// These are set in createControl, which runs in the superclass constructor, so they have no
	// initializers.
	protected Canvas canvas;
	protected ActionTooltip tooltip;
	private Bar currentBar;	// bar whose tooltip is set up
	private boolean overYAxis;

	protected final List<Bar> bars = new ArrayList<Bar>();
	protected String title;
	protected String xAxisLabel;
	protected String yAxisLabel;
	protected String yAxisTooltip;
	protected Runnable yAxisDoubleclickAction;
	protected Rectangle yAxisBounds;	// recorded by the last paint


	/**
	 * Constructor.
	 * @param parent
	 */
	public BarGraph(final Composite parent) {
		super(parent);
	}

	@Override
	protected Control createControl(final Composite parent) {
		canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED);
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tooltip = new ActionTooltip(canvas);

		canvas.addMouseMoveListener(new MouseMoveListener() {

			@Override
			public void mouseMove(final MouseEvent e) {
				final boolean isOverYAxis = (yAxisBounds != null) && yAxisBounds.contains(e.x, e.y);
				if (isOverYAxis != overYAxis) {
					overYAxis = isOverYAxis;
					canvas.setToolTipText(isOverYAxis ? yAxisTooltip : null);
				}

				final Bar bar = getBarAt(e.x, e.y);
				if (bar == currentBar) {
					return;
				}
				// The tooltip opens below the pointer. While the pointer crosses to it, over other
				// bars or none, it stays open for the bar it was opened for.
				if (currentBar != null) {
					final Rectangle focusableArea = tooltip.getFocusableArea();
					if ((focusableArea != null) && focusableArea.contains(canvas.toDisplay(e.x, e.y))) {
						return;
					}
				}
				setCurrentBar(bar);
				if ((bar != null) && (bar.tooltip != null)) {
					tooltip.setText(bar.tooltip);
					tooltip.setActions(bar.actions);
					tooltip.setLocation(canvas.toDisplay(e.x, e.y));
					// The tooltip itself opens on the next hover event over the canvas.
					tooltip.show();
				}
			}
		});

		canvas.addMouseTrackListener(new MouseTrackAdapter() {

			@Override
			public void mouseHover(final MouseEvent e) {
				// Nothing to do here. SWT starts its hover timer on a move only if the canvas already
				// has a hover listener. The tooltip's own is added by show() during the move that sets
				// up a bar, so without this one a pointer resting after that move opens no tooltip.
			}
		});

		canvas.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDoubleClick(final MouseEvent e) {
				if ((yAxisDoubleclickAction != null) && (yAxisBounds != null)
						&& yAxisBounds.contains(e.x, e.y)) {
					yAxisDoubleclickAction.run();
				}
			}
		});

		return canvas;
	}

	public Control getControl() {
		return canvas;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setXAxisLabel(final String xAxisLabel) {
		this.xAxisLabel = xAxisLabel;
	}

	public void setYAxisLabel(final String yAxisLabel) {
		this.yAxisLabel = yAxisLabel;
	}

	public void setYAxisTooltip(final String yAxisTooltip) {
		this.yAxisTooltip = yAxisTooltip;
	}

	public void setYAxisDoubleclickAction(final Runnable yAxisDoubleclickAction) {
		this.yAxisDoubleclickAction = yAxisDoubleclickAction;
	}

	/**
	 * Add a bar below the bars added before.
	 * @param label shown on the Y axis
	 * @param tooltip text of the bar's tooltip, or null for no tooltip
	 * @param colour for bar
	 * @param value length of the bar; -1 marks a missing data point, shown without a bar
	 * @param actions offered in the bar's tooltip, or null
	 * @param isCurrentSetting true to mark the bar as the current setting
	 */
	public void addBar(final String label, final String tooltip, final RGB colour,
			final long value, final List<ActionTooltip.ActionData> actions,
			final boolean isCurrentSetting) {
		bars.add(new Bar(label, tooltip, colour, value, actions, isCurrentSetting));
	}

	/*
	 * (non-Javadoc)
	 * @see com.ti.ccstudio.project.ui.views.internal.widgets.BaseGraphicalViewer#clear()
	 */
	@Override
	public void clear() {
		setCurrentBar(null);
		bars.clear();
		title = xAxisLabel = yAxisLabel = yAxisTooltip = null;
		yAxisDoubleclickAction = null;
		yAxisBounds = null;
		canvas.redraw();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ti.ccstudio.project.ui.views.internal.widgets.BaseGraphicalViewer#endUpdate()
	 */
	@Override
	public void endUpdate() {
		super.endUpdate();
		canvas.redraw();
	}

	@Override
	public void dispose() {
		try {
			tooltip.dispose();
		} finally {
			super.dispose();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ti.ccstudio.project.ui.views.internal.widgets.BaseGraphicalViewer#paint()
	 */
	@Override
	protected void paint() {
		final Rectangle area = canvas.getClientArea();
		gc.setForeground(PALETTE.get(GraphPalette.RGB__TEXT));

		int y = MARGIN;
		if (title != null) {
			gc.drawString(title, (area.width - gc.stringExtent(title).x) / 2, y, true);
			y += labelHeight + MARGIN;
		}

		// The Y axis label heads the column of bar labels, which ends at the axis line.
		int labelColumnWidth = (yAxisLabel != null) ? gc.stringExtent(yAxisLabel).x : 0;
		int valueLabelWidth = 0;
		long maxValue = 1L;
		for (final Bar bar : bars) {
			labelColumnWidth = Math.max(labelColumnWidth, MARKER_WIDTH + gc.stringExtent(bar.label).x);
			if (bar.value >= 0L) {
				valueLabelWidth = Math.max(valueLabelWidth, gc.stringExtent(toDisplayString(bar.value)).x);
			}
			maxValue = Math.max(maxValue, bar.value);
		}
		final int axisX = MARGIN + labelColumnWidth + MARGIN;
		final int yAxisTop = y;
		if (yAxisLabel != null) {
			gc.drawString(yAxisLabel, MARGIN, y, true);
			y += labelHeight + MARGIN / 2;
		}

		// Example: 300 px for the bars and a largest value of 1,500 give a scale of 0.2, so a
		// value of 1,000 draws a 200 px bar.
		final int graphicWidth = Math.max(area.width - axisX - valueLabelWidth - 2 * MARGIN, 1);
		final double xScale = (double) graphicWidth / maxValue;
		// Rows shrink to the text height when the view is too short for the rows, the axis and its
		// label.
		final int xAxisLabelHeight = (xAxisLabel != null) ? labelHeight + MARGIN : MARGIN;
		int rowHeight = labelHeight + MARGIN;
		if (!bars.isEmpty()) {
			rowHeight = Math.max(labelHeight + 2,
					Math.min(rowHeight, (area.height - y - xAxisLabelHeight) / bars.size()));
		}
		final int barHeight = Math.min(labelHeight + 4, rowHeight - 2);

		for (final Bar bar : bars) {
			bar.bounds = new Rectangle(axisX, y, area.width - axisX, rowHeight);
			final int barY = y + (rowHeight - barHeight) / 2;
			final int textY = y + (rowHeight - labelHeight) / 2;

			// A missing data point shows only its label, greyed.
			gc.setForeground(PALETTE.get((bar.value < 0L) ? GraphPalette.RGB__DARK_GREY
					: GraphPalette.RGB__TEXT));
			gc.drawString(bar.label, axisX - MARGIN - gc.stringExtent(bar.label).x, textY, true);

			if (bar.isCurrentSetting) {	// triangle pointing at the label
				gc.setBackground(PALETTE.get(GraphPalette.RGB__TEXT));
				final int midY = y + rowHeight / 2;
				gc.fillPolygon(new int[] { MARGIN, midY - 4, MARGIN + 6, midY, MARGIN, midY + 4 });
			}

			if (bar.value >= 0L) {
				final RGB colour = (bar.colour != null) ? bar.colour : GraphPalette.RGB__GREY;
				final int barSize = (int) (bar.value * xScale);
				gc.setForeground(PALETTE.getShadow(colour));
				gc.setLineStyle(SWT.LINE_SOLID);
				gc.setLineWidth(bar.isCurrentSetting ? 2 : 1);
				gc.drawRectangle(axisX + 1, barY, barSize, barHeight);
				gc.setLineWidth(1);
				gc.setForeground(PALETTE.get(colour));
				gc.setBackground(PALETTE.getShadow(colour));
				gc.fillGradientRectangle(axisX + 1, barY, barSize, barHeight, false);
				gc.setForeground(PALETTE.get(GraphPalette.RGB__TEXT));
				gc.drawString(toDisplayString(bar.value), axisX + barSize + 5, textY, true);
			}
			y += rowHeight;
		}

		yAxisBounds = new Rectangle(0, yAxisTop, axisX, y - yAxisTop);

		// axes
		gc.setForeground(PALETTE.get(GraphPalette.RGB__THRS_LINE));
		gc.setLineStyle(SWT.LINE_SOLID);
		gc.drawLine(axisX, yAxisTop, axisX, y);
		gc.drawLine(axisX, y, axisX + graphicWidth + valueLabelWidth + MARGIN, y);

		if (xAxisLabel != null) {
			gc.setForeground(PALETTE.get(GraphPalette.RGB__TEXT));
			gc.drawString(xAxisLabel,
					axisX + (graphicWidth + valueLabelWidth - gc.stringExtent(xAxisLabel).x) / 2,
					y + MARGIN / 2, true);
		}
	}

	/**
	 * @return the bar whose row holds the point, right of the Y axis, or null
	 */
	private Bar getBarAt(final int x, final int y) {
		for (final Bar bar : bars) {
			if ((bar.bounds != null) && bar.bounds.contains(x, y)) {
				return bar;
			}
		}
		return null;
	}

	/**
	 * Hides the tooltip of the previous bar.
	 */
	private void setCurrentBar(final Bar bar) {
		if (currentBar != null) {
			tooltip.hide();
		}
		currentBar = bar;
	}

}
