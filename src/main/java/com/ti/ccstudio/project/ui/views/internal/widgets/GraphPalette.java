/*
 * Hands out one SWT Color per RGB value on the default display, creating each on first request and
 * disposing all of them when that display is disposed. A few fixed component levels build the
 * named base colours. The highlight, shadow and neutral variants swap only components at exactly
 * those levels for lighter or darker ones, and then fetch the result through the same cache.
 * getRGB maps lower-case names to the base colours, with a grey fallback.
 */
package com.ti.ccstudio.project.ui.views.internal.widgets;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Facilitates management of a standard set of colours.<br>
 * The singleton is good to be used as programmed.
 */
public final class GraphPalette {

	/**
	 * The base colours are built from these two levels only, and the variant helpers match exactly
	 * these two values, so changing one changes which components get lightened or darkened.
	 */
	private static final int INT__MAJ = 0xef;	// relatively pure
	private static final int INT__MIN = 0xaa;
	private static final int INT__LT_MAJ = 0xfa;
	private static final int INT__LT_MIN = 0xe6;
	private static final int INT__DK_MAJ = 0xdf;
	private static final int INT__DK_MIN = 0x4a;

	public static final RGB RGB__RED = new RGB(GraphPalette.INT__MAJ, GraphPalette.INT__MIN,
			GraphPalette.INT__MIN);
	public static final RGB RGB__GREEN = new RGB(GraphPalette.INT__MIN, GraphPalette.INT__MAJ,
			GraphPalette.INT__MIN);
	public static final RGB RGB__BLUE = new RGB(GraphPalette.INT__MIN, GraphPalette.INT__MIN,
			GraphPalette.INT__MAJ);
	public static final RGB RGB__YELLOW = new RGB(GraphPalette.INT__MAJ, GraphPalette.INT__MAJ,
			GraphPalette.INT__MIN);
	public static final RGB RGB__MAGENTA = new RGB(GraphPalette.INT__MAJ, GraphPalette.INT__MIN,
			GraphPalette.INT__MAJ);
	public static final RGB RGB__CYAN = new RGB(GraphPalette.INT__MIN, GraphPalette.INT__MAJ,
			GraphPalette.INT__MAJ);

	/**
	 * All three components sit at INT__MAJ, so its shadow is (0xdf, 0xdf, 0xdf) and its highlight
	 * is (0xfa, 0xfa, 0xfa).
	 */
	public static final RGB RGB__GREY = new RGB(GraphPalette.INT__MAJ, GraphPalette.INT__MAJ,
			GraphPalette.INT__MAJ);
	public static final RGB RGB__DARK_GREY = new RGB(0x88, 0x88, 0x88);
	public static final RGB RGB__LIGHT_GREY = new RGB(0xf3, 0xf3, 0xf3);

	public static final RGB RGB__WHITE = new RGB(0xff, 0xff, 0xff);
	public static final RGB RGB__BLACK = new RGB(0x00, 0x00, 0x00);

	public static final RGB RGB__GRID_LINE = new RGB(0xe3, 0xe3, 0xe3);
	public static final RGB RGB__THRS_LINE = new RGB(0x88, 0x88, 0x88);

	public static final RGB RGB__TEXT = GraphPalette.RGB__BLACK;
	public static final RGB RGB__BACKGROUND = GraphPalette.RGB__WHITE;

	// all lower case to avoid confusion as it may be invoked through format string
	private static final Map<String, RGB> COLOUR_MAP = new HashMap<String, RGB>();

	static {
		COLOUR_MAP.put("red", GraphPalette.RGB__RED);
		COLOUR_MAP.put("green", GraphPalette.RGB__GREEN);
		COLOUR_MAP.put("blue", GraphPalette.RGB__BLUE);
		COLOUR_MAP.put("yellow", GraphPalette.RGB__YELLOW);
		COLOUR_MAP.put("magenta", GraphPalette.RGB__MAGENTA);
		COLOUR_MAP.put("cyan", GraphPalette.RGB__CYAN);
		COLOUR_MAP.put("grey", GraphPalette.RGB__GREY);
	}

