package unnamed;

import app.Localization;

/**
 * Soft-key command shown in a panel's command bar; the constants are compared by identity. The
 * label is a string of the language pack (which numbers the original used is not known).
 */
public final class Command2 {
	public static final Command2 CLOSE = new Command2(3);
	public static final Command2 OPTIONS = new Command2(2);
	public static final Command2 HOME = new Command2(4);
	public static final Command2 BACK = new Command2(5);
	public static final Command2 SELECT = new Command2(6);
	public static final Command2 CANCEL = new Command2(7);
	public static final Command2 CONFIRM = new Command2(8);
	public static final Command2 CLEAR = new Command2(8);
	public static final Command2 DELETE = new Command2(9);
	public static final Command2 DECLINE = new Command2(10);
	public static final Command2 ABORT = new Command2(12);
	public static final Command2 REFRESH = new Command2(13);
	public static final Command2 SEND = new Command2(3);
	public static final Command2 SKIP = new Command2(39);
	public static final Command2 SAVE = new Command2(83);
	public static final Command2 REPLY = new Command2(85);
	public static final Command2 RETRY = new Command2(119);
	public static final Command2 IGNORE = new Command2(142);
	public static final Command2 PREVIOUS = new Command2(143);
	public static final Command2 NEXT = new Command2(169);
	public static final Command2 MENU = new Command2(179);
	public static final Command2 FORWARD = new Command2(186);
	public static final Command2 EXIT = new Command2(189);
	public static final Command2 DISMISS = new Command2(5);

	private final int label;

	private Command2(int label) {
		this.label = label;
	}

	public String getLabel() {
		return Localization.getString(label);
	}
}
