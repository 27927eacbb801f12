/*
 * Checks the shared TCP client every five seconds and calls its connect when it reports no
 * connection, waiting five more seconds after each attempt. Any exception ends the thread after it
 * is logged.
 */
package android.telemetics.quantum.com.telemeticsservice;

import android.content.Context;
import android.util.Log;

public class TCPAliveThread extends Thread {

    public NativeTCPClient nativeTcpClient;
    static final long DELAY = 60 * 1000;
    private static Context ctxt;

    public TCPAliveThread() {
        nativeTcpClient = NativeTCPClient.getInstance();
    }

    @Override
    public void run() {
        try {
            Log.d("Quantum", " Tcp Alive thread running");
            connect();
            do {
                Log.d("Quantum", "Alive thread loop");
                sleep(5 * 1000);
                Log.d("Quantum", "TCP Check");
                if (nativeTcpClient != null && !nativeTcpClient.isConnected()) {
                    Log.d("Quantum", "TCP Not Connected");
                    connect();
                    sleep(5 * 1000);
                } else if (nativeTcpClient.isConnected()) {
                    Log.d("Quantum", "TCP Connected");
                }
            }
            while (true);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Quantum", "TCP Error");

        }
    }

    /**
     * Connects only when the client is not connected; the client's connect is synchronized, so
     * this call waits for any connect already under way.
     */
    private void connect() {
        if (!nativeTcpClient.isConnected()) {
            Log.d("Quantum", "Setting Up TCP");
            nativeTcpClient.connect();
            Log.d("Quantum", "Returned after Setup TCP");
        } else {
            Log.d("Quantum", "Just Returning");
        }
    }
}
