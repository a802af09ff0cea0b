package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical list of Component items with one selected entry, a top index plus pixel scroll offset,
 * group separators and a scrollbar. Most list changes hold lock.
 */
public class ScrollMenu extends BasePanel {
	/**
	 * Order here is display order. Index 0 and the last index get a single separator in span math,
	 * others get two.
	 */
	protected final Vector items;

	private final Object lock;

	private int topIndex;
	private int selected;
	/**
	 * Pixel shift of topIndex's item relative to the content top. It is normally zero or negative,
	 * meaning the top item is partly scrolled off.
	 */
	private int scrollOffset;
	private ScrollMenuListener listener;
	private int highlightStyle;

	// Drawing cursor frame
	private boolean drawCorners;

	private final PeriodicTask blinkTimer;

	/**
	 * With items the title follows the selection, so getSelectedItem must not return null here
	 * while selected is in range.
	 */
	protected String getOwnTitle() {
		if (items.size() == 0) {
			return super.getOwnTitle();
		} else {
			return getSelectedItem().toText();
		}
	}

	public ScrollMenu() {
		this(1);
	}

	public ScrollMenu(int style) {
		lock = new Object();
		items = new Vector();
		drawCorners = true;
		// Toggles drawCorners to blink the cursor frame after an item is activated.
		blinkTimer = new CursorBlinker(this, 100);
		// clear runs before highlightStyle is set, so the style is not yet final while clear's
		// suspend and resume run.
		clear();
		highlightStyle = style;
	}

	public ScrollMenu(String title) {
		this();
		setTitle(title);
	}

	public final void setHighlightStyle(int style) {
		highlightStyle = style;
	}

	public void setListener(ScrollMenuListener listener) {
		this.listener = listener;
	}

	public void addItem(Component item) {
		synchronized (lock) {
			items.addElement(item);
		}
		requestRepaint();
	}

	public final void insertItem(Component item, int pos) {
		synchronized (lock) {
			items.insertElementAt(item, pos);
			// An item inserted at or above the selection shifts it down, so the cursor stays on
			// its item.
			if (pos <= selected && items.size() > 1)
				selected++;
			adjustScroll(0);
			moveTo(0, false);
		}
		requestRepaint();
	}

	public final void removeItemAt(int pos) {
		suspend();
		synchronized (lock) {
			// Clamps selection to the last index that remains after the removal. With one item
			// this gives -1, and moveTo then resets it through the empty-list branch.
			selected = Math.min(items.size() - 2, selected);
			items.removeElementAt(pos);
		}
		adjustScroll(0);
		moveTo(0, false);
		resume();
	}

	public final void removeItem(Component item) {
		suspend();
		synchronized (lock) {
			if (!items.contains(item)) {
			} else {
				// Same clamp as removeItemAt, applied only when the item is present. An absent
				// item still re-runs moveTo.
				selected = Math.min(items.size() - 2, selected);
				items.removeElement(item);
			}
		}
		adjustScroll(0);
		moveTo(0, false);
		resume();
	}

	public final void paintContent(Graphics graphics) {
		int marginX = getMarginX();
		int x = marginX + getX();
		int top = getContentTop();
		int bottom = getContentBottom() + 1;
		paint(graphics, x, top, bottom);
		paintScrollbar(graphics, 0, 0);
	}

