package bridevo;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import util.resource.ConfigEntry;

/**
 * Holds the string table for the current language and the list of languages read from
 * /lang/list.ini.
 */
public class LangStrings {

    private static String[] strings, languageCodes;
    public static String[] languageNames;

    /**
     * Loads the language list.
     */
    public static void loadLanguages() {
        try {
            InputStream input = LangStrings.class.getResourceAsStream(
                    "/lang/list.ini");
            Vector languages = new Vector();
            ConfigEntry entry;
            while ((entry = ConfigEntry.read(input)) != null) {
                languages.addElement(entry);
            }
            input.close();
            languageCodes = new String[languages.size()];
            languageNames = new String[languages.size()];
            for (int ix = 0; ix < languages.size(); ix++) {
                ConfigEntry langEntry = (ConfigEntry) languages.elementAt(ix);
                languageCodes[ix] = langEntry.key;
                languageNames[ix] = langEntry.value;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the string list.
     *
     * @param index the language index.
     * @return the new language index.
     */
    public static int loadStrings(int index) {
        try {
            // A language code "xx" maps to "/lang/strings_xx.dat", which holds an int count
            // followed by that many UTF strings.
            DataInputStream dataInput = new DataInputStream(LangStrings.class.getResourceAsStream(
                    "/lang/strings_" + languageCodes[index] + ".dat"));
            int stringCount = dataInput.readInt();
            // The table is read whole before it replaces the one in use.
            String[] table = new String[stringCount];
            for (int ix = 0; ix < stringCount; ix++) {
                table[ix] = dataInput.readUTF();
            }
            dataInput.close();
            strings = table;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Falls back to the first language.
            return (index == 0) ? 0 : loadStrings(0);
        }
        return index;
    }

    /**
     * Gets the string at the specified index.
     *
     * @param index the string index.
     * @return the string.
     */
    public static String getString(int index) {
        // With no table loaded, or an index out of range, the index itself is returned as text.
        // For example, getString(99) returns "99" when 60 strings are loaded.
        if (strings == null || index < 0 || index >= strings.length) {
            return Integer.toString(index);
        }
        return strings[index];
    }

    /**
     * Gets the string at the specified index with replacements.
     *
     * @param index the string index.
     * @param a the text to replace a.
     * @return the string.
     */
    public static String formatString(int index, String a) {
        return replaceAll(getString(index), "%A", a);
    }

    /**
     * Gets the string at the specified index with replacements.
     *
     * @param index the string index.
     * @param a an array of replacements.
     * @return the string.
     */
    public static String formatStrings(int index, String[] a) {
        String text = getString(index);
        for (int ix = 0; ix < a.length; ix++) {
            // a[0] replaces %A, a[1] replaces %B, and so on.
            text = replaceAll(text, "%" + (char) ('A' + ix), a[ix]);
        }
        return text;
    }

    private static String replaceAll(String str, String find, String replace) {
        // Each pass searches on after the inserted text, so a token inside the replacement is
        // kept.
        int findLen = find.length();
        int ix = 0;
        while ((ix = str.indexOf(find, ix)) >= 0) {
            str = str.substring(0, ix) + replace + str.substring(ix + findLen);
            ix += replace.length();
        }
        return str;
    }
}
