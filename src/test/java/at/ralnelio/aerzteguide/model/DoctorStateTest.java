/*
 * Checks Doctor.getState at chosen minutes against one doctor built from JSON. OH maps Calendar
 * day-of-week numbers (1 Sunday, 5 Thursday) to flat lists of start/end pairs in minutes after
 * midnight. VA lists a vacation by begin and end date. A second doctor without OH yields UNKNOWN.
 */
package at.ralnelio.aerzteguide.model;

import static at.ralnelio.aerzteguide.model.Doctor.State.CLOSED;
import static at.ralnelio.aerzteguide.model.Doctor.State.OPEN;
import static at.ralnelio.aerzteguide.model.Doctor.State.UNKNOWN;
import static at.ralnelio.aerzteguide.model.Doctor.State.WILL_OPEN;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoctorStateTest {

    /** A time in December 2026; the 17th and 24th are Thursdays, the 20th a Sunday. */
    private static Date dec(int day, int hour, int minute) {
        // clear removes the current time's seconds and milliseconds, so each Date lands exactly on
        // the given minute.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2026, Calendar.DECEMBER, day, hour, minute);
        return cal.getTime();
    }

    @Test
    public void stateFollowsTheDaysIntervalsAndVacations() throws Exception {
        // Thursday 480–720 and 840–1080 are 08:00–12:00 and 14:00–18:00; Sunday 600–660 is
        // 10:00–11:00.
        Doctor doctor = new Doctor(new JSONObject("{\"ID\":1,\"OH\":{\"1\":[600,660],\"5\":[480,720,840,1080]},"
                + "\"VA\":[{\"BG\":\"2026-12-23\",\"EN\":\"2026-12-24\"}]}"));
        // 06:59 is 61 minutes before the 08:00 start and counts as closed. 07:00 is 60 minutes
        // before and counts as WILL_OPEN, so the look-ahead is one hour.
        assertEquals(CLOSED, doctor.getState(dec(17, 6, 59)));
        assertEquals(WILL_OPEN, doctor.getState(dec(17, 7, 0)));
        assertEquals(OPEN, doctor.getState(dec(17, 8, 0)));
        // 720 is the end of the first interval and is already closed, so ends are exclusive. The
        // same holds for 18:00 below.
        assertEquals(CLOSED, doctor.getState(dec(17, 12, 0)));
        assertEquals(WILL_OPEN, doctor.getState(dec(17, 13, 30)));
        assertEquals(OPEN, doctor.getState(dec(17, 17, 59)));
        assertEquals(CLOSED, doctor.getState(dec(17, 18, 0)));
        // Friday has no OH key, so the doctor is closed all day.
        assertEquals(CLOSED, doctor.getState(dec(18, 9, 0)));
        assertEquals(OPEN, doctor.getState(dec(20, 10, 30)));
        // The 24th is within Thursday's hours but is the vacation's end date, so the end date
        // counts as vacation and vacation wins over hours.
        assertEquals(CLOSED, doctor.getState(dec(24, 17, 0)));
        assertEquals(OPEN, doctor.getState(dec(31, 17, 0)));
        assertEquals(UNKNOWN, new Doctor(new JSONObject("{\"ID\":2}")).getState(dec(17, 9, 0)));
    }
}