	/**
	 * Paints itself inside the clip rectangle starting from the given offset.
	 *
	 * @param g      Graphics context of Canvas
	 * @param offset horizontal offset to paint this ScrollMenu at
	 * @param top    topmost vertical position to draw at
	 * @param bottom bottommost vertical position to draw at
	 */
	public void paint(Graphics g, int offset, int top, int bottom) {
		int spaceSize;
		int x, y, w;
		int size = items.size();
		int preferredWidth;
		int separator_y;
		int paintableHeight;
		int deselectedSeparatorOffset;
		Object lastGroup = null;
		Object group;
		Component item;

		if (size == 0) {
			return;
		}

		// Separator half-height: 2 px between items when there is more than one, 0 for a single
		// item.
		spaceSize = (size > 1 ? 2 : 0);

		x = offset;
		y = top + scrollOffset;

		preferredWidth = getPreferredWidth();
		paintableHeight = getAvailableHeight();
		// Prevent drawing outside of clip rectangle
		super.pushClip(g);
		g.clipRect(x, top, preferredWidth,
				paintableHeight);

		w = x + preferredWidth;
		deselectedSeparatorOffset = spaceSize;
		// Reserves room for the separator above an item that is not the list's first.
		if (topIndex != 0)
			y += deselectedSeparatorOffset;
		for (int i = topIndex; i < size;) {
			item = getItem(i);
			group = item.getGroup();

			// Separate items of different groups
			if (group != lastGroup) {
				// A separator is two 1-px lines drawn just above the item, in the gap left by the
				// previous step.
				if (deselectedSeparatorOffset != 0) {
					g.setColor(BasePanel.getColor(10));
					separator_y = y - deselectedSeparatorOffset;
					g.drawLine(x, separator_y, w, separator_y);
					g.drawLine(x, separator_y - 1, w, separator_y - 1);
				}
			}

			// Designate the end of visible area
			if (y > bottom)
				break;

			if (i == selected)
				paintCursor(g, x, y, -1);
			paintItem(g, item, x, y, bottom);

			// Each step adds the item height plus two separators, e.g. a 20-px item gives 24.
			y += item.getHeight() + (deselectedSeparatorOffset << 1);

			lastGroup = group;
			i++;
		}

		// Restore clip rectangle
		super.popClip(g);
	}

	protected void paintItem(Graphics g, Component item, int x, int y, int bottom) {
		item.paint(g, x, y, bottom);
	}

	protected void paintScrollbar(Graphics g, int originX, int originY) {
		int scrollbarWidth = getScrollbarWidth();

		if (scrollbarWidth == 0) {
			return;
		}

		// Paint scrollbar
		g.setColor(getColor(3));

		// Horizontal  position of scrollbar
		int x0 = getWidth() + getX();
		x0 += originX;

		// Vertical extents of scrollbar
		int top = getContentTop() + originY;
		int bottom = getContentBottom() + originY;

		// Paintable height
		int preferredWidth = getAvailableHeight();

		// Offset where the scrollbar strip should be drawn horizontally
		int barOffset = x0 - scrollbarWidth;

		// Strip itself
		g.drawLine(barOffset, top, barOffset, bottom);
		barOffset += 2;
		x0--;

		// Top position of paint square
		int pos = 0;
		// Bottom position of the square
		int end = 0;
		int separatorSize;

		int size = items.size();
		int maxIndex = size - 1;

		if (size == 0) {
			return;
		}
		separatorSize = (maxIndex > 0 ? 2 : 0);

		// Total height of paintable items
		int totalHeight = -2 * separatorSize;
		// Scroll position
		int scrollPos = 0;

		// Precalculate total height of paintable
		// area inside the container
		for (int i = maxIndex; i >= 0; i--) {
			int elementSize;

			elementSize = getItem(i).getHeight() + (separatorSize << 1);
			totalHeight += elementSize;
			// Sum up the items from the top index downwards
			if (i >= topIndex) {
				scrollPos += elementSize;
				if (i == 0 || i == maxIndex) {
					// Outer items have only one separator, matching getItemSpan.
					scrollPos -= separatorSize;
				}
			}

		}
		// No bar is drawn when everything fits; the strip line above is still drawn.
		if (totalHeight <= preferredWidth)
			return;
		// Calculate scroll bar dimensions
		pos = totalHeight - scrollPos - scrollOffset;
		// Scaled to view height: e.g. view 100, total 400, hidden above 100 gives a thumb top of
		// 25 px.
		pos = preferredWidth * pos / totalHeight;
		pos += top;
		end = preferredWidth + totalHeight - scrollPos - scrollOffset;
		end = preferredWidth * end / totalHeight;
		// Clamped so rounding never draws the thumb past the strip bottom.
		end = Math.min(bottom, top + end);

		// Draw scrollbar square
		g.drawLine(barOffset + 1, pos, x0 - 2, pos);
		g.fillRect(barOffset, pos + 1, x0 - barOffset, end - pos - 1);
		g.drawLine(barOffset + 1, end, x0 - 2, end);
	}

