/*
 * Stand-in for the Micronet unit's hardware SDK (a device that is not here): it reads the 8 analog
 * inputs from a text file of 8 numbers named by the system property micronet.inputs.
 */
package micronet.hardware;

import java.nio.file.Files;
import java.nio.file.Paths;

public class MicronetHardware {

    private static final MicronetHardware INSTANCE = new MicronetHardware();

    public static MicronetHardware getInstance() {
        return INSTANCE;
    }

    /** The input's value from the file, or -1 when the file can't be read. */
    public int getAnalogInput(int input) {
        try {
            String values = new String(Files.readAllBytes(Paths.get(System.getProperty("micronet.inputs", "inputs"))));
            return Integer.parseInt(values.trim().split("\\s+")[input]);
        } catch (Exception e) {
            return -1;
        }
    }
}
