/*
 * One entry of a SingleChoice, holding its text, an optional label frame, a selected flag and an
 * icon frame whose tile follows that flag. SingleChoice builds display rows through build and
 * buildWithSelection, restyles the icon through applyStyleTo after a toggle, and reads and writes
 * the private state through the static accessors.
 */
package unnamed;

import app.Icons;

class ChoiceItem {
	private String text;
	private ImageFrame labelStyle;
	private boolean selected;
	private ImageFrame selectedStyle;

	private ChoiceItem(final SingleChoice choiceGroup, final String text, final ImageFrame labelStyle, final boolean selected, final byte b) {
		this.text = text;
		this.labelStyle = labelStyle;
		this.selected = selected;
		this.selectedStyle = new ImageFrame();
	}

	/**
	 * With b false the row gets this item's own selectedStyle frame, which is the same frame
	 * applyStyleTo later restyles; with b true it gets a new ImageFrame made from it.
	 */
	private TextFlow buildItem(final TextFlow textFlow, final int style, final boolean b) {
		final ImageFrame imageFrame = b ? new ImageFrame(this.selectedStyle) : this.selectedStyle;
		textFlow.clear();
		this.applyStyle(imageFrame, style);
		textFlow.addElement(imageFrame);
		textFlow.addElement(this.labelStyle);
		textFlow.addText(this.text);
		return textFlow;
	}

	/**
	 * The tile index is (selected ? 2 : 1) + n, so with n 2 an unselected item shows tile 3 and a
	 * selected one shows tile 4.
	 */
	private void applyStyle(final ImageFrame imageFrame, final int n) {
		imageFrame.copyFrom(Icons.formIcon.getTile((this.selected ? 2 : 1) + n));
	}

	static TextFlow build(final ChoiceItem choiceItem, final TextFlow textFlow, final int n) {
		return choiceItem.buildItem(textFlow, n, false);
	}

	ChoiceItem(final SingleChoice choiceGroup, final String text, final ImageFrame labelStyle, final boolean selected) {
		this(choiceGroup, text, labelStyle, false, (byte) 0);
	}

	static boolean setSelectedFlag(final ChoiceItem choiceItem, final boolean selected) {
		return choiceItem.selected = selected;
	}

	static boolean isSelectedFlag(final ChoiceItem choiceItem) {
		return choiceItem.selected;
	}

	static void applyStyleTo(final ChoiceItem choiceItem, final int n) {
		choiceItem.applyStyle(choiceItem.selectedStyle, n);
	}

	static TextFlow buildWithSelection(final ChoiceItem choiceItem, final TextFlow textFlow, final int n, final boolean b) {
		return choiceItem.buildItem(textFlow, n, true);
	}

	static String getText(final ChoiceItem choiceItem) {
		return choiceItem.text;
	}
}
