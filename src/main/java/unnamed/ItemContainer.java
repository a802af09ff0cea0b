package unnamed;

import java.util.Vector;

/**
 * Collapsible section header of a form; activating it in a ScrollMenu inserts its rows after it
 * or takes them out.
 */
public final class ItemContainer extends TextFlow {
	private final Vector items = new Vector();
	private boolean active;

	public ItemContainer(String title, int width) {
		super(title, width);
	}

	public void addComponent(Component child) {
		insertItem(child, items.size());
	}

	public void insertItem(Component child, int index) {
		items.insertElementAt(child, index);
		// Every child added through this method points back to this section.
		child.setParent(this);
	}

	public void removeItem(Component child) {
		items.removeElement(child);
	}

	public int getItemIndex(Component child) {
		return items.indexOf(child);
	}

	public Component[] getItems() {
		final Component[] result = new Component[items.size()];
		// Callers get a fresh array, so changing it leaves the section's rows as they are.
		items.copyInto(result);
		return result;
	}

	/** Is the section expanded. */
	public boolean isActive() {
		return active;
	}

	/** Marks the section expanded or collapsed. */
	public void breakLine(boolean expanded) {
		active = expanded;
	}

	/** A plain row with the section's title whose value is the section, for jump lists. */
	public Component createCopy() {
		final TextFlow copy = new TextFlow(toText(), Dialog.getMaxWidth());
		// The value is the section itself, so picking this row leads back to the section.
		copy.setValue(this);
		return copy;
	}
}
