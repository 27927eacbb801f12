/*
 * Holds the queue file name, server host and port, and card-reader device path; the host and the
 * device path can be overridden through system properties.
 */
package android.telemetics.quantum.com.telemeticsservice;

public class AppConstants {
    public static final String QUEUE_NAME = "newEventQueue41";
    public static final String IP = System.getProperty("quantum.server", "192.168.2.108");
    public static final int PORT = 9896;
    public static final String USB_TTY_CARDREADER_PORT = System.getProperty("quantum.cardreader", "/dev/ttyUSB1");
}
