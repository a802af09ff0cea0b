/*
 * An editable text entry shown as an optional label row and a text row with icon tile 0 in front.
 * Tapping the row opens TextInputDialog with this entry as the listener, and submit stores the
 * result through setText and notifies listeners. The full text stays in text, while the row shows
 * a masked or shortened form.
 */
package unnamed;

import app.Icons;
import app.WidgetOptions;
import javax.microedition.lcdui.TextField;

public final class TextFieldEntry extends ScreenEntry implements TextSubmitListener {
    private final TextFlow textItem;
    private final TextFlow labelItem;
    private final int maxSize;
    private final int constraints;
    private String text;

    public TextFieldEntry(final String label, final String text, final int maxSize, final int constraints) {
        super(label);
        try {
            // validates the arguments the same way a native TextField would
            new TextField(label, text, maxSize, constraints);
        }
        catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(new StringBuffer().append("[FTextField] ").append(ex.getMessage()).toString());
        }
        this.maxSize = maxSize;
        this.constraints = constraints;
        this.textItem = new TextFlow();
        (this.labelItem = new TextFlow()).addText(label);
        this.setText(text);
    }

    @Override
    public final Component[] getItems() {
        // Both rows take the current layout on every call, because the flows are built once in the
        // constructor and reused.
        final int layout = this.getLayout();
        this.labelItem.onStateChange(layout);
        this.textItem.onStateChange(layout);
        return (this.getLabel() == null) ? new Component[]{this.textItem} : new Component[]{this.labelItem, this.textItem};
    }

    @Override
    public final void onItemEvent(final Component item, final int px, final boolean byPointer, final int x0, final int y0) {
        // The dialog starts from the stored text, or from an empty string when isEmptyValue says
        // there is none.
        TextInputDialog.show(this.maxSize, this.constraints, WidgetOptions.isEmptyValue(this.text) ? "" : this.text, this, null, false);
    }

    private void setText(final String s) {
        this.textItem.clear();
        this.textItem.addElement(Icons.formIcon.getTile(0));
        if (!WidgetOptions.isEmptyValue(s)) {
            String s2 = s;
            // PASSWORD masks the shown text; otherwise text over 64 chars is shortened, e.g.
            // 100 chars show 64 plus "[...]".
            if ((this.constraints & TextField.PASSWORD) != 0x0) {
                s2 = "*******";
            }
            else if (s.length() > 64) {
                s2 = new StringBuffer().append(s.substring(0, 64)).append("[...]").toString();
            }
            this.textItem.addText(s2);
        }
        this.text = s;
    }

    public final String getText() {
        return (this.text == null) ? "" : this.text;
    }

    @Override
    public final void submit(String s, final Object[] array) {
        // With the NUMERIC bit set (numeric and phone-number fields) an empty submission becomes "0".
        if (s.length() == 0 && (this.constraints & TextField.NUMERIC) != 0x0) {
            s = "0";
        }
        this.setText(s);
        super.notifyChanged(false);
    }

    public final int getConstraints() {
        return this.constraints;
    }

    @Override
    public final String getItemText(final Component item) {
        // For the text row of a non-password field this returns the full stored text, not the
        // shortened form shown. Other rows and password fields use the component's own text.
        return (item != this.textItem || (this.constraints & TextField.PASSWORD) != 0x0) ? super.getItemText(item) : this.getText();
    }
}
