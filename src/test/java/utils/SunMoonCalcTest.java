package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SunMoonCalcTest {
    private static final double MINUTES = 1.0 / 1440.0;

    /** Julian day of 2024-06-{day} hour:minute UTC. */
    private static double june2024(int day, int hour, int minute) {
        return 2460482.5 + (day - 21) + (hour * 60 + minute) * MINUTES;
    }

    @Test
    public void londonMidsummer2024MatchesTheAlmanac() {
        // Published for London: sunrise 04:43 and sunset 21:21 BST (03:43, 20:21 UTC), noon 12:02 UTC;
        // the full moon of 22 June rises 21:44 BST, sets 03:24 BST, and crosses the meridian at midnight UTC.
        SunMoonCalc calc = new SunMoonCalc(2024, 6, 21, 12, 0, 0, Math.toRadians(-0.1278), Math.toRadians(51.5074));
        calc.calculate();
        assertEquals(june2024(21, 3, 43), calc.sun.rise, 2 * MINUTES);
        assertEquals(june2024(21, 12, 2), calc.sun.transit, 2 * MINUTES);
        assertEquals(june2024(21, 20, 21), calc.sun.set, 2 * MINUTES);
        assertEquals(june2024(21, 20, 44), calc.moon.rise, 3 * MINUTES);
        assertEquals(june2024(22, 0, 0), calc.moon.transit, 3 * MINUTES);
        assertEquals(june2024(21, 2, 24), calc.moon.set, 3 * MINUTES);
        // Two minutes before noon the sun stands just east of south; the moon is low in the north-north-east.
        assertEquals(178.8, Math.toDegrees(calc.sun.azimuth), 0.5);
        assertEquals(15.5, Math.toDegrees(calc.moon.azimuth), 1.0);
    }

    @Test
    public void eastOfGreenwichTheDayStartsAtLocalMidnight() {
        // Sydney, 5 March 2025 at 14:00 local time (03:00 UTC): sunrise 06:46 AEDT was 19:46 UTC on the 4th.
        SunMoonCalc calc = new SunMoonCalc(2025, 3, 5, 3, 0, 0, Math.toRadians(151.2093), Math.toRadians(-33.8688));
        calc.calculate();
        assertEquals(2460738.5 + (19 * 60 + 46) * MINUTES, calc.sun.rise, 2 * MINUTES);
        assertEquals(2460739.5 + (8 * 60 + 27) * MINUTES, calc.sun.set, 2 * MINUTES);
    }

    @Test
    public void toDatePartsRoundsToTheSecond() {
        assertArrayEquals(new int[]{2000, 1, 1, 12, 0, 0}, SunMoonCalc.toDateParts(2451545.0));
        assertArrayEquals(new int[]{1957, 10, 4, 19, 26, 24}, SunMoonCalc.toDateParts(2436116.31));
        assertArrayEquals(new int[]{2024, 6, 22, 0, 0, 0}, SunMoonCalc.toDateParts(2460483.5 - 0.4 / 86400));
        assertArrayEquals(new int[]{2024, 2, 29, 23, 59, 59}, SunMoonCalc.toDateParts(2460370.5 - 1.0 / 86400));
    }
}
