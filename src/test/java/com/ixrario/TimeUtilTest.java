/*
 * Checks TimeUtil's day labels against the calendar. A time exactly one day back is 昨天, and the
 * same date a year back falls to the plain date and year-month formats.
 */
package com.ixrario;

import com.ixrario.util.TimeUtil;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class TimeUtilTest {

    @Test
    public void datesCompareByYearMonthAndDay() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        long yesterday = c.getTimeInMillis();
        assertEquals("昨天", TimeUtil.getGUDay(yesterday));
        // getChatTime takes seconds while the other methods take milliseconds, hence the division
        // by 1000.
        assertEquals("昨天 " + TimeUtil.getHourAndMin(yesterday), TimeUtil.getChatTime(yesterday / 1000));

        // the same day of the month a year ago is neither today nor yesterday
        c.add(Calendar.DAY_OF_MONTH, 1);
        // Going one day forward again and then a year back gives today's date last year. On 29
        // February, Calendar settles on 28 February.
        c.add(Calendar.YEAR, -1);
        long lastYear = c.getTimeInMillis();
        assertEquals(TimeUtil.getDayOfMonth(lastYear), TimeUtil.getGUDay(lastYear));
        assertEquals(TimeUtil.getTime(lastYear), TimeUtil.getChatTime(lastYear / 1000));
        assertEquals(TimeUtil.getYearMonth(lastYear), TimeUtil.getGUTime(lastYear));
    }
}
