package com.pelmeren.aimp.rc.playlists;

import java.util.Comparator;

/**
 * Compares toString() of both values so that digit runs order by number, "track2" before
 * "track10".
 */
public class NaturalOrderComparator<T> implements Comparator<T> {

    @Override
    public int compare(T t1, T t2) {
        final String s1 = t1.toString(), s2 = t2.toString();
        int thisMarker = 0, thatMarker = 0;

        while (true) {
            char thisCh = charAtOrNul(s1, thisMarker);
            char thatCh = charAtOrNul(s2, thatMarker);

            // skip spaces and zeroes, counting the zeroes that follow the last space.
            int thisZCount = 0, thatZCount = 0;
            while ((Character.isSpaceChar(thisCh)) || (thisCh == '0')) {
                thisZCount = (thisCh == '0') ? thisZCount + 1 : 0;
                thisCh = charAtOrNul(s1, ++thisMarker);
            }
            while ((Character.isSpaceChar(thatCh)) || (thatCh == '0')) {
                thatZCount = (thatCh == '0') ? thatZCount + 1 : 0;
                thatCh = charAtOrNul(s2, ++thatMarker);
            }

            int result = 0;
            // if both are numbers, compare remainder of numbers.
            if (Character.isDigit(thisCh) && Character.isDigit(thatCh)) {
                if ((result = compareDigitRuns(s1.substring(thisMarker),
                        s2.substring(thatMarker))) != 0) {
                    return result;
                }
            }

            // The counts cover only this pass, so they decide only when zeroes run to the end:
            // "a0" sorts after "a", but "a01" and "a1" compare equal.
            if (thisCh == '\0' && thatCh == '\0') {
                // both strings are equal up to here (excluding zeroes);
                // the one with fewer zeroes sorts first
                return thisZCount - thatZCount;
            }

            // Characters are compared by UTF-16 value, so case matters: "B" sorts before "a".
            if (thisCh < thatCh) {
                return -1;
            } else if (thisCh > thatCh) {
                return 1;
            }

            thisMarker++;
            thatMarker++;
        }
    }

    // returns the char at marker, or '\0' past the end of the string.
    static char charAtOrNul(String s, int marker) {
        if (marker >= s.length())
            return '\0';
        return s.charAt(marker);
    }

    // compares the leading runs of digits of both strings:
    // the shorter run is smaller; runs of equal length are decided
    // by their first differing digit. Equal runs give 0.
    int compareDigitRuns(String str1, String str2) {
        // result keeps the first differing digit and is returned only when both runs end together:
        // "123" against "129" gives -1, and "99" against "100" gives -1 on length.
        int marker = 0, result = 0;
        char ch1 = '0', ch2 = '0';
        boolean ch1Finished = false, ch2Finished = false;
        while (true) {
            ch1 = charAtOrNul(str1, marker);
            ch2 = charAtOrNul(str2, marker);

            if (!Character.isDigit(ch1))
                ch1Finished = true;
            if (!Character.isDigit(ch2))
                ch2Finished = true;
            if (ch1Finished && ch2Finished)
                return result;
            if (ch1Finished)
                return -1;
            if (ch2Finished)
                return 1;

            if (ch1 < ch2) {
                if (result == 0)
                    result = -1;
            } else if (ch1 > ch2) {
                if (result == 0)
                    result = 1;
            } else if (ch1 == '\0' && ch2 == '\0') {
                return result;
            }
            marker++;
        }
    }

}
