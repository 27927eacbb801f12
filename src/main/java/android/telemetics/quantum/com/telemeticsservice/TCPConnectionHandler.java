package android.telemetics.quantum.com.telemeticsservice;

import android.os.StrictMode;

import com.esotericsoftware.kryonet.Client;

public class TCPConnectionHandler {
    String host = AppConstants.IP;
    Integer port = 9999;
    Client client;
    Boolean connected = false;

    public void connect(){
// By default android does not allow network access on the main thread, so the thread policy is relaxed here.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // The Runnable is invoked with run(), not start(), so it runs on the calling thread and
        // connect() blocks for up to the 5000 ms connect timeout.
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (client == null) {
                        client  = new Client();
                        client.start();
                    }
                    client.connect(5000, host, port);

                    connected = true;

                } catch (Exception e) {
                    e.printStackTrace();
                    connected = false;
                }
            }
        }).run();
    }

    /**
     * Connects on demand when not connected; returns whether Kryonet sent the event.
     */
    public boolean sendEvent(String event){
        if(!connected || !client.isConnected())
            connect();
        return client.sendTCP(event) > 0;
    }
}
