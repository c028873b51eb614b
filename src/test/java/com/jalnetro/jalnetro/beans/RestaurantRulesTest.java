/*
 * Checks RestaurantBean's hours, pick-up time and distance rules on beans parsed by Gson from JSON
 * that restaurant() builds: fixed take-away (20) and delivery (45) minutes and one entry per
 * weekday. Times are milliseconds from midnight. now() reads the clock before and after each call,
 * and assertBetween accepts any value in that span, so a minute ticking over mid-test cannot fail
 * it. The default time zone is saved per test instance and restored after each test, so a zone set
 * during one test does not reach the next.
 */
package com.jalnetro.jalnetro.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.jalnetro.jalnetro.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * RestaurantBean: opening hours past midnight, the minimum pick-up time and its check (every day gets
 * the same hours and the local clock is set to midday, so the result depends on neither today nor the
 * hour), sorting by distance.
 */
@RunWith(RobolectricTestRunner.class)
public class RestaurantRulesTest {
    private static final int HOUR = 60 * 60 * 1000;
    private static final int MINUTE = 60 * 1000;
    /**
     * JUnit makes a new instance for each test method, so this holds the zone as it was before
     * that test.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * One argument is used for all seven days; otherwise at least seven are needed, index 0 being
     * Monday. A day is "HH:MM-HH:MM" split at fixed places, e.g. "10:00-02:00" gives from "10:00"
     * and to "02:00"; "closed" gives a closed day.
     */
    private static RestaurantBean restaurant(String... week) {
        StringBuilder json = new StringBuilder("{\"takeAwayTime\": 20, \"deliveryTime\": 45, \"openTime\": [");
        for (int i = 0; i < 7; i++) {
            String day = week.length == 1 ? week[0] : week[i];
            json.append(i > 0 ? "," : "").append(day.equals("closed") ? "{\"closed\": true, \"from\": \"00:00\", \"to\": \"00:00\"}"
                    : "{\"closed\": false, \"from\": \"" + day.substring(0, 5) + "\", \"to\": \"" + day.substring(6) + "\"}");
        }
        return new Gson().fromJson(json.append("]}").toString(), RestaurantBean.class);
    }

