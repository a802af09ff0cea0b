/*
 * Keeps application settings in a 256-slot array of boxed values addressed by fixed indexes, with
 * typed getters and setters over one change-detecting store. The static initializer writes the
 * defaults and then calls load, which overwrites slots from the "options" storage record; save
 * serializes the whole array back to that record. Setters return true only when the stored value
 * differs, and callers use that result to decide whether to reload or warn.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import unnamed.Storage;

public final class Settings {
    private static final String EMPTY_STRING = new String();

    /**
     * Declared before the static block so this initializer runs first; placed after the block, it
     * would reset the true that load may set.
     */
    private static boolean loadFailed = false;

    private static final Object[] values = new Object[256];


    public static void openSettingsScreen() {
        SettingsScreen screen = new SettingsScreen();
        screen.show();
    }

    public static boolean isLoadFailed() {
        return loadFailed;
    }

    // Each value is written as a type tag followed by its data
    public static void save() {
        // Layout: an int format marker 12, then, for each slot in index order, a char tag from 1
        // to 8 followed by the value. A null slot, or one holding any other type, writes no bytes.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeInt(12);

            for (int i = 0; i < values.length; ++i) {
                Object value = values[i];
                DataOutputStream writer = out;
                Object obj = value;

                if (obj instanceof Boolean) {
                    writer.writeChar(1);
                    writer.writeBoolean((Boolean) obj);
                } else if (obj instanceof Byte) {
                    writer.writeChar(2);
                    writer.writeByte((Byte) obj);
                } else if (obj instanceof Short) {
                    writer.writeChar(3);
                    writer.writeShort(((Short) obj).shortValue());
                } else if (obj instanceof Character) {
                    writer.writeChar(4);
                    writer.writeChar(((Character) obj));
                } else if (obj instanceof Integer) {
                    writer.writeChar(5);
                    writer.writeInt((Integer) obj);
                } else if (obj instanceof Long) {
                    writer.writeChar(6);
                    writer.writeLong((Long) obj);
                } else if (obj instanceof String) {
                    writer.writeChar(7);
                    writer.writeUTF(obj.toString());
                } else if (obj instanceof byte[]) {
                    writer.writeChar(8);
                    byte[] bytes;
                    writer.writeInt((bytes = (byte[]) obj).length);
                    writer.write(bytes);
                }
            }
        } catch (IOException e) {
        }

        // The record is written even if serialization stopped on an IOException, and it holds
        // whatever bytes were produced up to that point.
        Storage.write("options", buffer.toByteArray());
        WidgetOptions.closeQuietly(out);
        WidgetOptions.closeQuietly(buffer);
    }


    private static void load() {
        byte[] data;
        // With no stored record, loadFailed is set; a record with a different format marker leaves
        // the defaults in place without flagging a failure.
        if ((data = Storage.read("options")) != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream reader = new DataInputStream(in);
            int format = 0;

            try {
                format = reader.readInt();
            } catch (IOException e) {
            }

            if (format == 12) {
                int i = 0;
                // Values are read into consecutive slots starting at 0 until 256 are filled or the
                // stream ends; slots past the stored data keep their defaults, and an unknown tag
                // stores null.
                while (i < values.length) {
                    try {
                        Object[] array = values;
                        int idx = i++;
                        DataInputStream inStream = reader;
                        Object value;
                        char type = reader.readChar();
                        switch (type) {
                            case 1 -> value = new Boolean(inStream.readBoolean());
                            case 2 -> value = new Byte(inStream.readByte());
                            case 3 -> value = new Short(inStream.readShort());
                            case 4 -> value = new Character(inStream.readChar());
                            case 5 -> value = new Integer(inStream.readInt());
                            case 6 -> value = new Long(inStream.readLong());
                            case 7 -> value = inStream.readUTF();
                            case 8 -> {
                                // A byte-array value is stored as its int length followed by the
                                // bytes.
                                byte[] buf = new byte[inStream.readInt()];
                                inStream.read(buf);
                                value = buf;
                            }
                            default -> value = null;
                        }

                        array[idx] = value;
                    } catch (EOFException e) {
                        break;
                    } catch (IOException e) {
                        break;
                    }
                }
            }

            WidgetOptions.closeQuietly(reader);
            WidgetOptions.closeQuietly(in);
            return;
        }
        loadFailed = true;
    }

    /**
     * The variable changed holds whether the new value equals the old one, and the method returns
     * its negation. Example: old Integer 5 and new Integer 5 give equals true, so the method
     * returns false; two nulls also return false.
     */
    private static boolean setValue(final int index, final Object value) {
        Object old = values[index];
        boolean changed = true;
        if (value != null) {
            changed = value.equals(old);
        } else if (old != null) {
            changed = old.equals(value);
        }

        values[index] = value;
        return !changed;
    }

    static {
        // Defaults are set before load, so any slot absent from the stored record still holds a
        // value of the type its getter casts to.
        setValue(0, EMPTY_STRING);
        setValue(1, new byte[0]);
        setBool(2, true);
        setBool(9, true);
        setByte(3, (byte) 75);
        setShort(4, (short) 512);
        setBool(5, true);
        setBool(6, false);
        setInt(7, 5);
        setBool(10, false);
        setInt(8, -1);
        setInt(11, 1);
        setBool(12, false);
        setInt(13, 25);
        setInt(14, 25);
        setInt(15, 15);
        setInt(16, 75);
        setInt(17, 25);
        setInt(18, 15);
        setInt(19, 6);
        setInt(20, 25);
        setBool(21, false);
        setBool(22, false);
        setValue(23, EMPTY_STRING);
        setBool(24, false);
        setBool(25, false);
        setBool(26, false);

        load();
    }


    public static String getString(int index) {
        return (String) values[index];
    }

    public static boolean setString(int index, String value) {
        return setValue(index, value);
    }

    /**
     * Casts the raw slot: a slot holding another type throws ClassCastException, and a null slot
     * throws NullPointerException when getInt or getBool unboxes it.
     */
    public static int getInt(int index) {
        return (Integer) values[index];
    }

    public static boolean setInt(int index, int value) {
        return setValue(index, new Integer(value));
    }

    public static boolean getBool(int index) {
        return (Boolean) values[index];
    }

    public static boolean setBool(int index, boolean value) {
        return setValue(index, new Boolean(value));
    }

    public static byte getByte(int index) {
        return (Byte) values[3];
    }

    public static boolean setByte(int index, byte value) {
        return setValue(3, new Byte(value));
    }

    public static short getShort(int index) {
        return ((Short) values[4]).shortValue();
    }

    public static boolean setShort(int index, short value) {
        return setValue(4, new Short(value));
    }

    public static byte[] getBytes(int index) {
        return (byte[]) values[1];
    }

    public static boolean setBytes(int index, byte[] value) {
        return setValue(1, value);
    }
}
