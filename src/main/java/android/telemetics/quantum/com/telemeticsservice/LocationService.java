package android.telemetics.quantum.com.telemeticsservice;

// A fetched fix becomes the last updated one when the heading changes by at least 45 degrees
// or the distance travelled is at least 50 meters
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

                double lastfetchedAngle = Double.valueOf(splitlastfetchedRMC[6]);
                double lastUpdatedAngle = Double.valueOf(splitlastUpdatedRMC[6]);

                if (calculateDistance() >= distanceThreshold || Math.abs(lastfetchedAngle - lastUpdatedAngle) >= deviationThreshold) {
                    lastUpdatedRMC = lastfetchedRMC;
                    lastUpdatedGGA = lastfetchedGGA;
                }
                updateToServer = false;
            }

        } catch (Exception ex) {

        }

        return updateToServer;
    }


    public double calculateDistance() {
        double distance = 0.0;

        return distance;
    }

    public String[] splitNmea(String nmea) {
        return nmea.split(",");
    }


}
