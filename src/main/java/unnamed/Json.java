/*
 * A small JSON reader that produces a Hashtable for objects, a Vector for arrays, and a String,
 * Integer, Boolean or null for single values. parse wraps the bytes in a stream for parseValue,
 * which dispatches on the first non-whitespace byte to the string, array, object or number
 * readers. These readers recurse through parseValue and pass the lookahead byte back in a
 * one-element int array. A true flag leaves strings without HTML decoding. Null values, including
 * the string "null", are dropped from arrays and objects.
 */
package unnamed;

import app.WidgetOptions;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class Json {

    public static Object parse(final byte[] array) {
        return parse(array, false);
    }

    /**
     * An empty array gives null. When the first value is not recognised, the whole input is
     * decoded as text and returned as a String instead.
     */
    public static Object parse(final byte[] array, final boolean b) {
        if (array.length == 0) {
            return null;
        }
        ByteArrayInputStream inputStream;
        Object o;
        // an unrecognised value makes the parser hand back the stream itself
        if ((o = parseStream(inputStream = new ByteArrayInputStream(array), b)) == inputStream) {
            o = WidgetOptions.decodeUtf8OrCp1251(array, true);
        }
        WidgetOptions.closeQuietly(inputStream);
        return o;
    }

    /**
     * Unlike the byte[] overloads, this returns the stream object itself when the first value is
     * not recognised.
     */
    public static Object parse(final InputStream inputStream) {
        return parseStream(inputStream, false);
    }

    /**
     * The first byte read seeds the lookahead; an IOException is printed and yields null.
     */
    private static Object parseStream(final InputStream inputStream, final boolean b) {
        Object parseValue = null;
        try {
            parseValue = parseValue(inputStream, new int[]{inputStream.read()}, b);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return parseValue;
    }

    /**
     * On entry array[0] holds the current byte, and whitespace is skipped by reading on. For null,
     * true and false only the first letter is checked, and the rest is skipped by count: 3 bytes
     * after n or t, 4 after f.
     */
    private static Object parseValue(final InputStream inputStream, final int[] array, final boolean b) throws IOException {
        int n;
        for (n = array[0]; n == 32 || n == 10 || n == 13 || n == 9; n = (array[0] = inputStream.read())) {
        }
        if (n < 0) {
            return null;
        }
        if (n == 34) {
            return parseString(inputStream, b);
        }
        if (n == 91) {
            return parseArray(inputStream, b);
        }
        if (n == 123) {
            return parseObject(inputStream, b);
        }
        if ((n >= 48 && n <= 57) || n == 45) {
            return parseNumber(inputStream, array);
        }
        if (n != 102 && n != 116) {
            if (n == 110) {
                WidgetOptions.skipBytes(inputStream, 3);
                return null;
            }
            return inputStream;
        }
        WidgetOptions.skipBytes(inputStream, 3);
        if (n == 102) {
            WidgetOptions.skipBytes(inputStream, 1);
        }
        return new Boolean(n == 116);
    }

    /**
     * Commas and whitespace are skipped. A number leaves the byte that ended it in the lookahead,
     * so in [1,2] the ']' after 2 ends the loop through the while test, without another read.
     */
    private static Vector parseArray(final InputStream inputStream, final boolean b) throws IOException {
        final Vector vector = new Vector();
        int read = 0;
        while (read != 93 && (read = inputStream.read()) >= 0 && read != 93) {
            if (" \t\n\r,".indexOf(read) >= 0) {
                continue;
            }
            final int[] array = {read};
            final Object parseValue = parseValue(inputStream, array, b);
            read = array[0];
            if (parseValue == null) {
                continue;
            }
            vector.addElement(parseValue);
        }
        return vector;
    }

    private static Hashtable parseObject(final InputStream inputStream, final boolean b) throws IOException {
        final Hashtable hashtable = new Hashtable();
        int n = 0;
        String s = null;
        int read = 0;
        // States: 0 waits for a key string, 1 for ':', 2 for a value; a null value is dropped.
        while (read != 125 && (read = inputStream.read()) >= 0) {
            if (read == 125) {
                break;
            }
            switch (n) {
                case 0: {
                    if (read == 34) {
                        n = 1;
                        // Keys are HTML-decoded and trimmed; a key whose text is null keeps it.
                        s = String.valueOf(parseString(inputStream, false)).trim();
                        break;
                    }
                    break;
                }
                case 1: {
                    if (read == 58) {
                        n = 2;
                        break;
                    }
                    break;
                }
                case 2: {
                    final int[] array = {read};
                    final Object parseValue = parseValue(inputStream, array, b);
                    // As in parseArray, a '}' that ended a number comes back here and stops the
                    // loop, as in {"a":1}.
                    read = array[0];
                    n = 0;
                    if (parseValue != null) {
                        hashtable.put(s, parseValue);
                        break;
                    }
                    break;
                }
            }
        }
        return hashtable;
    }

    /**
     * Reads the bytes after the opening quote up to the next unescaped quote or the end of the
     * stream, then decodes them. The exact text null becomes null, each <br> becomes a newline,
     * and HTML entities are decoded unless b is true.
     */
    private static String parseString(final InputStream inputStream, final boolean b) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        while (true) {
            int read;
            // A backslash keeps the next byte verbatim unless it is n, t, r or u, so \" and \\ work;
            // u and four hex digits are written as that char's UTF-8 bytes (each half of a surrogate
            // pair as three bytes, which decodeUtf8 turns back into that half).
            if ((read = inputStream.read()) == 92) {
                if ((read = inputStream.read()) == 110) {
                    read = 10;
                }
                else if (read == 116) {
                    read = 9;
                }
                else if (read == 114) {
                    read = 13;
                }
                else if (read == 117) {
                    read = 0;
                    for (int i = 0; i < 4; i++) {
                        read = read << 4 | Character.digit((char) inputStream.read(), 16);
                    }
                    if (read >= 0x800) {
                        byteArrayOutputStream.write(0xE0 | read >> 12);
                        byteArrayOutputStream.write(0x80 | (read >> 6 & 0x3F));
                        read = 0x80 | (read & 0x3F);
                    }
                    else if (read >= 0x80) {
                        byteArrayOutputStream.write(0xC0 | read >> 6);
                        read = 0x80 | (read & 0x3F);
                    }
                }
                byteArrayOutputStream.write(read);
            }
            else {
                if (read == 34 || read < 0) {
                    break;
                }
                byteArrayOutputStream.write(read);
            }
        }
        WidgetOptions.closeQuietly(byteArrayOutputStream);
        final String s = WidgetOptions.decodeUtf8OrCp1251(byteArrayOutputStream.toByteArray(), true);
        if ("null".equals(s)) {
            return null;
        }
        final String text = WidgetOptions.replace(s, "<br>", "\n");
        return b ? text : Html.decode(text);
    }

    /**
     * A fraction or exponent is read past and dropped, so "1.5" gives 1 and "2e3" gives 2.
     */
    private static Integer parseNumber(final InputStream inputStream, final int[] array) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final int first = array[0];
        int n = first;
        // a leading '0' is held back until it is known whether a hex prefix follows
        boolean leadingZero = first == 48;
        int radix = 10;
        // parseValue only calls this with a digit or '-' first, so the loop always runs. It ends
        // on the first byte that is not a digit of the radix, and that byte is stored back into
        // array[0].
        if ((first >= 48 && first <= 57) || first == 45) {
            do {
                if (!leadingZero) {
                    byteArrayOutputStream.write(n);
                }
                n = inputStream.read();
                // For 0x1F the held zero is dropped because x follows, radix becomes 16, and the
                // text 1F gives 31. For a plain 0, the held zero is written once the next byte
                // shows there is no prefix.
                if (leadingZero) {
                    leadingZero = n == 120 || n == 88;
                    if (leadingZero) {
                        leadingZero = false;
                        radix = 16;
                        n = inputStream.read();
                        continue;
                    }
                    byteArrayOutputStream.write(48);
                }
                if (n == 46 || (radix == 10 && (n == 101 || n == 69))) {
                    while ((n = inputStream.read()) == 46 || n == 101 || n == 69 || n == 43 || n == 45 || (n >= 48 && n <= 57)) {
                    }
                    break;
                }
            } while ((n >= 48 && n <= 57) || (radix == 16 && ((n >= 65 && n <= 70) || (n >= 97 && n <= 102))));
            array[0] = n;
        }
        WidgetOptions.closeQuietly(byteArrayOutputStream);
        final String s = WidgetOptions.decodeUtf8OrCp1251(byteArrayOutputStream.toByteArray(), true);
        // Text that does not fit an int, such as 3000000000, and a lone '-' are both logged and
        // read as 0.
        try {
            return Integer.valueOf(s, radix);
        }
        catch (NumberFormatException ex) {
            Log.write(new StringBuffer().append("NFE: ").append(s).toString());
            return new Integer(0);
        }
    }

    static {
        WidgetOptions.split("\\n \\r \\t \\/ \\\\", ' ');
        WidgetOptions.split("\n \r \t / \\", ' ');
    }
}
