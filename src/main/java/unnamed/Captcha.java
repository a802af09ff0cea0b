/*
 * Shows a captcha image with a text field and hands the typed answer to the waiting ApiRequest.
 * start makes its own session id from the current time and answers with the fcsid and fccode
 * parameters. startWithSid reuses an id and image URL from the server and answers with captcha_sid
 * and captcha_key. Either way the screen is dismissed before the request gets its parameters or is
 * cancelled.
 */
package unnamed;

public class Captcha implements ChangeListener, PanelCommandListener {

    private TextFieldEntry input;
    private GroupedItemList screen;
    private final boolean newParams;
    private final String sid;
    private final ApiRequest callback;

    public static void start(ApiRequest callback) {
        new Captcha(callback);
    }

    public static void startWithSid(ApiRequest callback, String sid, String url) {
        new Captcha(callback, sid, url);
    }
    
    private Captcha(ApiRequest callback) {
        this.callback = callback;
        this.newParams = true;
        // The millisecond clock serves as the captcha session id, which is both appended to the
        // image URL and sent back with the answer.
        this.sid = Long.toString(System.currentTimeMillis());
        StringBuffer buffer = new StringBuffer("http://userapi.com/data?act=captcha&csid=");
        buffer.append(this.sid);
        show(buffer.toString());
    }

    private Captcha(ApiRequest callback, String sid, String url) {
        this.callback = callback;
        this.newParams = false;
        this.sid = sid;
        show(url);
    }

    private void show(String url) {
        final AsyncImageItem image;
        image = new AsyncImageItem(url, true, this);
        this.screen = new GroupedItemList("CAPTCHA");
        this.screen.addItem(new CellGroup(image, this.screen.getPreferredWidth()));
        this.input = new TextFieldEntry(null, null, 16, 0);
        this.screen.addGroup(this.input);
        this.screen.setCommand(PanelCommand.CLEAR, 1);
        this.screen.setCommand(PanelCommand.DELETE, 3);
        this.screen.setCommandListener(this);
        DisplayManager.show(this.screen);
    }

    /**
     * When an item changes, its parent is laid out again at the screen's width and the whole list
     * reflowed so the new size shows.
     */
    public final void changed(Component item) {
        final Component parent;
        if ((parent = item.getParent()) != null) {
            parent.onStateChange(this.screen.getPreferredWidth());
        }
        this.screen.reflow();
    }

    public final void onCommand(BasePanel screen, PanelCommand command) {
        if (command == PanelCommand.CLEAR || command == PanelCommand.DELETE) {
            // The CLEAR command submits the answer and DELETE cancels the request.
            final boolean got = (command == PanelCommand.CLEAR);
            DisplayManager.dismiss(this.screen);
            if (got) {
                if (this.newParams) {
                    this.callback.setParams(new String[] {"fcsid", "fccode"},
                            new String[] {this.sid, this.input.getText()});
                } else {
                    this.callback.setParams(new String[] {"captcha_sid", "captcha_key"},
                            new String[] {this.sid, this.input.getText()});
                }
            } else {
                this.callback.cancel();
            }
        }
    }
}
