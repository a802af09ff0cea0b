/*
 * Builds an options form for one widget from a JSON description stored next to the widget's
 * package, and fills it from the widget's option table. On close it copies the edited values back,
 * applies them with setOptions and saves them as a small typed binary record. loadOptions reads
 * that record back into the same table. onCommand relies on the items and form set by a successful
 * buildForm. The static methods are independent helpers for UTF-8 and single-byte Cyrillic text,
 * URL escaping, replacing and splitting strings, and breaking down epoch time.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.TextField;

import miq.widgets.Widget;

import unnamed.BasePanel;
import unnamed.PanelCommand;
import unnamed.PanelCommandListener;
import unnamed.DisplayManager;
import unnamed.GroupedItemList;
import unnamed.IntValueItem;
import unnamed.Json;
import unnamed.Storage;
import unnamed.ScreenEntry;
import unnamed.SingleChoice;
import unnamed.TextFieldEntry;

/**
 * Edits a widget's option table through a generated form and keeps it in Storage under a path
 * derived from the widget's class name. It also hosts shared static text, byte, time and stream
 * helpers.
 */
public class WidgetOptions implements PanelCommandListener {
	private Widget widget;
	private GroupedItemList form;
	/**
	 * Maps each option key to the form entry built for it, so onCommand can read the edited values
	 * back; only buildForm sets it.
	 */
	private Hashtable items;
	
	public WidgetOptions(Widget widget) {
		if (widget == null)
			throw new NullPointerException("[WO]");
		this.widget = widget;
	}
	
