/*
 * Plain JUnit tests, run without Robolectric, of how names get a sort letter.
 * DataCommon.getSortLetter maps a name to an upper-case initial, or "#" when there is none, and
 * PinyinComparator orders names by that letter with the "#" names after A to Z.
 */
package com.ixrario;

import com.ixrario.ui.a1common.DataCommon;
import com.ixrario.ui.view.sortlistview.PinyinComparator;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

// DataCommon and PinyinComparator are used by nothing else yet: tested directly, without the app.
public class SortLetterTest {

    @Test
    public void namesSortByTheirFirstLetterWithOthersLast() {
        // Two "#" names are mixed in, one led by a digit and one empty; their order among
        // themselves is not checked, since the comparator calls them equal.
        List<String> names = new ArrayList<String>(Arrays.asList("张三", "9号", "bob", "李四", "", "阿强"));
        names.sort(new PinyinComparator());
        // Traced: 阿强 gives A, bob gives B, 李四 gives L and 张三 gives Z, so these four come first in
        // that order.
        assertEquals(Arrays.asList("阿强", "bob", "李四", "张三"), names.subList(0, 4));
        assertEquals(Arrays.asList("#", "#"), Arrays.asList(DataCommon.getSortLetter(names.get(4)),
                DataCommon.getSortLetter(names.get(5))));
    }

    @Test
    public void sortLetterOfChineseLatinDigitAndEmptyNames() {
        assertEquals("Z", DataCommon.getSortLetter("赵云"));
        // Surrounding spaces are trimmed and lower case is raised, so "  lucy " gives "L".
        assertEquals("L", DataCommon.getSortLetter("  lucy "));
        assertEquals("M", DataCommon.getSortLetter("Mike"));
        assertEquals("#", DataCommon.getSortLetter("8股神"));
        assertEquals("#", DataCommon.getSortLetter("@牛人"));
        assertEquals("#", DataCommon.getSortLetter("   "));
        // A null name gives "#" rather than throwing.
        assertEquals("#", DataCommon.getSortLetter(null));
    }

    @Test
    public void twoOthersCompareEqualInBothOrders() {
        // The comparator must return 0 both ways; List.sort relies on a consistent comparator and
        // may throw when it is not.
        assertEquals(0, new PinyinComparator().compare("9号", ""));
        assertEquals(0, new PinyinComparator().compare("", "9号"));
    }

    @Test
    public void sortLetterOfALowercaseIUnderATurkishLocale() {
        Locale locale = Locale.getDefault();
        // Under the Turkish locale, String.toUpperCase() turns "i" into a dotted capital İ, so
        // this passes only if the letter is raised without the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("I", DataCommon.getSortLetter("ivan"));
        } finally {
            // The default locale is shared by the whole JVM, so it is restored even when the
            // assertion fails, leaving later tests untouched.
            Locale.setDefault(locale);
        }
    }
}
