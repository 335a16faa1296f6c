package com.ti.ccstudio.project.ui.views.internal.widgets;

import java.text.NumberFormat;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * For SWT.PAINT based viewers.
 */
public abstract class BaseGraphicalViewer {

	protected static final GraphPalette PALETTE = GraphPalette.INSTANCE;

	private final Control control;
	private final GC defaultGC;
	protected GC gc;
	protected int labelHeight;


	/**
	 * Constructor
	 * @param parent a valid Composite
	 */
	protected BaseGraphicalViewer(final Composite parent) {
		parent.setBackground(PALETTE.get(GraphPalette.RGB__BACKGROUND));

		// This runs inside the superclass constructor, before subclass field initializers. An
		// override may store into a field with no initializer, but must not read initialized
		// subclass fields here; the listeners it adds only read them later.
		control = createControl(parent);
		control.setBackground(PALETTE.get(GraphPalette.RGB__BACKGROUND));

		gc = defaultGC = new GC(control);
		control.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(final DisposeEvent e) {
				try {
					defaultGC.dispose();
				} catch (final Exception e1) { }	// just in case widget faults on GC
			}
		});

		// The height of one line of text in the control's font, used to centre labels vertically
		// in the bars.
		labelHeight = gc.stringExtent("O").y;

		// install paint handler for derived classes
		control.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(final PaintEvent e) {
				// While painting, gc is the event's GC; otherwise it is the control's own GC,
				// which is used for measuring text.
				gc = e.gc;
				try {
					paint();
				} finally {
					gc = defaultGC;
				}
			}
		});
	}

	public void dispose() {
		try {
			if (!defaultGC.isDisposed()) {
				defaultGC.dispose();
			}
		} catch (final Exception e) {} //just in case
	}

	protected abstract Control createControl(final Composite parent);

	public void startUpdate() {
		// Drawing stays suspended until endUpdate, so a rebuild in progress is never painted.
		control.setRedraw(false);	// suspend drawing while content is rebuilt
		clear();
	}

	public void endUpdate() {
		control.setRedraw(true);
	}

	protected abstract void clear();

	protected abstract void paint();

	/**
	 * Simple formatting method.
	 * @param l
	 * @return l
	 */
	protected static String toDisplayString(final long l) {
		return toDisplayString(l, true);
	}

	/**
	 * Simple formatting method.
	 * @param l
	 * @param shorten
	 * @return l
	 */
	public static String toDisplayString(final long l, final boolean shorten) {
		double d = l;
		char magnitude = '\0';

		if (shorten) {
			final char[] magnitudes = { 'k', 'M', 'G', 'T' }; // upper case is more appropriate but
															// kHz is widely understood
			for (int i = 0; i < magnitudes.length; i++) {
				// Each step divides by 1000 while the value is at least 100,000. Example:
				// 2,500,000 shows as 2,500k, while 99,999 shows in full. The integer format rounds
				// the remaining fraction.
				if (d >= 100000.0) {
					d /= 1000.0;
					magnitude = magnitudes[i];
				}
			}
		}

		String s = NumberFormat.getIntegerInstance().format(d);
		if (magnitude != '\0') {
			s += magnitude;
		}

		return s;

	}

}
