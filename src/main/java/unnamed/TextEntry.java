package unnamed;

/**
 * Label-only entry; its row is recreated on each request.
 */
public final class TextEntry extends ScreenEntry {
    public TextEntry(final String s) {
        super(s);
    }

    @Override
    public final Widget2[] getItems() {
        return new Widget2[]{new TextFlow(this.getLabel(), this.getLayout())};
    }

    @Override
    public final void onItemEvent(final Widget2 item, final int n, final boolean b, final int n2, final int n3) {
        super.notifyChanged(false);
    }
}
