package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * LangStrings in the running MIDlet: an id of each section in English and, after the language setting
 * is switched and the MIDlet restarts, in Italian; unknown and non-positive ids.
 */
public class LangStringsTest {

    private static final String[] SECTIONS = {"main", "general", "setup", "account", "credit", "server_response",
            "address_book", "send_message", "skebbyin", "ticker", "instructions", "sendapp", "statusupdate"};

    /**
     * LangStrings.getString through a method handle: Phone.text's reflective calls, repeated, would make the JVM
     * define an accessor class in the MIDlet's class loader, which fails.
     */
    private static String text(int id) throws Throwable {
        return (String) MethodHandles.publicLookup().findStatic(Phone.type("unnamed.LangStrings"), "getString",
                MethodType.methodType(String.class, int.class)).invoke(id);
    }

    /** The last "id=text" line of a language file, as a resource of the test's class path. */
    private static String[] lastEntry(String section, String language) throws Throwable {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                LangStringsTest.class.getResourceAsStream("/lang_" + section + "_" + language + ".txt"), "UTF-8"));
        String line;
        String last = null;
        while ((line = in.readLine()) != null) {
            last = line.length() > 0 ? line : last;
        }
        in.close();
        int eq = last.indexOf('=');
        return new String[]{last.substring(0, eq), last.substring(eq + 1).replace("\\n", "\n")};
    }

    private static void checkSections(String language) throws Throwable {
        for (int i = 0; i < SECTIONS.length; ++i) {
            String[] entry = lastEntry(SECTIONS[i], language);
            assertEquals(SECTIONS[i] + " " + language, entry[1], text(Integer.parseInt(entry[0])));
        }
    }

    /** What a restart does to LangStrings: the language is resolved again and the cache is empty. */
    private static void restartTexts() throws Throwable {
        Class c = Phone.type("unnamed.LangStrings");
        Field language = c.getDeclaredField("language");
        language.setAccessible(true);
        language.set(null, null);
        Field cache = c.getDeclaredField("cache");
        cache.setAccessible(true);
        Constructor table = Phone.type("unnamed.OrderedTable").getDeclaredConstructor(new Class[0]);
        table.setAccessible(true);
        cache.set(null, table.newInstance(new Object[0]));
    }

    @Test
    public void eachSectionInBothLanguages() throws Throwable {
        Phone.start(new String[0]);
        Phone.waitFor(Phone.type("unnamed.MainForm"), 20000);
        Object settings = Phone.call("unnamed.Settings", "getInstance", new Object[0]);
        // the first start stores the language of the device locale
        Object first = Phone.call(settings, "getLanguage", new Object[0]);
        assertTrue(first.toString(), ((Byte) first).byteValue() != -1);
        Phone.call(settings, "setLanguage", new Object[]{new Byte((byte) 1)});
        restartTexts();
        checkSections("en");
        // the connection test puts the name of the mode that answered in place of %t%
        assertTrue(text(1170).indexOf("%t%") != -1);
        assertEquals("", text(29));
        assertEquals("", text(12000));
        assertNull(text(0));
        assertNull(text(-4));

        // the options page stores the picked row (0 = Italiano); the texts follow at the next start
        Phone.call(settings, "setLanguage", new Object[]{new Byte((byte) 0)});
        String exit = text(2);
        checkSections("en");
        restartTexts();
        checkSections("it");
        assertTrue(text(1170).indexOf("%t%") != -1);
        assertTrue(!exit.equals(text(2)));
    }
}
