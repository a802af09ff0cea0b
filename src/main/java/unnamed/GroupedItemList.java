/*
 * A scrolling menu whose rows come from ScreenEntry groups. addGroupTo lays out a group at the
 * menu's width, puts its components in the menu or in a given container, tags each component with
 * the group and subscribes to the group's state changes. When a group reports a change,
 * onStateChanged swaps its old components for its current ones at the same position and tells the
 * UpdateListener. The constructor makes this object the base menu's listener, while the overridden
 * setListener only records an outer listener, so activations and keys go first to the owning group
 * and reach the outer listener only when no group takes them.
 */
package unnamed;

import java.util.Vector;

public class GroupedItemList extends ScrollMenu implements ScrollMenuListener, StateListener {
   private final Object groupsLock = new Object();
   private UpdateListener updateListener;
   private final Vector groups = new Vector();
   private ScrollMenuListener parentListener;

   public GroupedItemList(String title) {
      super(title);
      super.setListener((ScrollMenuListener)this);
   }

   public final void addGroup(ScreenEntry group) {
      this.addGroupTo((ItemContainer)null, group);
   }

   public final void addGroupTo(ItemContainer container, ScreenEntry group) {
      synchronized(this.groupsLock) {
         group.setLayout(this.getPreferredWidth());
         Component[] groupItems = group.getItems();
         boolean hasContainer = container != null;

         for(int i = 0; i < groupItems.length; ++i) {
            if(hasContainer) {
               container.addComponent(groupItems[i]);
            } else {
               super.addItem(groupItems[i]);
            }

            groupItems[i].setGroup(group);
         }

         group.setListener((StateListener)this);
         this.groups.addElement(group);
      }
   }

   public final void setListener(UpdateListener listener) {
      this.updateListener = listener;
   }

   public final void onStateChanged(ScreenEntry group, boolean silent) {
      // Menu updates are suspended during the swap and resumed before the listener runs, so the
      // listener is called outside groupsLock.
      this.suspend();
      synchronized(this.groupsLock) {
         int size = this.items.size();
         Component first = null;
         int index = 0;

         // Find the first item that belongs to the group.
         for(; index < size && (first = this.getItem(index)).getGroup() != group; ++index) {
            first = null;
         }

         // If the menu is not empty and holds none of the group's items, nothing changes; an empty
         // menu gets the group's items at index 0.
         if(first != null || size == 0) {
            Component[] groupItems = group.getItems();
            ItemContainer container = first == null?null:(ItemContainer)first.getParent();
            boolean hasContainer = container != null;
            int containerIndex = hasContainer?container.getItemIndex(first):-1;

            Component old;
            // Only the run of items starting at the first match is removed, so a group's items are
            // expected to sit together.
            while(index < this.items.size() && (old = this.getItem(index)).getGroup() == group) {
               this.items.removeElementAt(index);
               if(hasContainer) {
                  container.removeItem(old);
               }
            }

            // Inserting backwards at one index keeps the order. Example: [A, g1, g2, B] with new
            // items h1..h3 becomes [A, B] and then [A, h1, h2, h3, B]; the container insertions at
            // one index work the same way.
            for(int i = groupItems.length - 1; i >= 0; --i) {
               this.items.insertElementAt(groupItems[i], index);
               groupItems[i].setGroup(group);
               if(hasContainer) {
                  container.insertItem(groupItems[i], containerIndex);
               }
            }

            super.reflow();
         }
      }

      this.resume();
      if(this.updateListener != null && !silent) {
         this.updateListener.onUpdate(group);
      }

   }

   public final void onItemActivated(ScrollMenu menu, Component item, int index, boolean byPointer, int px, int py, int x0, int y0) {
      Object group;
      if((group = item.getGroup()) instanceof ScreenEntry) {
         ((ScreenEntry)group).onItemEvent(item, px, byPointer, x0, y0);
         super.requestRepaint();
      } else if(this.parentListener != null) {
         this.parentListener.onItemActivated(menu, item, index, byPointer, px, py, x0, y0);
      }

   }

   public final void onKey(ScrollMenu menu, int keyCode, int action, int repeat) {
      Object group;
      // Only actions 2 and 5 on an item whose group is an IntValueItem change a value: 2 subtracts
      // one and 5 adds one, never going below 0. Every other key goes to the outer listener.
      if(super.getItemCount() > 0 && (group = super.getSelectedItem().getGroup()) instanceof IntValueItem && (action == 2 || action == 5)) {
         int delta = action == 2?-1:1;
         IntValueItem valueItem = (IntValueItem)group;
         valueItem.setValue(Math.max(0, valueItem.getValue2() + delta));
         this.requestRepaint();
      } else if(this.parentListener != null) {
         this.parentListener.onKey(menu, keyCode, action, repeat);
      }

   }

   public final void onItemSelected(ScrollMenu menu, Component item, int index, int previous) {
   }

   public final String getOwnTitle() {
      if(this.getItemCount() != 0) {
         Component selected = super.getSelectedItem();
         Object group;
         if((group = selected.getGroup()) instanceof ScreenEntry) {
            // The title follows the selection: an item that belongs to a group shows text supplied
            // by that group.
            return ((ScreenEntry)group).getItemText(selected);
         }
      }

      return super.getOwnTitle();
   }

   public final void setListener(ScrollMenuListener listener) {
      this.parentListener = listener;
   }

   public final void invalidate() {
      // The lock is not yet assigned while the object is still being constructed.
      if(this.groupsLock == null) {
         return;
      }

      synchronized(this.groupsLock) {
         int width = this.getPreferredWidth();

         // Every group is laid out again at the new width before the base class measures its
         // items.
         for(int i = this.groups.size() - 1; i >= 0; --i) {
            ((ScreenEntry)this.groups.elementAt(i)).setLayout(width);
         }
      }

      super.invalidate();
   }
}
