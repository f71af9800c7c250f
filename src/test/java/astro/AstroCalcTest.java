package astro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The astronomy against published values: Meeus' worked examples and the almanac.
 */
public class AstroCalcTest {

    /**
     * One minute as a fraction of a day.
     */
    private static final double MINUTE = 1 / 1440.0;

    @Test
    public void julianDayRollsOverLikeAClock() {
        assertEquals(2451545.0, AstroCalc.julianDay(2000, 1, 1, 12, 0, 0), 1e-9);
        // This is Meeus' example: 19:26:24 is 69984 seconds, 0.81 of a day, so the date is 1957
        // October 4.81.
        assertEquals(2436116.31, AstroCalc.julianDay(1957, 10, 4, 19, 26, 24), 1e-6);
        // Months 13 and 0, day 32, hour 36, minutes -60 and 60 and hour -12 all roll over to the
        // same noon.
        assertEquals(2451545.0, AstroCalc.julianDay(1999, 13, 1, 12, 0, 0), 1e-9);
        assertEquals(2451545.0, AstroCalc.julianDay(2000, 0, 32, 12, 0, 0), 1e-9);
        assertEquals(2451545.0, AstroCalc.julianDay(1999, 12, 31, 36, 0, 0), 1e-9);
        assertEquals(2451545.0, AstroCalc.julianDay(2000, 1, 1, 13, -60, 0), 1e-9);
        assertEquals(2451545.0, AstroCalc.julianDay(2000, 1, 1, 11, 60, 0), 1e-9);
        assertEquals(2451545.0, AstroCalc.julianDay(2000, 1, 2, -12, 0, 0), 1e-9);
        assertArrayEquals(new int[] {1957, 10, 4}, AstroCalc.toDate(2436116.31));
        assertArrayEquals(new int[] {19, 26, 24}, AstroCalc.toTime(2436116.31));
        // Half a second before midnight rounds to the next day, never to second 60.
        assertArrayEquals(new int[] {2000, 1, 2}, AstroCalc.toDate(2451545.5 - 0.4 / 86400));
        assertArrayEquals(new int[] {0, 0, 0}, AstroCalc.toTime(2451545.5 - 0.4 / 86400));
        assertArrayEquals(new int[] {-1, 18, 0, 0}, AstroCalc.toClock(-0.25));
    }

    @Test
    public void sunAndMoonStandWhereMeeusPutsThem() {
        double[] sun = AstroCalc.sunEquatorial(AstroCalc.julianDay(1992, 10, 13, 0, 0, 0), false);
        assertEquals(198.38, sun[0], 0.01);
        assertEquals(-7.79, sun[1], 0.01);
        double[] moon = AstroCalc.moonEquatorial(AstroCalc.julianDay(1992, 4, 12, 0, 0, 0));
        assertEquals(134.69, moon[0], 0.05);
        assertEquals(13.77, moon[1], 0.05);
        // Due east on the horizon for an equator observer: a point of the celestial equator
        // six sidereal hours west of the meridian's right ascension.
        double[] place = AstroCalc.horizontal(2451545.0, 280.46 + 90, 0, 0, 0);
        assertEquals(90, place[0], 0.01);
        assertEquals(0, place[1], 0.01);
    }

    @Test
    public void riseAndSetFollowTheAlmanacAndPolarDays() {
        // Greenwich on the solstice 2026: sunrise 03:43, sunset 20:21 UT.
        double[] sun = AstroCalc.riseSet(AstroCalc.julianDay(2026, 6, 21, 12, 0, 0), 51.4769, 0);
        // A two-minute tolerance covers the low-precision sun and the one-second bisection.
        assertEquals(3 + 43 / 60.0, sun[0], 2 / 60.0);
        assertEquals(20 + 21 / 60.0, sun[2], 2 / 60.0);
        // Tromsø has the midnight sun in June and the polar night in December.
        assertEquals(-1, AstroCalc.riseSet(AstroCalc.julianDay(2026, 6, 21, 12, 0, 0), 69.65, 18.96)[0], 0);
        assertEquals(-1, AstroCalc.riseSet(AstroCalc.julianDay(2026, 12, 21, 12, 0, 0), 69.65, 18.96)[2], 0);
        // The moon rises about 50 minutes later each day, so it skips a rise and a set each month.
        int noRise = 0, noSet = 0;
        for (int day = 1; day <= 30; day++) {
            double[] moon = AstroCalc.moonRiseSet(AstroCalc.julianDay(2026, 6, day, 12, 0, 0), 51.4769, 0);
            noRise += (moon[0] == -1) ? 1 : 0;
            noSet += (moon[2] == -1) ? 1 : 0;
        }
        assertEquals(1, noRise);
        assertEquals(1, noSet);
    }

    @Test
    public void moonPhasesFollowTheLunation() {
        double jd = AstroCalc.julianDay(1977, 2, 20, 0, 0, 0);
        double[] events = AstroCalc.moonEvents(jd);
        // Meeus: new moon on 1977 February 18 near 3:37.
        assertEquals(AstroCalc.julianDay(1977, 2, 18, 3, 37, 0), events[0], 10 * MINUTE);
        assertTrue(events[0] <= jd && jd < events[4]);
        for (int i = 1; i < 5; i++) {
            // Adding 2.5 keeps the dividend positive, because % keeps the dividend's sign. This
            // puts the error in -0.5 to 0.5 cycles, including the wrap at i = 4.
            assertEquals(0, (AstroCalc.moonPhaseInfo(events[i])[0] - i / 4.0 + 2.5) % 1 - 0.5, 1e-4);
            // A quarter of the mean month is 7.38 days.
            assertEquals(7.4, events[i] - events[i - 1], 1);
        }
        assertEquals(0, AstroCalc.moonPhaseInfo(events[0])[1], 3e-3);
        assertEquals(1, AstroCalc.moonPhaseInfo(events[2])[1], 1e-2);
        // Near a quarter the moon is about half lit.
        assertEquals(0.5, AstroCalc.moonPhaseInfo(events[1])[1], 2e-2);
    }
}