	public int getPreferredWidth() {
		return getWidth() - 2 * getMarginX() - getScrollbarWidth();
	}

	protected void paintCursor(Graphics g, int x, int y, int w0) {
		if (highlightStyle == 0) {
			return;
		}

		Component item = getSelectedItem();
		x += item.getOffset();
		int w = item.getWidth();
		int h = item.getHeight();
		// A negative w0 means no centring; otherwise the cursor is centred in width w0.
		if (w0 >= 0) {
			x += (w0 - w) / 2;
		}

		g.setColor(getColor(1));
		g.fillRoundRect(x, y, w, h, 4, 4);

		// Redraws the frame four times, each clipped to a 4x4 corner, so only the rounded corners
		// show.
		if (drawCorners) {
			g.setColor(getColor(2));
			super.pushClip(g);
			g.clipRect(x, y, 4, 4);
			g.drawRoundRect(x, y, w - 1, h - 1, 4, 4);
			super.popClip(g);

			super.pushClip(g);
			g.clipRect(x + w - 4, y, 4, 4);
			g.drawRoundRect(x, y, w - 1, h - 1, 4, 4);
			super.popClip(g);

			super.pushClip(g);
			g.clipRect(x + w - 4, y + h - 4, 4, 4);
			g.drawRoundRect(x, y, w - 1, h - 1, 4, 4);
			super.popClip(g);

			super.pushClip(g);
			g.clipRect(x, y + h - 4, 4, 4);
			g.drawRoundRect(x, y, w - 1, h - 1, 4, 4);
			super.popClip(g);
		}
	}

	protected Component getItem(int index) {
		return (Component) items.elementAt(index);
	}

	/**
	 * Height plus separators. Index 0 and topmost, the caller's last index, get one separator and
	 * others get two, e.g. 20 + 4 = 24 or 20 + 2 = 22.
	 */
	private int getItemSpan(int index, int topmost, int separatorSize) {
		return getItem(index).getHeight()
				+ ((index != 0 && index != topmost) ? (separatorSize << 1)
				: separatorSize);
	}

