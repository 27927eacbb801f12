package android.telemetics.quantum.com.telemeticsservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocationServiceTest {

    private final LocationService filter = new LocationService();

    /** A fix at the given latitude minutes (48 degrees north, 11 degrees 31 minutes east) and course. */
    private boolean fix(String latitudeMinutes, String course) {
        filter.setLocation("$GPGGA,120000.00,48" + latitudeMinutes + ",N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47",
                "$GPRMC,120000.00,A,48" + latitudeMinutes + ",N,01131.000,E,012.4," + course + ",230394,003.1,W*6A");
        return filter.isUpdateToServerNecessarily();
    }

    @Test
    public void sendsTheFirstFixThenThoseAtLeast50MetresFromTheLastSent() {
        assertTrue(fix("07.038", "084.4"));
        assertFalse(fix("07.043", "084.4")); // 9 m
        assertTrue(fix("07.066", "084.4"));  // 52 m from the first, 43 m from the one not sent
        assertFalse(fix("07.090", "084.4")); // 44 m
    }

    @Test
    public void sendsAFixWhoseHeadingTurnedAtLeast45Degrees() {
        assertTrue(fix("07.038", "084.4"));
        assertTrue(fix("07.038", "130.0"));
        assertFalse(fix("07.038", "160.0")); // 30 degrees from the last sent, 75.6 from the first
    }
}
