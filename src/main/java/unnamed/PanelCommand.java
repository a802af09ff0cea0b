/*
 * Holds the fixed set of soft-key commands, each keeping only a language-pack index for its label.
 * Since commands are told apart by identity, several constants can share one label yet still be
 * different commands.
 */
package unnamed;

import app.Localization;

/**
 * Soft-key command shown in a panel's command bar; the constants are compared by identity. The
 * label is a string of the language pack.
 */
public final class PanelCommand {
	/**
	 * CLOSE and SEND both use label 3, as do BACK and DISMISS with 5 and CONFIRM and CLEAR with 8.
	 * Listeners must compare against the constant itself, never the label text.
	 */
	public static final PanelCommand CLOSE = new PanelCommand(3);
	public static final PanelCommand OPTIONS = new PanelCommand(2);
	public static final PanelCommand HOME = new PanelCommand(4);
	public static final PanelCommand BACK = new PanelCommand(5);
	public static final PanelCommand SELECT = new PanelCommand(6);
	public static final PanelCommand CANCEL = new PanelCommand(7);
	public static final PanelCommand CONFIRM = new PanelCommand(8);
	public static final PanelCommand CLEAR = new PanelCommand(8);
	public static final PanelCommand DELETE = new PanelCommand(9);
	public static final PanelCommand DECLINE = new PanelCommand(10);
	public static final PanelCommand ABORT = new PanelCommand(12);
	public static final PanelCommand REFRESH = new PanelCommand(13);
	public static final PanelCommand SEND = new PanelCommand(3);
	public static final PanelCommand SKIP = new PanelCommand(39);
	public static final PanelCommand SAVE = new PanelCommand(83);
	public static final PanelCommand REPLY = new PanelCommand(85);
	public static final PanelCommand RETRY = new PanelCommand(119);
	public static final PanelCommand IGNORE = new PanelCommand(142);
	public static final PanelCommand PREVIOUS = new PanelCommand(143);
	public static final PanelCommand NEXT = new PanelCommand(169);
	public static final PanelCommand MENU = new PanelCommand(179);
	public static final PanelCommand FORWARD = new PanelCommand(186);
	public static final PanelCommand EXIT = new PanelCommand(189);
	public static final PanelCommand DISMISS = new PanelCommand(5);

	/**
	 * An index into the language pack, not text.
	 */
	private final int label;

	private PanelCommand(int label) {
		this.label = label;
	}

	public String getLabel() {
		// The string is looked up on each call rather than stored.
		return Localization.getString(label);
	}
}
