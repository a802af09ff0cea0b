/*
 * Models one wall post parsed from an API table and serves both its display and its actions. The
 * constructor reads ids, the text with user links flattened, the counters and an optional
 * attachment. buildView and toText render the post. showMenu builds an action dialog whose codes
 * onItemActivated and onCommand turn into like, comment, profile and news calls. packState,
 * saveState and restoreState keep a baseline of like and comment counts, which buildView compares
 * with the live ones to show changes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.WidgetOptions;

public final class WallPost implements ScrollMenuListener, PanelCommandListener, StringSource
{

	/**
	 * Holds the post's own id, taken from "id" or else "post_id".
	 */
	private final int attachmentId;
	private final int toId;
	private final int date;
	private final String text;
	private final int copyOwnerId;

	private int commentsCount;
	private boolean canPostComments;

	private int likesCount;
	private boolean userLikes;

	private String attachmentType;
	private Attachment attachment;

	private final User author;
	private boolean canPublish;

	/**
	 * Baseline counts: equal to the live counts until restoreState loads saved ones, after which
	 * buildView prints any difference.
	 */
	private int savedCommentsCount;
	private int savedLikesCount;

	/**
	 * Fills the array from the end while keeping the vector's order; a null vector gives null.
	 */
	public static WallPost[] fromVector(Vector v) {
		if (v != null) {
			WallPost[] posts = new WallPost[v.size()];
			for (int i = posts.length - 1; i >= 0; --i) {
				posts[i] = new WallPost(WidgetOptions.asHashtable(v.elementAt(i)));
			}
			return posts;
		}
		return null;
	}

	/**
	 * The layout is a writeUTF name followed by two ints, the order restoreState reads back; for
	 * "Ann", 5 and 2 that is 2+3+4+4 = 13 bytes.
	 */
	public static byte[] packState(String name, int likesCount, int commentsCount) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(3 * 4);

		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeUTF(name);
			dos.writeInt(likesCount);
			dos.writeInt(commentsCount);
		} catch (IOException e) {
			e.printStackTrace();
		}

		WidgetOptions.closeQuietly(dos);
		WidgetOptions.closeQuietly(baos);

		return baos.toByteArray();
	}

	public WallPost(Hashtable post) {
		// toInt's default of -1 marks a missing id, so the post_id fallback applies; {post_id: 77}
		// gives 77, and if both are missing the id is 0.
		int fullId = WidgetOptions.toInt(post.get("id"), -1);
		if (fullId < 0)
			fullId = WidgetOptions.toInt(post.get("post_id"), 0);

		this.attachmentId = fullId;
		this.toId = WidgetOptions.toInt(post.get("to_id"), 0);

		author = new User(WidgetOptions.toInt(post.get("from_id"), 0));

		date = WidgetOptions.toInt(post.get("date"), 0);
		
		// A missing "text" counts as empty.
		text = post.get("text") == null ? "" : stripLinks((String) post.get("text"));
		
		copyOwnerId = WidgetOptions.toInt(post.get("copy_owner_id"), 0);

		// the copied post id is read but not kept
		WidgetOptions.toInt(post.get("copy_post_id"), 0);

		// The comments and likes sub-tables are optional; missing ones leave the counts at 0 and
		// the flags false.
		final Hashtable comments = (Hashtable) post.get("comments");
		if (comments != null) {
			this.commentsCount = WidgetOptions.toInt(comments.get("count"), 0);
			this.canPostComments = WidgetOptions.toInt(comments.get("can_post"), 0) == 1;
		}

		final Hashtable likes = (Hashtable) post.get("likes");
		if (likes != null) {
			this.likesCount = WidgetOptions.toInt(likes.get("count"), 0);
			this.userLikes = WidgetOptions.toInt(likes.get("user_likes"), 0) == 1;
			this.canPublish = WidgetOptions.toInt(likes.get("can_publish"), 0) == 1;
		}

		final Hashtable attachmentData = (Hashtable) post.get("attachment");
		
		if (attachmentData != null) {
			attachmentType = (String) attachmentData.get("type");

			// special handling for polls
			if ("poll".equals(attachmentType)) {

				// && binds tighter than ||, so a poll is built when copyOwnerId is positive, or
				// when it is 0 and toId is positive. Otherwise attachment stays null while
				// attachmentType stays "poll".
				if (copyOwnerId > 0 || toId > 0 && copyOwnerId == 0) {
					
					final Hashtable pollData = (Hashtable) attachmentData.get(attachmentType);
					// The owner is the copied post's owner if there is one, else toId, and it is
					// written into the caller's poll table; for example, to_id 42 with no copy
					// owner gives owner_id 42.
					int pollOwnerId = copyOwnerId == 0 ? toId : copyOwnerId;
					
					pollData.put("owner_id", new Integer(pollOwnerId));
					
					attachment = Attachment.fromTable(attachmentData);
				}
			} else {
				attachment = Attachment.fromTable(attachmentData);
			}	
		}
		
		// Because the baseline starts at the live counts, no change marks appear until
		// restoreState runs.
		savedCommentsCount = commentsCount;
		savedLikesCount = likesCount;
	}
	
	/**
	 * Replaces each "[id<number>|text]" link with its text, so "Hi [id5|Bob]!" becomes "Hi Bob!".
	 * The loop stops at the first malformed link, such as one with no ']', no '|' before ']', or a
	 * number that parses to 0, leaving it and everything after unchanged.
	 */
	public static String stripLinks(String text) {
		for (;;) {
			// select first link
			int linkStart = text.indexOf("[id");
			// no more links
			if (linkStart < 0)
				break;
			
			// find end
			int linkEnd = text.indexOf(']', linkStart);
			if (linkEnd <= 0)
				break;
			
			// find link type separator
			int typeEnd = text.indexOf('|', linkStart);
			if (typeEnd <= 0 || typeEnd >= linkEnd)
				break;
			
			int uid = WidgetOptions.toInt(text.substring(linkStart + 3, typeEnd), 0);
			if (uid == 0)
				break;

			String fullLink = text.substring(linkStart, linkEnd + 1);
			String linkText = text.substring(typeEnd + 1, linkEnd);
			
			text = WidgetOptions.replaceWithOptionalEncoding(text, fullLink, linkText, false);
		}
		return text;
	}
	
	private String getHeader() {
		// The header is the author name, a newline and the formatted date; buildView and toText
		// both start with it.
		return author.getName() + '\n' + WidgetOptions.formatDateTime(date);
	}

	/**
	 * Only the author is refreshed; the post's own fields stay as parsed.
	 */
	public void updateFrom(Hashtable post) {
		this.author.update(post);
	}
	

	public User getAuthor() {
		return author;
	}
	
	public int getId() {
		return attachmentId;
	}
	
	/**
	 * Gives "toId_id", such as 42_7; showMenu uses it as the Storage key news/42_7.
	 */
	public String getFullId() {
		return new StringBuffer().append(this.toId).append('_').append(this.attachmentId).toString();
	}
	
	/**
	 * The repost icon appears only for copied posts. Each counter shows the saved-to-live
	 * difference in parentheses: with 5 saved likes and 8 now, the signedString of 3 is appended.
	 * The view carries this post as both its value and its text source.
	 */
	public Component buildView(int width) {
		final TextFlow signature = new TextFlow(width);
		signature.addText(getHeader(), 513, 2);
		
		if (copyOwnerId != 0) {
			signature.addElement(Icons.postIcon.getTile(10));
		}
		
		signature.newLine();
		
		signature.addText(text);
		
		signature.newLine();

		if (attachmentType != null) {
			signature.addElement(Attachment.typeFor(attachmentType),
					"[" + attachmentType + "]");

			if (attachment != null) {
				final String text = attachment.getText();
				if (text != null) {
					signature.addText(text);
					signature.newLine();
				}
			}
		}
		
		signature.addElement(Icons.postIcon.getTile(0));
		signature.addText(String.valueOf(this.likesCount), 513, 2);
		if (savedLikesCount != likesCount) {
			signature.addText('(' + WidgetOptions.signedString(likesCount - savedLikesCount)
					+ ')');
		}

		signature.addElement(Icons.postIcon.getTile(1));
		signature.addText(String.valueOf(this.commentsCount), 513, 2);
		if (savedCommentsCount != commentsCount) {
			signature.addText('('
					+ WidgetOptions.signedString(commentsCount - savedCommentsCount) + ')');
		}

		signature.setValue(this);
		signature.setSource(this);
		return signature;
	}

	
	/**
	 * The third argument of each label matches the codes onItemActivated switches on, and v is
	 * kept as the dialog's value because ScreenCallback casts it back to PagedListController.
	 * Entries depend on state: like or unlike by userLikes, the likes list only above 0 likes, the
	 * attachment only when it has a payload, and saving to news only for a positive toId not yet
	 * stored.
	 */
	public void showMenu(PagedListController v, int x, int y) {
		final Dialog dialog = new Dialog(x, y);
		dialog.setValue(v);

		dialog.addLabel(Icons.miscIcon.getTile(13),
				Localization.getString(32),
				2);
		if (userLikes) {
			dialog.addLabel(Icons.miscIcon.getTile(16),
					Localization.getString(34),
					1);
		} else {
			dialog.addLabel(Icons.miscIcon.getTile(15),
					Localization.getString(33),
					0);
		}
		
		if (likesCount > 0) {
			dialog.addLabel(Icons.miscIcon.getTile(28), 
					Localization.getString(167), 
					5);
		}

		if (attachment != null && attachment.hasPayload()) {
			dialog.addLabel(Icons.miscIcon.getTile(17),
					Localization.getString(35),
					3);
		}

		if (author.getUid() > 0) {
			dialog.addLabel(Icons.userIcon.getTile(5),
					Localization.getString(27),
					4);
		} else {
			dialog.addLabel(Icons.mainIcon.getTile(7),
					Localization.getString(166),
					4);
		}
		
		if (this.toId > 0 && !Storage.exists("news/" + this.getFullId())) {
			dialog.addLabel(Icons.newsIcon.getTile(3), 
					Localization.getString(177), 
					6);
		}
		
		dialog.setListener(this);

		DisplayManager.show(dialog);
	}

	public int getToId() {
		return toId;
	}

	public void onItemSelected(ScrollMenu sender, Component item, int activeIndex,
			int keyCode) {
	}

	/**
	 * Only CountItem rows act. A like on a publishable post first asks for confirmation: the menu
	 * closes and a Dialog appears carrying the ScreenCallback as its value, which onCommand reads
	 * back.
	 */
	public void onItemActivated(final ScrollMenu sender, Component item, int obj,
			boolean enabled, int offsetX, int offsetY, int keyCode, int itemHeight)
	{
		if (!(item instanceof CountItem))
			return;

		final int cmd = ((CountItem) item).getCounter();

		ScreenCallback callback = new ScreenCallback(this, sender);

		// a like that can be published asks first
		if (cmd == 0 && canPublish) {
			DisplayManager.dismiss(sender);
			final Dialog dialog = new Dialog(Localization
					.getStringWithChar(68, '?'), this);
			dialog.setValue(callback);
			DisplayManager.show(dialog);
		}
		// like/unlike
		else if (cmd == 0 || cmd == 1) {
			Mystiq.getVK().setWallLike(callback, attachmentId, toId,
					cmd == 0, false);
			DisplayManager.dismiss(sender);
		} 
		else if (2 == cmd) {
			new CommentListScreen(this).start();
		} 
		// attachment
		else if (3 == cmd) {
			// Code 3 is offered only when attachment is non-null and has a payload.
			attachment.open(offsetX, offsetY);
		}
		// view profile
		else if (4 == cmd) {
			author.showMenu(offsetX, offsetY);
		}
		else if (5 == cmd) {
			new UserListScreen(new LikesRequest(toId, "post", attachmentId)).start();
		}
		else if (6 == cmd) {
			Poster.saveNewsItem(this);
			DisplayManager.dismiss(sender);
		}
	}

	public void onKey(ScrollMenu sender, int keyCode, int actionCode, int itemIndex) {	}

	public boolean canPost() {
		return canPostComments;
	}
	
	/**
	 * Requests comments from offset 0, up to count of them.
	 */
	public void loadComments(final ResponseListener callback, int count) {
		Mystiq.getVK().getWallComments(callback, attachmentId, toId, 0, count);
	}

	/**
	 * A newline comes before the type tag only after non-empty text. The attachment text follows
	 * the tag with no separator, and the text ends with the two counters as bracketed "label:
	 * value" pairs.
	 */
	public String toText() {
		final StringBuffer sb = new StringBuffer();
		sb.append(getHeader()).append('\n').append(text);

		if (attachmentType != null) {
			if (text.length() > 0) {
				sb.append('\n');
			}
			sb.append('[').append(attachmentType).append(']');
		}

		if (attachment != null) {
			String text = attachment.getText();
			if (text != null) {
				sb.append(text);
			}
		}

		sb.append('\n');
		sb.append('[').append(Localization.getString(33)).append(':').append(' ');
		sb.append(String.valueOf(this.likesCount)).append(']');

		sb.append('[').append(Localization.getString(32)).append(':').append(' ');
		sb.append(String.valueOf(this.commentsCount)).append(']');

		return sb.toString();
	}
	
	public byte[] saveState() {
		return packState(author.getName(), likesCount, commentsCount);
	}
	
	/**
	 * A null buffer keeps the constructor's baseline, and a short or broken buffer resets the
	 * baseline to the live counts so that no change shows. The stored name replaces the author's
	 * name only while that name is "mq_fav_news".
	 */
	public void restoreState(byte[] buffer) {
		if (buffer == null)
			return;
		
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		DataInputStream dis = new DataInputStream(bais);
		
		try {
			String authorName = dis.readUTF();
			
			if ("mq_fav_news".equals(this.author.getName())) {
				this.author.setName(authorName);
			}
			
			savedLikesCount = dis.readInt();
			savedCommentsCount = dis.readInt();
		}
		catch (IOException ioe) {
			savedCommentsCount = this.commentsCount;
			savedLikesCount = this.likesCount;
		}
		
		WidgetOptions.closeQuietly(dis);
		WidgetOptions.closeQuietly(bais);
	}

	/**
	 * Handles the like confirmation built in onItemActivated. Both commands like the post with the
	 * ScreenCallback taken from the dialog's value; OPTIONS passes true as setWallLike's last
	 * argument and HOME passes false.
	 */
	public void onCommand(BasePanel sender, PanelCommand cmd) {
		if (cmd == PanelCommand.OPTIONS || cmd == PanelCommand.HOME) {
			Mystiq.getVK().setWallLike((ResponseListener) sender.getValue(), attachmentId, toId, true, cmd == PanelCommand.OPTIONS);
			DisplayManager.dismiss(sender);
		}
	}
}
