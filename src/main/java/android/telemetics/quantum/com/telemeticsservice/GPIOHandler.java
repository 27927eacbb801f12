/*
 * Polls eight analog inputs once a second on its own thread and turns each reading into a queued
 * event for the shared TCP client. Each pass sets the client's pending data to the eight values
 * joined by two spaces and ending in a newline, then calls setRemark, which builds and enqueues
 * the event. The data must be set before setRemark because setRemark reads it. The loop never
 * exits: an exception in a pass is logged and the next pass starts with the usual one-second
 * sleep.
 */
package android.telemetics.quantum.com.telemeticsservice;

import android.content.Context;
import android.util.Log;

import com.tencent.mmkv.MMKV;

import micronet.hardware.MicronetHardware;

public class GPIOHandler extends Thread {

    private MMKV kv;
    private MicronetHardware mh = MicronetHardware.getInstance();
    private NativeTCPClient lNativeTCPClient;
    private String IMEI;

    public GPIOHandler(String imei, Context cxt) {
        this.IMEI = imei;

        // MMKV must be initialized with a context before defaultMMKV can be used; the returned
        // root directory is only printed.
        String rootDir = MMKV.initialize(cxt);
        System.out.println("mmkv root: " + rootDir);
        kv = MMKV.defaultMMKV();
        // Uses the single NativeTCPClient, so building this handler creates and connects the
        // client if nothing has done so yet.
        lNativeTCPClient = NativeTCPClient.getInstance();
        Log.d("Quantum", "GPIO Construction done");

    }

    @Override
    public void run() {
        Log.d("Quantum", "GPIO Handler run");
        while (true) {
            Log.d("Quantum", "GPIO Loop");
            try {
                Thread.sleep(1000);

                int IN1 = mh.getAnalogInput(0);
                int IN2 = mh.getAnalogInput(1);
                int IN3 = mh.getAnalogInput(2);
                int IN4 = mh.getAnalogInput(3);

                int IN5 = mh.getAnalogInput(4);
                int IN6 = mh.getAnalogInput(5);
                int IN7 = mh.getAnalogInput(6);
                int IN8 = mh.getAnalogInput(7);

                boolean hasBool = kv.containsKey("bool");
                System.out.println("bool from GPIO: " + hasBool);
                System.out.println("String from GPIO, Found jordan? -> " + kv.containsKey("jordan"));
                System.out.println("String from GPIO, Found jordan? -> " + kv.containsKey("jordanasdkjfhaksjd"));

                Log.d("Quantum", "IN1: " + IN1 + " IN2: " + IN2 + " IN3: " + IN3 + " IN4: " + IN4 + " IN5: " + IN5 + " IN6: " + IN6 + " IN7: " + IN7 + " IN8: " + IN8);
                lNativeTCPClient.setdata(IN1 + "  " + IN2 + "  " + IN3 + "  " + IN4 + "  " + IN5 + "  " + IN6 + "  " + IN7 + "  " + IN8 + "\n");
                // setRemark stores the remark and enqueues imei+remark+data at once; eight numbers
                // with fourteen double-space gaps are always longer than ten characters and
                // contain no SYS, so the latest GGA and RMC lines are appended.
                lNativeTCPClient.setRemark(" 0x21 ");
                Log.d("Quantum", "Statement on GPIO running");

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Quantum", "GPIO Loop Exception: " + e.getMessage());
            }

        }
    }


}
