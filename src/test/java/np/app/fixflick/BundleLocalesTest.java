/*
 * Checks each language's property bundle against the English one: no language may add keys, and
 * each non-English file must define every English key itself. Bundles load with a no-fallback
 * control, so a missing language file is never replaced by the bundle of the JVM's default locale.
 */
package np.app.fixflick;

import static org.junit.Assert.*;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class BundleLocalesTest
{
    private static final ResourceBundle.Control NO_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private static ResourceBundle bundle(String lang)
    {
        // If a language file is missing, the root bundle comes back, with an empty language, and
        // the language check fails.
        return ResourceBundle.getBundle("bundles.bundle", new Locale(lang), NO_FALLBACK);
    }

    // Each locale's own file holds exactly the base's keys (the check of AllTests.testLanguageBundles).
    @Test
    public void everyLocaleHasExactlyTheBaseKeys()
    {
        ResourceBundle base = bundle("en");
        // Guards against a nearly empty base bundle, which would let the subset checks pass
        // trivially.
        assertTrue(base.keySet().size() > 80);
        for (String lang : new String[] { "de", "en", "fr", "it", "es", "ru" })
        {
            ResourceBundle b = bundle(lang);
            Set<String> extra = new TreeSet<>(b.keySet());
            extra.removeAll(base.keySet());
            assertTrue(lang + " has extra keys " + extra, extra.isEmpty());
            if (lang.equals("en"))
                continue;
            assertEquals(lang, b.getLocale().getLanguage());
            for (String key : base.keySet())
            {
                // handleGetObject looks only in this file and not in its parent chain, so a key
                // inherited from the base does not count.
                assertNotNull(lang + " lacks " + key, ((PropertyResourceBundle) b).handleGetObject(key));
            }
        }
    }

    @Test
    public void translationsAreLoadedAndPathsKept()
    {
        ResourceBundle en = bundle("en"), de = bundle("de"), ru = bundle("ru");
        assertEquals("Einstellungen", de.getString("cset"));
        assertNotEquals(en.getString("cset"), de.getString("cset"));
        assertEquals("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", ru.getString("cset"));
        for (String key : new String[] { "eulapath", "manpath", "linkdownload", "tutimages" })
        {
            // These path and link keys must be identical in every language.
            assertEquals(key, en.getString(key), ru.getString(key));
        }
        // The leading space must survive loading.
        assertTrue(en.getString("reccamera").startsWith(" "));
    }
}
