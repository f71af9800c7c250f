package astro;

/**
 * The sun and moon astronomy: Julian days, positions, rise and set times and the moon phases,
 * after the low-precision methods of Meeus' "Astronomical Algorithms" with their main terms.
 * All angles are in degrees and all times in UT.
 */
public final class AstroCalc {

    /** The Julian day of the epoch J2000.0. */
    private static final double J2000 = 2451545.0;
    
    /** The mean synodic month in days. */
    private static final double SYNODIC_MONTH = 29.530589;
    
    /**
     * The main periodic terms of the moon longitude and distance: the multiples of D, M, M' and F,
     * then the longitude sine coefficient (1e-6 degrees) and the distance cosine coefficient (m).
     */
    private static final int[] MOON_TERMS = {
        0, 0, 1, 0, 6288774, -20905355,
        2, 0, -1, 0, 1274027, -3699111,
        2, 0, 0, 0, 658314, -2955968,
        0, 0, 2, 0, 213618, -569925,
        0, 1, 0, 0, -185116, 48888,
        0, 0, 0, 2, -114332, -3149,
        2, 0, -2, 0, 58793, 246158,
        2, -1, -1, 0, 57066, -152138,
        2, 0, 1, 0, 53322, -170733,
        2, -1, 0, 0, 45758, -204586,
        0, 1, -1, 0, -40923, -129620,
        1, 0, 0, 0, -34720, 108743,
        0, 1, 1, 0, -30383, 104755,
        2, 0, 0, -2, 15327, 10321,
        0, 0, 1, 2, -12528, 0,
        0, 0, 1, -2, 10980, 79661,
        4, 0, -1, 0, 10675, -34782,
        0, 0, 3, 0, 10034, -23210,
        4, 0, -2, 0, 8548, -21636,
        2, 1, -1, 0, -7888, 24208,
        2, 1, 0, 0, -6766, 30824,
        1, 0, -1, 0, -5163, -8379,
        1, 1, 0, 0, 4987, -16675,
        2, -1, 1, 0, 4036, -12831,
        2, 0, 2, 0, 3994, -10445,
        4, 0, 0, 0, 3861, -11650,
        2, 0, -3, 0, 3665, 14403
    };
    
    /** The main periodic terms of the moon latitude: D, M, M', F and the sine coefficient. */
    private static final int[] MOON_LATITUDE_TERMS = {
        0, 0, 0, 1, 5128122,
        0, 0, 1, 1, 280602,
        0, 0, 1, -1, 277693,
        2, 0, 0, -1, 173237,
        2, 0, -1, 1, 55413,
        2, 0, -1, -1, 46271,
        2, 0, 0, 1, 32573,
        0, 0, 2, 1, 17198,
        2, 0, 1, -1, 9266,
        0, 0, 2, -1, 8822
    };
    
    /** The observer latitude and longitude last given to horizontal. */
    private static double observerLatitude, observerLongitude;
    
    /**
     * Computes the Julian day of a Gregorian date and time. The fields may lie out of their range
     * and roll over, so month 13 is January of the next year and minute -5 is in the hour before.
     * 
     * @param year The year.
     * @param month The month, 1 to 12.
     * @param day The day of the month.
     * @param hour The hour.
     * @param minute The minute.
     * @param second The second.
     * @return The Julian day.
     */
    public static double julianDay(int year, int month, int day, int hour, int minute, int second) {
        // Count January and February as the months 13 and 14 of the year before.
        int shift = (int)Math.floor((month - 3) / 12.0);
        // Months 1 and 2 give shift -1, months 3 to 14 give 0 and month 15 gives 1. The month
        // lands in 3 to 14 and the year absorbs the rest, so month 0 becomes December of the year
        // before.
        int century;
        
        year += shift;
        month -= 12 * shift;
        // The Gregorian correction 2 - century + century / 4 is added at every date, and toDate
        // also always applies it, so dates read back the same.
        century = (int)Math.floor(year / 100.0);
        // 30.6001 rather than 30.6 keeps floor from losing a day where the product should be
        // whole. Example for 2000-01-01 12:00: year 1999, month 13 and century 19 give 2452653 +
        // 428 + 1 + 2 - 19 + 4 - 1524.5 = 2451544.5, plus 0.5 for noon is 2451545.0.
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day
            + 2 - century + (int)Math.floor(century / 4.0) - 1524.5
            + (hour + (minute + second / 60.0) / 60.0) / 24;
    }
    
