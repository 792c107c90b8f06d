/*
 * Checks DateUtils.parseIsoDate: a +03:00 offset is applied, so 10:00 there is 07:00 UTC, and a
 * null date gives the current time.
 */
package com.torvarel.kisskiss.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.time.Instant;

public class DateUtilsTest {
    @Test
    public void readsAZoneOffsetAndTakesNowForAMissingDate() {
        assertEquals(Instant.parse("2015-03-05T07:00:00Z"), DateUtils.parseIsoDate("2015-03-05T10:00:00.000+03:00").toInstant());

        long before = System.currentTimeMillis();
        assertTrue(DateUtils.parseIsoDate(null).getTime() >= before);
    }
}
