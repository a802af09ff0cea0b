/*
 * Builds the app's main list of entries and a smaller pop-up quick menu, and sends picks from
 * both, and from their submenus, to handleItemAction. The main list is a class-wide pair of
 * vectors. The static initializer seeds them with fixed entries, and the constructor extends them
 * from the stored quick_access and menu_positions records with user shortcuts and with widgets
 * created by class name. addItem, removeItem and moveSelectedItem change the vectors under the
 * storedItems lock, post save tasks to Mystiq's task thread and redraw the list. Widgets call back
 * through the WidgetListener methods to redraw their entries, show their own panels or be
 * synchronized against a given set.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import miq.widgets.Widget;
import miq.widgets.WidgetListener;

import unnamed.ChangeListener;
import unnamed.PanelCommandListener;
import unnamed.PanelCommand;
import unnamed.CountItem;
import unnamed.Dialog;
import unnamed.Audio;
import unnamed.Component;
import unnamed.ScreenCanvas;
import unnamed.DisplayManager;
import unnamed.AsyncImageItem;
import unnamed.TextFlow;
import unnamed.Screen;
import unnamed.Log;
import unnamed.VkUploader;
import unnamed.User;
import unnamed.AudioAlbumsScreen;
import unnamed.PlaylistPlayer;
import unnamed.PlaylistMenu;
import unnamed.LongPoll;
import unnamed.DocsScreen;
import unnamed.UserListScreen;
import unnamed.MessageListScreen;
import unnamed.Poster;
import unnamed.NotesScreen;
import unnamed.PhotoListScreen;
import unnamed.ProfileInfoForm;
import unnamed.WallScreen;
import unnamed.CachedListRequest;
import unnamed.NewsfeedRequest;
import unnamed.PairListRequest;
import unnamed.NewsRequest;
import unnamed.ScrollMenu;
import unnamed.ScrollMenuListener;
import unnamed.ScrollPane;
import unnamed.LockScreen;
import unnamed.ScrollableCanvas;
import unnamed.BasePanel;
import unnamed.SimpleItemList;
import unnamed.ImageFrame;
import unnamed.TextInputDialog;
import unnamed.HttpFetcher;
import unnamed.Storage;

/**
 * Main menu built from the shared storedItems list (storage order, the order persisted as quick_access)
 * and orderedItems (the on-screen order, persisted as menu_positions); both always hold the same
 * items and are changed together under the storedItems lock.
 */
public final class MainMenu extends SimpleItemList implements ChangeListener, PanelCommandListener, WidgetListener {
	/**
	 * Shared instances: the same objects appear in both the main list and the quick menu from
	 * buildMenu, and handleItemAction reads their counter values when building submenus, so one
	 * counter update shows in every place.
	 */
	public static final CountItem feedItem = new CountItem(Icons.mainIcon.getTile(0), Localization.getString(17), 0);
	public static final CountItem friendsItem = new CountItem(Icons.mainIcon.getTile(2), Localization.getString(23), 2);
	public static final CountItem messagesItem = new CountItem(Icons.mainIcon.getTile(3), Localization.getString(22), 3);
	public static final CountItem profileItem = new CountItem(Icons.messIcon.getTile(4), Localization.getString(21), 6);
	private static final Vector storedItems = new Vector();
	private static final Vector orderedItems;
	/**
	 * The current player, if any. While it is set, buildMenu offers the player entry and
	 * handleItemAction brings it back instead of opening a new one.
	 */
	private static PlaylistPlayer playerPanel;
	/**
	 * The panel last returned by buildMenu. handleItemAction lets its entries act even without a
	 * ready session.
	 */
	private static BasePanel cachedMenu;
	/**
	 * One listener shared by the main list, the quick menu and every submenu dialog, so picks from
	 * all of them end up in handleItemAction.
	 */
	private static final ScrollMenuListener menuListener;

