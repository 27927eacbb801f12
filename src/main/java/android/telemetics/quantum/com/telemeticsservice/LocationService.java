package android.telemetics.quantum.com.telemeticsservice;

// The first fix must be sent; a later fetched fix must be sent, and becomes the last updated one,
// when the heading changes by at least 45 degrees or the distance travelled is at least 50 meters
public class LocationService {

    private boolean firstStart = false;

    private String lastfetchedGGA;
    private String lastUpdatedGGA;

    private String lastfetchedRMC;
    private String lastUpdatedRMC;


    private double deviationThreshold = 45.0;
    private double distanceThreshold = 50.0;


    public void setLocation(String GGA, String RMC) {
        if (lastfetchedGGA == null || lastfetchedRMC == null) {// first start
            firstStart = true;
            lastfetchedGGA = GGA;
            lastUpdatedGGA = GGA;

            lastfetchedRMC = RMC;
            lastUpdatedRMC = RMC;
        } else {
            firstStart = false;
            lastfetchedGGA = GGA;
            lastfetchedRMC = RMC;
        }

    }

    public boolean isUpdateToServerNecessarily() {

        boolean updateToServer = true;

        try {
            if (!firstStart) {
                String[] splitlastfetchedRMC = splitNmea(lastfetchedRMC);
                String[] splitlastUpdatedRMC = splitNmea(lastUpdatedRMC);

                double lastfetchedAngle = Double.valueOf(splitlastfetchedRMC[8]);
                double lastUpdatedAngle = Double.valueOf(splitlastUpdatedRMC[8]);

                if (calculateDistance() >= distanceThreshold || Math.abs(lastfetchedAngle - lastUpdatedAngle) >= deviationThreshold) {
                    lastUpdatedRMC = lastfetchedRMC;
                    lastUpdatedGGA = lastfetchedGGA;
                } else {
                    updateToServer = false;
                }
            }

        } catch (Exception ex) {

        }

        return updateToServer;
    }


    // great-circle distance in meters between the last fetched and the last updated GGA fix
    public double calculateDistance() {
        String[] fetched = splitNmea(lastfetchedGGA);
        String[] updated = splitNmea(lastUpdatedGGA);
        double lat1 = Math.toRadians(toDegrees(fetched[2], fetched[3]));
        double lat2 = Math.toRadians(toDegrees(updated[2], updated[3]));
        double lon1 = Math.toRadians(toDegrees(fetched[4], fetched[5]));
        double lon2 = Math.toRadians(toDegrees(updated[4], updated[5]));
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // NMEA ddmm.mmmm (dddmm.mmmm) with its N/S/E/W letter, in signed degrees
    private double toDegrees(String value, String hemisphere) {
        double raw = Double.valueOf(value);
        double degrees = Math.floor(raw / 100) + (raw % 100) / 60;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -degrees : degrees;
    }

    public String[] splitNmea(String nmea) {
        return nmea.split(",");
    }


}