    /**
     * Converts a Julian day to a Gregorian date, rounded to the nearest second as toTime is.
     * 
     * @param jd The Julian day.
     * @return The year, month (1 to 12) and day.
     */
    public static int[] toDate(double jd) {
        // The whole days come from toClock, so a time that rounds up to midnight falls on the next
        // date and the date always agrees with toTime.
        int z = toClock(jd + 0.5)[0];
        int alpha = (int)Math.floor((z - 1867216.25) / 36524.25);
        int b = z + 1 + alpha - (int)Math.floor(alpha / 4.0) + 1524;
        int c = (int)Math.floor((b - 122.1) / 365.25);
        int d = (int)Math.floor(365.25 * c);
        int e = (int)Math.floor((b - d) / 30.6001);
        // e runs from 4 to 15. The values 14 and 15 are January and February, which belong to the
        // year after c - 4716.
        int month = (e < 14) ? e - 1: e - 13;
        
        return new int[] {(month > 2) ? c - 4716: c - 4715, month, b - d - (int)Math.floor(30.6001 * e)};
    }
    
    /**
     * Converts a Julian day to the UT time of its day, rounded to the nearest second.
     * 
     * @param jd The Julian day.
     * @return The hours, minutes and seconds.
     */
    public static int[] toTime(double jd) {
        // Adding half a day moves the start of the day from noon, where Julian days begin, to
        // midnight.
        int[] clock = toClock(jd + 0.5);
        
        return new int[] {clock[1], clock[2], clock[3]};
    }
    
    /**
     * Splits a number of days into whole days and the time of day, rounded to the nearest second.
     * 
     * @param dayFraction The days, possibly negative.
     * @return The whole days (rounded down) and the hours, minutes and seconds left.
     */
    public static int[] toClock(double dayFraction) {
        // Rounding to whole seconds before splitting carries 86399.6 seconds into the next day,
        // never to second 60.
        double seconds = Math.floor(dayFraction * 86400 + 0.5);
        // floor rather than a cast, so negative days round down. For example, -0.25 gives -21600
        // seconds, day -1 and rest 64800, which is 18:00:00.
        int days = (int)Math.floor(seconds / 86400);
        int rest = (int)(seconds - days * 86400.0);
        
        return new int[] {days, rest / 3600, rest / 60 % 60, rest % 60};
    }
    
    /**
     * Splits a non-negative angle into degrees, minutes and seconds, rounded to the nearest second.
     * 
     * @param degrees The angle.
     * @return The degrees, minutes and seconds.
     */
    public static int[] toDms(double degrees) {
        // 12.5 gives 45000 seconds, so 12, 30, 0. For negative angles the division and remainder
        // truncate toward zero, so -0.5 gives 0, -30, 0.
        int seconds = (int)Math.floor(degrees * 3600 + 0.5);
        
        return new int[] {seconds / 3600, seconds / 60 % 60, seconds % 60};
    }
    
    /**
     * Rounds a value to a number of decimals.
     * 
     * @param value The value to round.
     * @param decimals The decimals to keep.
     * @return The rounded value.
     */
    public static double round(double value, int decimals) {
        // A decimals value of zero or less keeps factor 1 and rounds to a whole number.
        double factor = 1;
        
        while(decimals-- > 0)
            factor *= 10;
        // Halves round toward positive infinity, so round(-2.5, 0) is -2.
        return Math.floor(value * factor + 0.5) / factor;
    }
    
    /**
     * Gets the fraction of the UT day elapsed.
     * 
     * @param jd The Julian day.
     * @return The fraction, 0 at 0h UT and 0.5 at noon.
     */
    public static double hourAngle(double jd) {
        // Julian days begin at noon, so 2451545.0 gives 0.5.
        return jd + 0.5 - Math.floor(jd + 0.5);
    }
    
    /**
     * Computes the sun right ascension and declination.
     * 
     * @param jd The Julian day.
     * @param apparent Whether to add the nutation and aberration for the apparent place.
     * @return The right ascension and declination.
     */
    public static double[] sunEquatorial(double jd, boolean apparent) {
        double t = (jd - J2000) / 36525;
        // omega is the longitude of the moon's ascending node, which drives the nutation terms of
        // the apparent place.
        double omega = 125.04 - 1934.136 * t;
        
        // The apparent place subtracts the aberration and nutation from the longitude and adds the
        // nutation to the obliquity.
        if(apparent)
            return equatorial(sunLongitude(t) - 0.00569 - 0.00478 * sin(omega), 0, obliquity(t) + 0.00256 * cos(omega));
        return equatorial(sunLongitude(t), 0, obliquity(t));
    }
    
