package unnamed;

import app.Icons;
import app.WidgetOptions;
import javax.microedition.lcdui.TextField;

/**
 * Text field shown as a row that opens an input dialog when activated.
 */
public final class TextField2 extends ScreenEntry implements TextSubmitListener {
    private final TextFlow textItem;
    private final TextFlow labelItem;
    private final int constraints;
    private final int flags;
    private String text;

    public TextField2(final String s, final String s2, final int constraints, final int flags) {
        super(s);
        try {
            // validates the arguments the same way a native TextField would
            new TextField(s, s2, constraints, flags);
        }
        catch (IllegalArgumentException ex) {
            // Prefix tags the message with the source field type.
            throw new IllegalArgumentException(new StringBuffer().append("[FTextField] ").append(ex.getMessage()).toString());
        }
        this.constraints = constraints;
        this.flags = flags;
        this.textItem = new TextFlow();
        (this.labelItem = new TextFlow()).addText(s);
        this.setText(s2);
    }

    @Override
    public final Widget2[] getItems() {
        final int layout = this.getLayout();
        this.labelItem.onStateChange(layout);
        this.textItem.onStateChange(layout);
        return (this.getLabel() == null) ? new Widget2[]{this.textItem} : new Widget2[]{this.labelItem, this.textItem};
    }

    @Override
    public final void onItemEvent(final Widget2 item, final int n, final boolean b, final int n2, final int n3) {
        TextInputDialog.show(this.constraints, this.flags, WidgetOptions.isEmptyValue(this.text) ? "" : this.text, this, null, false);
    }

    private void setText(final String s) {
        this.textItem.clear();
        this.textItem.addElement(Icons.formIcon.getTile(0));
        if (!WidgetOptions.isEmptyValue(s)) {
            String s2 = s;
            // Flag 0x10000 masks the shown text; otherwise text over 64 chars is shortened, e.g.
            // 100 chars show 64 plus "[...]".
            if ((this.flags & 0x10000) != 0x0) {
                s2 = "*******";
            }
            else if (s.length() > 64) {
                s2 = new StringBuffer().append(s.substring(0, 64)).append("[...]").toString();
            }
            this.textItem.addText(s2);
        }
        // The full unmasked text is kept even when the row shows a shortened form.
        this.text = s;
    }

    public final String getText() {
        return (this.text == null) ? "" : this.text;
    }

    @Override
    public final void submit(String s, final Object[] array) {
        // With flag 0x2 an empty submission becomes "0".
        if (s.length() == 0 && (this.flags & 0x2) != 0x0) {
            s = "0";
        }
        this.setText(s);
        super.notifyChanged(false);
    }

    /**
     * Returns the flags value, not the constraints.
     */
    public final int getConstraints() {
        return this.flags;
    }

    @Override
    public final String getItemText(final Widget2 item) {
        // For the text row the full text is given unless masked.
        return (item != this.textItem || (this.flags & 0x10000) != 0x0) ? super.getItemText(item) : this.getText();
    }
}