	static {
		// Fixed entries in storage order. Each third constructor argument matches a case in
		// handleItemAction's switch, for example 6 here and 0 for the next entry.
		storedItems.addElement(profileItem);
		storedItems.addElement(feedItem);
		storedItems.addElement(new CountItem(Icons.mainIcon.getTile(1), Localization.getString(15), 1));
		storedItems.addElement(friendsItem);
		storedItems.addElement(messagesItem);
		storedItems.addElement(new CountItem(Icons.mainIcon.getTile(5), Localization.getString(97), 11));
		storedItems.addElement(new CountItem(Icons.mainIcon.getTile(6), Localization.getString(114), 14));
		storedItems.addElement(new CountItem(Icons.mainIcon.getTile(7), Localization.getString(165), 17));
		storedItems.addElement(new CountItem(Icons.mainIcon.getTile(4), Localization.getString(24), 4));
		storedItems.addElement(new CountItem(Icons.eventIcon.getTile(0), Localization.getString(30), 19));
		storedItems.addElement(new CountItem(Icons.mainIcon.getTile(8), Localization.getString(170), 18));
		int size = storedItems.size();
		orderedItems = new Vector(size);
		// setSize fills the vector with nulls so that setElementAt can write every index in the
		// loop below.
		orderedItems.setSize(size);

		// orderedItems starts as an exact copy of storedItems; any later reordering only swaps elements
		// of orderedItems.
		for(int i = size - 1; i >= 0; --i) {
			orderedItems.setElementAt(storedItems.elementAt(i), i);
		}

		menuListener = new MenuActionListener();
	}

	/**
	 * Returns the quick menu. If the menu made last time is still on screen, it is returned as is;
	 * otherwise a new one is built and cached. asDialog picks a Dialog placed at x,y, and
	 * otherwise a ScrollPane is built, for which x and y are not used.
	 */
	public static BasePanel buildMenu(boolean asDialog, int x, int y) {
		if(DisplayManager.isShowing(cachedMenu)) {
			return cachedMenu;
		} else {
			Vector entries;
			(entries = new Vector()).addElement(new CountItem(Icons.miscIcon.getTile(21), Localization.getString(76), 8));
			entries.addElement(new CountItem(Icons.miscIcon.getTile(23), Localization.getString(86), 9));
			entries.addElement(new CountItem(Icons.miscIcon.getTile(26), Localization.getString(108), 12));
			// The player, profile, feed and friends entries need a ready session. Without one,
			// only the session-free entries are listed.
			if(Mystiq.getVK().isSessionReady()) {
				// The player entry appears while a player panel exists or a non-empty playlist is
				// stored.
				if(playerPanel != null || !WidgetOptions.isEmptyValue(Storage.read("playlist"))) {
					entries.addElement(new CountItem(Icons.miscIcon.getTile(24), Localization.getString(89), 10));
				}

				entries.addElement(profileItem);
				entries.addElement(feedItem);
				entries.addElement(friendsItem);
			}

			entries.addElement(new CountItem(Icons.miscIcon.getTile(27), Localization.getString(140), 16));
			entries.addElement(new CountItem(Icons.miscIcon.getTile(6), Localization.getString(46), 13));
			entries.addElement(new CountItem(Icons.miscIcon.getTile(11), Localization.getString(47), 7));
			entries.addElement(new CountItem(Icons.miscIcon.getTile(10), Localization.getString(48), 15));
			BasePanel menu;
			if(asDialog) {
				int size = entries.size();
				Dialog dialog = new Dialog(x, y);

				for(int i = 0; i < size; ++i) {
					dialog.addItem((Component)entries.elementAt(i));
				}

				dialog.setListener(menuListener);
				menu = dialog;
			} else {
				Component[] items = new Component[entries.size()];
				entries.copyInto(items);
				ScrollPane pane;
				(pane = new ScrollPane(items)).setListener(menuListener);
				menu = pane;
			}

			cachedMenu = menu;
			return menu;
		}
	}

	/**
	 * Also hides BasePanel slot 3 while a player is set, and shows it again when null is passed.
	 */
	public static void setPlayerPanel(PlaylistPlayer player) {
		playerPanel = player;
		BasePanel.setSlotHidden(3, playerPanel != null);
	}

	public static PlaylistPlayer getPlayerPanel() {
		return playerPanel;
	}

	/**
	 * Both vectors change together under the lock so they keep the same items. Both saves are
	 * posted, and the list is redrawn after the lock is released.
	 */
	private static void addItem(CountItem item) {
		synchronized(storedItems) {
			storedItems.addElement(item);
			orderedItems.addElement(item);
			saveQuickAccess();
			saveMenuPositions();
		}

		refreshMenu();
	}

	public static void addMenuEntry(User user) {
		addItem(user.createNameLabel());
	}

	/**
	 * Matches with Vector.contains against a newly built label, so the result depends on how
	 * CountItem equality compares two labels for the same user.
	 */
	public static boolean containsEntry(User user) {
		return storedItems.contains(user.createNameLabel());
	}

