package com.ti.ccstudio.project.ui.views.internal.tooltips;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * A tooltip that a graphical view shows, moves and hides itself.
 */
public interface IViewTooltip {

    void setText(String text);

    void setLocation(Point p);

    void show();

    void hide();

    /**
     * @return the display area in which the pointer keeps the tooltip open, or {@code null}
     */
    Rectangle getFocusableArea();

    void dispose();
}
