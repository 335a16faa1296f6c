/*
 * Shows a manually activated JFace tooltip holding a text label, a separator and one
 * image-and-link row per action. Choosing a link hides the tooltip and then runs that row's
 * action. setText and setActions only store values, which createToolTipContentArea reads when the
 * shell is built, so both must be set before show. getFocusableArea reports the built content's
 * screen rectangle, widened upward to cover the shift gap.
 */
package com.ti.ccstudio.project.ui.views.internal.tooltips;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

@SuppressWarnings("restriction")
public class ActionTooltip extends ToolTip implements IViewTooltip {

    public static class ActionData {
        public final String                  label;
        public final Image                   image;
        public final Runnable            action;

        public ActionData(String label, Image image, Runnable action) {
            this.label = label;
            this.image = image;
            this.action = action;
        }
    }

    private String                            text;
    private final List<ActionData>            actions = new LinkedList<>();

    private Composite                         cmpContent;

    public ActionTooltip(Control c) {
        // The true argument selects manual activation, so the tooltip appears only after activate,
        // which show calls.
        super(c, ToolTip.NO_RECREATE, true);
        // Places the tooltip 20 pixels below the cursor; getFocusableArea adds those 20 pixels
        // back above the content.
        setShift(new Point(0, 20));
        // Keeps the tooltip open on clicks inside it so its links can be selected.
        setHideOnMouseDown(false);
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Copies the entries, so later changes to the caller's list have no effect; null just clears
     * the actions.
     */
    public void setActions(List<ActionData> actions) {
        this.actions.clear();
        if (actions != null) {
            this.actions.addAll(actions);
        }
    }

    @Override
    public void setLocation(Point p) {
    }

    @Override
    public void show() {
        activate();
    }

    @Override
    public void hide() {
        // Deactivating first stops later mouse events over the control from opening the tooltip
        // again.
        deactivate();
        super.hide();
    }

    @Override
    public Rectangle getFocusableArea() {
        // Before createToolTipContentArea has run, and after the tooltip closed, there is no area.
        if ((cmpContent == null) || cmpContent.isDisposed()) {
            return null;
        }
        Rectangle bounds = cmpContent.getBounds();
        // Bounds are relative to the parent shell, so they are converted to display coordinates.
        Point origin = cmpContent.getParent().toDisplay(bounds.x, bounds.y);
        // Example: content at display (100, 200) sized 150x80 gives (100, 180, 150, 100), which
        // covers the gap between cursor and tooltip.
        return new Rectangle(origin.x, origin.y - 20, bounds.width, bounds.height + 20);
    }

    @Override
    public void dispose() {
    }

    @Override
    protected Composite createToolTipContentArea(Event e, Composite parent) {
        /* Tooltip composite */
        cmpContent = new Composite(parent, SWT.NONE);
        GridLayout glCmp = new GridLayout();
        glCmp.verticalSpacing = 0;
        glCmp.marginWidth = 0;
        glCmp.marginHeight = 0;
        cmpContent.setLayout(glCmp);
        // Linux uses the light widget shadow color, and other platforms use the system tooltip
        // background.
        if (Platform.OS_LINUX.equals(Platform.getOS())) {
            cmpContent.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
        }
        else {
            cmpContent.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        }

        /* Label composite */
        Composite cmpLabel = new Composite(cmpContent, SWT.NONE);
        cmpLabel.setLayout(new GridLayout());
        // Each child copies the background because SWT composites do not pass it to children
        // unless a background mode is set.
        cmpLabel.setBackground(cmpContent.getBackground());

        /* Tooltip label */
        Label l = new Label(cmpLabel, SWT.NONE);
        // Label.setText rejects null, so setText must be called before the tooltip opens.
        l.setText(text);
        l.setBackground(cmpContent.getBackground());

        /* Separator */
        Label sep = new Label(cmpContent, SWT.HORIZONTAL | SWT.SEPARATOR);
        sep.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        /* Actions composite */
        Composite cmpActions = new Composite(cmpContent, SWT.NONE);
        cmpActions.setLayout(new GridLayout());
        cmpActions.setBackground(cmpContent.getBackground());

        /* Tooltip actions */
        for (final ActionData ad : actions) {
            /* Action composite */
            Composite cmpAction = new Composite(cmpActions, SWT.NONE);
            GridLayout glCmpAction = new GridLayout(2, false);
            glCmpAction.marginWidth = 0;
            glCmpAction.marginHeight = 0;
            cmpAction.setLayout(glCmpAction);
            cmpAction.setBackground(cmpContent.getBackground());

            /* Action image */
            Label lbl = new Label(cmpAction, SWT.NONE);
            lbl.setImage(ad.image);
            lbl.setBackground(cmpContent.getBackground());

            /* Action link */
            Link lnkAction = new Link(cmpAction, SWT.NONE);
            // Link makes only text inside <a>...</a> tags clickable, so the label needs those tags
            // for the row to be selectable.
            lnkAction.setText(ad.label);
            lnkAction.setBackground(cmpContent.getBackground());
            lnkAction.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Hides first so the action runs with the tooltip already closed.
                    hide();
                    if (ad.action != null) {
                        ad.action.run();
                    }
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                    // Default selection, such as Enter on a focused link, takes the same path.
                    widgetSelected(e);
                }
            });
        }

        return cmpContent;
    }
}
