package com.ti.ccstudio.project.ui.views.internal.stackusage;

import com.ti.ccstudio.project.ui.views.internal.ProjectViewsImages;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;
import com.ti.ccstudio.project.ui.views.internal.widgets.BarTree;
import com.ti.ccstudio.project.ui.views.internal.widgets.GraphPalette;

import java.util.ArrayList;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A bar tree that shows the stack usage of functions.
 */
public class StackBarTree extends BarTree {

    /**
     * Bar lengths in paint are scaled against this value, and top-level items take it as their
     * capacity when they are added. Changing it later only affects items added afterwards and bars
     * drawn afterwards.
     */
    private long stacksize = 0;

    public long getStacksize() {
        return stacksize;
    }

    public void setStacksize(long stacksize) {
        this.stacksize = stacksize;
    }

    public StackBarTree(Composite parent, long stacksize) {
        super(parent);
        this.stacksize = stacksize;
    }

    /**
     * Key under which each tree item keeps its FunctionData. The paint listener, getSpacing and
     * the tooltips all read it back from this key.
     */
    public static final String FUNCTION_DATA = "function_data";

    /**
     * Skip over image plus some extra spacing.
     */
    public static final String ONE_IMAGE_SPACING = "      ";

    /**
     * Column showing the size on the stack.
     */
    protected static final int COL__SIZE_ON_STACK = 1;