	/**
	 * Stored values are laid over the table from getOptions, and keys missing from the record keep
	 * their values. The table is then passed to setOptions, and anything that call throws is
	 * swallowed. With no stored record the widget is left untouched.
	 */
	public final void loadOptions() {
		DataInputStream dis;
		byte[] data;
		String token;
		Hashtable options;
		boolean eof = false;
		
		// Record format: repeated entries of a UTF key, a type byte (0 means an int follows, 2 an
		// int count and that many booleans, anything else a UTF string), then the value. Reading
		// stops at the first IOException, which is how end of data is detected, so a truncated
		// last entry is silently dropped.
		final String optionFile = "options/widgets/" + widget.getClass().getName();
		if ((data = Storage.read(optionFile)) != null) {
			options = widget.getOptions();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			do {
				try {
					token = dis.readUTF();
					final byte type = dis.readByte();
					if (type == 0)
						options.put(token, new Integer(dis.readInt()));
					else if (type == 2) {
						final boolean[] flags = new boolean[dis.readInt()];
						for (int i = 0; i < flags.length; ++i)
							flags[i] = dis.readBoolean();
						options.put(token, flags);
					} else
						options.put(token, dis.readUTF());
				} catch (IOException e) {
					eof = true;
				}
			} while (!eof);
			closeQuietly(dis);
			closeQuietly(bais);
			try {
				widget.setOptions(options);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * The whole table is written into one buffer and stored with a single Storage.write, which
	 * replaces the record. An IOException on one key is printed and the loop goes on. loadOptions
	 * reads type 1 like any type other than 0 and 2, as a string.
	 */
	private void saveOptions() {
		DataOutputStream dos;
		Object value;
		Hashtable options;
		ByteArrayOutputStream baos;
		
		final String optionFile = "options/widgets/" + widget.getClass().getName();
		// Integer, String and the boolean[] of "flags" items are written; a value of any other
		// type would still get its key written with no type byte or value after it.
		Enumeration keys = (options = widget.getOptions()).keys();
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		while (keys.hasMoreElements()) {
			final String key = (String)keys.nextElement();
			value = options.get(key);
			try {
				dos.writeUTF(key);
				if (value instanceof Integer) {
					dos.writeByte(0);
					dos.writeInt(((Integer)value).intValue());
				} else if (value instanceof String) {
					dos.writeByte(1);
					dos.writeUTF((String)value);
				} else if (value instanceof boolean[]) {
					final boolean[] flags = (boolean[])value;
					dos.writeByte(2);
					dos.writeInt(flags.length);
					for (int i = 0; i < flags.length; ++i)
						dos.writeBoolean(flags[i]);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		closeQuietly(dos);
		closeQuietly(baos);
		Storage.write(optionFile, baos.toByteArray());
	}
	
	/**
	 * The resource is a JSON object mapping each key to [label, type, parameter]. The parameter is
	 * a maximum length for number, text and pass, a list of labels for selector and flags, and an
	 * Integer handed to the gauge item. The current option value must already hold the matching
	 * type: an Integer for selector and gauge, a boolean[] for flags. Any failed cast or lookup
	 * ends in the "Invalid format." alert.
	 */
	public final void buildForm() {
		Hashtable root, options;
		Vector vopt;
		Enumeration keys;
		String type, key;
		InputStream is;
		options = widget.getOptions();
		try {
			String optionsFile = widget.getClass().getName();
			// Drops the simple class name and turns the package into a folder, so a widget class
			// a.b.Clock is looked up at /a/b/options.txt.
			optionsFile = "/" + optionsFile.substring(0, optionsFile.lastIndexOf('.')).replace('.', '/');
			if ((is = getClass().getResourceAsStream(optionsFile + "/options.txt")) != null) {
				root = (Hashtable)Json.parse(is);
				closeQuietly(is);
				form = new GroupedItemList(null);
				form.setCommand(PanelCommand.CLOSE, 3);
				form.setCommandListener(this);
				ScreenEntry item = null;
				items = new Hashtable(root.size());
				for (keys = root.keys(); keys.hasMoreElements(); ) {
					key = (String)keys.nextElement();
					vopt = (Vector)root.get(key);
					final String itemLabel = (String)vopt.elementAt(0);
					type = (String)vopt.elementAt(1);
					if ("number".equals(type) || "text".equals(type) || "pass".equals(type)) {
						int cns = TextField.ANY;
						if ("number".equals(type))
							cns = TextField.NUMERIC;
						else if ("pass".equals(type))
							cns = TextField.PASSWORD;
						item = new TextFieldEntry(itemLabel, String.valueOf(options.get(key)), ((Integer)vopt.elementAt(2)).intValue(), cns);
					} else if ("selector".equals(type) || "flags".equals(type)) {
						final Vector choices = (Vector)vopt.elementAt(2);
						final String[] labels = new String[choices.size()];
						final boolean flags = "flags".equals(type);
						choices.copyInto(labels);
						item = new SingleChoice(itemLabel, flags ? Choice.MULTIPLE : Choice.POPUP, labels, null);
						if (flags)
							((SingleChoice)item).setSelectedFlags((boolean[])options.get(key));
						else
							((SingleChoice)item).setSelected(((Integer)options.get(key)).intValue(), true);
					} else if ("gauge".equals(type)) {
						item = new IntValueItem(itemLabel, true,
						                        (Integer)vopt.elementAt(2), (Integer)options.get(key));
					}
					items.put(key, item);
					form.addGroup(item);
				}
				DisplayManager.show(form);
			}
		} catch (Exception ioe) {
			ioe.printStackTrace();
			DisplayManager.showAlert("Invalid format.");
		}
	}
	
	/**
	 * Each entry is turned back into its stored type: the gauge value and a popup index become
	 * Integers, a multiple choice becomes a boolean[], and text stays text. The table is then
	 * applied and saved before the form is dismissed.
	 */
	public final void onCommand(final BasePanel panel, final PanelCommand command) {
		if (PanelCommand.CLOSE == command) {
			String key;
			Hashtable dest = widget.getOptions();
			ScreenEntry item;
			Object finalValue;
			int i;
			for (Enumeration keys = items.keys(); keys.hasMoreElements(); ) {
				finalValue = null;
				key = (String)keys.nextElement();
				item = (ScreenEntry)items.get(key);
				if (item instanceof IntValueItem) {
					finalValue = new Integer(((IntValueItem)item).getValue2());
				} else if (item instanceof SingleChoice) {
					if ((i = ((SingleChoice)item).getType()) == Choice.MULTIPLE)
						finalValue = ((SingleChoice)item).getSelectedFlags();
					else
						finalValue = new Integer(((SingleChoice)item).getSelectedIndex());
				} else {
					// Anything that is neither a gauge nor a choice is treated as a TextFieldEntry. A
					// NUMERIC field with empty or bad text counts as 0, as an empty submission does.
					final int cns = ((TextFieldEntry)item).getConstraints();
					final String str = ((TextFieldEntry)item).getText();
					if ((cns & TextField.NUMERIC) != 0) {
						try {
							finalValue = Integer.valueOf(str);
						} catch (NumberFormatException e) {
							finalValue = new Integer(0);
						}
					} else
						finalValue = str;
				}
				dest.put(key, finalValue);
			}
			try {
				widget.setOptions(dest);
			} catch (Exception e) {}
			saveOptions();
			DisplayManager.dismiss(form);
		}
	}
					
	// each byte is stored as 127 minus its value
	public static String decodeInverted(final byte[] data) {
		// Works on a copy, so the caller's array keeps its stored form. For example, a stored 0x3E
		// becomes 0x41 before the UTF-8 reading.
		final byte[] ba = new byte[data.length];
		System.arraycopy(data, 0, ba, 0, ba.length);
		for (int i = ba.length - 1; i >= 0; --i) {
			ba[i] = (byte)('\177' - ba[i]);
		}
		return decodeUtf8(ba, 0, ba.length);
	}
	
	/**
	 * Each char is encoded on its own in one, two or three bytes, depending on whether it fits in
	 * 7, 11 or 16 bits. For example, 'é' (0xE9) gives 0xC3 0xA9.
	 */
	public static byte[] toUtf8Bytes(final String txt) {		
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final int strlen = txt.length();
		for (int i = 0; i < strlen; ++i) {
			final char c = txt.charAt(i);
			if ((c & 0x7F) == c) {
				baos.write(c);
			} else if ((c & 0x7FF) == c) {
				baos.write((0xC0 | (c >> 6)));
				baos.write((0x80 | (0x3F & c)));
			} else {
				baos.write((0xE0 | (c >> 12)));
				baos.write((0x80 | (0x3F & (c >> 6))));
				baos.write((0x80 | (0x3F & c)));
			}
		}
		closeQuietly(baos);
		return baos.toByteArray();
	}
	
	/**
	 * Reads the input as UTF-8 when every lead byte is followed by the right number of 10xxxxxx
	 * continuation bytes and no sequence is cut off at the end; pure ASCII and an empty array pass
	 * this test. Otherwise flexibleCp1251 chooses between the built-in Cyrillic table and the
	 * platform default charset.
	 */
	public static String decodeUtf8OrCp1251(final byte[] input, boolean flexibleCp1251) {
		if (input == null)
			return null;
		final int len = input.length;
		final int off = 0;
		boolean isUtf8 = true;
		byte b;
		int count = 0, c;

		// Step 1: Check if input is a complete valid UTF-8 sequence
		if (input != null) {
			for (c = 0; c < len; ++c) {
				b = input[c + off];
				if (count-- > 0)
					isUtf8 = (b & 0xC0) == 0x80;
				else if ((b & 0x80) == 0x00)
					count = 0;
				else if ((b & 0xE0) == 0xC0)
					count = 1;
				else if ((b & 0xF0) == 0xE0)
					count = 2;
				else if ((b & 0xF8) == 0xF0)
					count = 3;
				else if ((b & 0xFC) == 0xF8)
					count = 4;
				else if ((b & 0xFE) == 0xFC)
					count = 5;
				else
					isUtf8 = false;
				if (!isUtf8)
					break;
			}
			if (count > 0)
				isUtf8 = false;
		}

		// Step 2: Build string from chosen coding
		if (isUtf8)
			return decodeUtf8(input, 0, len);
		if (flexibleCp1251) {
			if (input != null && off >= 0 && len >= 0 && off + len <= input.length) {
				final StringBuffer sb = new StringBuffer(len);
				for (c = 0; c < len; ++c) {
					// 0xA8 and 0xB8 map to U+0401 and U+0451. Bytes from 0xC0 up are shifted by
					// 848, so 0xC0 gives U+0410 and 0xFF gives U+044F. Every other byte keeps its
					// Latin-1 code point.
					final char ch = (char)(input[c + off] & 0xFF);
					if (ch == '\u00a8') // Ё
						sb.append('\u0401');
					else if (ch == '\u00b8') // ё
						sb.append('\u0451');
					else if (ch >= '\u00c0') // А
						sb.append((char)(ch + 848));
					else
						sb.append(ch);
				}
				return sb.toString();
			} else {
				return null;
			}
		} else {
			return new String(input, 0, len);
		}
	}
	
	/**
	 * Returns null when off and len do not fit the array, and decodes one- to three-byte
	 * sequences. A byte that is neither ASCII nor a two- or three-byte lead adds nothing. For
	 * example, D0 90 gives (0x10 << 6) | 0x10 = U+0410.
	 */
	public static String decodeUtf8(final byte[] input, final int off, final int len) {
		if (input == null || off < 0 || len < 0 || off + len > input.length)
			return null;
		byte b;
		final StringBuffer sb = new StringBuffer();
		int c = off;
		// BOM omitter
		if (len >= 3 && input[off] == (byte)0xef && input[off + 1] == (byte)0xbb &&
			input[off + 2] == (byte)0xbf)
			c += 3;
		while (c < len + off) {
			b = input[c++];
			if (b >= 0) {
				sb.append((char)b);
			} else if ((b & 0xE0) == 0xC0) {
				sb.append((char)(((b & 0x3F) << 6) | (input[c++] & 0x3F)));
			} else if ((b & 0xF0) == 0xE0) {
				sb.append((char)(((b & 0x0F) << 12) | ((input[c++] & 0x3F) << 6) |
				                (input[c++] & 0x3F)));
			}
		}
		return sb.toString();
	}
	
	/**
	 * True for the same reference, which includes both being null, or for equal lengths with equal
	 * bytes.
	 */
	public static boolean equalBytes(byte[] a, byte[] b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (a.length != b.length)
			return false;
		for (int i = a.length - 1; i >= 0; --i)
			if (a[i] != b[i])
				return false;
		return true;
	}
	
	public static String replace(String txt, String from, String to) {
		return replaceWithOptionalEncoding(txt, from, to, false);
	}
	
	/**
	 * Returns txt unchanged when to equals from. When url is set, each inserted copy of to is
	 * percent-encoded first.
	 */
	public static String replaceWithOptionalEncoding(String txt, String from, String to,
	                                                 boolean url) {
		if (to.equals(from))
			return txt;
		int pos = 0;
		final int len = from.length();
		// Each search starts after the last replacement, so a "to" that contains "from" is not
		// replaced again.
		while ((pos = txt.indexOf(from, pos)) >= 0) {
			final String rep = url ? urlEncode(to) : to;
			txt = txt.substring(0, pos) + rep + txt.substring(pos + len);
			pos += rep.length();
		}
		return txt;
	}
	
	/**
	 * Does nothing unless both arrays are present and the same length. Pairs are applied last to
	 * first, so with from {"a","b"} and to {"b","c"} the text "ab" becomes "bc", not "cc".
	 */
	public static String replaceAll(String txt, String[] from, String[] to, boolean url) {
		if (from == null || to == null || from.length != to.length)
			return txt;
		for (int i = from.length - 1; i >= 0; --i)
			txt = replaceWithOptionalEncoding(txt, from[i], to[i], url);
		return txt;
	}
	
	/**
	 * Keeps ASCII letters, digits, '.', '-', '*' and '_'. Any other char becomes the lowercase
	 * percent-escaped bytes of its UTF-8 form, so a space gives %20 and 'é' gives %c3%a9.
	 */
	public static String urlEncode(final String txt) {
		char c, lw;
		final StringBuffer sb = new StringBuffer();
		final int strlen = txt.length();
		for (int i = 0; i < strlen; ++i) {
			c = txt.charAt(i);
			lw = Character.toLowerCase(c);
			if (Character.isDigit(c) || "qwertyuiopasdfghjklzxcvbnm.-*_".indexOf(lw) != -1) {
				sb.append(c);
			} else if ((c & 0x7F) == c) {
				appendPercentHex(c, sb);
			} else if ((c & 0x7FF) == c) {
				appendPercentHex((0xC0 | (c >> 6)), sb);
				appendPercentHex((0x80 | (0x3F & c)), sb);
			} else {
				appendPercentHex((0xE0 | (c >> 12)),
					sb);
				appendPercentHex((0x80 | (0x3F & (c >> 6))), sb);
				appendPercentHex((0x80 | (0x3F & c)), sb);
			}
		}
		return sb.toString();
	}
	
	/**
	 * A one-digit value is padded to two, so 10 gives %0a. urlEncode only passes values up to
	 * 0xFF, so the result never has more than two digits.
	 */
	private static void appendPercentHex(final int b, final StringBuffer dest) {
		final String ns = Integer.toHexString(0xFFFF & b);
		dest.append('%');
		if (ns.length() == 1)
			dest.append('0');
		dest.append(ns);
	}
	
	/**
	 * Rebuilds the raw bytes and decodes them in flexible mode, so both UTF-8 and single-byte
	 * Cyrillic escapes come back as text: %D0%90 and %C0 both give U+0410. Chars above 255 are
	 * re-encoded as UTF-8; every other char adds its low byte.
	 */
	public static String urlDecode(final String input) {
		int percentState = 0;
		char c;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final int strlen = input.length();
		for (int i = 0; i < strlen; ++i) {
			if ((c = input.charAt(i)) > 255) {
				try {
					baos.write(toUtf8Bytes(String.valueOf(c)));
				} catch (IOException e) {}
			} else if (c == '%') {
				// percentState counts the '%' and the hex digits after it. On the second digit it
				// reaches 3, and the two chars just read are parsed as one byte.
				percentState = 1;
			} else if (percentState != 0) {
				if (++percentState == 3) {
					percentState = 0;
					baos.write(Integer.parseInt(input.substring(i - 1, i + 1), 16));
				}
			} else {
				baos.write((char)c);
			}
		}
		closeQuietly(baos);
		return decodeUtf8OrCp1251(baos.toByteArray(), true);
 	}
	
	/**
	 * For ("a[b]c", "[", "]") this gives "b". The end marker is searched only after the first
	 * start marker.
	 */
	public static String substringBetween(final String txt, final String from, final String to) {
		int a, b;
		if (txt == null || from == null || to == null || (a = txt.indexOf(from)) < 0 ||
			(b = txt.indexOf(to, a + from.length())) < 0)
			return null;
		return txt.substring(a + from.length(), b);
	}
	
	public static Hashtable asHashtable(Object obj) {
		if (obj instanceof Hashtable)
			return (Hashtable)obj;
		return null;
	}
	
	public static Vector asVector(Object obj) {
		if (obj instanceof Vector)
			return (Vector)obj;
		return null;
	}
	
	/**
	 * Only null or another type yields fallback. A String that is not a number throws
	 * NumberFormatException.
	 */
	public static int toInt(Object obj, int fallback) {
		if (obj instanceof Integer)
			return ((Integer)obj).intValue();
		else if (obj instanceof String)
			return Integer.parseInt((String)obj);
		return fallback;
	}
	
	public static String twoDigits(final long value) {
		final StringBuffer sb = new StringBuffer();
		if (value < 10)
			sb.append('0');
		return sb.append(value).toString();
	}
	
	public static String signedString(long value) {
		if (value <= 0)
			return String.valueOf(value);
		return new StringBuffer().append('+').append(value).toString();
	}
	
	/**
	 * Truncates to two decimals: 1100 over 1024 gives deci 107 and "1.07", and 1536 over 1024
	 * gives "1.50".
	 */
	public static String formatDecimal(final long value, final long div) {
		final long deci = value * 100 / div;
		return new StringBuffer().append(value / div).append('.').append(twoDigits(deci % 100)).toString();
	}
	
	/**
	 * Values from 1048576 up are shown in MB and smaller ones in KB, so 1536 gives "1.50 KB".
	 */
	public static String formatSize(final long balance) {
		if (balance >= 1048576)
			return formatDecimal(balance, 1048576) + " MB";
		return formatDecimal(balance, 1024) + " KB";
	}
	
	/**
	 * Adds one hour to the stored integer setting when the stored boolean setting is on.
	 */
	public static int timezoneOffsetHours() {
		int offset = Settings.getInt(7);
		if (Settings.getBool(10))
			++offset;
		return offset;
	}
	
	public static int currentTimestamp() {
		return (int)((System.currentTimeMillis() + timezoneOffsetHours() * 3600 * 1000) / 1000L);
	}
	
	/**
	 * Formats as DD.MM.YYYY HH:MM, padding every field except the year.
	 */
	public static String formatDateTime(final int value) {
		int tmOffs = timezoneOffsetHours();
		int traw[] = breakDownTime(value, tmOffs);

		return twoDigits(traw[2]) + '.' + twoDigits(traw[1]) + '.' + traw[0] + ' ' +
			twoDigits(traw[3]) + ':' + twoDigits(traw[4]);
	}
	
	/**
	 * Returns {year, month, day, hour, minute, second}, with the month counted from 1. One more
	 * hour is added whenever the default TimeZone uses daylight time. The day count is reduced
	 * year by year from 1970 and then month by month, until it is no longer positive.
	 */
	public static int[] breakDownTime(int epochSeconds, int tzOffsetHours) {
		if (TimeZone.getDefault().useDaylightTime())
			++tzOffsetHours;
		int hour, min, sec, day, month, year, result;
		result = epochSeconds + tzOffsetHours * 3600;
		sec = result % 60;
		result /= 60;
		min = result % 60;
		result /= 60;
		hour = result % 24;
		// day, month, year
		int daysSinceEra = result / 24;
		int daysLeft;
		year = 1969;
		int daysThisYear;
		while (true) {
			++year;
			daysLeft = daysSinceEra;
			daysThisYear = ((year % 4) == 0) && (year != 2000) ? 366 : 365;
			daysSinceEra -= daysThisYear;
			if (daysSinceEra > 0)
				continue;
			break;
		}
		int daysInFebruary = ((year % 4) == 0) && (year != 2000) ? 29 : 28;
		month = 0;
		while (true) {
			++month;
			day = daysLeft;
			if (month == 2) {
				daysLeft -= daysInFebruary;
			} else if (month < 8) {
				// Before August the odd months get 31 days (30 + month % 2); from August on the
				// even months do (31 - month % 2), so July and August both have 31.
				daysLeft -= 30 + (month % 2);
			} else {
				daysLeft -= 31 - (month % 2);
			}
			if (daysLeft > 0)
				continue;
			break;
		}
		return new int[] { year, month, day, hour, min, sec };
	}
	
	/**
	 * Empty pieces are kept: "a,,b" gives {"a", "", "b"}, "a," gives {"a", ""} and "" gives {""}.
	 */
	public static String[] split(final String src, final char delim) {
		final Vector result = new Vector();
		int i, j = 0;
		final int len = src.length();
		for (i = 0; i < len; ++i) {
			if (src.charAt(i) == delim) {
				result.addElement(src.substring(j, i));
				j = i + 1; // delimiter itself will be omitted
			}
		}
		result.addElement(src.substring(j));
		final String[] ret = new String[result.size()];
		result.copyInto(ret);
		return ret;
	}
	
	/**
	 * True for null and for an empty Vector, Hashtable, String or object array. Primitive arrays
	 * and numbers are false.
	 */
	public static boolean isEmptyValue(Object obj) {
		if (obj instanceof Vector) {
			return ((Vector)obj).isEmpty();
		} else if (obj instanceof Hashtable) {
			return ((Hashtable)obj).isEmpty();
		} else if (obj instanceof String) {
			return ((String)obj).length() == 0;
		} else if (obj instanceof Object[]) {
			return ((Object[])obj).length == 0;
		} else if (obj == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Uses only the low four bits, in lowercase: 11 gives 'b' and 0x1F gives 'f'.
	 */
	public static char hexDigit(final int source4) {
		int n = source4 & 15;
		if (n < 10)
			return (char)(48/*'0'*/ + n);
		return (char)(97/*'a'*/ + (n - 10));
	}

	public static void closeQuietly(final InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {}
		}
	}
	
	public static void closeQuietly(final OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (Exception e) {}
		}
	}
	
	public static void closeQuietly(final Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Calls read exactly n times without checking for end of stream.
	 */
	public static void skipBytes(final InputStream is, int n) throws IOException {
		while (n-- > 0)
			is.read();
	}
	
	public static String extractHost(String url) {
		if (url.startsWith("http://"))
			url = url.substring(7);
		int pos = url.indexOf('/');
		if (pos >= 0)
			url = url.substring(0, pos);
		int p1;
		while ((p1 = url.indexOf('.')) != url.lastIndexOf('.'))
			url = url.substring(p1 + 1);
		return url;
	}
	
	/**
	 * Matches exact lowercase extensions given without the dot. Anything unlisted, including null,
	 * gives "???".
	 */
	public static String mimeTypeForExtension(final String ext) {
		if ("mp3".equals(ext))
			return "audio/mpeg";
		if ("mid".equals(ext) || "midi".equals(ext))
			return "audio/midi";
		if ("au".equals(ext))
			return "audio/basic";
		if ("amr".equals(ext))
			return "audio/amr";
		if ("mmf".equals(ext))
			return "audio/mmf";
		if ("aac".equals(ext))
			return "audio/aac";
		if ("wav".equals(ext))
			return "audio/X-wav";
		if ("doc".equals(ext))
			return "application/msword";
		if ("docx".equals(ext))
			return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		if ("xls".equals(ext))
			return "application/vnd.ms-excel";
		if ("xlsx".equals(ext))
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		if ("ppt".equals(ext))
			return "application/vnd.ms-powerpoint";
		if ("pptx".equals(ext))
			return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		if ("rtf".equals(ext))
			return "application/rtf";
		if ("pdf".equals(ext))
			return "application/pdf";
		if ("png".equals(ext))
			return "image/png";
		if ("jpg".equals(ext) || "jpeg".equals(ext))
			return "image/jpeg";
		if ("gif".equals(ext))
			return "image/gif";
		if ("bmp".equals(ext))
			return "image/bmp";
		if ("psd".equals(ext))
			return "application/photoshop";
		if ("djvu".equals(ext))
			return "image/vnd.djvu";
		if ("djv".equals(ext))
			return "image/x-djvu";
		if ("fb2".equals(ext))
			return "text/xml";
		if ("ps".equals(ext))
			return "application/postscript";
		return "???";
	}
	
	/**
	 * An IOException ends reading, and the bytes read so far are returned. The input stream is not
	 * closed.
	 */
	public static byte[] readAll(final InputStream is) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int value;
		try {
			for (value = is.read(); value >= 0; value = is.read())
				baos.write(value);
		} catch (IOException e) {}
		closeQuietly(baos);
		return baos.toByteArray();
	}
	
	/**
	 * Leaves widget unset, whereas the other constructor rejects null.
	 */
	public WidgetOptions() {}
}
