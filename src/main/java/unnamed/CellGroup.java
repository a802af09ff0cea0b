/*
 * Lays child components out in one horizontal row of cells, each child centred in a cell at least
 * as wide as itself. One selected child stands in for the whole group: getWidth, getSelf and the
 * title all come from it. The constructor runs onStateChange, which sets each child's parent and
 * width, the shared cellWidth and the row height that paint and selectAt rely on. Calling
 * onStateChange with a new width redoes all of this. Selection changes go through layoutSelected
 * so getOffset stays in step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CellGroup extends Component {
    /**
     * When true, cells shrink to each child's own width, and each child is offered only the width
     * that the earlier children left over.
     */
    private final boolean widest;
    private final Component[] children;
    
    private int cellWidth, height, selectedX, selected;
    private int totalWidth;
    
    public CellGroup(final Component widget, final int maxWidth) {
        this(new Component[] {widget}, maxWidth);
    }

    public CellGroup(final Component[] widgets, final int maxWidth) {
        this(widgets, maxWidth, false);
    }

    public CellGroup(final Component[] widgets, final int maxWidth, final boolean widest) {
        this.widest = widest;
        
        children = new Component[widgets.length];
        System.arraycopy(widgets, 0, children, 0, widgets.length);
        
        onStateChange(maxWidth);
        selected = 0;
        layoutSelected();
    }
    
    protected final String getOwnTitle() {
        return children[selected].toText();
    }

    public final void paint(final Graphics g, int x, int y, final int flags) {
        final int childCount = children.length;
        final int height = getHeight();
        int childX = x;
        
        for (int i = 0; i < childCount; ++i) {
            final Component child = children[i];
            final int childWidth = child.getWidth();
            final int cellWidth = Math.max(childWidth, this.cellWidth);
            
            child.paint(g, childX + (cellWidth - childWidth) / 2, y + (height - child.getHeight()) / 2, flags);
            childX += cellWidth;
        }
    }
    
    public final int getTotalWidth() {
        return totalWidth;
    }

    public final int getWidth() {
        return getSelf().getWidth();
    }

    public final int getHeight() {
        return height;
    }

    public final Component getSelf() {
        return children[selected];
    }
    
    /**
     * Hit test against the child's own span, not its whole cell, with x measured from the group's
     * left edge and both ends included. Returns 1 when the hit child was already selected, 0 when
     * the selection moved to it, and -1 when x falls between children or outside the row.
     */
    public final int selectAt(final int x) {
        final int childCount = children.length;
        
        for (int i = 0, currentX = 0; i < childCount; ++i) {
            final Component child = children[i];
            final int childWidth = child.getWidth();
            final int cellWidth = Math.max(this.cellWidth, childWidth);
            
            final int startX = currentX + (cellWidth - childWidth) / 2;
            final int endX = startX + childWidth;
            
            if (x >= startX && x <= endX) {
                final boolean isSelected = this.selected == i;
                this.selected = i;
                selectedX = startX;
                if (isSelected) {
                    return 1;
                } else {
                    return 0;
                }
            }
            currentX += cellWidth;
        }
        
        return -1;
    }
    
    public final void syncSelected(final CellGroup other) {
        final int oldCount = children.length;
        final int newCount = other.children.length;
        
        if (oldCount == 0 || newCount == 0) {
            return;
        }
        
        // Maps the other group's index to the same relative position here, adding half of this
        // count before dividing. With 4 cells here and index 1 of 2 selected in other, (2 + 4) / 2
        // gives 3. An index inside other's range always gives one inside this group's range.
        selected = ((oldCount / 2) + (oldCount * other.selected)) / newCount;
        layoutSelected();
    }
    
    /**
     * Repeats the cell walk of paint to find the selected child's left edge, which getOffset
     * reports.
     */
    private void layoutSelected() {
        int x = 0;
        
        for (int i = 0; i < children.length; ++i) {
            final int childWidth = children[i].getWidth();
            final int cellWidth = Math.max(this.cellWidth, childWidth);
            
            final int newX = x + (cellWidth - childWidth) / 2;
            if (i == selected) {
                selectedX = newX;
                break;
            }
            
            x += cellWidth;
        }
    }
    
    public final int getCount() {
        return children.length;
    }
    
    public final int getSelectedIndex() {
        return selected;
    }
    
    public final int getOffset() {
        return selectedX;
    }
    
    public final void setSelectedIndex(final int index) {
        if (index < 0 || index >= children.length) {
            return;
        }
        
        selected = index;
        layoutSelected();
    }
    
    public final int indexOf(final Component widget) {
        // Compares by identity and searches from the end, so a component added twice reports its
        // last index.
        for (int last = children.length - 1; last >= 0; --last) {
            if (widget == children[last]) {
                return last;
            }
        }
        return -1;
    }
    
    public final void moveSelection(final int dir) {
        if (dir == 0) {
            return;
        }

        // Jumps to the first or last cell by the sign of dir, not one step.
        selected = (dir < 0) ? 0 : (children.length - 1);
        layoutSelected();
    }
    
    public final void onStateChange(int maxWidth) {
        height = 0;
        totalWidth = 0;

        final int childCount = children.length;
        boolean adjust = false;
        int symmetricWidth = maxWidth;
        int tooWide = childCount;
        
        if (widest) {
            cellWidth = 0;
        } else if (children.length != 0) {
            // Ceiling division shares maxWidth evenly: 100 across 3 children gives 34.
            cellWidth = (maxWidth + children.length - 1) / children.length;
        }
        
        for (int i = 0; i < childCount; ++i) {
            final Component child = children[i];
            
            child.setParent(this);
            
            if (widest) {
                child.onStateChange(symmetricWidth);
            } else {
                child.onStateChange(maxWidth);
            }

            final int childWidth = child.getWidth();
            totalWidth += Math.max(childWidth, cellWidth);
            height = Math.max(height, child.getHeight());
            
            if (widest) {
                symmetricWidth -= childWidth;
            } else if (childWidth > cellWidth) {
                adjust = true;
                symmetricWidth -= childWidth;
                --tooWide;
            }
        }
        
        // Divides the remaining width again among the children still counted, until no further
        // child turns out too wide. For maxWidth 100 and widths 50, 20, 20: the first share is 34
        // and the 50 is removed, leaving 50 for two children, so the share becomes 25. Both 20s
        // fit, and totalWidth ends at 50 + 25 + 25 = 100.
        while (adjust && tooWide > 0) {
            final int oldCellWidth = cellWidth; 
            cellWidth = (symmetricWidth + tooWide - 1) / tooWide;
            adjust = false;
            totalWidth = 0;
            
            for (int i = children.length - 1; i >= 0; --i) {
                final Component child = children[i];
                final int childWidth = child.getWidth();
                totalWidth += Math.max(childWidth, cellWidth);
                
                // Only children that fitted the old share but exceed the new one are newly
                // removed. Children removed earlier are wider than the old share and are skipped
                // here.
                if (childWidth > oldCellWidth || childWidth <= cellWidth) {
                    continue;
                }
                
                adjust = true;
                symmetricWidth -= childWidth;
                --tooWide;
            }
        }
        
        layoutSelected();
    }
}
