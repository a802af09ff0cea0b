/*
 * Handles a pick from the menu that ChatSession opens on a message with attachments. The menu is
 * dismissed first, then the chosen item's counter picks between opening the text input for the
 * session and loading every attachment of the message.
 */
package unnamed;

final class AttachMenuListener implements ScrollMenuListener {
  private final Attachment[] attachments;
  private final ChatSession session;
  
  AttachMenuListener(ChatSession session, Attachment[] attachments) {
    this.session = session;
    this.attachments = attachments;
  }

  public final void onItemActivated(ScrollMenu list, Component w, int idx, boolean accept, int absX, int absY, int absW, int absH) {
    DisplayManager.dismiss(list);
    // A counter of 0 opens the text input; any other value falls through to loading the
    // attachments.
    int action = ((CountItem)w).getCounter();
    if(action == 0) {
      TextInputDialog.show(1024, 0, null, session, null, true);
    } else {
      new AttachmentsLoader(attachments, true).loadAll();
    }
  }

  public final void onKey(ScrollMenu list, int keyCode, int modifiers, int repeats) {}
  public final void onItemSelected(ScrollMenu list, Component widget, int idx, int dir) {}
}
