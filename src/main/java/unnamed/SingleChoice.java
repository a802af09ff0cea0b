/*
 * A choice group whose type 1, 2 or 4 sets its behaviour. Type 2 lets several choices be selected;
 * in types 1 and 4, selecting one clears the previous one. Type 4 shows only the selected choice,
 * in one row that opens a Dialog listing all of them. Choices are ChoiceItem objects in items.
 * getItems rebuilds the row cache in elements only while dirty, and every change sets dirty
 * through notifyChanged. All instances share one static LOCK around items and the cache.
 */
package unnamed;

import java.util.Vector;

public final class SingleChoice extends ScreenEntry implements ScrollMenuListener {
	private static final Object LOCK;

	static {
		LOCK = new Object();
	}

	private final int choiceType;
	private final Vector items;
	private int selectedIndex;
	private boolean dirty;

	public SingleChoice(final String label, final int n) {
		super(label);
		if (n != 1 && n != 2 && n != 4) {
			throw new IllegalArgumentException("[FChoiceGroup] incorrect choice type");
		}
		this.choiceType = n;
		this.items = new Vector();
		this.selectedIndex = -1;
		this.dirty = true;
	}

	public SingleChoice(final String s, final int n, final String[] array, final ImageFrame[] array2) {
		this(s, n);
		if (array != null) {
			for (int i = 0; i < array.length; ++i) {
				this.addPart(array[i], null);
			}
			return;
		}
		throw new IllegalArgumentException("[FChoiceGroup] incorrect elements");
	}

	/**
	 * The icon tile offset for ChoiceItem.applyStyle is 0 for type 2 and 2 otherwise; the type 4
	 * row adds 1 more.
	 */
	private int getOffset() {
		return (this.choiceType != 2) ? 2 : 0;
	}

	/**
	 * The row count is the label row, if there is one, plus either one row for type 4 or one row
	 * per choice. Without a label, row k shows choice k; with one, row k shows choice k-1.
	 */
	public final Component[] getItems() {
		synchronized (SingleChoice.LOCK) {
			final int offset = this.getOffset();
			final int layout = this.getLayout();
			final String label = this.getLabel();
			final int n2 = (this.choiceType == 4) ? 1 : 0;
			int n3 = (n2 != 0) ? 1 : this.size();
			if (label != null) {
				++n3;
			}
			final Component[] array = new Component[n3];
			if (this.dirty) {
				this.elements.removeAllElements();
				this.elements.setSize(array.length);
				int n4 = -1;
				if (label != null) {
					this.elements.setElementAt(new TextFlow(this.getLabel(), layout), n4 = 0);
				}
				// With no choice selected yet the row is left empty; a tap on it still opens the
				// dialog.
				if (n2 != 0 && array.length - 1 > n4 + 0) {
					this.elements.setElementAt(this.selectedIndex < 0 ? new TextFlow(layout) : ChoiceItem.build(this.getChoice(this.selectedIndex), new TextFlow(layout), offset + 1), n4 + 1);
				}
				else {
					for (int i = array.length - 1; i > n4 + 0; --i) {
						this.elements.setElementAt(ChoiceItem.build(this.getChoice(i - 1 - (n4 + 0)), new TextFlow(layout), offset), i);
					}
				}
			}
			this.elements.copyInto(array);
			this.dirty = false;
			return array;
		}
	}

	public final void append(final String s) {
		this.addPart(s, null);
	}

	private void addPart(final String s, final ImageFrame imageFrame) {
		synchronized (SingleChoice.LOCK) {
			if (s == null) {
				throw new NullPointerException("[FChoiceGroup] string part is null");
			}
			this.items.addElement(new ChoiceItem(this, s, imageFrame, false));
			this.notifyChanged(false);
		}
	}

	@Override
	public final void notifyChanged(final boolean dirty) {
		this.dirty = true;
		super.notifyChanged(dirty);
	}

	public final int size() {
		synchronized (SingleChoice.LOCK) {
			return this.items.size();
		}
	}

	/**
	 * The flag is set to !b and then flipped by toggle, so it ends up as b. Outside type 2 a call
	 * with b false does nothing, so a choice cannot be unselected this way.
	 */
	public final void setSelected(final int n, final boolean b) {
		if (this.choiceType == 2 || b) {
			final ChoiceItem choice = this.getChoice(n);
			ChoiceItem.setSelectedFlag(choice, !b);
			this.toggle(choice);
		}
	}

