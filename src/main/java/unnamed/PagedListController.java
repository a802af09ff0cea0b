/*
 * Drives a paged list screen on top of a PagedRequest. It asks the request for pageSize items at
 * an offset and receives each page through onResult(Object[]), where data[0] is the total and
 * data[1] holds the items. From offset and total it rebuilds the title and the soft commands:
 * CANCEL for the previous page, SELECT for the next page and BACK for a menu filled by addItems.
 * The selected and top index are saved across a reload of the same page. Subclasses supply the
 * page size, the menu items, the data handling and an optional transform used for counting.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.Localization;

public abstract class PagedListController implements ScrollMenuListener, PanelCommandListener, ResponseListener, ResultListener {
   private final BasePanel source;
   private final PagedRequest request;
   private int total;
   private int offset;
   private int savedIndex;
   private int savedOffset;

   /**
    * Registers itself as the request's callback, so results reach this controller from the first
    * load on.
    */
   public PagedListController(PagedRequest request, BasePanel source) {
      this.request = request;
      this.source = source;
      this.savedOffset = 0;
      this.savedIndex = 0;
      this.total = 0;
      this.offset = 0;
      request.setCallback(this);
      source.setCommand(PanelCommand.BACK, 2);
      source.setCommandListener(this);
   }

   protected abstract void addItems(Vector items, boolean empty);

   protected abstract void onLoaded();

   protected abstract void applyData(Object data);

   protected abstract int pageSize();

   public void onItemSelected(ScrollMenu menu, Component item, int index, int action) {
   }

   /**
    * Requests the first page and shows the panel, which stays suspended from updates whenever a
    * result is being applied.
    */
   public final void start() {
      this.setOffset(0);
      DisplayManager.show(this.source);
   }

   protected final String getMethod() {
      return this.request.getApiMethod();
   }

   public final int getOpcode() {
      return this.request.getOpcode();
   }

   protected final boolean isActive() {
      return this.request.isActive();
   }

   protected final void setParam(String param) {
      this.request.setParam(param);
   }

   /**
    * Only a ScrollMenu source has a selection to remember.
    */
   private void saveState() {
      if(this.source instanceof ScrollMenu) {
         this.savedIndex = ((ScrollMenu)this.source).getSelectedIndex();
         this.savedOffset = ((ScrollMenu)this.source).getTopIndex();
      }

   }

   /**
    * Moving to another page resets the saved position to the top. Loading the same offset keeps
    * the current position, so a reload does not jump.
    */
   private void setOffset(int newOffset) {
      if(this.offset != newOffset) {
         this.offset = newOffset;
         this.savedIndex = 0;
         this.savedOffset = 0;
      } else {
         this.saveState();
      }

      this.request.loadRange(newOffset, this.pageSize());
   }

   protected Object transform(Object data) {
      return data;
   }

   /**
    * With from 20, page size 20 and total 45 the title reads "21-40", the localized word, then
    * "45". With total 0 both bounds become 0.
    */
   protected void updateTitle(int from) {
      this.source.setTitle((new StringBuffer()).append(Math.min(from + 1, this.total)).append('-').append(Math.min(from + this.pageSize(), this.total)).append(' ').append(Localization.getString(55)).append(' ').append(this.total).toString());
   }

   /**
    * Resetting the request first makes caching requests fetch their id list again before the page
    * is replayed.
    */
   public final void reload() {
      this.saveState();
      this.request.onReset();
      this.setOffset(this.offset);
   }

   public final void onCommand(BasePanel sender, PanelCommand command) {
      ScrollPane panel;
      if(command == PanelCommand.SELECT) {
         // The next page is offered only while more than a page remains. For example, total 45,
         // offset 20 and page size 20 leave 25 items, so the offset moves to 40.
         if(this.total - this.offset > this.pageSize()) {
            this.setOffset(this.offset + this.pageSize());
            return;
         }
      } else if(command == PanelCommand.CANCEL) {
         if(this.offset > 0) {
            // The previous page is clamped at offset 0.
            this.setOffset(Math.max(0, this.offset - this.pageSize()));
            return;
         }
      } else {
         if(command == PanelCommand.BACK) {
            // The empty flag tells the subclass that the list has no entries.
            boolean empty = this.total == 0;
            Vector items = new Vector();
            this.addItems(items, empty);
            Component[] widgets = new Component[items.size()];
            items.copyInto(widgets);
            panel = new ScrollPane(widgets);
            panel.setListener(this);
            DisplayManager.show(panel);
            return;
         }

         // Dismisses the list panel before calling onLoaded.
         if(command == PanelCommand.OPTIONS) {
            DisplayManager.dismiss(sender);
            this.onLoaded();
            return;
         }

         if(command == PanelCommand.HOME) {
            DisplayManager.dismiss(sender);
            return;
         }
      }

   }

   /**
    * Replies to other API calls made with this controller as listener reload the current page when
    * the reply reports success.
    */
   public final void onResult(ApiRequest request, Object response) {
      if(ApiRequest.isOk(response)) {
         this.reload();
      }

   }

   public final void onDone(ApiRequest request, boolean success) {
   }

   /**
    * Synchronized so pages arriving on different threads are applied one at a time. suspend and
    * resume bracket every exit.
    */
   public final synchronized void onResult(Object[] data) {
      this.source.suspend();
      if(data != null) {
         this.total = ((Integer)data[0]).intValue();
         // For example, offset 40, page size 20 and total 30 steps back to 20. That page is
         // requested again and this result is dropped without being applied.
         if(this.offset != 0 && this.offset >= this.total) {
            // step back until the offset lies inside the list again
            while(true) {
               this.offset = Math.max(0, this.offset - this.pageSize());
               if(this.offset == 0 || this.offset < this.total) {
                  this.reload();
                  this.source.resume();
                  return;
               }
            }
         }

         // The transform is used only for counting; applyData still receives the untransformed
         // data[1]. A String counts its characters, and any other single object counts as 1.
         Object items = this.transform(data[1]);
         int count;
         if(items instanceof Vector) {
            count = ((Vector)items).size();
         } else if(items instanceof Hashtable) {
            count = ((Hashtable)items).size();
         } else if(items instanceof String) {
            count = ((String)items).length();
         } else if(items instanceof Object[]) {
            count = ((Object[])items).length;
         } else if(items != null) {
            count = 1;
         } else {
            count = 0;
         }

         // a short page means the list ends here
         if(count < this.pageSize() && this.offset + count < this.total) {
            // For example, offset 20, page size 20, total 50 and 5 items set the total to 25,
            // which removes the next-page command.
            this.total = this.offset + count;
         }

         this.applyData(data[1]);
      }

      // With null data the title and commands are rebuilt from the previous total.
      this.updateTitle(this.offset);
      // Commands are cleared and rebuilt so CANCEL and SELECT match the new offset and total.
      this.source.clearCommands();
      if(this.offset > 0) {
         this.source.setCommand(PanelCommand.CANCEL, 1);
      }

      this.source.setCommand(PanelCommand.BACK, 2);
      if(this.total - this.offset > this.pageSize()) {
         this.source.setCommand(PanelCommand.SELECT, 3);
      }

      this.source.setCommandListener(this);
      // Restores the position saved by saveState, or the top of the list after a page change.
      if(this.source instanceof ScrollMenu) {
         ((ScrollMenu)this.source).setTopIndex(this.savedOffset);
         ((ScrollMenu)this.source).setSelectedIndex(this.savedIndex, false);
      }

      this.source.resume();
   }

   /**
    * The dialog reports back to this controller as its listener.
    */
   protected final void showError() {
      DisplayManager.show(new Dialog(Localization.getStringWithChar(64, '?'), this));
   }
}