	/**
	 * Removes by equals-based matching, so removeMenuEntry finds an entry only if a fresh label
	 * equals the stored one. Both lists shrink together and both records are saved again.
	 */
	private static void removeItem(CountItem item) {
		synchronized(storedItems) {
			storedItems.removeElement(item);
			orderedItems.removeElement(item);
			saveQuickAccess();
			saveMenuPositions();
		}

		refreshMenu();
	}

	public static void removeMenuEntry(User user) {
		removeItem(user.createNameLabel());
	}

	/**
	 * Returns the users behind user entries, in storage order. Other entries and widgets are
	 * skipped, and an empty array comes back when there are no users.
	 */
	public static User[] getEntries() {
		synchronized(storedItems) {
			int size = storedItems.size();
			Vector users = new Vector(size);

			for(int i = 0; i < size; ++i) {
				Object value;
				if((value = ((CountItem)storedItems.elementAt(i)).getValue()) instanceof User) {
					users.addElement(value);
				}
			}

			User[] result = new User[users.size()];
			users.copyInto(result);
			return result;
		}
	}

	/**
	 * Runs the save later on Mystiq's task thread. The task takes the same lock before reading the
	 * list.
	 */
	private static void saveQuickAccess() {
		SaveQuickAccessTask task = new SaveQuickAccessTask();
		Mystiq.getTaskThread().post(task);
	}

	/**
	 * Posts a MenuPositionsSaver task on the same thread. It is posted after every add, remove or
	 * move.
	 */
	private static void saveMenuPositions() {
		MenuPositionsSaver task = new MenuPositionsSaver();
		Mystiq.getTaskThread().post(task);
	}

	/**
	 * With null text, getStatus is called with a StatusCallback that wraps the handler. Otherwise
	 * the input dialog opens at once, prefilled with the text.
	 */
	private static void editStatus(String text) {
		PostCommandHandler handler = new PostCommandHandler();
		if(text == null) {
			StatusCallback callback = new StatusCallback(handler);
			Mystiq.getVK().getStatus(callback);
		} else {
			TextInputDialog.show(140, 0, text, handler, null, false);
		}
	}

	/**
	 * Swaps the selected entry with the one offset places away, in orderedItems only, so storage
	 * order and quick_access stay as they are and only menu positions are saved. Example: selected
	 * 2 with offset -1 swaps entries 2 and 1 and selects 1. Selected 0 with offset -1 gives target
	 * -1 and returns with nothing changed.
	 */
	private void moveSelectedItem(int offset) {
		int target;
		synchronized(storedItems) {
			int selected = this.getSelectedIndex();
			target = selected + offset;
			if(target >= 0 && target < orderedItems.size()) {
				Object current = orderedItems.elementAt(selected);
				Object other = orderedItems.elementAt(target);
				orderedItems.setElementAt(current, target);
				orderedItems.setElementAt(other, selected);
			} else {
				return;
			}
		}

		// Selecting the target before refreshMenu, which keeps the current index, leaves the moved
		// entry selected.
		this.invalidate();
		this.setSelectedIndex(target, true);
		refreshMenu();
		this.reflow();
		saveMenuPositions();
	}

	/**
	 * Works on Mystiq's main menu rather than on an instance, so the static add and remove paths
	 * can redraw it. The selection is kept by index, not by entry, so after an entry above it is
	 * added or removed a different entry may be selected.
	 */
	private static void refreshMenu() {
		MainMenu mainMenu = Mystiq.getMainMenu();
		int selected = mainMenu.getSelectedIndex();
		mainMenu.invalidate();
		mainMenu.setItems(getOrderedItemsArray());
		mainMenu.setSelectedIndex(selected, true);
		mainMenu.reflow();
	}

	/**
	 * Builds a fresh array each time, so setItems never gets the vector's own storage.
	 */
	private static Component[] getOrderedItemsArray() {
		Component[] items = new Component[orderedItems.size()];
		orderedItems.copyInto(items);
		return items;
	}

