/*
 * Keeps a flat array of components and rebuilds its rows from it whenever the list is laid out, so
 * the flat index stays the public notion of selection. setItems and invalidate both clear the menu
 * and call layoutItems under lock. setSelectedIndex and getSelectedIndex translate between a flat
 * index and a row plus a cell inside that row's CellGroup, and invalidate uses that pair to keep
 * the selection across a relayout.
 */
package unnamed;

/**
 * Packs widgets into rows, each row being one CellGroup. cells keeps the flat widget order used
 * for index lookups.
 */
public class SimpleItemList extends ScrollMenu {
   private final Object lock = new Object();
   private Component[] cells;

   public SimpleItemList() {
   }

   public SimpleItemList(Component[] itemArray) {
      this.setItems(itemArray);
   }

   private void layoutItems(Component[] itemArray) {
      int count = itemArray.length;
      // When relaying out from cells itself the array is reused; otherwise a new array is taken,
      // so reassigning slots in the caller's array later does not change the list.
      if(itemArray != this.cells) {
         this.cells = new Component[count];
         System.arraycopy(itemArray, 0, this.cells, 0, count);
      }

      if(count != 0) {
         int maxWidth = 0;
         int maxHeight = 0;
         int last = count - 1;
         int gap = last > 0?2:0;
         int width = this.getPreferredWidth();
         int height = this.getAvailableHeight();

         for(int i = last; i >= 0; --i) {
            // Each item is measured at the current width first, so the maxima below use fresh
            // sizes.
            itemArray[i].onStateChange(width);
            maxWidth = Math.max(itemArray[i].getWidth(), maxWidth);
            // The height allowance includes gaps: 2 for the first and last items, 4 for items
            // between them, and none when there is a single item.
            maxHeight = Math.max(itemArray[i].getHeight() + (i != 0 && i != last?gap * 2:gap), maxHeight);
         }

         // Example: width 240, widest item 70 and seven items give 3 columns; with the tallest
         // cell at 40, three rows need 120, so if the available height is more than that, rows of
         // 3, 3 and 1 are built.
         int columns = Math.max(1, Math.min(width / maxWidth, count));
         if(maxHeight * ((count + columns - 1) / columns) < height && columns > 1) {
            // Everything fits as a uniform grid.
            for(int i = 0; i < count; i += columns) {
               columns = Math.min(columns, count - i);
               this.addChunk(itemArray, i, columns, width);
            }

         } else {
            // Otherwise fill each row until the width runs out.
            int remaining = width;
            int start = 0;

            for(int i = 0; i < count; ++i) {
               if((remaining -= itemArray[i].getWidth()) < 0) {
                  this.addChunk(itemArray, start, Math.max(i - start, 1), width);
                  // Example: width 100 and widths 40, 40, 40: at i = 2 the width runs out, row [0,
                  // 1] is added and the scan resumes at 2. An item that alone is wider than the
                  // row (i == start) gets a row of its own, and the scan moves past it.
                  i = (start = i == start?i + 1:i) - 1;
                  remaining = width;
               }
            }

            // The items left after the last overflow form the final row.
            if(start < count) {
               this.addChunk(itemArray, start, Math.max(count - start, 1), width);
            }

         }
      }
   }

   public final void setItems(Component[] itemArray) {
      this.suspend();
      this.clear();
      synchronized(this.lock) {
         this.layoutItems(itemArray);
      }

      this.resume();
   }

   public final void setSelectedIndex(int index, boolean scroll) {
      synchronized(this.lock) {
         int rowCount;
         if((rowCount = this.getItemCount()) > 0) {
            // Out-of-range indexes are clamped to the first or last item; if no row contains that
            // item, the selection is left as it was.
            int clamped = Math.max(0, Math.min(index, this.cells.length - 1));
            Component target = this.cells[clamped];

            for(int row = rowCount - 1; row >= 0; --row) {
               CellGroup group;
               int cell;
               if((cell = (group = (CellGroup)super.getItem(row)).indexOf(target)) >= 0) {
                  super.setSelectedIndex(row, scroll);
                  group.setSelectedIndex(cell);
                  break;
               }
            }
         }

      }
   }

   public final int getSelectedIndex() {
      synchronized(this.lock) {
         if(this.getItemCount() > 0) {
            // The component that getSelf gives for the selected row is looked up in cells; 0 is
            // returned when nothing matches or the list is empty.
            Component selected = this.getSelectedItem().getSelf();

            for(int i = this.cells.length - 1; i >= 0; --i) {
               if(this.cells[i] == selected) {
                  return i;
               }
            }

            return 0;
         } else {
            return 0;
         }
      }
   }

   private void addChunk(Component[] itemArray, int start, int length, int width) {
      Component[] chunk = new Component[length];
      System.arraycopy(itemArray, start, chunk, 0, chunk.length);
      this.addItem(new CellGroup(chunk, width));
   }

   public final void reflow() {
      this.invalidate();
   }

   protected final Component getItem(int index) {
      synchronized(this.lock) {
         return super.getItem(index);
      }
   }

   public final void invalidate() {
      this.suspend();
      synchronized(this.lock) {
         if(this.getItemCount() != 0) {
            // Java monitors are reentrant, so the nested selection calls can take the lock again.
            // The flat index is read before clear and applied again once the rows are rebuilt at
            // the new width.
            int selected = this.getSelectedIndex();
            this.clear();
            this.layoutItems(this.cells);
            this.setSelectedIndex(selected, true);
         }

         super.resizeItems(this.getPreferredWidth());
      }

      this.resume();
   }
}