    /**
     * Computes the geocentric moon right ascension and declination.
     * 
     * @param jd The Julian day.
     * @return The right ascension and declination.
     */
    public static double[] moonEquatorial(double jd) {
        double[] moon = moonEcliptic(jd);
        
        return equatorial(moon[0], moon[1], obliquity((jd - J2000) / 36525));
    }
    
    /**
     * Corrects the geocentric moon place for the parallax, as seen by the observer whose latitude
     * and longitude were last given to horizontal.
     * 
     * @param jd The Julian day.
     * @param ra The geocentric right ascension.
     * @param dec The geocentric declination.
     * @return The topocentric right ascension and declination.
     */
    public static double[] topocentric(double jd, double ra, double dec) {
        // This is the sine of the horizontal parallax: the equatorial Earth radius over the moon
        // distance, both in km. The observer sits on a sphere of that radius at the geographic
        // latitude.
        double parallax = 6378.14 / moonEcliptic(jd)[2];
        // The observer is whatever horizontal last stored, or 0 and 0 before its first call, so
        // call horizontal for the same observer first.
        double hourAngle = siderealTime(jd) + observerLongitude - ra;
        double below = cos(dec) - cos(observerLatitude) * parallax * cos(hourAngle);
        // shift is the change in right ascension caused by the parallax.
        double shift = atan2(-cos(observerLatitude) * parallax * sin(hourAngle), below);
        
        return new double[] {normalize(ra + shift), atan2((sin(dec) - sin(observerLatitude) * parallax) * cos(shift), below)};
    }
    
    /**
     * Converts a right ascension and declination to the horizontal place of an observer, and
     * keeps the observer for topocentric.
     * 
     * @param jd The Julian day.
     * @param ra The right ascension.
     * @param dec The declination.
     * @param latitude The observer latitude.
     * @param longitude The observer longitude, east positive.
     * @return The azimuth (0 north, 90 east) and elevation.
     */
    public static double[] horizontal(double jd, double ra, double dec, double latitude, double longitude) {
        double hourAngle = siderealTime(jd) + longitude - ra;
        
        // These are kept for topocentric. Every call replaces them, including the calls made by
        // the rise and set search.
        observerLatitude = latitude;
        observerLongitude = longitude;
        // The atan2 term counts the azimuth from south, and adding 180 makes it count from north.
        return new double[] {
            normalize(atan2(sin(hourAngle) * cos(dec), cos(hourAngle) * cos(dec) * sin(latitude) - sin(dec) * cos(latitude)) + 180),
            asin(sin(latitude) * sin(dec) + cos(latitude) * cos(dec) * cos(hourAngle))
        };
    }
    
    /**
     * Computes the sun rise, transit and set on the UT date of a Julian day.
     * 
     * @param jd The Julian day.
     * @param latitude The observer latitude.
     * @param longitude The observer longitude, east positive.
     * @return The rise, transit and set in hours UT, -1 for an event that does not happen.
     */
    public static double[] riseSet(double jd, double latitude, double longitude) {
        return events(jd, latitude, longitude, false);
    }
    
    /**
     * Computes the moon rise, transit and set on the UT date of a Julian day.
     * 
     * @param jd The Julian day.
     * @param latitude The observer latitude.
     * @param longitude The observer longitude, east positive.
     * @return The rise, transit and set in hours UT, -1 for an event that does not happen.
     */
    public static double[] moonRiseSet(double jd, double latitude, double longitude) {
        return events(jd, latitude, longitude, true);
    }
    
    /**
     * Computes the moon phase.
     * 
     * @param jd The Julian day.
     * @return The part of the synodic cycle elapsed (0 new, 0.5 full) and the lit fraction.
     */
    public static double[] moonPhaseInfo(double jd) {
        double[] moon = moonEcliptic(jd);
        double elongation = normalize(moon[0] - sunLongitude((jd - J2000) / 36525));
        
        return new double[] {elongation / 360, (1 - cos(moon[1]) * cos(elongation)) / 2};
    }
    
