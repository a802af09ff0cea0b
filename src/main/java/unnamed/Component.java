package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.ObjectHolder;

/**
 * Base of every drawable item and panel: lays itself out for a width, paints at a position, and
 * carries a user value, a group, a parent widget and change listeners.
 */
public abstract class Component extends ObjectHolder {
	private Object group;
	private Component parent;
	private StringSource source;
	private Vector listeners;
	private Vector clips;

	/** Paints at x, y; nothing below bottom needs to be drawn. */
	public abstract void paint(Graphics g, int x, int y, int bottom);

	public abstract int getWidth();

	public abstract int getHeight();

	/** Plain text of the widget. */
	protected abstract String getOwnTitle();

	/** Lays the widget out again for the given maximum width. */
	public void onStateChange(int maxWidth) {
	}

	/** X offset of the visible or selected part. */
	public int getOffset() {
		return 0;
	}

	/** The widget that stands for this one, e.g. the selected cell of a row. */
	public Component getSelf() {
		return this;
	}

	/** Plain text: the source's text when one is set, else the widget's own. */
	public final String toText() {
		return source != null ? source.toText() : getOwnTitle();
	}

	public final void setSource(StringSource source) {
		this.source = source;
	}

	public final Object getGroup() {
		return group;
	}

	public final void setGroup(Object group) {
		this.group = group;
	}

	public final Component getParent() {
		return parent;
	}

	public final void setParent(Component parent) {
		this.parent = parent;
	}

	public final synchronized void addListener(ChangeListener listener) {
		if (listeners == null) {
			listeners = new Vector();
		}
		// A listener already in the list is not added again, so it gets one call per change.
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public final synchronized void removeListener(ChangeListener listener) {
		if (listeners != null) {
			listeners.removeElement(listener);
		}
	}

	/** Tells every listener that this widget changed; listeners may remove themselves meanwhile. */
	protected final void notifyListeners() {
		final Object[] copy;
		synchronized (this) {
			if (listeners == null) {
				return;
			}
			// The copy is made under the lock and the calls happen outside it, so a listener can
			// add or remove listeners without upsetting the iteration.
			copy = new Object[listeners.size()];
			listeners.copyInto(copy);
		}
		for (int i = 0; i < copy.length; i++) {
			((ChangeListener) copy[i]).changed(this);
		}
	}

	/** Saves the clip rectangle; each call is paired with popClip. */
	protected final void pushClip(Graphics g) {
		if (clips == null) {
			clips = new Vector();
		}
		// Stored as x, y, width, height; nested pushes are undone in reverse order.
		clips.addElement(new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
	}

	/** Restores the clip rectangle saved by the matching pushClip. */
	protected final void popClip(Graphics g) {
		// Must follow a pushClip on this component; with no saved rectangle, clips is null or
		// empty and this throws.
		final int[] c = (int[]) clips.lastElement();
		clips.removeElementAt(clips.size() - 1);
		g.setClip(c[0], c[1], c[2], c[3]);
	}
}
