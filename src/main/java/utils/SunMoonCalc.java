package utils;

/**
 * Rise, transit and set of the sun and the moon at a place, and their azimuth at the given time.
 * Positions come from short textbook series (the sun to about 0.01 degree, the moon to a few
 * arc-minutes), so the times are good to about a minute. All times are Julian days in UTC.
 * <p>
 * The events are the first ones after the local mean midnight that starts the given day at that
 * longitude; a moon event missing on that day is the next day's. One that never comes within two
 * days (polar day or night) is NaN.
 */
public class SunMoonCalc {

    /** The events, as Julian days in UTC, and the azimuth in radians, clockwise from north. */
    public static class Body {
        public double rise;
        public double transit;
        public double set;
        public double azimuth;
    }

    private static final double RAD = Math.PI / 180.0D;
    /** Terrestrial minus universal time, about 69 s in the 2020s; it only matters to the moon. */
    private static final double DELTA_T = 69.0D / 86400.0D;
    private static final double SUN_HORIZON = -0.833D * RAD;
    private static final double MOON_HORIZON = 0.125D * RAD;

    public final Body sun = new Body();
    public final Body moon = new Body();
    private final double jd;
    private final double longitude;
    private final double latitude;

    /** The time is in UTC; longitude (east positive) and latitude are in radians. */
    public SunMoonCalc(int year, int month, int day, int hour, int minute, int second, double longitude, double latitude) {
        if (month <= 2) {
            year--;
            month += 12;
        }
        int century = year / 100;
        this.jd = Math.floor(365.25D * (year + 4716)) + Math.floor(30.6001D * (month + 1)) + day + 2 - century + century / 4
                - 1524.5D + (hour + minute / 60.0D + second / 3600.0D) / 24.0D;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public void calculate() {
        double turn = this.longitude / (2.0D * Math.PI);
        double start = Math.floor(this.jd + 0.5D + turn) - 0.5D - turn;
        this.fill(this.sun, false, SUN_HORIZON, start);
        this.fill(this.moon, true, MOON_HORIZON, start);
    }

    private void fill(Body body, boolean moon, double horizon, double start) {
        body.rise = this.find(moon, 0, horizon, start);
        body.transit = this.find(moon, 1, horizon, start);
        body.set = this.find(moon, 2, horizon, start);
        double[] h = this.horizontal(moon, this.jd);
        body.azimuth = h[2];
    }

    /** The first time within two days of start where the rise (0), transit (1) or set (2) happens. */
    private double find(boolean moon, int event, double horizon, double start) {
        double step = 1.0D / 24.0D;
        double before = this.crossing(moon, event, horizon, start);
        for (double t = start + step; t <= start + 2.0D; t += step) {
            double after = this.crossing(moon, event, horizon, t);
            if (before < 0.0D && after >= 0.0D) {
                double low = t - step;
                double high = t;
                for (int i = 0; i < 24; i++) {
                    double middle = (low + high) / 2.0D;
                    if (this.crossing(moon, event, horizon, middle) < 0.0D) {
                        low = middle;
                    } else {
                        high = middle;
                    }
                }
                return (low + high) / 2.0D;
            }
            before = after;
        }
        return Double.NaN;
    }

    /** A value that turns from negative to positive at the event: altitude or hour angle. */
    private double crossing(boolean moon, int event, double horizon, double t) {
        double[] h = this.horizontal(moon, t);
        if (event == 1) {
            return h[1];
        }
        return event == 0 ? h[0] - horizon : horizon - h[0];
    }

    /** {altitude, hour angle in (-pi, pi], azimuth from north in [0, 2 pi)} at Julian day t (UT). */
    private double[] horizontal(boolean moon, double t) {
        double[] equatorial = moon ? moonPosition(t + DELTA_T) : sunPosition(t + DELTA_T);
        double siderealTime = (280.46061837D + 360.98564736629D * (t - 2451545.0D)) * RAD;
        double hourAngle = Math.IEEEremainder(siderealTime + this.longitude - equatorial[0], 2.0D * Math.PI);
        double dec = equatorial[1];
        double altitude = Math.asin(Math.sin(this.latitude) * Math.sin(dec) + Math.cos(this.latitude) * Math.cos(dec) * Math.cos(hourAngle));
        double azimuth = Math.atan2(Math.sin(hourAngle), Math.cos(hourAngle) * Math.sin(this.latitude) - Math.tan(dec) * Math.cos(this.latitude)) + Math.PI;
        return new double[]{altitude, hourAngle, azimuth % (2.0D * Math.PI)};
    }

    /** Apparent right ascension and declination of the sun (Meeus, low accuracy), t in TT. */
    private static double[] sunPosition(double t) {
        double c = (t - 2451545.0D) / 36525.0D;
        double anomaly = (357.52911D + 35999.05029D * c) * RAD;
        double node = (125.04D - 1934.136D * c) * RAD;
        double lon = 280.46646D + 36000.76983D * c + (1.914602D - 0.004817D * c) * Math.sin(anomaly)
                + 0.019993D * Math.sin(2.0D * anomaly) + 0.000289D * Math.sin(3.0D * anomaly) - 0.00569D - 0.00478D * Math.sin(node);
        double obliquity = (23.439291D - 0.0130042D * c + 0.00256D * Math.cos(node)) * RAD;
        return equatorial(lon * RAD, 0.0D, obliquity);
    }

    /** Right ascension and declination of the moon from the main terms of its series, t in TT. */
    private static double[] moonPosition(double t) {
        double c = (t - 2451545.0D) / 36525.0D;
        double mean = 218.3165D + 481267.8813D * c;
        double l = (134.9634D + 477198.8676D * c) * RAD;
        double ls = (357.5291D + 35999.0503D * c) * RAD;
        double d = (297.8502D + 445267.1115D * c) * RAD;
        double f = (93.2721D + 483202.0175D * c) * RAD;
        double lon = mean + 6.2888D * Math.sin(l) + 1.2740D * Math.sin(2 * d - l) + 0.6583D * Math.sin(2 * d)
                + 0.2136D * Math.sin(2 * l) - 0.1851D * Math.sin(ls) - 0.1143D * Math.sin(2 * f)
                + 0.0588D * Math.sin(2 * d - 2 * l) + 0.0572D * Math.sin(2 * d - ls - l) + 0.0533D * Math.sin(2 * d + l)
                + 0.0458D * Math.sin(2 * d - ls) + 0.0410D * Math.sin(l - ls) - 0.0348D * Math.sin(d)
                - 0.0305D * Math.sin(l + ls) + 0.0153D * Math.sin(2 * d - 2 * f) - 0.0125D * Math.sin(l + 2 * f)
                + 0.0110D * Math.sin(l - 2 * f) + 0.0107D * Math.sin(4 * d - l) + 0.0100D * Math.sin(3 * l)
                + 0.0085D * Math.sin(4 * d - 2 * l) - 0.0079D * Math.sin(2 * d + ls - l) - 0.0068D * Math.sin(2 * d + ls)
                - 0.0052D * Math.sin(d - l) + 0.0050D * Math.sin(d + ls) + 0.0040D * Math.sin(2 * d - ls + l);
        double lat = 5.1282D * Math.sin(f) + 0.2806D * Math.sin(l + f) + 0.2777D * Math.sin(l - f)
                + 0.1732D * Math.sin(2 * d - f) + 0.0554D * Math.sin(2 * d + f - l) + 0.0463D * Math.sin(2 * d - f - l)
                + 0.0326D * Math.sin(2 * d + f) + 0.0172D * Math.sin(2 * l + f)
                + 0.0093D * Math.sin(2 * d + l - f) + 0.0088D * Math.sin(2 * l - f) + 0.0082D * Math.sin(2 * d - ls - f);
        return equatorial(lon * RAD, lat * RAD, (23.439291D - 0.0130042D * c) * RAD);
    }

    private static double[] equatorial(double lon, double lat, double obliquity) {
        double ra = Math.atan2(Math.sin(lon) * Math.cos(obliquity) - Math.tan(lat) * Math.sin(obliquity), Math.cos(lon));
        double dec = Math.asin(Math.sin(lat) * Math.cos(obliquity) + Math.cos(lat) * Math.sin(obliquity) * Math.sin(lon));
        return new double[]{ra, dec};
    }

    /** {year, month, day, hour, minute, second} in UTC of a Julian day, to the nearest second; NaN, an event that doesn't come, has none. */
    public static int[] toDateParts(double jd) {
        if (Double.isNaN(jd)) {
            throw new IllegalArgumentException("No such event");
        }
        long seconds = Math.round((jd + 0.5D) * 86400.0D);
        long z = Math.floorDiv(seconds, 86400L);
        int ofDay = (int) (seconds - z * 86400L);
        long alpha = (long) Math.floor((z - 1867216.25D) / 36524.25D);
        long b = z + 1 + alpha - alpha / 4 + 1524;
        long c = (long) Math.floor((b - 122.1D) / 365.25D);
        long e = (long) Math.floor((b - Math.floor(365.25D * c)) / 30.6001D);
        int day = (int) (b - Math.floor(365.25D * c) - Math.floor(30.6001D * e));
        int month = (int) (e < 14 ? e - 1 : e - 13);
        int year = (int) (month > 2 ? c - 4716 : c - 4715);
        return new int[]{year, month, day, ofDay / 3600, ofDay / 60 % 60, ofDay % 60};
    }
}