	/**
	 * Appends the saved user and widget entries, applies the saved positions, then creates the
	 * widgets. Any failure while reading is printed and keeps the entries read up to that point.
	 */
	public MainMenu() {
		// Class names are collected while reading so that the widgets can be created after the
		// positions are applied.
		Vector widgetClassNames = new Vector();

		try {
			byte[] data;
			if((data = Storage.read("quick_access")) != null) {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
				DataInputStream dataStream = new DataInputStream(byteStream);

				// Each record is a 0 followed by a user or a 1 followed by a widget class name; reading stops at the end of the data
				try {
					while(true) {
						CountItem item;
						if(dataStream.readByte() == 0) {
							// The user is read from the byte stream directly. DataInputStream does
							// not buffer, so the next type byte is read right after the user's
							// data.
							item = (new User(byteStream)).createNameLabel();
						} else {
							String className;
							widgetClassNames.addElement(className = dataStream.readUTF());
							(item = new CountItem(Icons.mainIcon.getTile(9), className, 0)).setValue(className);
							item.addListener(this);
						}

						storedItems.addElement(item);
						orderedItems.addElement(item);
					}
				} catch (IOException e) {
					// The read loop ends only through an IOException, normally the end of the
					// data, so the streams are closed here.
					WidgetOptions.closeQuietly(dataStream);
					WidgetOptions.closeQuietly(byteStream);
				}
			}

			if((data = Storage.read("menu_positions")) != null) {
				int index = 0;
				ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
				DataInputStream dataStream = new DataInputStream(byteStream);

				// Each int is the display position of the item at the same index in storedItems, e.g.
				// positions 1,0 for two items swap the first two; a position outside the list
				// throws and is caught by the outer handler, leaving the order part-applied.
				try {
					while(true) {
						int position = dataStream.readInt();
						orderedItems.setElementAt(storedItems.elementAt(index++), position);
					}
				} catch (IOException e) {
					WidgetOptions.closeQuietly(dataStream);
					WidgetOptions.closeQuietly(byteStream);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			ImageFrame defaultIcon = Icons.mainIcon.getTile(9);

			// For each saved class name, the placeholder entry is found and the widget is created
			// with its no-argument constructor. The widget is then given its icon and label,
			// registered, has its options loaded and is started. Any exception drops the entry
			// from both lists.
			for(int i = widgetClassNames.size() - 1; i >= 0; --i) {
				String className;
				CountItem item = findItem(className = (String)widgetClassNames.elementAt(i));

				try {
					Widget widget = (Widget)Class.forName(className).newInstance();
					item.setValue(widget);
					item.setIcon(ImageFrame.imageOr(widget.getIcon(null), defaultIcon));
					item.setText(widget.getLabel(null));
					widget.setListener(this);
					(new WidgetOptions(widget)).loadOptions();
					widget.startWidget();
				} catch (Exception e) {
					storedItems.removeElement(item);
					orderedItems.removeElement(item);
				}
			}

			// Both records are saved again so that they drop any widgets that could not be
			// created.
			saveQuickAccess();
			saveMenuPositions();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// PREVIOUS and NEXT move the selected entry, and BACK leaves for the start menu, as
		// handled in onCommand.
		this.setCommand(PanelCommand.PREVIOUS, 1);
		this.setCommand(PanelCommand.NEXT, 3);
		this.setCommand(PanelCommand.BACK, 2);
		this.setTitle(Localization.getString(54));
		this.setItems(getOrderedItemsArray());
		this.setListener(menuListener);
		this.setCommandListener(this);
	}

	/**
	 * BACK shows a new StartMenu, and PREVIOUS and NEXT move the selected entry one place up or
	 * down. Other commands are ignored.
	 */
	public final void onCommand(BasePanel panel, PanelCommand command) {
		if(command == PanelCommand.BACK) {
			DisplayManager.show(new StartMenu());
		} else {
			if(command == PanelCommand.PREVIOUS) {
				this.moveSelectedItem(-1);
			} else if(command == PanelCommand.NEXT) {
				this.moveSelectedItem(1);
			}

		}
	}

	/**
	 * Returns the last entry in storage order whose value equals the class name, or null if there
	 * is none. It can match widget entries only before their widget is created, while the value is
	 * still the class name string.
	 */
	private static CountItem findItem(String className) {
		CountItem item;
		synchronized(storedItems) {
			int i = storedItems.size() - 1;

			while(true) {
				if(i >= 0) {
					if(!className.equals((item = (CountItem)storedItems.elementAt(i)).getValue())) {
						--i;
						continue;
					}
					break;
				}

				item = null;
				break;
			}
		}

		return item;
	}

	/**
	 * In the shown code this listener is added only to widget entries. For those, the list is
	 * reflowed and repainted, and other items are ignored.
	 */
	public final void changed(Component item) {
		if(item.getValue() instanceof Widget) {
			this.reflow();
			this.requestRepaint();
		}

	}

	/**
	 * Finds the entry holding this widget and refreshes what isDynamic marks: bit 1 refreshes the
	 * icon and bit 2 the label. For example, 3 updates both and 2 only the text. A value of 0, a
	 * widget with no entry or a null widget changes nothing.
	 */
	public final void wgtUpdateWidget(Widget widget) {
		if(widget != null) {
			CountItem item = null;
			synchronized(storedItems) {
				int i = storedItems.size() - 1;

				while(true) {
					if(i >= 0) {
						if(!widget.equals((item = (CountItem)storedItems.elementAt(i)).getValue())) {
							--i;
							continue;
						}
					} else {
						item = null;
					}
					break;
				}
			}

			if(item != null) {
				int dynamic;
				if((dynamic = widget.isDynamic()) == 0) {
					return;
				}

				if((dynamic & 1) != 0) {
					item.setIcon(ImageFrame.imageOr(widget.getIcon(Localization.detectLocale()), Icons.mainIcon.getTile(9)));
				}

				if((dynamic & 2) != 0) {
					item.setText(widget.getLabel(Localization.detectLocale()));
				}

				this.reflow();
			}

		}
	}

	/**
	 * Makes the widget entries match the given vector. Entries whose value is in the vector stay
	 * and are taken out of it. Widget entries not in it are destroyed and removed. What is left in
	 * the vector is added as new entries and started, and the caller's vector is changed along the
	 * way.
	 */
	public final void syncWidgets(Vector widgets) {
		Vector removed = new Vector();
		synchronized(storedItems) {
			for(int i = storedItems.size() - 1; i >= 0; --i) {
				CountItem item;
				Object value = (item = (CountItem)storedItems.elementAt(i)).getValue();
				if(widgets.contains(value)) {
					widgets.removeElement(value);
				} else if(value instanceof Widget) {
					removed.addElement(item);
					((Widget)value).destroyWidget();
				}
			}
		}

		// Removals happen outside the lock, after the scan. Each removeItem call saves and redraws
		// on its own.
		for(int i = removed.size() - 1; i >= 0; --i) {
			removeItem((CountItem)removed.elementAt(i));
		}

		for(int i = widgets.size() - 1; i >= 0; --i) {
			Widget widget = (Widget)widgets.elementAt(i);
			// maps the widget's text alignment to the item's layout flag
			int alignment;
			switch(widget.getTextAligment()) {
			case 0:
				alignment = 8;
				break;
			case 1:
				alignment = 1;
				break;
			case 2:
				alignment = 2;
				break;
			default:
				alignment = 8;
			}

			CountItem item;
			(item = new CountItem(ImageFrame.imageOr(widget.getIcon(Localization.detectLocale()), Icons.mainIcon.getTile(9)), widget.getLabel(Localization.detectLocale()), alignment, 0)).setValue(widget);
			item.addListener(this);
			addItem(item);
			widget.setListener(this);
			(new WidgetOptions(widget)).loadOptions();
			widget.startWidget();
		}

	}

	/**
	 * Returns the class names of all widget entries, last stored first. The vector is new on each
	 * call.
	 */
	public static Vector getWidgetClassNames() {
		Vector classNames = new Vector();
		synchronized(storedItems) {
			for(int i = storedItems.size() - 1; i >= 0; --i) {
				Object value;
				if((value = ((CountItem)storedItems.elementAt(i)).getValue()) instanceof Widget) {
					classNames.addElement(value.getClass().getName());
				}
			}

			return classNames;
		}
	}

	/**
	 * Errors from the remote check are printed, not passed on to the widget.
	 */
	public final void wgtPrepareNetwork() {
		try {
			HttpFetcher.checkRemote();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each entry is an Object array: element 0 goes through ImageFrame.fromObject and element 1 is
	 * the text, and the array becomes the item's value. Types 0 and 1 list text flows in a
	 * ScrollMenu or a Dialog, and types 2 and 3 list CountItems in a ScrollPane or a
	 * SimpleItemList. Type 4 shows the first entry's Image or image string in a ScrollableCanvas,
	 * and any other type throws IllegalArgumentException.
	 */
	public final void wgtShowCanvas(Widget widget, int type, Vector entries) {
		BasePanel panel;
		Object[] entry;
		switch(type) {
		case 0:
		case 1:
			panel = type == 0 ? new ScrollMenu() : new Dialog(57);
			int size = entries.size();

			for(int i = 0; i < size; ++i) {
				entry = (Object[])entries.elementAt(i);
				TextFlow flow;
				(flow = new TextFlow(panel.getPreferredWidth())).addElement(ImageFrame.fromObject(entry[0]));
				flow.addText((String)entry[1]);
				flow.setValue(entry);
				((ScrollMenu)panel).addItem(flow);
			}
			break;
		case 2:
		case 3:
			Component[] items = new Component[entries.size()];

			for(int i = items.length - 1; i >= 0; --i) {
				entry = (Object[])entries.elementAt(i);
				(items[i] = new CountItem(ImageFrame.fromObject(entry[0]), (String)entry[1], 0)).setValue(entry);
			}

			if(type == 2) {
				panel = new ScrollPane(items);
			} else {
				panel = new SimpleItemList(items);
			}
			break;
		case 4:
			entry = (Object[])entries.elementAt(0);
			Object source = entry[0];
			AsyncImageItem image;
			if(source instanceof Image) {
				image = new AsyncImageItem((Image)source);
			} else if(source instanceof String) {
				image = new AsyncImageItem((String)source, true);
			} else {
				image = null;
			}

			panel = new ScrollableCanvas(image);
			break;
		default:
			throw new IllegalArgumentException("[WGT] canvas type");
		}

		// ScrollMenu panels report picks to a WidgetSelectionListener for this widget. Every panel
		// gets SEND in slot 3, which MenuCloseListener turns into dismissing the panel.
		if(panel instanceof ScrollMenu) {
			WidgetSelectionListener selectionListener = new WidgetSelectionListener(this, widget);
			((ScrollMenu)panel).setListener(selectionListener);
		}

		MenuCloseListener closeListener = new MenuCloseListener(this);
		panel.setCommand(PanelCommand.SEND, 3);
		panel.setCommandListener(closeListener);
		DisplayManager.show(panel);
	}

	/**
	 * Items that are not CountItems are ignored, and without a ready session only entries of the
	 * cached quick menu act. Users open their own menu, and widgets get a dialog built from their
	 * menu flags. Other entries are dispatched on getCounter, whose cases match the numbers given
	 * when the entries were built.
	 */
	static void handleItemAction(final ScrollMenu menu, Component item, final int x, final int y, boolean direct) {
		if(item instanceof CountItem && (menu == cachedMenu || Mystiq.getVK().isSessionReady())) {
			Object value;
			if((value = item.getValue()) instanceof User) {
				((User)value).showMenu(x, y);
			} else {
				if(value instanceof Widget) {
					WidgetMenuListener widgetListener = new WidgetMenuListener((Widget)value, item);
					int flags;
					// Each set bit adds one label with its own number: bit 1 gives 0, bit 4 gives
					// 2, bit 8 gives 3, bit 16 gives 4, and bit 2 gives 1, listed last. For
					// example, flags 5 adds labels 0 and 2, and flags 0 shows no dialog.
					if((flags = ((Widget)value).getMenuFlags()) != 0) {
						Dialog dialog = new Dialog(x, y);
						if((flags & 1) != 0) {
							dialog.addLabel(Icons.mainIcon.getTile(9), Localization.getString(176), 0);
						}

						if((flags & 4) != 0) {
							dialog.addLabel(Icons.mainIcon.getTile(1), Localization.getString(123), 2);
						}

						if((flags & 8) != 0) {
							dialog.addLabel(Icons.newsIcon.getTile(0), Localization.getString(187), 3);
						}

						if((flags & 16) != 0) {
							dialog.addLabel(Icons.messIcon.getTile(1), Localization.getString(139), 4);
						}

						if((flags & 2) != 0) {
							dialog.addLabel(Icons.miscIcon.getTile(11), Localization.getString(47), 1);
						}

						dialog.setListener(widgetListener);
						DisplayManager.show(dialog);
					}
				} else {
					int itemId = ((CountItem)item).getCounter();
					int userId = Mystiq.getVK().getSessionState();
					CountItem counterItem;
					Dialog dialog;
					int count;
					// A direct pick, which comes from onItemSelected, opens one screen for ids 0,
					// 2, 3, 4, 11 and 18. That screen is the same as the first entry of the id's
					// submenu below. Other ids do nothing.
					if(direct) {
						switch(itemId) {
						case 0:
							(new MessageListScreen(userId, "0")).start();
							return;
						case 2:
							(new UserListScreen(userId, "friends_online")).start();
							return;
						case 3:
							(new PhotoListScreen(new PairListRequest(userId))).start();
							return;
						case 4:
							(new Poster(new NewsfeedRequest("post"))).start();
							return;
						case 11:
							(new PlaylistMenu(userId)).start();
							return;
						case 18:
							(new DocsScreen(userId)).start();
							return;
						default:
							return;
						}
					} else {
						// Negative ids come from the submenu dialogs built below. Those dialogs
						// also use menuListener, so their picks come back here.
						switch(itemId) {
						case -71:
							DisplayManager.show(new ProfileInfoForm(userId));
							return;
						case -70:
							editStatus(null);
							return;
						case -61:
							(new VkUploader("docs.getUploadServer", null)).start();
							return;
						case -60:
							(new DocsScreen(userId)).start();
							return;
						case -53:
							(new AudioAlbumsScreen(userId)).start();
							return;
						case -52:
							(new VkUploader("audio.getUploadServer", null)).start();
							return;
						case -51:
							TextInputDialog.show(450, 0, null, new AudioSearchHandler(), null, false);
							return;
						case -50:
							(new PlaylistMenu(userId)).start();
							return;
						case -43:
							(new PhotoListScreen(new PairListRequest(userId))).start();
							return;
						case -42:
							(new PhotoListScreen(userId, "photos_new")).start();
							return;
						case -41:
							(new PhotoListScreen(userId, "photos.getUserPhotos")).start();
							return;
						case -40:
							(new PhotoListScreen(userId, "photos.getAll")).start();
							return;
						case -34:
							TextInputDialog.show(1024, 0, null, new FriendSearchHandler(), null, false);
							return;
						case -33:
							(new UserListScreen(userId, "fave")).start();
							return;
						case -32:
							(new UserListScreen(userId, "friends_new")).start();
							return;
						case -31:
							(new UserListScreen(userId, "friends_online")).start();
							return;
						case -30:
							(new UserListScreen(userId, "friends")).start();
							return;
						case -24:
							(new Poster(new NewsRequest(0, "mq_fav_news"))).start();
							return;
						case -23:
							(new Poster(new NewsfeedRequest("photo_tag"))).start();
							return;
						case -22:
							(new Poster(new NewsfeedRequest("photo"))).start();
							return;
						case -20:
							(new Poster(new NewsfeedRequest("post"))).start();
							return;
						case -13:
							MessageListScreen.showSearch();
							return;
						case -12:
							(new MessageListScreen(userId, "d")).start();
							return;
						case -11:
							(new MessageListScreen(userId, "1")).start();
							return;
						case -10:
							(new MessageListScreen(userId, "0")).start();
							return;
						case 0:
							dialog = new Dialog(x, y);
							(counterItem = new CountItem(Icons.messIcon.getTile(2), Localization.getString(18), -10)).updateCounter(feedItem.getCounterValue());
							dialog.addItem(counterItem);
							dialog.addLabel(Icons.messIcon.getTile(3), Localization.getString(19), -11);
							dialog.addLabel(Icons.messIcon.getTile(5), Localization.getString(20), -12);
							dialog.addLabel(Icons.miscIcon.getTile(12), Localization.getString(31), -13);
							dialog.setListener(menuListener);
							DisplayManager.show(dialog);
							return;
						case 1:
							(new WallScreen(userId, null)).start();
							return;
						case 2:
							(dialog = new Dialog(x, y)).addLabel(Icons.eventIcon.getTile(3), Localization.getString(36), -31);
							dialog.addLabel(Icons.miscIcon.getTile(8), Localization.getString(37), -30);
							dialog.addLabel(Icons.miscIcon.getTile(18), Localization.getString(38), -33);
							// This entry appears only while friendsItem's counter is not zero.
							if((count = friendsItem.getCounterValue()) != 0) {
								(counterItem = new CountItem(Icons.miscIcon.getTile(7), Localization.getString(70), -32)).updateCounter(count);
								dialog.addItem(counterItem);
							}

							dialog.addLabel(Icons.miscIcon.getTile(12), Localization.getString(31), -34);
							dialog.setListener(menuListener);
							DisplayManager.show(dialog);
							return;
						case 3:
							(dialog = new Dialog(x, y)).addLabel(Icons.mainIcon.getTile(3), Localization.getString(111), -43);
							dialog.addLabel(Icons.newsIcon.getTile(1), Localization.getString(37), -40);
							dialog.addLabel(Icons.newsIcon.getTile(2), Localization.getString(25), -41);
							// This entry appears only while messagesItem's counter is not zero.
							if((count = messagesItem.getCounterValue()) != 0) {
								(counterItem = new CountItem(Icons.newsIcon.getTile(2), Localization.getString(69), -42)).updateCounter(count);
								dialog.addItem(counterItem);
							}

							dialog.setListener(menuListener);
							DisplayManager.show(dialog);
							return;
						case 4:
							(dialog = new Dialog(x, y)).addLabel(Icons.newsIcon.getTile(0), Localization.getString(26), -20);
							dialog.addLabel(Icons.newsIcon.getTile(1), Localization.getString(22), -22);
							dialog.addLabel(Icons.newsIcon.getTile(2), Localization.getString(25), -23);
							dialog.addLabel(Icons.newsIcon.getTile(3), Localization.getString(178), -24);
							dialog.setListener(menuListener);
							DisplayManager.show(dialog);
							return;
						case 6:
							LongPoll.refresh();
							return;
						case 7:
							Settings.openSettingsScreen();
							return;
						case 8:
							DisplayManager.dismiss(menu);
							Mystiq.setBufferText(ScreenCanvas.getCurrentScreen().toText());
							return;
						case 9:
							DisplayManager.show(new Screen(null, 1));
							return;
						case 10:
							// The quick menu is closed first, then an existing player is brought
							// back or a new one is opened with no audio.
							DisplayManager.dismiss(menu);
							if(playerPanel != null) {
								playerPanel.showMain();
							} else {
								PlaylistPlayer.open((Audio)null);
							}

							return;
						case 11:
							(dialog = new Dialog(x, y)).addLabel(Icons.mainIcon.getTile(5), Localization.getString(37), -50);
							dialog.addLabel(Icons.miscIcon.getTile(30), Localization.getString(111), -53);
							dialog.addLabel(Icons.miscIcon.getTile(9), Localization.getString(66), -52);
							dialog.addLabel(Icons.miscIcon.getTile(12), Localization.getString(31), -51);
							dialog.setListener(menuListener);
							DisplayManager.show(dialog);
							return;
						case 12:
							DisplayManager.dismiss(menu);
							DisplayManager.show(new LockScreen());
							return;
						case 13:
							Log.show();
							return;
						case 14:
							(new NotesScreen(userId)).start();
							return;
						case 15:
							// Shows the traffic in whole kilobytes, e.g. 2,560,000 bytes is shown
							// as 2500kb.
							DisplayManager.show(new Dialog(new StringBuffer().append(String.valueOf(TrafficCounter.getCount() / 1024)).append("kb; GZip: ").append(TrafficCounter.getAverage()).toString(), 25));
							return;
						case 16:
							(new SmsSender()).show();
							return;
						case 17:
							(new UserListScreen(new CachedListRequest(userId))).start();
							return;
						case 18:
							(dialog = new Dialog(x, y)).addLabel(Icons.mainIcon.getTile(8), Localization.getString(98), -60);
							dialog.addLabel(Icons.miscIcon.getTile(9), Localization.getString(66), -61);
							dialog.setListener(menuListener);
							DisplayManager.show(dialog);
							return;
						case 19:
							(dialog = new Dialog(x, y)).addLabel(Icons.newsIcon.getTile(0), Localization.getString(57), -70);
							dialog.addLabel(Icons.eventIcon.getTile(1), Localization.getString(22), -71);
							dialog.setListener(menuListener);
							DisplayManager.show(dialog);
						}
					}
				}
			}

		}
	}

	/**
	 * Returns the live vector, not a copy. Code that walks it, like SaveQuickAccessTask, locks on
	 * it first.
	 */
	static Vector getItems() {
		return storedItems;
	}

	/**
	 * Returns the live display-order vector. It is guarded by the storedItems lock, not its own.
	 */
	static Vector getOrderedItemsList() {
		return orderedItems;
	}

	/**
	 * Gives other classes in the package access to editStatus.
	 */
	static void editStatusWith(String text) {
		editStatus(text);
	}

}