    /**
     * Computes the phases of the lunation that holds a Julian day.
     * 
     * @param jd The Julian day.
     * @return The Julian days of the new moon at or before jd, the first quarter, the full moon,
     * the last quarter and the next new moon.
     */
    public static double[] moonEvents(double jd) {
        double[] events = new double[5];
        
        // Step back to the new moon, then solve for each quarter from the mean month.
        events[0] = jd - moonPhaseInfo(jd)[0] * SYNODIC_MONTH;
        // At i = 4 the target phase of 360 degrees is the next new moon.
        for(int i = 0; i < 5; i++) {
            if(i > 0)
                events[i] = events[0] + i * SYNODIC_MONTH / 4;
            // Normalizing to -180 to 180 keeps a phase just short of the target from reading as
            // nearly a cycle ahead. Each step moves the time by the error in mean-month days, so 1
            // degree is 0.082 days.
            for(int step = 0; step < 6; step++)
                events[i] -= (normalize(moonPhaseInfo(events[i])[0] * 360 - i * 90 + 180) - 180) * SYNODIC_MONTH / 360;
        }
        return events;
    }
    
    /**
     * Finds the rise, transit and set of the sun or moon by sampling every hour of the UT day once
     * for all three and halving the hour in which each event first falls.
     */
    private static double[] events(double jd, double latitude, double longitude, boolean moon) {
        // This is 0h UT of the date of jd: both 2451545.0 (noon) and 2451544.5 give 2451544.5.
        double start = Math.floor(jd - 0.5) + 0.5;
        double[] result = new double[] {-1, -1, -1};
        double[] previous = eventValues(start, latitude, longitude, moon);
        
        // There are 25 samples, from 0h to 24h. Only the first crossing of each event is kept. An
        // event that rises and falls within one hour, or never crosses, stays -1.
        for(int hour = 1; hour <= 24; hour++) {
            double[] next = eventValues(start + hour / 24.0, latitude, longitude, moon);
            for(int event = 0; event < 3; event++)
                if(result[event] == -1 && previous[event] < 0 && next[event] >= 0) {
                    double low = start + (hour - 1) / 24.0, high = start + hour / 24.0;
                    // Twelve halvings narrow the hour to 3600 / 4096 seconds, under one second.
                    for(int step = 0; step < 12; step++)
                        if(eventValues((low + high) / 2, latitude, longitude, moon)[event] < 0)
                            low = (low + high) / 2;
                        else
                            high = (low + high) / 2;
                    // The result is in hours after 0h UT of the date.
                    result[event] = (low + high) / 2 * 24 - start * 24;
                }
            previous = next;
        }
        return result;
    }
    
    /**
     * Gets the values that turn from negative to positive at the events: the elevation over the
     * standard altitude for the rise, the sine of the hour angle for the transit and the negative
     * of the rise value for the set.
     */
    private static double[] eventValues(double jd, double latitude, double longitude, boolean moon) {
        double[] position = moon ? moonEquatorial(jd): sunEquatorial(jd, false);
        // These are the standard altitudes: -0.833 for the sun, for refraction and semidiameter,
        // and 0.125 for the moon. The moon value also absorbs the parallax, since the geocentric
        // place is used here.
        double elevation = horizontal(jd, position[0], position[1], latitude, longitude)[1] - (moon ? 0.125: -0.833);
        
        // The sine of the hour angle turns from negative to positive only where the hour angle
        // passes 0, the upper transit. At 180 it falls instead.
        return new double[] {elevation, sin(siderealTime(jd) + longitude - position[0]), -elevation};
    }
    
    /**
     * Computes the geocentric moon longitude, latitude and distance (km).
     */
    private static double[] moonEcliptic(double jd) {
        double t = (jd - J2000) / 36525;
        // These are D, M, M' and F in degrees, matching the term multiples.
        double[] args = {
            297.8501921 + 445267.1114034 * t,
            357.5291092 + 35999.0502909 * t,
            134.9633964 + 477198.8675055 * t,
            93.2720950 + 483202.0175233 * t
        };
        // These are the mean longitude and the mean distance in km, to which the periodic terms
        // are added.
        double longitude = 218.3164477 + 481267.88123421 * t, latitude = 0, distance = 385000.56;
        
        for(int i = 0; i < MOON_TERMS.length; i += 6) {
            double angle = MOON_TERMS[i] * args[0] + MOON_TERMS[i + 1] * args[1] + MOON_TERMS[i + 2] * args[2] + MOON_TERMS[i + 3] * args[3];
            // Longitude coefficients are in 1e-6 degrees, so 6288774 adds up to 6.288774 degrees.
            longitude += MOON_TERMS[i + 4] * 1e-6 * sin(angle);
            // Distance coefficients are in metres, and 1e-3 turns them into km.
            distance += MOON_TERMS[i + 5] * 1e-3 * cos(angle);
        }
        for(int i = 0; i < MOON_LATITUDE_TERMS.length; i += 5)
            latitude += MOON_LATITUDE_TERMS[i + 4] * 1e-6 * sin(MOON_LATITUDE_TERMS[i] * args[0] + MOON_LATITUDE_TERMS[i + 1] * args[1] + MOON_LATITUDE_TERMS[i + 2] * args[2] + MOON_LATITUDE_TERMS[i + 3] * args[3]);
        // The latitude is not normalized. Its terms keep it within the sum of their coefficients,
        // about 6 degrees.
        return new double[] {normalize(longitude), latitude, distance};
    }
    
