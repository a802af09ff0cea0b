package unnamed;

/**
 * Shows a captcha image with an input field and answers the pending request with the typed code or
 * cancels it.
 */
public class Captcha implements ChangeListener, CommandListener2 {

    private TextField2 input;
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
    
    /**
     * Here the client makes its own sid from the current time and builds the image URL; the answer
     * is sent as fcsid and fccode.
     */
    private Captcha(ApiRequest callback) {
        this.callback = callback;
        this.newParams = true;
        this.sid = Long.toString(System.currentTimeMillis());
        StringBuffer buffer = new StringBuffer("http://userapi.com/data?act=captcha&csid=");
        buffer.append(this.sid);
        show(buffer.toString());
    }

    /**
     * Here the server supplied the sid and image URL; the answer is sent as captcha_sid and
     * captcha_key.
     */
    private Captcha(ApiRequest callback, String sid, String url) {
        this.callback = callback;
        this.newParams = false;
        this.sid = sid;
        show(url);
    }

    private void show(String url) {
        final ImageItem2 image;
        image = new ImageItem2(url, true, this);
        this.screen = new GroupedItemList("CAPTCHA");
        this.screen.addItem(new CellGroup(image, this.screen.getPreferredWidth()));
        this.input = new TextField2(null, null, 16, 0);
        this.screen.addGroup(this.input);
        this.screen.setCommand(Command2.CLEAR, 1);
        this.screen.setCommand(Command2.DELETE, 3);
        this.screen.setCommandListener(this);
        DisplayManager.show(this.screen);
    }

    /**
     * Called when the image changes, so the layout is recomputed for its new size.
     */
    public final void changed(Widget2 item) {
        final Widget2 parent;
        if ((parent = item.getParent()) != null) {
            parent.onStateChange(this.screen.getPreferredWidth());
        }
        this.screen.reflow();
    }

    public final void onCommand(BasePanel screen, Command2 command) {
        // CLEAR submits the code and DELETE cancels; the screen is dismissed before either reply.
        if (command == Command2.CLEAR || command == Command2.DELETE) {
            final boolean got = (command == Command2.CLEAR);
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
