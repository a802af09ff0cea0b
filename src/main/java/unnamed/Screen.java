/*
 * A list screen over the shared text buffer from Mystiq.getTextBuffer, with one multi-select
 * choice per stored string. Mode 0 needs a TextBox and offers CLEAR and DELETE; mode 1 offers
 * ABORT and CLOSE; any other mode throws. onCommand inserts the selected strings into the TextBox,
 * rewrites the buffer, or just dismisses the screen.
 */
package unnamed;

import app.Mystiq;
import javax.microedition.lcdui.TextBox;

public final class Screen extends GroupedItemList implements PanelCommandListener {
	private final TextBox textBox;
	private final SingleChoice choices;
	private final int mode;

	public Screen(final TextBox textBox, final int mode) {
		super(null);
		if ((textBox == null && mode == 0) || (mode != 0 && mode != 1)) {
			throw new IllegalArgumentException("[BF init]");
		}
		this.mode = mode;
		this.textBox = textBox;
		super.addGroup(this.choices = new SingleChoice(null, 2));
		if (this.mode == 0) {
			this.setCommand(PanelCommand.CLEAR, 1);
			this.setCommand(PanelCommand.DELETE, 3);
		}
		else if (this.mode == 1) {
			this.setCommand(PanelCommand.ABORT, 1);
			this.setCommand(PanelCommand.CLOSE, 3);
		}
		super.setCommandListener((PanelCommandListener) this);
		this.reload();
	}

	/**
	 * Entries are read from the end of the buffer back to the first null, so they must be packed
	 * at the end: [null, null, x, y] lists y and then x.
	 */
	private void reload() {
		super.suspend();
		final String[] textBuffer = Mystiq.getTextBuffer();
		this.choices.clear();
		String s;
		for (int i = textBuffer.length - 1; i >= 0 && (s = textBuffer[i]) != null; --i) {
			this.choices.append(s);
		}
		super.setSelectedIndex(super.getItemCount() - 1, true);
		super.resume();
	}

	@Override
	protected final void showTrayMenu(final boolean b, final int n, final int n2) {
	}

	@Override
	public final void onCommand(final BasePanel basePanel, final PanelCommand command) {
		if (command != PanelCommand.DELETE && command != PanelCommand.CLOSE) {
			if (command != PanelCommand.CLEAR) {
				if (command == PanelCommand.ABORT) {
					// keep only the unselected entries, packed at the end of the buffer
					final String[] textBuffer;
					// Each unselected choice goes into the next free slot counting from the end,
					// so the order survives the reload: choice 0 returns to the last slot and is
					// listed first again.
					final String[] array = new String[(textBuffer = Mystiq.getTextBuffer()).length];
					final int size2 = this.choices.size();
					int length3;
					final int length2 = length3 = array.length;
					System.arraycopy(array, 0, textBuffer, 0, length2);
					for (int j = 0; j < size2; ++j) {
						if (!this.choices.isSelected(j)) {
							array[--length3] = this.choices.getChoiceText(j);
						}
					}
					System.arraycopy(array, 0, textBuffer, 0, array.length);
					this.reload();
					Mystiq.resetTextBufferIndex();
				}
				return;
			}
			// CLEAR puts a newline after each selected string and inserts the result at the caret,
			// cut to the room left. With maxSize 100 and 90 chars already used, only the first 10
			// chars are kept. Insert failures are ignored.
			final StringBuffer sb = new StringBuffer();
			for (int size = this.choices.size(), i = 0; i < size; ++i) {
				if (this.choices.isSelected(i)) {
					sb.append(this.choices.getChoiceText(i)).append('\n');
				}
			}
			String string = sb.toString();
			final int caretPosition = this.textBox.getCaretPosition();
			final int maxSize = this.textBox.getMaxSize();
			final int currentSize = this.textBox.size();
			final int length;
			if ((length = string.length()) + currentSize > maxSize) {
				string = string.substring(0, maxSize - currentSize);
			}
			try {
				this.textBox.insert(string, caretPosition);
			}
			catch (Exception ex) {}
		}
		DisplayManager.dismiss(this);
	}

	protected final void onBackPressed() {
	}
}