    /**
     * Computes the geometric sun longitude for Julian centuries from J2000.
     */
    private static double sunLongitude(double t) {
        double anomaly = 357.52911 + 35999.05029 * t - 0.0001537 * t * t;
        
        // The mean longitude plus the equation of the center.
        return normalize(280.46646 + 36000.76983 * t + 0.0003032 * t * t
            + (1.914602 - 0.004817 * t - 0.000014 * t * t) * sin(anomaly)
            + (0.019993 - 0.000101 * t) * sin(2 * anomaly) + 0.000289 * sin(3 * anomaly));
    }
    
    /**
     * Gets the mean obliquity of the ecliptic for Julian centuries from J2000.
     */
    private static double obliquity(double t) {
        // Only the linear term of the mean obliquity.
        return 23.439291 - 0.0130042 * t;
    }
    
    /**
     * Converts ecliptic longitude and latitude to right ascension and declination.
     */
    private static double[] equatorial(double longitude, double latitude, double obliquity) {
        // sin / cos of the latitude is its tangent, which needs a latitude away from ±90. The sun
        // (0) and the moon keep that.
        return new double[] {
            normalize(atan2(sin(longitude) * cos(obliquity) - sin(latitude) / cos(latitude) * sin(obliquity), cos(longitude))),
            asin(sin(latitude) * cos(obliquity) + cos(latitude) * sin(obliquity) * sin(longitude))
        };
    }
    
    /**
     * Gets the mean sidereal time at Greenwich.
     */
    private static double siderealTime(double jd) {
        // The mean sidereal time in degrees, linear in days from J2000. At J2000.0 it is
        // 280.46061837.
        return normalize(280.46061837 + 360.98564736629 * (jd - J2000));
    }
    
    /**
     * Brings an angle into the range 0 to 360.
     */
    private static double normalize(double degrees) {
        // floor rather than the remainder operator, so negative angles wrap upward: -30 gives 330.
        return degrees - 360 * Math.floor(degrees / 360);
    }
    
    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }
    
    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }
    
    /**
     * Gets the arc sine in degrees (CLDC has none).
     */
    private static double asin(double value) {
        // max absorbs rounding that pushes value slightly past ±1, which then gives ±90 instead of
        // NaN.
        return atan2(value, Math.sqrt(Math.max(0, 1 - value * value)));
    }
    
    /**
     * Gets the angle of the point (x, y) in degrees, -180 to 180 (CLDC has no atan2), from the
     * half angle: atan2(y, x) = 2 atan(y / (r + x)).
     */
    private static double atan2(double y, double x) {
        double r = Math.sqrt(x * x + y * y);
        
        // r + x is 0 on the negative x axis, where the half-angle division would fail. The origin
        // also lands here and gives 180.
        if(r + x == 0)
            return (y < 0) ? -180: 180;
        // Example: (x, y) = (-1, 1) gives r = 1.414 and y / (r + x) = 2.414, and twice its arc
        // tangent, 67.5 degrees, is 135.
        return Math.toDegrees(2 * atan(y / (r + x)));
    }
    
    /**
     * Gets the arc tangent in radians by halving the angle until its series converges fast.
     */
    private static double atan(double value) {
        double term = value, sum = value;
        
        // Beyond ±1, use the complement: atan(v) = ±π/2 - atan(1/v).
        if(value > 1 || value < -1)
            return ((value > 0) ? Math.PI / 2: -Math.PI / 2) - atan(1 / value);
        // Halve the angle with tan(a/2) = v / (1 + sqrt(1 + v²)) until |v| is at most 0.1.
        if(value > 0.1 || value < -0.1)
            return 2 * atan(value / (1 + Math.sqrt(1 + value * value)));
        // Seven terms reach v^15 / 15. The next term, v^17 / 17, is below 6e-19 for |v| ≤ 0.1,
        // which is under double precision relative to v.
        for(int n = 3; n < 17; n += 2) {
            term *= -value * value;
            sum += term / n;
        }
        return sum;
    }
}
