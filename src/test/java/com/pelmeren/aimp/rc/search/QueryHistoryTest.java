/*
 * Checks QueryHistory's cap and order by adding nine queries to a fresh history and comparing the
 * list it returns.
 */
package com.pelmeren.aimp.rc.search;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** At most 7 queries, newest first; a repeated query moves to the front. */
@RunWith(RobolectricTestRunner.class)
public class QueryHistoryTest {
    @Test
    public void keepsTheSevenNewestQueriesNewestFirst() {
        QueryHistory history = new QueryHistory(RuntimeEnvironment.getApplication());
        // Eight distinct queries overflow the seven slots, so "a" drops out. The last "c" is a
        // repeat, so it moves from fifth place to the front instead of adding an entry, which
        // leaves "b" as the oldest one kept.
        for (String query : Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "c")) {
            history.addQuery(query);
        }
        assertEquals(Arrays.asList("c", "h", "g", "f", "e", "d", "b"), history.getQueryList());
    }
}