    /**
     * Whole minutes since local midnight in milliseconds, seconds dropped: at 12:07:30 it is (12 *
     * 60 + 7) * 60000 = 43,620,000.
     */
    private static int now() {
        Calendar c = Calendar.getInstance();
        return (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * MINUTE;
    }

    /** The value computed from the clock read just before and just after the call. */
    private static void assertBetween(int actual, int fromClockBefore, int fromClockAfter) {
        assertTrue(actual + " not from the clock", actual == fromClockBefore || actual == fromClockAfter
                || actual >= Math.min(fromClockBefore, fromClockAfter) && actual <= Math.max(fromClockBefore, fromClockAfter));
    }

    @Test
    public void openingHoursByDayPastMidnightAndWeekWrap() {
        RestaurantBean r = restaurant("10:00-22:00", "10:00-22:00", "10:00-22:00", "10:00-22:00", "10:00-02:00",
                "18:00-18:00", "closed");
        // First argument shifts the day (-1 yesterday, 1 tomorrow), the second asks for opening
        // (true) or closing (false), the third is the weekday index.
        assertEquals(10 * HOUR, r.getDateByTimeAndType(0, true, 0));
        assertEquals(22 * HOUR, r.getDateByTimeAndType(0, false, 0));
        // Friday closes at 02:00 the next day; seen from Saturday it is yesterday's closing.
        assertEquals(26 * HOUR, r.getDateByTimeAndType(0, false, 4));
        // The same 26 hours come back from day 5 with -1 as from day 4 with 0.
        assertEquals(26 * HOUR, r.getDateByTimeAndType(-1, false, 5));
        // Equal times: open round the clock.
        assertEquals(42 * HOUR, r.getDateByTimeAndType(0, false, 5));
        // Sunday is closed; tomorrow from Sunday is Monday, yesterday from Monday is Sunday.
        assertEquals(0, r.getDateByTimeAndType(0, false, 6));
        // Tomorrow from index 6 wraps to index 0, whose opening is 10:00.
        assertEquals(10 * HOUR, r.getDateByTimeAndType(1, true, 6));
        assertEquals(0, r.getDateByTimeAndType(-1, false, 0));
    }

    @Test
    public void minimumPickupTimeAndPickTimeCheck() {
        Context context = RuntimeEnvironment.getApplication();
        String tooEarly = context.getString(com.jalnetro.jalnetro.R.string.new_order_dialog_pickuptime_min_time_err);
        // At midday, now plus even 45 minutes stays well inside the day, so no expected value
        // below wraps past midnight.
        AppTestSupport.localTime(Calendar.WEDNESDAY, 12, 0);

        // Open 01:00 until 01:00 the next day: now plus the take-away (20) or delivery (45) minutes.
        RestaurantBean r = restaurant("01:00-01:00");
        // Reading the clock on both sides of the calls gives the span assertBetween checks
        // against.
        int before = now();
        int takeaway = r.getMinimumTime(false, true);
        int delivery = r.getMinimumTime(true, false);
        int after = now();
        // Expected minimum is the later of now plus the lead time and the 01:00 opening: at 12:00
        // that is 12:20, 44,400,000 ms.
        assertBetween(takeaway, Math.max(before + 20 * MINUTE, HOUR), Math.max(after + 20 * MINUTE, HOUR));
        assertBetween(delivery, Math.max(before + 45 * MINUTE, HOUR), Math.max(after + 45 * MINUTE, HOUR));
        // Null means the time is accepted; the second and third arguments choose delivery and
        // take-away, and any other result is the message to show.
        assertNull(r.isPickTimeValid(takeaway, false, true, context, 5 * MINUTE));
        // The take-away minimum, about 12:20, is earlier than the delivery minimum, about 12:45,
        // so it is too early for delivery.
        assertEquals(tooEarly, r.isPickTimeValid(takeaway, true, false, context, 5 * MINUTE));
        assertEquals(tooEarly, r.isPickTimeValid(0, false, true, context, 0));
        // 25 h + 1 min is 01:01 the next day, one minute after the 01:00 closing counted as 25:00.
        assertEquals("We are open today from 01:00 to 01:00.", r.isPickTimeValid(25 * HOUR + MINUTE, false, true, context, 0));

        // Not before today's opening.
        RestaurantBean late = restaurant("23:59-23:58");
        before = now();
        int minimum = late.getMinimumTime(false, true);
        after = now();
        // Opening at 23:59 is 86,340,000 ms, later than now plus 20 minutes at midday, so the
        // opening is the minimum.
        int opening = 23 * HOUR + 59 * MINUTE;
        assertBetween(minimum, Math.max(before + 20 * MINUTE, opening), Math.max(after + 20 * MINUTE, opening));

        // Hours past midnight: 01:30 counted as 25:30 is inside 10:00-02:00, 02:30 is not.
        RestaurantBean night = restaurant("10:00-02:00");
        // 25:30 is 91,800,000 ms, inside 10:00 to 26:00.
        assertNull(night.isPickTimeValid(25 * HOUR + 30 * MINUTE, false, true, context, 0));
        assertEquals("We are open today from 10:00 to 02:00.", night.isPickTimeValid(26 * HOUR + 30 * MINUTE, false, true, context, 0));

        // Closed on every day of the week gives this message instead of the opening hours.
        assertEquals("Sorry, we are closed.", restaurant("closed").isPickTimeValid(12 * HOUR, false, true, context, 0));
    }

    @Test
    public void sortByDistanceNearestFirstUnknownLast() {
        // Never passed to setDistanceToRestaurantList, so its distance keeps the -1 checked below,
        // though its coordinates equal far's.
        RestaurantBean unknown = new Gson().fromJson("{\"id\": 1, \"latitude\": 55.6925, \"longitude\": 12.5530}", RestaurantBean.class);
        RestaurantBean far = new Gson().fromJson("{\"id\": 2, \"latitude\": 55.6925, \"longitude\": 12.5530}", RestaurantBean.class);
        RestaurantBean near = new Gson().fromJson("{\"id\": 3, \"latitude\": 51.5390, \"longitude\": -0.1426}", RestaurantBean.class);
        Location here = new Location("gps");
        here.setLatitude(51.5400);
        here.setLongitude(-0.1426);
        RestaurantBean.setDistanceToRestaurantList(new ArrayList<>(Arrays.asList(far, near)), here);
        assertEquals(-1, unknown.getDistanceToUser(), 0);
        // near is 0.001 degree of latitude from here, and 111 matches that distance in metres.
        assertEquals(111, near.getDistanceToUser(), 1);

        ArrayList<RestaurantBean> list = new ArrayList<>(Arrays.asList(unknown, far, near));
        // Two input orders both end nearest first with the -1 restaurant last, not first as its
        // smaller value would place it.
        RestaurantBean.sortRestaurantsByDistance(list);
        assertEquals(Arrays.asList(near, far, unknown), list);
        list = new ArrayList<>(Arrays.asList(far, unknown, near));
        RestaurantBean.sortRestaurantsByDistance(list);
        assertEquals(Arrays.asList(near, far, unknown), list);
    }
}