    /**
     * Creates the tree, its columns and the legend below it.
     */
    @Override
    protected Control createControl(Composite parent) {
        // With SWT.VIRTUAL, a row's children are only announced by setItemCount in the add
        // methods. The items themselves are not created up front.
        tree = new Tree(parent, SWT.VIRTUAL | SWT.MULTI);
        tree.setHeaderVisible(true);

        // Once the tree is sized take up the full size of its parent.
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        tree.addMouseMoveListener(new MouseMoveListener() {

            // The item the current tooltip was built for, and whether it was built over the first
            // column. The tooltip is rebuilt only when either changes.
            private TreeItem currentItem;
            private boolean currentOverFirstColumn;

            @Override
            public void mouseMove(MouseEvent e) {
                TreeItem ti = tree.getItem(new Point(e.x, e.y));

                // No item directly under the mouse.
                if (ti == null) {
                    // Scan to the left for an item (under)
                    int x = e.x;
                    // The point at e.x was already tried, so this scan walks left 10 px at a time.
                    // For example, from x=95 it tries 95, 85, ..., 5. This finds the row even when
                    // the mouse is right of the last column.
                    while (x > 0 && ti == null) {
                        ti = tree.getItem(new Point(x, e.y));
                        x = x - 10;
                    }
                }

                // Only keep an item found to the left if the mouse is over its size text
                // (nesting level 2) or over its bar.
                int nestingLevel = -1;
                Rectangle barBounds = null;
                if (ti != null) {
                    nestingLevel = getNestingLevel(ti);
                    if (nestingLevel == 2) {
                        // A level-2 row found only by the scan is kept when the mouse is over its
                        // size text. Otherwise no tooltip is shown.
                        if (ti != tree.getItem(new Point(e.x, e.y))
                                && !ti.getTextBounds(COL__SIZE_ON_STACK).contains(e.x, e.y)) {
                            ti = null;
                        }
                    } else {
                        // Set by paint(TreeItem) only when a bar with a positive size has been
                        // drawn. An item without it keeps whatever row the scan found.
                        barBounds = (Rectangle) ti.getData(DATA__BAR_BOUNDS);
                        if (barBounds != null
                                && ti != tree.getItem(new Point(e.x, e.y))
                                && !barBounds.contains(e.x, e.y)) {
                            ti = null;
                        }
                    }
                }

                // Same item and column as last time (including null to null), so the tooltip
                // already set is left alone.
                boolean overFirstColumn = (ti != null) && overFirstColumnText(ti, new Point(e.x, e.y));
                if (ti == currentItem && overFirstColumn == currentOverFirstColumn) {
                    return;
                }
                currentItem = ti;
                currentOverFirstColumn = overFirstColumn;

                // Establish tooltip text.
                String tooltipText = getToolTip(ti, new Point(e.x, e.y));
                tree.setToolTipText(tooltipText);

            }

        });

        // Create columns and set the default widths.
        functionColumn = new TreeColumn(tree, SWT.LEFT, 0);
        functionColumn.setText("Function");
        functionColumn.setWidth(300);

        inclusiveSizeColumn = new TreeColumn(tree, SWT.LEFT, 1);
        inclusiveSizeColumn.setText("Inclusive Size");
        inclusiveSizeColumn.setWidth(300);

        // Inserting at index 1 pushes "Inclusive Size" to index 2. So column 1, which is
        // COL__SIZE_ON_STACK, is "Exclusive Size".
        exclusiveSizeColumn = new TreeColumn(tree, SWT.LEFT, 1);
        exclusiveSizeColumn.setText("Exclusive Size");
        exclusiveSizeColumn.setWidth(300);

        // Legend explaining the icons and text styles used in the tree.
        Composite legend = new Composite(parent, SWT.NONE);
        legend.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));
        RowLayout rowLayout = new RowLayout();
        legend.setLayout(rowLayout);
        rowLayout.wrap = false;
        rowLayout.pack = true;
        rowLayout.justify = true;
        rowLayout.spacing = 10;
        rowLayout.type = SWT.HORIZONTAL;

        // Icon for indirect calls, drawn on the node by the paint listener below.
        inDirectLegend = new CLabel(legend, SWT.NONE);
        // Shown or hidden through setInDirectLegendVisibility. Its RowData is needed because that
        // setter casts the layout data.
        inDirectLegend.setText("= indirect calls ");
        inDirectLegend.setImage(ProjectViewsImages
                        .getImage(ProjectViewsImages.IMG__ALERT));
        inDirectLegend.setLayoutData(new RowData());

        // Icon for duplicate functions, drawn on the node by the paint listener below.
        isCombinedLegend = new CLabel(legend, SWT.NONE);
        isCombinedLegend.setText("= duplicate functions ");
        isCombinedLegend.setImage(ProjectViewsImages
                        .getImage(ProjectViewsImages.IMG__COPY));
        isCombinedLegend.setLayoutData(new RowData());

        // Icon for annotated functions, drawn on the node by the paint listener below.
        CLabel annotatedLegend = new CLabel(legend, SWT.NONE);
        annotatedLegend.setText("= annotated function");
        annotatedLegend.setImage(ProjectViewsImages
                        .getImage(ProjectViewsImages.Checkmark));

        // Now add a paint item to the tree to display the icons when
        // they are needed.
        Listener paintListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                switch (event.type) {
                // Column 0 is widened by one icon's width, and rows are made at least icon height
                // + 2 tall, so drawn icons are not clipped vertically.
                case SWT.MeasureItem: {
                    int columnIndex = event.index;
                    if (columnIndex == 0) {
                        Rectangle rect = ProjectViewsImages
                                        .getImage(ProjectViewsImages.IMG__COPY)
                                        .getBounds();
                        event.width += rect.width;
                        event.height = Math.max(event.height,
                                        rect.height + 2);
                    }
                    break;
                }
                case SWT.PaintItem: {
                    int columnIndex = event.index;
                    if (columnIndex == 0) {
                        // Owner drawing makes GTK ignore the items' text colours, so a coloured
                        // label is drawn again in its colour, as BarTree does, before the icons.
                        TreeItem item = (TreeItem) event.item;
                        if (((event.detail & SWT.SELECTED) == 0) && !item.getForeground(0).equals(tree.getForeground())) {
                            event.gc.setForeground(item.getForeground(0));
                            event.gc.fillRectangle(event.x, event.y, event.width, event.height);
                            event.gc.drawString(item.getText(0), event.x,
                                    event.y + (event.height - event.gc.stringExtent(item.getText(0)).y) / 2, true);
                        }
                        // The icons are painted over the leading spaces that getSpacing put into
                        // the label text.
                        drawFirstRow(event);
                    } else if (columnIndex == 2) {
                        // GTK draws the rows over what the tree's paint listener drew, so the
                        // bar is also drawn here, with its row.
                        GC treeGC = gc;
                        gc = event.gc;
                        try {
                            paint((TreeItem) event.item);
                        } finally {
                            gc = treeGC;
                        }
                    }
                    break;
                }
                }
            }
        };
        tree.addListener(SWT.MeasureItem, paintListener);
        tree.addListener(SWT.PaintItem, paintListener);

        // Grey text uses the shadow of dark grey, the same colour drawFirstRow applies to items
        // without stack usage info.
        hasStackInfoLegend = new CLabel(legend, SWT.NONE);
        hasStackInfoLegend.setText("Grey text = missing stack info");
        hasStackInfoLegend.setForeground(PALETTE.getShadow(GraphPalette
                        .getRGB("dark_grey", GraphPalette.RGB__DARK_GREY)));
        hasStackInfoLegend.setLayoutData(new RowData());

        definitionSeenLegend = new CLabel(legend, SWT.NONE);
        definitionSeenLegend.setText("Italics = no definition found");
        definitionSeenLegend.setFont(JFaceResources.getFontRegistry().getItalic(
                        JFaceResources.getDefaultFont().toString()));
        definitionSeenLegend.setLayoutData(new RowData());

        sourceFileAvailableLegend = new CLabel(legend, SWT.NONE);
        sourceFileAvailableLegend.setText("Blue text = source file available");
        sourceFileAvailableLegend.setForeground(Display.getDefault()
                        .getSystemColor(SWT.COLOR_LINK_FOREGROUND));
        sourceFileAvailableLegend.setLayoutData(new RowData());

        // The tree, not the legend, is returned as the control. The legend is a sibling added to
        // the same parent after the tree.
        return tree;
    }

    /**
     * Paint the icons of the first column and set the label styles.
     * 
     * @param event
     */
    private void drawFirstRow(Event event) {
        // Runs during painting. Items without FunctionData (added by the size-only addItem) get no
        // icons or styling.
        TreeItem item = (TreeItem) event.item;
        FunctionData data = (FunctionData) item
                        .getData(FUNCTION_DATA);
        if (data == null) {
            return;
        }
        int x = event.x;
        int offset = 0;

        // Does it have indirect calls - show icon.
        Image image = ProjectViewsImages.getImage(ProjectViewsImages.IMG__ALERT);
        Rectangle rect = image.getBounds();
        // Centres the icons vertically. For example, a 20 px row with a 16 px icon gives offset 2.
        // The max keeps it at 0 when the icon is taller than the row.
        offset = Math.max(0, (event.height - rect.height) / 2);
        // The order and conditions here must match getSpacing. One run of ONE_IMAGE_SPACING is
        // reserved per icon, so a mismatch makes icons overlap the name.
        if (data.isIndirectCalls()) {
            event.gc.drawImage(image, x, event.y + offset);
            rect = image.getBounds();
            x += rect.width;
        }
        // Is it the combined function - show icon.
        if (data
                        .isCombined()) {
            image = ProjectViewsImages.getImage(ProjectViewsImages.IMG__COPY);
            event.gc.drawImage(image, x, event.y + offset);
            rect = image.getBounds();
            x += rect.width;
        }

        /**
         * If the parent item exists, and it is annotated, then look to see if this node can be found in the list.
         */
        boolean functionInParentsAnnotated = false;
        // The annotated icon also appears on a child that is absent from its annotated parent's
        // original function set.
        TreeItem parentItem = item.getParentItem();
        if (parentItem != null) {
            // A parent item is expected to carry FunctionData here, because isAnnotated is called
            // on it directly.
            FunctionData parentData = (FunctionData) parentItem
                    .getData(FUNCTION_DATA);

            // Is the parent annotated
            if (parentData.isAnnotated()) {
                functionInParentsAnnotated = !parentData
                                .isFunctionInOriginal(data.function);
            }
        }
        // If the parent is annotated but this function not in the annotation set add the icon.
        // Likewise if this function was annotated in itself.
        if (functionInParentsAnnotated || data.isAnnotated()) {
            image = ProjectViewsImages.getImage(ProjectViewsImages.Checkmark);
            event.gc.drawImage(image, x, event.y + offset);
            rect = image.getBounds();
            x += rect.width;
        }
        // Deal with missing definition - highlight the label differently.
        if (data.isDefinitionSeen() == false) {
            // Only column 0 is italicised.
            item.setFont(0, JFaceResources.getFontRegistry().getItalic(
                            JFaceResources.getDefaultFont().toString()));
        }

        if (data.isHasStackUsageInfo() == false) {
            // Missing stack info greys the whole row. Otherwise only column 0 turns blue when the
            // source file can be opened.
            item.setForeground(PALETTE.getShadow(GraphPalette
                            .getRGB("dark_grey", GraphPalette.RGB__DARK_GREY)));
        } else {
            if (data
                            .isCanOpenSourceFile()) {
                item.setForeground(0, Display.getDefault().getSystemColor(
                                SWT.COLOR_LINK_FOREGROUND));
            }
        }
    }

    /**
     * 
     * @param data
     * @param item
     * @return String - spaces for the number of images in the first row.
     */
    private String getSpacing(FunctionData data, TreeItem item) {
        String retVal = "";
        int count = 0;
        if (data.isIndirectCalls()) {
            count++;
        }
        if (data
                        .isCombined()) {
            count++;
        }
        boolean functionInParentsAnnotated = false;
        if (item != null) {
            FunctionData parentData = (FunctionData) item
                            .getData(FUNCTION_DATA);

            // Is the parent annotated
            if (parentData.isAnnotated()) {
                functionInParentsAnnotated = !parentData
                                .isFunctionInOriginal(data.function);
            }
        }
        // If the parent is annotated but this function not in the annotation set add the icon.
        // Likewise if this function was annotated in itself.
        if (functionInParentsAnnotated || data.isAnnotated()) {
            count++;
        }
        int c = 0;
        while (c < count) {
            retVal += ONE_IMAGE_SPACING; // 6 spaces
            c++;
        }
        return retVal;
    }

    /**
     * Update an existing item.
     * 
     * @param label
     *            - the name of the thing.
     * @param data
     *            - function data.
     * @param item
     *            - the item we wish to modify.
     * @return
     */
    public TreeItem modifyItem(String label, FunctionData data, TreeItem item) {

        // The item must have a parent item, and that parent must have SIZE set, because both are
        // used below without null checks.
        TreeItem parent = item.getParentItem();
        // The spacing prefix is rebuilt from the new data. The label passed in must therefore be
        // the bare name, not an earlier spaced label.
        label = getSpacing(data, parent) + label;
        item.setData(FUNCTION_DATA, data);

        // Set the label.
        item.setText(0, label);
        // Negative totals are stored as 0, which makes this item use a derived size in
        // getSizeData.
        item.setData(DATA__SIZE, Math.max(data.totalStackSpace, 0));

        // Pass the colour into the sub-tree.
        item.setData(DATA__COLOUR, data.colour);

        // Initialise the number of children.
        ArrayList<FunctionData.FunctionPointer> callees = data
                        .getCallee();
        // A function whose only callee is itself gets no child count. A directly self-recursive
        // function therefore shows no expander.
        if (callees != null && callees.size() > 0) {
            // check for recursion - don't update if so
            if (callees.size() != 1
                            || !callees.get(0).function
                                            .equals(data.function)) {
                item.setItemCount(callees.size());
            }
        }

        // Establish the depth of the item.
        int nestingLevel = getNestingLevel(item);

        // Add in the size value.
        String str = toDisplayString(data.getUsedStackSpace());
        item.setText(COL__SIZE_ON_STACK, str);

        // If the parent has no size of its own, accumulate a derived size
        // (it may be an artificial node).
        Long parentSize = (Long) parent.getData(DATA__SIZE);
        // A parent with SIZE 0 sums its children's totals into DERIVED_SIZE. For example, children
        // of 40 and 24 give 64. Each call adds to the running total.
        if (parentSize == 0) {
            Long derivedParentSize = (Long) parent.getData(DATA__DERIVED_SIZE);
            if (derivedParentSize == null) {
                derivedParentSize = 0L;
            }
            parentSize = derivedParentSize + data.totalStackSpace;
            parent.setData(DATA__DERIVED_SIZE, parentSize);
        }

        // Record the label widths. When a larger width is found update the lot.
        int maxLabelWidth = getMaxLabelWidth(nestingLevel);
        // The +20 leaves room past the text. For example, a 180 px label records 200.
        maxLabelWidth = Math.max(maxLabelWidth, gc.stringExtent(label).x + 20);
        contentState.maxLabelWidths.put(0, maxLabelWidth);
        contentState.maxLabelWidths.put(1, maxLabelWidth);

        {
            contentState.maxSizeLabelWidths.put(nestingLevel, Math.max(
                            getMaxSizeLabelWidth(nestingLevel), gc
                                            .stringExtent(toDisplayString(data
                                                            .totalStackSpace)).x));
        }
        // Column 0 takes the widest label over levels 0 to 2 plus 30 px. For example, 200 becomes
        // 230.
        tree.getColumn(0).setWidth(getMaxLabelWidth(2) + 30);
        tree.getColumn(1).setWidth(100);

        return item;
    }

    /**
     * Add top level tree item.
     */
    public TreeItem addItem(FunctionData data) {
        String label = data.function;
        label = getSpacing(data, null) + label;
        long size = data.getUsedStackSpace();
        long capacity = data.totalStackSpace;
        RGB colour = data.colour;
        TreeItem ti = new TreeItem(tree, SWT.NONE);
        ti.setText(label); // element 0 shall be the label
        ti.setData(DATA__SIZE, Math.max(capacity, 0));
        // Only top-level items get CAPACITY. Deeper items fall back to their parent's size in
        // getCapacityData.
        ti.setData(DATA__CAPACITY, stacksize);
        ti.setData(DATA__COLOUR, colour);
        ti.setData(FUNCTION_DATA, data);

        // Like eclipse we initialise the number of children here. This is an
        // indication of whether the node has sub-nodes.
        ArrayList<FunctionData.FunctionPointer> callees = data.getCallee();
        if (callees != null && callees.size() > 0) {
            // check for recursion - don't update if so
            if (callees.size() != 1
                            || !callees.get(0).function
                                            .equals(data.function)) {
                ti.setItemCount(callees.size());
            }
        }

        // Add in the size on stack.
        String sizeText = toDisplayString(size);
        ti.setText(COL__SIZE_ON_STACK, sizeText);

        // Add the label to the widths data structure (it becomes the max).
        contentState.maxLabelWidths.put(0, Math.max(getMaxLabelWidth(0), gc
                        .stringExtent(label).x));
        tree.getColumn(0).setWidth(getMaxLabelWidth(2) + 30);
        return ti;
    }

    /**
     * We can add a tree item at a specific location in the tree. This is used to add new items underneath.
     * 
     * @param label
     *            - the name of the thing.
     * @param data
     *            - function data.
     * @param parent
     *            - declares the parent item.
     * @return
     */
    public TreeItem addItem(String label, FunctionData data, TreeItem parent) {
        // The parent's FunctionData decides the annotated-icon spacing, matching drawFirstRow's
        // use of getParentItem.
        label = getSpacing(data, parent) + label;
        TreeItem ti = new TreeItem(parent, SWT.NONE);
        ti.setData(FUNCTION_DATA, data);

        // Set the label.
        ti.setText(0, label);
        ti.setData(DATA__SIZE, Math.max(data.totalStackSpace, 0));

        // Pass the colour into the sub-tree.
        ti.setData(DATA__COLOUR, data.colour);

        // Initialise the number of children.
        ArrayList<FunctionData.FunctionPointer> callees = data
                        .getCallee();
        if (callees != null && callees.size() > 0) {
            // check for recursion - don't update if so
            if (callees.size() != 1
                            || !callees.get(0).function
                                            .equals(data.function)) {
                ti.setItemCount(callees.size());
            }
        }

        // Establish the depth of the new item.
        int nestingLevel = getNestingLevel(ti);

        // Add in the size value.
        String str = toDisplayString(data.getUsedStackSpace());
        ti.setText(COL__SIZE_ON_STACK, str);

        // If the parent has no size of its own, accumulate a derived size
        // (it may be an artificial node).
        Long parentSize = (Long) parent.getData(DATA__SIZE);
        if (parentSize == 0) {
            Long derivedParentSize = (Long) parent.getData(DATA__DERIVED_SIZE);
            if (derivedParentSize == null) {
                derivedParentSize = 0L;
            }
            parentSize = derivedParentSize
                            + data.totalStackSpace;
            parent.setData(DATA__DERIVED_SIZE, parentSize);
        }

        // Use the largest of the label widths. Whilst we are at it save the width of the size label.
        int maxLabelWidth = getMaxLabelWidth(nestingLevel);
        maxLabelWidth = Math.max(maxLabelWidth, gc.stringExtent(label).x + 20);
        contentState.maxLabelWidths.put(0, maxLabelWidth);
        contentState.maxLabelWidths.put(1, maxLabelWidth);

        {
            contentState.maxSizeLabelWidths.put(nestingLevel, Math.max(
                            getMaxSizeLabelWidth(nestingLevel), gc
                                            .stringExtent(toDisplayString(data
                                                            .totalStackSpace)).x));
        }
        tree.getColumn(0).setWidth(getMaxLabelWidth(2) + 30);
        tree.getColumn(1).setWidth(100);

        return ti;
    }

    /**
     * Add a sized item below the given parent.
     */
    @Override
    public TreeItem addItem(String label, long size, RGB colour,
                    TreeItem parent) {
        TreeItem ti = new TreeItem(parent, SWT.NONE);
        ti.setText(label);
        ti.setData(DATA__SIZE, Math.max(size, 0));

        // Pass the colour into the sub-tree.
        ti.setData(DATA__COLOUR, colour);

        // Establish the depth of the new item.
        int nestingLevel = getNestingLevel(ti);

        // Add in the size value.
        if (nestingLevel == 2) {
            ti.setText(COL__SIZE_ON_STACK, toDisplayString(size));
        }
        // If the parent has no size of its own, accumulate a derived size
        // (it may be an artificial node).
        Long parentSize = (Long) parent.getData(DATA__SIZE);
        if (parentSize == 0) {
            Long derivedParentSize = (Long) parent.getData(DATA__DERIVED_SIZE);
            if (derivedParentSize == null) {
                derivedParentSize = 0L;
            }
            parentSize = derivedParentSize + Math.max(size, 0);
            parent.setData(DATA__DERIVED_SIZE, parentSize);
        }
        // Use the largest of the two columns. Whilst we are at it save the width
        // of the size label.
        int maxLabelWidth = Math.max(getMaxLabelWidth(0), getMaxLabelWidth(1));
        maxLabelWidth = Math.max(maxLabelWidth, gc.stringExtent(label).x + 20);
        contentState.maxLabelWidths.put(0, maxLabelWidth);
        contentState.maxLabelWidths.put(1, maxLabelWidth);

        {
            contentState.maxSizeLabelWidths.put(nestingLevel, Math.max(
                            getMaxSizeLabelWidth(nestingLevel),
                            gc.stringExtent(toDisplayString(size)).x));
        }
        tree.getColumn(0).setWidth(getMaxLabelWidth(2) + 30);
        tree.getColumn(1).setWidth(100);

        return ti;
    }

    // True when the mouse is horizontally within the first column. Used for determining
    // whether one should show the function details tool-tip.
    private boolean overFirstColumnText(TreeItem ti, Point mouseLocation) {
        TreeColumn column1 = tree.getColumn(0);
        if (mouseLocation.x > tree.getBounds().x
                        && mouseLocation.x < column1.getWidth()
                                        + tree.getBounds().x) {
            return true;
        }
        return false;
    }

    /**
     * Provide information about the size of the object under the mouse location.
     * 
     * @return
     */
    protected String getToolTipBasic(TreeItem ti, Point mouseLocation) {

        String tooltipText = null;
        // Tool tip text.
        if (ti != null) {
            int nestingLevel = getNestingLevel(ti);

            // Falls back to the default units message when none has been set.
            if (units == null) {
                units = ProjectViewsMessages.baseGraphicalViewer_lbl_units;
            }
            // A null size means the item has no SIZE data, so no tooltip is shown.
            Long size = getSizeData(ti, 0L);
            if (size == null) {
                return null;
            }

            tooltipText = NLS.bind(
                            ProjectViewsMessages.baseGraphicalViewer_tooltip_size,
                            toDisplayString(size, false), units);

            // At level 0. Display details of capacity.
            if (nestingLevel == 0) {
                Long capacity = getCapacityData(ti);
                if (capacity != null && capacity > 0) {
                    // The percentage uses long integer division, so it rounds down. For example,
                    // 300 of 1024 gives 29. With no positive capacity only the size is given.
                    tooltipText = NLS.bind(
                                    ProjectViewsMessages.baseGraphicalViewer_tooltip_usage,
                                    new Object[] {
                                                    toDisplayString(size, false),
                                                    toDisplayString(capacity, false),
                                                    units, size * 100 / capacity });
                }
            }
        }
        return tooltipText;
    }

    public String getToolTip(TreeItem ti, Point mouseLocation) {
        String tooltip = getToolTipBasic(ti, mouseLocation);
        if (ti != null) {
            Object data = ti.getData(FUNCTION_DATA);
            if (data != null && data instanceof FunctionData) {
                FunctionData fData = (FunctionData) data;
                // Over the first column the size tooltip is replaced entirely by the function
                // details.
                if (overFirstColumnText(ti, mouseLocation)) {
                    tooltip = "File: " + fData.file;
                    tooltip += "\nLine: " + fData.line;
                    tooltip += "\nAddress: 0x" + Long.toHexString(fData.address);
                    // Without stack usage info the remaining flags are not listed.
                    if (fData.isHasStackUsageInfo() == false) {
                        tooltip += "\nStack usage info not avaliable";
                        return tooltip;
                    }
                    if (fData
                                    .isCombined()) {
                        tooltip += "\nDuplicate functions found";
                    }
                    if (fData.isIndirectCalls()) {
                        tooltip += "\nMakes indirect calls";
                    }
                    if (fData.isDefinitionSeen() == false) {
                        tooltip += "\nDefinition not found";
                    }
                    if (fData.producer != null && fData.producer.length() != 0) {
                        tooltip += "\n" + fData.producer;
                    }
                }
            }
        }
        return tooltip;
    }

    /**
     * Return the tree.
     */
    @Override
    public Tree getTree() {
        return tree;
    }

    /**
     * Draw the bars of all items.
     */
    @Override
    protected void paint() {

        // Nothing to draw for an empty tree.
        if (tree.getItemCount() == 0) {
            return;
        }

        // Start with the root tree items; children are drawn recursively.
        for (TreeItem ti : tree.getItems()) {
            paint(ti);
        }
    }

    /**
     * Draw the required bar for the current tree item.
     * 
     * @param ti
     *            - tree item
     */
    private void paint(TreeItem ti) {
        // Fetch useful measurements to restrict drawing of the bars etc.
        Rectangle tBounds = tree.getBounds();

        // Fetch the bounds for this ti.
        Rectangle tiBounds = ti.getBounds();
        // The bars start after the size column of the first item.
        Rectangle ti1Bounds = tree.getBounds();
        if (tree.getItemCount() > 0) {
            ti1Bounds = tree.getItem(0).getBounds(COL__SIZE_ON_STACK);
        }

        // Establish the nesting level and longest label based on it.
        int nestingLevel = getNestingLevel(ti);
        // The result is unused here. The call has no effect beyond the recursive lookup.
        getMaxLabelWidth(nestingLevel);

        // Get the size of this node.
        Long size = getSizeData(ti, 0L);

        // Fetch the capacity of the parent.

        Long capacity = getCapacityData(ti);
        if (size == null) {
            return;
        }
        // Without a positive capacity use the size itself.
        if (capacity == null || capacity <= 0) {
            capacity = size;
            if (capacity == 0) {
                capacity = size = 1L;
            }
        }
        // Draw the gadget. Establish what colour we should be painting the
        // gadget.
        RGB colour = (RGB) ti.getData(DATA__COLOUR);
        if (colour == null) {
            colour = GraphPalette.RGB__GREY;
        }
        int graphicWidth = tBounds.width - ti1Bounds.x - ti1Bounds.width - 30;
        // The scale is against the overall stacksize, not the item's capacity. For example, a 1000
        // px tree with the size column ending at 600 gives 370 px; with stacksize 1024 that is
        // about 0.361 px per unit, so 512 draws 184 px. A stacksize of 0 makes the division
        // infinite, and a scale of 1 is then used.
        double xScale = (double) graphicWidth / stacksize;
        if (Double.isInfinite(xScale)) {
            xScale = 1;
        }
        int nestingLevelSpecificHeightAdjustment = 0;
        if (nestingLevel > 0) {
            // Nested rows draw half-height bars. For example, a 20 px row gives 19 px at the top
            // level and 9 px below it.
            nestingLevelSpecificHeightAdjustment = -tiBounds.height / 2;
        }
        // Work out the dimensions of the bar that we will draw.
        int barHeight = tiBounds.height - 1 + nestingLevelSpecificHeightAdjustment;
        int barSize = (int) (size * xScale);
        // Bars are clamped to the capacity length, so an overflowing item is as long as its
        // capacity.
        if (size > capacity) {
            barSize = (int) (capacity * xScale);
        }
        Point barOrigin = new Point(ti1Bounds.x + ti1Bounds.width, tiBounds.y
                        + (labelHeight - barHeight) / 2);
        if (size > 0) {
            // Render the bar.
            gc.setForeground(PALETTE.get(GraphPalette.RGB__GRID_LINE));
            gc.setLineStyle(SWT.LINE_SOLID);
            gc.setLineWidth(1);

            gc.drawLine(barOrigin.x, barOrigin.y, barOrigin.x, barOrigin.y
                            + barHeight);

            // Top level nodes are outlined with the shadowed colour.
            if (nestingLevel == 0) {
                gc.setForeground(PALETTE.getShadow(colour));
            } else {
                gc.setForeground(PALETTE.get(colour));
            }

            gc.setLineStyle(SWT.LINE_SOLID);
            gc.drawRectangle(barOrigin.x + 1, barOrigin.y + 1, barSize,
                            barHeight);

            if (nestingLevel == 0) {
                gc.setForeground(PALETTE.get(colour));
                gc.setBackground(PALETTE.getShadow(colour));
            } else {
                gc.setForeground(PALETTE.getHighlight(colour));
                gc.setBackground(PALETTE.get(colour));
            }

            gc.fillGradientRectangle(barOrigin.x + 1, barOrigin.y + 1,
                            barSize, barHeight, false);

            // The label. Draw inside or outside the bar depending on whether
            // there is space or not.
            String sizeLabel = toDisplayString(size);
            int xOffset = barOrigin.x + barSize - gc.stringExtent(sizeLabel).x
                            - 5;
            // The size label is drawn inside the bar, 5 px from its end, only when the bar is at
            // least 10 px wider than the text. For example, 30 px of text in a 35 px bar goes
            // outside.
            if (barSize < gc.stringExtent(sizeLabel).x + 10) {
                xOffset = barOrigin.x + barSize + 5;
            }
            // Draw the label.
            gc.setForeground(PALETTE.get(GraphPalette.RGB__TEXT));
            gc.drawString(sizeLabel, xOffset, barOrigin.y
                            + (barHeight - labelHeight) / 2, true);

            // Write the bar bounds to the tree item.
            ti.setData(DATA__BAR_BOUNDS, new Rectangle(barOrigin.x + 1,
                            barOrigin.y + 1, barSize, barHeight));
        }

        // Paint the children of expanded items.
        if (ti.getExpanded()) {
            for (TreeItem child : ti.getItems()) {
                paint(child);
            }
        }
    }

    /**
     * Find out the maximum width of labels in this column before it is painted.
     * 
     * @param nestingLevel
     * @return
     */
    private int getMaxLabelWidth(int nestingLevel) {
        int maxWidth = 0;
        Integer maxWidthObject = contentState.maxLabelWidths.get(nestingLevel);
        if (maxWidthObject != null) {
            maxWidth = maxWidthObject;
        }

        // Include the widths of all shallower nesting levels.
        if (nestingLevel != 0) {
            maxWidth = Math.max(maxWidth, getMaxLabelWidth(nestingLevel - 1));
        }
        return maxWidth;
    }

    /**
     * Find out the maximum width of label inside the bars in this column before it is painted.
     * 
     * @param nestingLevel
     * @return
     */
    private int getMaxSizeLabelWidth(int nestingLevel) {
        int maxWidth = 0;
        Integer maxWidthObject = contentState.maxSizeLabelWidths
                        .get(nestingLevel);
        if (maxWidthObject != null) {
            maxWidth = maxWidthObject;
        }

        return maxWidth;
    }

    /**
     * If the direct size is zero, return the derived size, or the default value when there is no
     * derived size. If the direct size is non-zero then return the direct size.
     * 
     * @param ti
     * @param defaultValue
     * @return
     */
    private static Long getSizeData(TreeItem ti, Long defaultValue) {
        // Items without SIZE return null, which callers treat as nothing to show or draw.
        Long size = (Long) ti.getData(DATA__SIZE);
        if (size == null) {
            return null;
        }
        if (size == 0) {
            size = (Long) ti.getData(DATA__DERIVED_SIZE);
            if (size == null) {
                size = defaultValue;
            }
        }
        return size;
    }

    /**
     * Find the current capacity of the node. If not explicitly set return the size of the parent.
     */
    private static Long getCapacityData(TreeItem ti) {
        Long capacity = (Long) ti.getData(DATA__CAPACITY);

        // Deal with the top level item.
        if (capacity == null && ti.getParentItem() != null) {
            // Passing null as the default means a parent with SIZE 0 and no DERIVED_SIZE yields
            // null, so paint then uses the item's own size.
            capacity = getSizeData(ti.getParentItem(), null);
        }
        return capacity;
    }

    private TreeColumn functionColumn;
    private TreeColumn inclusiveSizeColumn;
    private TreeColumn exclusiveSizeColumn;

    private CLabel inDirectLegend;
    private CLabel isCombinedLegend;
    private CLabel definitionSeenLegend;
    private CLabel hasStackInfoLegend;
    private CLabel sourceFileAvailableLegend;

    public void setInDirectLegendVisibility(boolean visible) {
        // Setting exclude makes RowLayout drop the label's space. pack then layout resize the
        // legend to the remaining labels.
        inDirectLegend.setVisible(visible);
        ((RowData) inDirectLegend.getLayoutData()).exclude = !visible;
        inDirectLegend.getParent().pack();
        inDirectLegend.getParent().layout();
    }

    public void setIsCombinedLegendVisibility(boolean visible) {
        isCombinedLegend.setVisible(visible);
        ((RowData) isCombinedLegend.getLayoutData()).exclude = !visible;
        isCombinedLegend.getParent().pack();
        isCombinedLegend.getParent().layout();
    }

    public void setDefinitionSeenLegendVisibility(boolean visible) {
        definitionSeenLegend.setVisible(visible);
        ((RowData) definitionSeenLegend.getLayoutData()).exclude = !visible;
        definitionSeenLegend.getParent().pack();
        definitionSeenLegend.getParent().layout();
    }

    public void setHasStackInfoLegendVisibility(boolean visible) {
        hasStackInfoLegend.setVisible(visible);
        ((RowData) hasStackInfoLegend.getLayoutData()).exclude = !visible;
        hasStackInfoLegend.getParent().pack();
        hasStackInfoLegend.getParent().layout();
    }

    public void setSourceFileAvailableLegendVisibility(boolean visible) {
        sourceFileAvailableLegend.setVisible(visible);
        ((RowData) sourceFileAvailableLegend.getLayoutData()).exclude = !visible;
        sourceFileAvailableLegend.getParent().pack();
        sourceFileAvailableLegend.getParent().layout();
    }
}