	/**
	 * Built during class initialisation, so Display.getDefault() runs on whichever thread first
	 * initialises this class.
	 */
	public static final GraphPalette INSTANCE = new GraphPalette();

	private final Display display;
	/**
	 * Keyed by RGB value equality, so a freshly built RGB with equal components finds the Color
	 * already cached.
	 */
	private final Map<RGB, Color> registry = new HashMap<RGB, Color>();


	/**
	 * Constructor.<br>
	 * Singleton class.
	 */
	private GraphPalette() {
		display = Display.getDefault();
		// Runs on display disposal; the registry itself is not emptied afterwards.
		display.disposeExec(new Runnable() {

			@Override
			public void run() {
				// dispose of all the colours when the display goes away
				for (final Color c : registry.values()) {
					c.dispose();
				}
			}
		});
	}

	public Color get(final RGB rgb) {
		Color c = registry.get(rgb);
		if (c == null) {
			// The Color stays in the registry until display disposal, so callers get a shared
			// instance.
			registry.put(rgb, c = new Color(display, rgb));
		}
		return c;
	}

	/**
	 * Example: RGB__RED (0xef, 0xaa, 0xaa) becomes (0xfa, 0xe6, 0xe6); white has no matching
	 * component and comes back unchanged.
	 */
	public Color getHighlight(final RGB rgb) {
		return get(new RGB(GraphPalette.getHighlight(rgb.red),
				GraphPalette.getHighlight(rgb.green), GraphPalette.getHighlight(rgb.blue)));
	}

	/**
	 * Example: RGB__RED (0xef, 0xaa, 0xaa) becomes (0xdf, 0x4a, 0x4a).
	 */
	public Color getShadow(final RGB rgb) {
		return get(new RGB(GraphPalette.getShadow(rgb.red), GraphPalette.getShadow(rgb.green),
				GraphPalette.getShadow(rgb.blue)));
	}

	/**
	 * INT__MAJ components stay as they are and INT__MIN components rise to 0xc1, so only the
	 * weaker channels move.
	 */
	public Color getNeutral(final RGB rgb) {
		return get(new RGB(GraphPalette.getNeutral(rgb.red), GraphPalette
				.getNeutral(rgb.green), GraphPalette.getNeutral(rgb.blue)));
	}

	/**
	 * String to colour mapping.
	 * @param name identifying colour
	 * @param defaultRGB
	 * @return recognized colour name or defaultRGB unless null,
	 * then generic grey is returned
	 */
	public static RGB getRGB(final String name, final RGB defaultRGB) {

		RGB defaultRGBToUse = defaultRGB;
		if (defaultRGBToUse == null) {
			defaultRGBToUse = GraphPalette.RGB__GREY;
		}

		// The lookup is case-sensitive, so "Red" or a null name falls back to the default.
		RGB rgb = COLOUR_MAP.get(name);
		if (rgb == null) {
			rgb = defaultRGBToUse;
		}

		return rgb;

	}

	/**
	 * Exact equality only: a component such as 0xf0 passes through unchanged.
	 */
	private static int getHighlight(final int k) {
		if (k == GraphPalette.INT__MAJ) {
			return GraphPalette.INT__LT_MAJ;
		}
		if (k == GraphPalette.INT__MIN) {
			return GraphPalette.INT__LT_MIN;
		}
		return k;
	}

	private static int getShadow(final int k) {
		if (k == GraphPalette.INT__MAJ) {
			return GraphPalette.INT__DK_MAJ;
		}
		if (k == GraphPalette.INT__MIN) {
			return GraphPalette.INT__DK_MIN;
		}
		return k;
	}

	private static int getNeutral(final int k) {
		if (k == GraphPalette.INT__MAJ) {
			return GraphPalette.INT__MAJ;
		}
		if (k == GraphPalette.INT__MIN) {
			return 0xc1;
		}
		return k;
	}

}
