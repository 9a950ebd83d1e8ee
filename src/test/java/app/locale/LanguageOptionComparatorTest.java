/*
 * Sorts five language options with LanguageOptionComparator under Robolectric and checks the
 * order: the system option first, then the default one, then the usual codes with Arabic after the
 * others.
 */
package app.locale;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageOptionComparatorTest {

    @Test
    public void languageListPutsSystemThenDefaultThenCodesWithArabicLast() {
        List<LanguageOption> options = new ArrayList<>(Arrays.asList(
                new LanguageOption("ar", LanguageOption.LanguageKind.USUAL),
                new LanguageOption("ru", LanguageOption.LanguageKind.USUAL),
                new LanguageOption("en", LanguageOption.LanguageKind.DEFAULT),
                new LanguageOption("de", LanguageOption.LanguageKind.USUAL),
                new LanguageOption("", LanguageOption.LanguageKind.SYSTEM)));

        Collections.sort(options, new LanguageOptionComparator());

        // The expected text shows each option by its code, so the system option's empty code makes
        // the empty first entry.
        assertEquals("[, en, de, ru, ar]", options.toString());
    }
}
