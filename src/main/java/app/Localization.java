/*
 * Holds the UI strings for one language, loaded in the static initializer from a packed JSON array
 * resource named by the locale, and serves them by numeric key. The language list from
 * "/langs.mqd" must load before detectLocale, which can pick a language by the index stored in
 * setting 8. If the detected language cannot be loaded it falls back to "en", and if that fails
 * too every lookup returns its key as digits.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import unnamed.Json;
import unnamed.Unpacker;

public final class Localization
{
    /**
     * Once set, by a valid setting or by loadLanguage, it is returned by detectLocale without
     * consulting the system property.
     */
    private static String locale;
    private static String[] strings;
    private static String[] languages = new String[0];

    static
    {
        strings = new String[0];
        InputStream is = strings.getClass().getResourceAsStream("/langs.mqd");
        ByteArrayInputStream bais = null;
        try
        {
            byte[] langpack = WidgetOptions.readAll(is);
            bais = new ByteArrayInputStream(Unpacker.unpack(langpack));

            Vector v = (Vector)Json.parse(bais);
            languages = new String[v.size()];
            v.copyInto(languages);
        }
        catch(Exception e) {  }
        finally
        {
            WidgetOptions.closeQuietly(is);
            WidgetOptions.closeQuietly(bais);
        }

        try
        {
            loadLanguage(detectLocale());
        }
        catch(Exception e)
        {
            try
            {
                loadLanguage("en");
            }
            catch(Exception ex) { }
        }
    }

    public static String detectLocale()
    {
        int i = Settings.getInt(8);
        if(i >= 0 && i < languages.length)
        {
            locale = languages[i].toLowerCase();
        }
        if(locale != null) return locale;
        String sys = System.getProperty("microedition.locale");
        // "en-US" is cut to "en"; a value without a dash is kept whole.
        int dash = sys.indexOf('-');
        if(dash > 0)
        {
            sys = sys.substring(0, dash);
        }
        return sys;
    }

    public static int findLocaleIndex()
    {
        locale = detectLocale();
        for(int i = languages.length - 1; i >= 0; --i)
        {
            if(languages[i].toLowerCase().equals(locale)) return i;
        }
        return -1;
    }

    public static String[] getLanguages()
    {
        return languages;
    }

    private static void loadLanguage(String localeId)
    {
        locale = localeId;
        InputStream is = null;
        ByteArrayInputStream bais = null;
        try
        {
            is = strings.getClass().getResourceAsStream("/lang_" + locale + ".mql");
            byte[] langpack = WidgetOptions.readAll(is);
            bais = new ByteArrayInputStream(Unpacker.unpack(langpack));

            Vector v = (Vector)Json.parse(bais);
            // strings is replaced only after a successful parse, so a failed load keeps the
            // previous array while locale already holds the new id.
            strings = new String[v.size()];
            v.copyInto(strings);
        }
        catch(Exception e) { throw e; }
        finally
        {
            WidgetOptions.closeQuietly(is);
            WidgetOptions.closeQuietly(bais);
        }
    }

    public static String getString(int key)
    {
        if (key >= 0 && key < strings.length) return strings[key];
        // A missing key 120 gives "120".
        return String.valueOf(key);
    }

    public static String getStringWithSuffix(int key, String ending)
    {
        return getString(key) + ending;
    }

    public static String getStringWithChar(int key, char c)
    {
        return getString(key) + c;
    }

    public static String getFormattedString(int key, String[] args)
    {
        String base = getString(key);
        if (args != null)
        {
            // Descending order replaces "@10" before "@1", which would otherwise match its first
            // characters.
            for (int i = args.length - 1; i >= 0; --i)
            {
                base = WidgetOptions.replace(base, "@" + i, args[i]);
            }
        }
        return base;
    }
}
