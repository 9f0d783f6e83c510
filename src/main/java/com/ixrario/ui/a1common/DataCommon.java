/*
 * Maps a display string to the single index letter used to group sorted lists. Null or blank input
 * gives "#". Otherwise the trimmed string is looked up in the static map, and if absent, the first
 * character of its CharacterParser spelling is uppercased and kept only when it is A to Z. For
 * example, a spelling starting with "z" gives "Z", and one starting with "3" gives "#".
 */
package com.ixrario.ui.a1common;

import com.ixrario.ui.view.sortlistview.CharacterParser;

import java.util.HashMap;
import java.util.Locale;

public class DataCommon {

    private static HashMap<String, String> sSortLetterHashMap = new HashMap<String, String>();

    public static String getSortLetter(String string) {
        String sortLetter;
        if (string == null) {
            sortLetter = "#";
        } else {
            string = string.trim();
            if (string.length() == 0) {
                sortLetter = "#";
            } else {
                sortLetter = sSortLetterHashMap.get(string);
                if (sortLetter == null) {
                    sortLetter = CharacterParser.getInstance().getSpelling(string)
                            .substring(0, 1).toUpperCase(Locale.ENGLISH);
                    if (!sortLetter.matches("[A-Z]"))
                        sortLetter = "#";
                }
            }
        }
        return sortLetter;
    }


}