	/**
	 * Flags are written directly, without toggle, so neither selectedIndex nor the one-selection
	 * rule of types 1 and 4 is applied. A longer array is allowed, and its extra entries are
	 * ignored.
	 */
	public final void setSelectedFlags(final boolean[] array) {
		final int size = this.size();
		if (array.length < size) {
			throw new IllegalArgumentException("selectedArray is shorter than the size of the ChoiceGroup");
		}
		for (int i = Math.min(array.length, size) - 1; i >= 0; --i) {
			ChoiceItem.setSelectedFlag(this.getChoice(i), array[i]);
		}
		this.notifyChanged(false);
	}

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}

	public final boolean isSelected(final int n) {
		return ChoiceItem.isSelectedFlag(this.getChoice(n));
	}

	private ChoiceItem getChoice(final int n) {
		synchronized (SingleChoice.LOCK) {
			return (ChoiceItem) this.items.elementAt(n);
		}
	}

	/**
	 * While dirty only the index is recorded and, in exclusive types, the previous choice cleared;
	 * otherwise in exclusive types the previously selected choice is flipped back so one stays
	 * selected.
	 */
	private void toggle(final ChoiceItem choiceItem) {
		synchronized (SingleChoice.LOCK) {
			final int index = this.items.indexOf(choiceItem);
			ChoiceItem.setSelectedFlag(choiceItem, !ChoiceItem.isSelectedFlag(choiceItem));
			if (this.dirty) {
				if (this.selectedIndex >= 0 && this.selectedIndex != index && this.choiceType != 2) {
					ChoiceItem.setSelectedFlag(this.getChoice(this.selectedIndex), false);
				}
				this.selectedIndex = index;
			}
			else {
				final int n = (this.choiceType == 4) ? 1 : 0;
				if (this.selectedIndex >= 0 && this.choiceType != 2) {
					if (this.selectedIndex != index) {
						final ChoiceItem choice;
						ChoiceItem.setSelectedFlag(choice = this.getChoice(this.selectedIndex), !ChoiceItem.isSelectedFlag(choice));
					}
					else {
						// The flip above turned a re-tapped selected choice off; this turns it
						// back on.
						ChoiceItem.setSelectedFlag(choiceItem, true);
					}
				}
				this.selectedIndex = index;
				// The icon is restyled in place with the same offset getItems used for this
				// choice's row.
				if (n != 0) {
					ChoiceItem.applyStyleTo(choiceItem, this.getOffset() + 1);
				}
				else {
					ChoiceItem.applyStyleTo(choiceItem, this.getOffset());
				}
				this.notifyChanged(false);
			}
		}
	}

	@Override
	public final void onItemEvent(final Component item, final int px, final boolean byPointer, final int x0, final int y0) {
		// Rows map to choices by subtracting the label row, so the label row itself gives -1 and
		// is ignored. Type 4 opens a Dialog whose rows use new frames made from each icon,
		// preselected at selectedIndex; onItemActivated then applies the pick.
		final int index = this.elements.indexOf(item);
		final int n4 = index - ((this.getLabel() != null) ? 1 : 0);
		if (n4 >= 0) {
			if (this.choiceType == 4) {
				final Dialog dialog = new Dialog(x0, y0);
				final int offset = this.getOffset();
				final int maxWidth = Dialog.getMaxWidth();
				synchronized (SingleChoice.LOCK) {
					for (int size = this.size(), i = 0; i < size; ++i) {
						final ChoiceItem choice = this.getChoice(i);
						final TextFlow textFlow = new TextFlow(maxWidth);
						ChoiceItem.buildWithSelection(choice, textFlow, offset, true);
						dialog.addItem(textFlow);
					}
					dialog.selectIndex(this.selectedIndex);
				}
				dialog.setListener(this);
				DisplayManager.show(dialog);
			}
			else {
				this.toggle(this.getChoice(n4));
			}
		}
	}

	/**
	 * Removes every choice and the selection, and notifies with true, as a label change does.
	 */
	public final void clear() {
		synchronized (SingleChoice.LOCK) {
			this.selectedIndex = -1;
			this.items.removeAllElements();
			this.notifyChanged(true);
		}
	}

	public final String getChoiceText(final int n) {
		return ChoiceItem.getText(this.getChoice(n));
	}

	@Override
	public final void onItemActivated(final ScrollMenu scrollMenu, final Component item, final int index, final boolean byPointer, final int px, final int py, final int x0, final int y0) {
		// The dialog index equals the choice index because the dialog lists every choice in order.
		this.setSelected(index, true);
		DisplayManager.dismiss(scrollMenu);
	}

	@Override
	public final void onItemSelected(final ScrollMenu scrollMenu, final Component item, final int n, final int n2) {
	}

	@Override
	public final void onKey(final ScrollMenu scrollMenu, final int n, final int n2, final int n3) {
	}

	public final int getType() {
		return this.choiceType;
	}

	/**
	 * Takes a snapshot of all flags under LOCK, index for index with the choices.
	 */
	public final boolean[] getSelectedFlags() {
		synchronized (SingleChoice.LOCK) {
			final boolean[] array = new boolean[this.size()];
			for (int i = array.length - 1; i >= 0; --i) {
				array[i] = ChoiceItem.isSelectedFlag(this.getChoice(i));
			}
			return array;
		}
	}
}