	public final Component getSelectedItem() {
		// Out-of-range selection, including an empty list, yields null rather than an exception.
		try {
			return getItem(selected);
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	public int getSelectedIndex() {
		return selected;
	}

	public final void selectItem(Component item) {
		int i = items.indexOf(item);
		setSelectedIndex(i, true);
	}

	public final void selectIndex(int index) {
		setSelectedIndex(index, true);
	}

	public void setSelectedIndex(int index, boolean ensureVisibility) {
		applySelection(index, ensureVisibility);
	}

	private void applySelection(int index, boolean ensureVisibility) {
		// Clamps to [0, size-1]. On an empty list this gives 0, and scroll then resets state.
		selected = Math.max(0, Math.min(index, items.size() - 1));
		scroll(0, false, ensureVisibility);
	}

	public final int getTopIndex() {
		return topIndex;
	}

	public final void setTopIndex(int index) {
		topIndex = Math.max(0, Math.min(index, items.size() - 1));
		adjustScroll(0);
	}

	public void onKey(int keyCode, int actionIndex, int state) {
		// State 0 allows wrapping and enables activation.
		boolean wrap = (state == 0);
		if (actionIndex == 6) {
			moveTo(1, wrap);
		} else if (actionIndex == 1) {
			moveTo(-1, wrap);
		} else if (actionIndex == 2) {
			moveWithinItem(-1, wrap);
		} else if (actionIndex == 5) {
			moveWithinItem(1, wrap);
		} else if (actionIndex == 8 && wrap) {
			synchronized (lock) {
				int size = items.size();
				int maxIndex = size - 1;
				if (size == 0) {
				} else {
					Component item = getSelectedItem();

					int width = item.getWidth();
					int separatorSize = (maxIndex > 0 ? 2 : 0);

					int top = getContentTop();
					int y = top + scrollOffset;
					int x = getMarginX() + getX();

					// Calculate cursor position
					for (int j = topIndex; j < selected; j++) {
						// Sums spans from the top item down to the selection to find the cursor's
						// y. It does not change scrollOffset.
						y += getItemSpan(j, maxIndex, separatorSize);
					}
					x += item.getOffset();
					// A partly scrolled-off cursor is reported at the content top.
					y = Math.max(y, top);

					activateItem(item.getSelf(), selected, x + width / 2, y, false, false, x, y);
				}
			}
		} else if (keyCode == 49 || keyCode == 55) {
			if (keyCode == 49) {
				// Key 49 also resets the scroll so that the first item is fully shown.
				scrollOffset = 0;
				topIndex = 0;
			}

			// Jump to the first or last item
			applySelection((keyCode == 49 ? 0 : items.size() - 1), true);
		} else if (keyCode == 51 || keyCode == 57) {
			int dir = (keyCode == 51 ? 1 : -1);
			int step;
			int preTopIndex = topIndex;

			step = getAvailableHeight();
			// Pages by one view height plus 1 px, with the direction taken from the key.
			adjustScroll(dir * (step + 1));
			// Move selection only if top index actually changed
			if (topIndex != preTopIndex) {
				selected = topIndex;
				scrollOffset = 0;
			}
			moveTo(0, false);
		}
		if (listener != null) {
			listener.onKey(this, keyCode, actionIndex, state);
		}
	}

	public void onPointerPressed(PointerEvent event) {
		handleCommandTouch(event, false);
	}

	public final void onPointerDragged(PointerEvent event) {
		handleCommandTouch(event, true);
	}

	private void handleCommandTouch(PointerEvent event, boolean keepSelection) {
		// Synchronize access to list contents,
		// so it won't be cleaned while we are
		// iterating it
		synchronized (lock) {
			Component item;

			int size = items.size();
			int maxIndex = size - 1;

			if (size == 0) {
				return;
			}

			// Separator size
			int separatorSize = (maxIndex > 0 ? 2 : 0);
			int bottom = getContentBottom();
			int y0 = getContentTop() + scrollOffset;
			int x0 = getMarginX() + getX();

			for (int j = topIndex; j < size; j++) {
				// Iterate element heights
				if (y0 >= bottom)
					break;
				item = getItem(j);
				if (item == null) {
					return;
				}

				int y1 = y0 + item.getHeight() + (separatorSize << 1);
				if (j == 0 || j == maxIndex) {
					y1 -= separatorSize;
				}
				if (event.y >= y0 && event.y <= y1) {
					selectAt(j, event, x0, y0, keepSelection);
					break;
				}
				y0 = y1;
			}
		}
	}

	public void onPointerReleased(PointerEvent event) {
		int size = items.size();
		if (size == 0) {
			return;
		}

		// Dragging scrolls by the pointer's total y movement since its origin.
		int delta = event.y - event.origin.y;
		adjustScroll(delta);
		requestRepaint();
	}

	protected void selectAt(int index, PointerEvent event, int x0, int y0, boolean keepSelection) {
		boolean selected_item = (selected == index);
		Component item = getItem(index);

		if (item instanceof CellGroup) {
			CellGroup cellGroup;
			int subIndex;

			cellGroup = (CellGroup) item;
			subIndex = cellGroup.selectAt(event.x - x0);

			if (subIndex < 0) {
				return;
			}
			// A cell group counts as already selected only when a cell other than 0 was hit.
			selected_item &= (subIndex != 0);
			item = cellGroup.getSelf();

			x0 += cellGroup.getOffset();
		}

		x0 += item.getOffset();

		selected = index;
		// Activation needs a second tap on the selected item, or a drag.
		if (selected_item || keepSelection) {
			activateItem(item, index, event.x, event.y, true, keepSelection, x0, y0);
		}

		requestRepaint();
	}

	protected void moveTo(int direction, boolean wrap) {
		scroll(direction, wrap, false);
	}

	private void scroll(int direction, boolean wrap, boolean ensureVisibility) {
		scrollBy(direction, 0, wrap, ensureVisibility);
	}

	private void scrollBy(int selectionDirection, int cellDirection, boolean wrap, boolean ensureVisibility) {
		int i2;
		int nextTopIndex;

		// New scroll offset
		int visibleFrom;

		// Height left in the view below the scroll offset
		int visibleTo;

		int itemSpan;
		int size = items.size();
		int separatorSize;
		int preferredWidth;

		// Return immediately if there are no items in list
		if (size == 0) {
			selected = 0;
			topIndex = 0;
			scrollOffset = 0;
			requestRepaint();
			return;
		}

		// Updates separator size
		int maxIndex = size - 1;
		separatorSize = (maxIndex > 0 ? 2 : 0);
		preferredWidth = getAvailableHeight();
		visibleTo = preferredWidth - scrollOffset;
		visibleFrom = scrollOffset;

		// Update top index, if needed
		nextTopIndex = topIndex;

		itemSpan = getItemSpan(selected, maxIndex, separatorSize);

		// Selection exceeds the visibility slot
		if ((selectionDirection == 1 && itemSpan > visibleTo)
				|| (selectionDirection == -1 && itemSpan >= visibleTo)) {
			int preferredScroll;

			// Scrolls 20 px within a tall item instead of changing selection.
			preferredScroll = visibleFrom - selectionDirection * 20;

			if (preferredScroll < 20
					|| (!wrap && (selected == 0 || selected == maxIndex))) {
				// Scroll within the selected item only
				scrollOffset = Math.max(preferredWidth - itemSpan,
						Math.min(0, preferredScroll));
				requestRepaint();
				return;
			} else {
				visibleFrom = scrollOffset;
			}

		}

		// Select item
		i2 = selected + selectionDirection;

		if (i2 >= size) {
			i2 = maxIndex;

			// Wrap to the first item
			if (wrap) {
				i2 = 0;
				visibleFrom = 0;
				nextTopIndex = 0;
			}
		} else if (i2 < 0 || i2 > topIndex || size <= 1
				|| (selectionDirection == 0 && !ensureVisibility)) {
			if (i2 < 0) {
				// Wrap to the last item
				i2 = wrap ? maxIndex : 0;
			}

			// Find the top index that keeps the
			// selected item at least partially visible
			for (int i = i2; i >= topIndex; i--) {
				itemSpan = getItemSpan(i, maxIndex, separatorSize);

				if ((visibleTo -= itemSpan) <= 0) {
					if (selectionDirection == 0 && !ensureVisibility) {
						break;
					}

					visibleFrom = (i == i2 && selectionDirection >= 0) ? 0
							: visibleTo + scrollOffset;
					nextTopIndex = i;

					// Advances the top index past items scrolled wholly above the view.
					while (-visibleFrom >= itemSpan) {
						if (++nextTopIndex == i2 && selectionDirection >= 0) {
							visibleFrom = 0;
						} else {
							visibleFrom += itemSpan;
						}
						itemSpan = getItemSpan(nextTopIndex, maxIndex,
								separatorSize);
					}
					break;
				}
			}
		} else {
			// The selection moved above the top index
			nextTopIndex = i2;
			// An item taller than the view is aligned bottom to bottom; otherwise its top sits at
			// the view top.
			visibleFrom = Math.min(0, preferredWidth
					- getItemSpan(i2, maxIndex, separatorSize));
		}

		// Fill the free space left at the bottom of the view
		if (selectionDirection == 0 && visibleTo > 0) {
			int bump = 0;

			if (visibleFrom != 0) {
				// The loop body is empty; the condition consumes the space left below the
				// selection.
				for (bump = i2 + 1; bump < size
						&& (visibleTo -= getItemSpan(bump, maxIndex,
						separatorSize)) > 0; bump++) {
				}

				if (visibleTo > 0) {
					// Scroll it downwards visibleTo pixels
					visibleFrom = Math.min(0, visibleFrom + visibleTo);
				}
			} else if (nextTopIndex == i2 && ensureVisibility) {
				// Scroll selection & topIndex
				while (visibleTo > 0 && nextTopIndex > 0) {
					visibleTo -= getItemSpan(--nextTopIndex, maxIndex,
							separatorSize);
				}
			}
		}

		if (i2 != selected) {
			// If old selection and new selection differ,
			// then search for any pre-selected
			// cell groups and perform required
			// action on them

			Component lastItem;
			Component item;

			lastItem = getItem(selected);
			item = getItem(i2);

			if (item instanceof CellGroup) {
				if (cellDirection != 0) {
					// Perform scroll within the group
					((CellGroup) item).moveSelection(cellDirection);
				} else if (lastItem instanceof CellGroup) {
					((CellGroup) item).syncSelected((CellGroup) lastItem);
				}
			}
		}

		// All three fields are committed together at the end.
		this.topIndex = nextTopIndex;
		this.scrollOffset = visibleFrom;
		selected = i2;
		requestRepaint();
	}

	protected void moveWithinItem(int dir, boolean wrap) {
		Component item = getSelectedItem();

		if (item instanceof CellGroup) {
			CellGroup cellGroup;
			int newX;

			cellGroup = (CellGroup) item;
			newX = cellGroup.getSelectedIndex() + dir;
			int nCells = cellGroup.getCount();
			// Leaving a cell group at an edge moves to the neighbouring row.
			if (newX < 0) {
				scrollBy(-1, 1, wrap, false);
				return;
			}

			if (newX >= nCells) {
				scrollBy(1, -1, wrap, false);
				return;
			}

			cellGroup.setSelectedIndex(newX);

			requestRepaint();
			return;
		}
	}

	private void activateItem(Component item, int index, int px, int py, boolean save,
									 boolean action, int x0, int y0) {
		// Containers expand or collapse in place; their children are inserted right after the
		// container, or removed.
		if (item instanceof ItemContainer) {
			ItemContainer it;
			Component[] elements;

			it = (ItemContainer) item;
			elements = it.getItems();

			if (it.isActive()) {
				it.breakLine(false);

				for (int i = elements.length - 1; i >= 0; i--) {
					// These list changes are not made under lock.
					items.removeElement(elements[i]);
				}
			} else {
				it.breakLine(true);

				int pos = items.indexOf(it) + 1;

				for (int i = elements.length - 1; i >= 0; i--) {
					items.insertElementAt(elements[i], pos);
				}
			}
			// Refresh scrolled position
			scroll(0, false, true);
			requestRepaint();
		} else if (listener != null) {
			// Restarts the blink, so the six-step count starts again.
			blinkTimer.reset();
			TaskScheduler.schedule(blinkTimer);

			if (action) {
				listener.onItemSelected(this, item, px, py);
			} else {
				listener.onItemActivated(this, item, index,
						save, px, py, x0, y0);
			}
		}
	}

	public final int getItemCount() {
		return items.size();
	}

	private void adjustScroll(int delta) {
		int size;
		int maxIndex;

		size = items.size();
		maxIndex = size - 1;

		// Return immediately if there are no
		// items in list
		if (size == 0) {
			return;
		}

		int bottom;
		int dy;
		int i;
		int bestTopIndex;
		int raisedScroll;

		int separatorSize;
		int y;
		int contentHeight;

		// Works on local copies and stores them only at the end. A removal can leave the top index
		// past the last item, so it is clamped to it first.
		int topIndex = Math.min(this.topIndex, maxIndex);
		int scrollOffset = this.scrollOffset;

		// Update separator size
		separatorSize = (maxIndex > 0 ? 2 : 0);
		scrollOffset += delta;

		if (delta > 0) {
			// Scrolling down pulls earlier items in until the offset is no longer positive, or
			// until the top index drops below zero.
			while (scrollOffset > 0 && --topIndex >= 0) {
				scrollOffset -= getItemSpan(topIndex, maxIndex, separatorSize);
			}
		} else {
			int span = getItemSpan(topIndex, maxIndex, separatorSize);
			while (-scrollOffset > span && topIndex < maxIndex) {
				scrollOffset += span;
				topIndex++;
				span = getItemSpan(topIndex, maxIndex, separatorSize);
			}

		}

		// A negative top index means the top was overshot, so the view snaps to the start.
		if (topIndex >= 0) {
			contentHeight = 0;
			bestTopIndex = 0;

			int preferredHeight = getAvailableHeight();
			y = getContentTop();

			bottom = y + preferredHeight;
			raisedScroll = 0;


			// The following iterates over the items
			// adding its span to the contentHeight and
			// finding the maximal index at which it would
			// fit

			for (i = maxIndex; i >= 0; i--) {
				dy = getItemSpan(i, maxIndex, separatorSize);
				// Tally current span of item
				contentHeight += dy;

				bottom -= dy;
				if (bottom <= y) {
					// More elements than the container's height
					if (bestTopIndex <= i) {
						bestTopIndex = i;
						raisedScroll = bottom - y;
					}
				}

				if (contentHeight >= preferredHeight) {
					break;
				}
			}

			if (contentHeight < preferredHeight) {
				// The menu's content fits
				// the menu view
				topIndex = 0;
				scrollOffset = 0;
			} else {
				// Do not scroll beyond the last
				// fitting top index

				if (topIndex > bestTopIndex) {
					topIndex = bestTopIndex;
					scrollOffset = raisedScroll;
				} else if (topIndex == bestTopIndex && raisedScroll > scrollOffset) {
					// Just align without changing element
					scrollOffset = raisedScroll;
				}
			}
		} else {
			topIndex = 0;
			scrollOffset = 0;
		}
		this.topIndex = topIndex;
		this.scrollOffset = scrollOffset;
	}

	public void invalidate() {
		suspend();
		resizeItems(getPreferredWidth());
		resume();
	}

	protected final void resizeItems(int maxItemWidth) {
		synchronized (lock) {
			int size = items.size();

			// Actualize all items
			for (int i = size - 1; i >= 0; i--) {
				// Items are resized before the scroll is recomputed, because the spans depend on
				// item heights.
				getItem(i).onStateChange(maxItemWidth);
			}

			if (size > 0) {
				adjustScroll(0);
				moveTo(0, false);
			} else {
				selected = 0;
				topIndex = 0;
				scrollOffset = 0;
			}
		}
	}

	public void reflow() {
		moveTo(0, false);
	}

	public final void scrollToSelection() {
		scroll(0, false, true);
	}

	public final void clear() {
		suspend();
		synchronized (lock) {
			topIndex = 0;
			selected = 0;
			scrollOffset = 0;
			items.removeAllElements();
		}
		resume();
	}

	protected int getMarginX() {
		return 2;
	}

	protected int getScrollbarWidth() {
		return 8;
	}

	static boolean setDrawCorners(ScrollMenu menu, boolean drawCorners) {
		menu.drawCorners = drawCorners;
		return drawCorners;
	}

	static boolean isDrawCorners(ScrollMenu menu) {
		return menu.drawCorners;
	}
}
