/*
 * Checks the ServiceDate rules that other code relies on: which service year a day falls in, month
 * steps across a year boundary, saving to a Bundle under a key prefix, and parsing displayed text
 * back into a date. The text methods take a Context, so the class runs under Robolectric with a
 * plain Application.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.service.common.DateUtils.ServiceDate;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Service years, month moves and the ways a ServiceDate is stored and typed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateUtilsTest {

    @Test
    public void septemberStartsTheServiceYear() {
        // A day in August still reports the previous year. The service year changes on the first
        // of September.
        assertEquals(2023, new ServiceDate(2024, Calendar.AUGUST, 31).getServiceYear());
        assertEquals(2024, new ServiceDate(2024, Calendar.SEPTEMBER, 1).getServiceYear());
    }

    @Test
    public void monthMovesCrossTheYearEdges() {
        ServiceDate december = new ServiceDate(2023, Calendar.DECEMBER, 15);
        // next and previous change the object in place. One step from December must carry the year
        // up, and the step back must undo both the year and the month.
        DateUtils.next(december, 1);
        assertEquals(2024, december.year);
        assertEquals(Calendar.JANUARY, december.month);
        DateUtils.previous(december, 1);
        assertEquals(2023, december.year);
        assertEquals(Calendar.DECEMBER, december.month);
    }

    @Test
    public void bundleRoundTripKeepsTheDateUnderItsPrefix() {
        Bundle bundle = new Bundle();
        new ServiceDate(1990, Calendar.MAY, 7).saveState(bundle, "Bapt");
        ServiceDate read = new ServiceDate(bundle, "Bapt");
        assertTrue(read.isSameDate(new ServiceDate(1990, Calendar.MAY, 7)));
        // Reading under a prefix that was never saved gives an empty date, not an error.
        assertTrue(new ServiceDate(bundle, "Birth").isEmpty());
    }

    @Test
    public void displayedTextParsesBack() {
        Context context = RuntimeEnvironment.getApplication();
        ServiceDate date = new ServiceDate(2024, Calendar.FEBRUARY, 29);
        assertTrue(new ServiceDate(date.toDisplayString(context), context).isSameDate(date));
        assertTrue(new ServiceDate("1990-5-7", context).isSameDate(new ServiceDate(1990, Calendar.MAY, 7)));
        // Month 31 cannot be parsed, so this text also gives an empty date.
        assertTrue(new ServiceDate("31/31/2024", context).isEmpty());
    }
}
