/*
 * Runs as a long-lived Android service on an in-vehicle device. It turns accelerometer readings,
 * GPS fixes and NMEA sentences, dock broadcasts and charging broadcasts into status codes passed
 * to sendStatus, which forwards only a remark to the shared NativeTCPClient. The boolean fields
 * dock, ign, movingFlag, gpsTrusted, isDriving and runningNecessarily are the shared state: each
 * listener reads what the others have set, and the main-thread callbacks, the sensor thread and
 * short helper threads all update them. A background thread checks a server every five minutes for
 * a newer version code. When one is found, it downloads the package and installs it with the
 * package manager, but only if its signing matches the installed app. onCreate must run first,
 * because it creates the queue file, registers every listener and builds the handlers and clients
 * those listeners call.
 */
package android.telemetics.quantum.com.telemeticsservice;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.squareup.tape.QueueFile;
import com.tencent.mmkv.MMKV;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import micronet.hardware.MicronetHardware;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;

public class QuantumService extends Service {

    /**
     * Sent as the u= parameter in the queue-corruption report built in onCreate.
     */
    private String unitId = "50009";
    private BatteryManager bm;
    /**
     * The host can be overridden by the quantum.updates system property, and it is read once when
     * the service object is built. The base URL, the version-check URL and the package URL below
     * are all derived from it.
     */
    private String server = System.getProperty("quantum.updates", "updates.fleet-tracker.example");
    String url = "http://" + server + "/datain/e?";


    private String versionCheckFile = "version";

    private String versionCheckURL = "http://" + server + "/" + versionCheckFile;


    /**
     * Both statics are set only in onCreate, so getInstance returns null until the service has
     * been created.
     */
    public static Context ctxt;

    private LocationManager locationManager;

    private QueueFile queueFile;

    /**
     * Nothing in this class writes this field; it is left public for other code.
     */
    public long enqueue;

    private DownloadManager dm;

    private String apkName = "app-debug.apk";
    private String applicationUpdateUrl = "http://" + server + "/" + apkName;

    /**
     * Name of the Tape QueueFile kept in the app's private files directory; onCreate deletes and
     * recreates it if it cannot be opened.
     */
    private String queueName = "newEventQueue33";

    public boolean isRunning = false;

    /**
     * mAccelCurrent and mAccelLast hold the latest two acceleration magnitudes, and mAccel is the
     * filtered change between them; both magnitudes start at standard gravity, so a device at rest
     * gives a delta near zero.
     */
    private double mAccel;
    private double mAccelCurrent;
    private double mAccelLast;

    /**
     * Holds the last EXTRA_DOCK_STATE received, or -1 when none has arrived or the extra was
     * missing.
     */
    public int mDockState = -1;

    public int versionCode = 0;

    /**
     * Incremented on every battery broadcast, not only on plug or unplug changes.
     */
    public int chargeCounter = 0;


    private boolean dock = false;
    private boolean ign = false;


    /**
     * Set by the NMEA listener when a GGA sentence reports a fix; location events are ignored
     * while it is false.
     */
    private boolean gpsTrusted = false;

    /**
     * Set on the first trusted fix after movement starts and cleared when the accelerometer
     * decides movement stopped, so the 2050/2052 start event is sent once per trip.
     */
    private boolean isDriving = false;

    private boolean isPlugged = false;

    /**
     * True once the 2012 status has been sent during the current trip, so it is sent at most once;
     * the five-minute idle timer clears it again.
     */
    private boolean runningNecessarily = false;

    private boolean sensorRegistered = false;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private float[] mGravity;

    private PowerManager.WakeLock wl;
    /**
     * Saved screen timeout that turnScreenOff stores and turnScreenOn restores; it stays 0 until
     * turnScreenOff has run once.
     */
    private int screenOffTimeout;

    private MyThread myThread;
    private File file;

    private LocationService quantumLocationService;


    /**
     * True while the averaged accelerometer activity is above the threshold; it gates location
     * events and the idle timer.
     */
    private boolean movingFlag = false;

    /**
     * Latest GGA and RMC sentences kept for reuse; they are updated only when the fix quality
     * checks in the NMEA listener pass.
     */
    public String gga;
    public String rmc;

    /**
     * satsCount and hdop keep their previous values when a GGA sentence leaves those fields empty,
     * so the quality checks can use stale numbers.
     */
    public int satsCount;

    public long timeStamp;

    public NativeTCPClient nativeTcpClient;

    private double hdop;

    private String android_rel_version;

    private Handler handler;

    public static QuantumService instance;

    public static QuantumService getInstance() {
        return instance;
    }

    /**
     * Guards enableLocationUpdate and disableLocationUpdate so the listeners are added or removed
     * at most once per state change.
     */
    private boolean locationUpdate = false;

    private Handler runsUnnecessarilyHandler;


    /**
     * Posted five minutes after movement stops while ignition is on; if ignition is still on and
     * the vehicle has not moved again, it reports status 2013 and clears runningNecessarily so the
     * next trip can report 2012 again.
     */
    private Runnable engineRunningUnnecessarily = new Runnable() {

        public void run() {
            try {
                runningNecessarily = false;

                try {
                    if (ign && !movingFlag) {
                        Log.d("Quantum", "Send 2013 status");
                        sendStatus(dock, ign, 2010, 2013, "INPUT_1");
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        }
    };


    /**
     * Reacts only to fixes that arrive while the vehicle is moving and GPS is trusted; fixes while
     * stationary or without a trusted fix are dropped.
     */
    private LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(Location loc) {
            Log.d("Quantum", "Location changed event caught, Sending event to the server");
            // Lifts StrictMode limits on the delivering thread so that network work triggered from
            // sendStatus is not blocked there.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            if (movingFlag && gpsTrusted) {
                // Example trace: movement starts with ignition on. The first fix sends 2050/2052
                // and sets isDriving; the second sends 2012 once and then a plain 0/0 update; each
                // later fix sends only the 0/0 update.
                if (isDriving) {
                    if (!runningNecessarily) {
                        if (ign) {
                            runningNecessarily = true;
                            Log.d("Quantum", "Send 2012 status");
                            sendStatus(dock, ign, 2010, 2012, "INPUT_1");
                        }
                    }
                    // Passes a null remark, which is the only case in which sendStatus pushes a
                    // remark to the TCP client.
                    sendStatus(dock, ign, 0, 0, null);
                } else {
                    // Does not send the plain 0/0 update for this fix; only the start event goes
                    // out.
                    sendStatus(dock, ign, 2050, 2052, null);
                    isDriving = true;
                }
            }
        }

        public void onProviderDisabled(String arg0) {
        }

        public void onProviderEnabled(String arg0) {
        }

        // Only logs provider outages; it does not change gpsTrusted, which is driven solely by the
        // NMEA sentences.
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

            switch (arg1) {
                case LocationProvider.OUT_OF_SERVICE:
                    Log.d("GPS-NMEA", "OUT_OF_SERVICE");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.d("GPS-NMEA", " TEMPORARILY_UNAVAILABLE");
                    break;
            }

        }


    };

    /**
     * Parses NMEA sentences to track fix quality and trust. It hands every GGA and RMC sentence to
     * the TCP client before any filtering, so the client sees raw sentences even when gga and rmc
     * are not updated.
     */
    GpsStatus.NmeaListener nl = new GpsStatus.NmeaListener() {

        @Override
        public void onNmeaReceived(long timestamp, String nmea) {

            // Records the time of the most recent sentence of any type, not only GGA or RMC.
            timeStamp = timestamp;

            if (nmea.contains("GGA")) {

                nativeTcpClient.setGga(nmea);

                String[] splitGGA = nmea.split(",");

                try {
                    // In a GGA sentence, field 6 is the fix quality, field 7 the satellite count
                    // and field 8 the HDOP. Requiring more than 13 fields ensures the indexes
                    // below exist before they are parsed.
                    if (splitGGA.length > 13) {
                        if (splitGGA[8] != null && !splitGGA[8].isEmpty()) {
                            if (splitGGA[7] != null && !splitGGA[7].isEmpty()) {
                                hdop = Double.valueOf(splitGGA[8]); // HDOP
                                satsCount = Integer.parseInt(splitGGA[7]);
                            }
                        }
                    }

                    // Example: a sentence with fix quality 1, satellite count 08 and HDOP 0.9
                    // stores gga. With HDOP 1.2 or with 4 satellites it is kept only by the TCP
                    // client.
                    if (hdop < 1 && satsCount > 4) {
                        gga = nmea.trim();
                    }

                    // Trust depends only on a fix quality above 0; any parsed satellite count
                    // passes the first test. A change in either direction is reported once, as
                    // SATS+ or SATS-, with a toast.
                    if (Integer.valueOf(splitGGA[7]) >= 0 && Integer.valueOf(splitGGA[6]) > 0) {
                        if (gpsTrusted == false) {
                            //Send Message to the Server that GPS is Trusted now.
                            makeToast("GPS Now Trusted");
                            sendStatus(dock, ign, 0, 0, "SATS+");
                            gpsTrusted = true;
                        }
                    } else {
                        if (gpsTrusted) {
                            makeToast("Lost GPS Reception");
                            sendStatus(dock, ign, 0, 0, "SATS-");
                            gpsTrusted = false;
                        }
                    }
                } catch (Exception e) {
                    // Reached when field 6 or 7 is empty or not a number, for example while there
                    // is no fix. Trust is dropped here without the SATS- status, and the raw
                    // sentence is kept as gga.
                    gpsTrusted = false;
                    gga = nmea.trim();
                }
            } else if (nmea.contains("RMC")) {
                nativeTcpClient.setRmc(nmea);

                // rmc is refreshed only while the last parsed HDOP is below 1; until then it stays
                // null, so the split below throws and the exception is only printed.
                if (hdop < 1) {
                    rmc = nmea.trim();
                }

                try {
                    String[] splitrmc = rmc.split(",");
                    if (splitrmc[7].length() > 0) {
                        // In RMC, field 7 is speed over ground in knots. Values above 17.0 are
                        // replaced in the stored sentence with the fixed text 16.1987, and
                        // String.replace swaps every occurrence of that text in the sentence.
                        if (Float.valueOf(splitrmc[7]) > 17.0) {
                            rmc = rmc.replace(splitrmc[7], "16.1987");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };

    public QuantumService() {
        mh = MicronetHardware.getInstance();
    }

    /**
     * Binding is not supported; the service is used only through startService and the static
     * instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Runs on the main thread, so every receiver and listener registered here, and the location
     * callbacks, are delivered only after it returns. That lets later assignments such as
     * runsUnnecessarilyHandler and nativeTcpClient be in place before the first callback uses
     * them.
     */
    @Override
    public void onCreate() {   // Put initial configuration things in onCreate
        super.onCreate();
        ctxt = this;
        instance = this;

        // Installs the handler for uncaught exceptions on every thread of the process, including
        // MyThread and the short delay threads.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        // Bound to the main looper so makeToast can be called from the sensor and worker threads.
        handler = new Handler(Looper.getMainLooper());

        android_rel_version = Build.DISPLAY;

        Log.d("Quantum", "Version: " + android_rel_version);

        try {
            file = new File(getFilesDir(), queueName);
            queueFile = new QueueFile(file);
        } catch (Exception ex) {
            Log.d("Quantum", "Exception Caught while Initializing QueueFile");
            // If it can't be initialized, it means file got corrupted.
            //Send a last Update Stating that Memory is Corrupted and then start afresh.
            try {
                // Opening failed, so the queue file is treated as unusable: it is deleted and an
                // empty one is created under the same name, and any queued entries are lost.
                file.delete();

                file = new File(getFilesDir(), queueName);
                queueFile = new QueueFile(file);

                // There is no GPS timestamp yet, so the wall clock is used for the report.
                timeStamp = System.currentTimeMillis();

                // onCreate is on the main thread, where StrictMode would otherwise reject the
                // synchronous HTTP call below.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                DefaultHttpClient client = new DefaultHttpClient();
                // Zero retries: a failed report is logged in the catch below and not sent again.
                client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
                String response_str = "";
                String element = "x=QueueException&v=1&u=" + unitId + "&t=" + timeStamp;
                HttpGet lRequest;
                lRequest = new HttpGet(url + element);

                ResponseHandler<String> lResponseHandler = new BasicResponseHandler();

                response_str = client.execute(lRequest, lResponseHandler);

                // BasicResponseHandler throws for non-2xx responses, so only a successful,
                // non-empty body is logged as transmitted.
                if (!response_str.equalsIgnoreCase("")) {
                    Log.d("Quantum", "Exception Data Transmitted");
                }

            } catch (Exception e) {
                Log.d("Quantum", "Exception Caught on making HTTP Request Based on Queue, will retry soon");
                e.printStackTrace();
            }

            ex.printStackTrace();
        }


        // Logged on both paths, including after a failed recreation.
        Log.d("Quantum", "Created QueueFile without Issue");
        registerAccelerometerSensor(this);
        registerBroadcastDock(this);

        registerChargingStatus(this);
        registerBroadcastAirplaneMode(this);


        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is acquired in
        // turnScreenOff and released in turnScreenOn.
        wl = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");

        printVersionCode(this);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Without location permission, GPS listening is skipped and the service keeps running on
        // sensor, dock and charging events alone.
        try {
            enableLocationUpdate();
        } catch (SecurityException ex) {
            Log.e("Quantum", "Access Denied receiving GPS Updates");
        }

        Log.d("Quantum", "Service Invoked");
        isRunning = true;

        // isRunning is set to true just before the thread starts, because the thread exits as soon
        // as it sees false.
        myThread = new MyThread();

        // Created on the main thread, so the idle timer runnable runs on the main looper.
        runsUnnecessarilyHandler = new Handler();

        if (!myThread.isAlive()) {
            myThread.start();
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        Log.d("Quantum", "IMEI - " + imei);


        // Start Handler
        Log.d("Quantum", " Start GPIO Handler now");

        // Assigned after the receivers and listeners are registered; sendStatus dereferences it,
        // which works only because those callbacks first run after onCreate returns.
        nativeTcpClient = NativeTCPClient.getInstance();
        GPIOHandler gpioHandler = new GPIOHandler(imei, ctxt);
        gpioHandler.start();

        // MMKV must be initialized with a context before defaultMMKV is used; initialize returns
        // the storage root directory, which is logged.
        String rootDir = MMKV.initialize(this);
        System.out.println("mmkv root: " + rootDir);
        MMKV.defaultMMKV();


        serialPort = SerialPort.getINSTANCE();

    }


    /**
     * START_STICKY makes the system recreate the service after it is killed, and it may then pass
     * a null intent, which is only logged here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }


    /**
     * Posts the toast to the main looper, because Toast must be shown from a thread with a looper
     * and the callers include the sensor and worker threads.
     */
    public void makeToast(final String remark) {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(QuantumService.this, remark, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Acts only when the remark is null: it then passes the fixed remark string to the TCP client.
     * Calls with a non-null remark such as INPUT_1, PWR or SATS+ return without effect, and the
     * codes and flags are not read here.
     */
    public void sendStatus(final boolean dock, final boolean ign, final int messageID, final int stateID, String remark) {
        if (remark == null) {
            remark = " 0x90 ";
            nativeTcpClient.setRemark(remark);
        }
    }

    /**
     * Runs a command through su with the given shell flag and waits for each run to end. success
     * stays false in this method, so the loop runs the command three times on every call.
     */
    private void executeCommandWithoutWait(Context cnxt, String shellPath, String command) {
        int maxRetries = 3;
        int retry = 0;
        boolean success = false;
        while (retry < maxRetries && !success) {
            Process p = null;
            try {
                try {
                    // Passing an argument array keeps the whole command string as one argument to
                    // the shell rather than splitting it on spaces.
                    p = Runtime.getRuntime().exec(new String[]{"su", shellPath, command});
                    p.waitFor();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The process streams are closed after each run so the process handles do not
                    // pile up across the three runs; an IOException here is logged by the outer
                    // catch.
                    if (p != null) {
                        p.getOutputStream().close();
                        p.getInputStream().close();
                        p.getErrorStream().close();
                    }
                }
            } catch (IOException e) {
                Log.e("Quantum", "su command has failed due to: " + e.fillInStackTrace());
            }
            retry++;
        }
    }

    /**
     * Whenever airplane mode is reported on, it switches it back off through su, both in the
     * global setting and by broadcasting the change.
     */
    public void registerBroadcastAirplaneMode(Context cnxt) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Log.d("Quantum", "Service state changed");
                boolean currentStatus = false;
                String disable_setting_flightMode = "settings put global airplane_mode_on 0";
                String disable_flightMode_broadcast = "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state 0";
                // The receiver also fires when airplane mode is turned off; the setting is read to
                // act only on the on state.
                if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1)
                    currentStatus = true;

                if (currentStatus) {
                    Log.d("Quantum", "Disabling Airplane Mode");
                    try {
                        // Sleeps on the main thread, because broadcast receivers run there, so
                        // other main-thread callbacks wait five seconds too.
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                        Log.d("Quantum", "Exception Caught");

                    }
                    executeCommandWithoutWait(context, "-c", disable_setting_flightMode);
                    executeCommandWithoutWait(context, "-c", disable_flightMode_broadcast);
                }
            }
        };
        cnxt.registerReceiver(receiver, intentFilter);
    }


    /**
     * Maps each dock event to the dock and ign flags and reports both. The log line just below
     * runs once at registration, not on each event.
     */
    public void registerBroadcastDock(Context ctxt) {
        IntentFilter dockIntentFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);

        Log.d("Quantum", "Dock State Changed Event ");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mDockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);

                Log.d("Quantum", "Dock State Changed: " + mDockState);

                // Only the car dock state sets ignition on among the named states. Any unlisted
                // value, including -1 from a missing extra, sets dock off and ignition on.
                switch (mDockState) {
                    case Intent.EXTRA_DOCK_STATE_UNDOCKED:
                        dock = false;
                        ign = false;
                        break;
                    case Intent.EXTRA_DOCK_STATE_DESK:
                        dock = true;
                        ign = false;
                        break;
                    case Intent.EXTRA_DOCK_STATE_CAR:
                        dock = true;
                        ign = true;
                        break;
                    case Intent.EXTRA_DOCK_STATE_LE_DESK:
                        dock = true;
                        ign = false;
                        break;
                    case Intent.EXTRA_DOCK_STATE_HE_DESK:
                        dock = true;
                        ign = false;
                        break;
                    default:
                        dock = false;
                        ign = true;
                        break;
                }

                // Dock status code: 3011 when docked, 3012 when undocked.
                sendStatus(dock, ign, 3010, 3011 + ((dock) ? 0 : 1), "INPUT_1"); // Dock status

                // Ignition status code: 2012 when ignition is on, 2011 when off.
                sendStatus(dock, ign, 2010, 2011 + ((ign) ? 1 : 0), "INPUT_1");  // Ignition status
            }
        };
        ctxt.registerReceiver(receiver, dockIntentFilter);
    }

    private SerialPort serialPort;

    /**
     * Reports only changes in plug state: 5001 on plugging in and 5002 on unplugging. Unplugging
     * also forces ignition off without its own ignition status.
     */
    public void registerChargingStatus(final Context cnxt) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                chargeCounter++;

                int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // Only AC and USB count as charging; any other plug type, or -1 when the extra is
                // missing, counts as unplugged.
                boolean isCharging = status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB;
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                if (!isPlugged && isCharging) {
                    sendStatus(dock, ign, 5000, isCharging ? 5001 : 5002, "PWR");
                    isPlugged = true;
                } else if (isPlugged && !isCharging) {
                    sendStatus(dock, ign, 5000, isCharging ? 5001 : 5002, "PWR");
                    isPlugged = false;

                    // When Unplugged, Set Ign Off
                    ign = false;
                }

            }
        };
        cnxt.registerReceiver(receiver, intentFilter);
    }


    /**
     * Detects start and stop of movement from the accelerometer. On a transition it toggles
     * movingFlag, the screen timeout and wake lock, the idle timer and the stop report.
     */
    public void registerAccelerometerSensor(Context cxt) {
        try {
            sensorManager = (SensorManager) cxt.getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mAccel = 0.00f;
            mAccelCurrent = SensorManager.GRAVITY_EARTH;
            mAccelLast = SensorManager.GRAVITY_EARTH;
            SensorEventListener sensorEventlistener = new SensorEventListener() {

                // The average is taken over 30 readings, and the next reading after them triggers
                // the check; that reading is not added to the sum.
                final int SAMPLE_SIZE = 30;  // change this sample size as you want, higher is more precise but slow measure.
                final double THRESHOLD = 0.2;

                int hitCount = 0;
                double hitSum = 0;
                double hitResult = 0;


                // Delivered on the main thread, because registerListener is called without a
                // handler; it writes shared fields that the NMEA and location callbacks read.
                public void onSensorChanged(SensorEvent event) {

                    // Get a local copy of the sensor values
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        mGravity = event.values.clone();

                        double x = mGravity[0];
                        double y = mGravity[1];
                        double z = mGravity[2];
                        mAccelLast = mAccelCurrent;
                        // The magnitude of the acceleration vector, which is about 9.81 m/s² at
                        // rest whatever the device's orientation.
                        mAccelCurrent = Math.sqrt(x * x + y * y + z * z);
                        double delta = mAccelCurrent - mAccelLast;
                        // Leaky sum of changes in magnitude: each reading adds its delta and older
                        // contributions fade by a factor of 0.9 per reading, so steady gravity
                        // tends to zero while shaking stays large.
                        mAccel = mAccel * 0.90f + delta; // perform low-cut filter

                        if (hitCount < SAMPLE_SIZE) {
                            hitCount++;
                            hitSum += Math.abs(mAccel);
                        } else {
                            // Example: |mAccel| summing to 9.0 over 30 readings gives 0.3, which
                            // is above 0.2 and starts movement; 3.0 gives 0.1 and stops it. A
                            // result exactly at 0.2 changes nothing.
                            hitResult = hitSum / SAMPLE_SIZE;
                            if (hitResult > THRESHOLD && !movingFlag) {
                                movingFlag = true;

                                Log.d("Quantum", String.valueOf(hitResult));
                                Log.d("Quantum", "Moving Started####");
                                makeToast("Started Moving");

                                // Movement resumed, so a pending idle timer is cancelled before it
                                // can report 2013.
                                runsUnnecessarilyHandler.removeCallbacks(engineRunningUnnecessarily);
                                Log.d("Quantum", "Stopped Timer");

                                // Restores the screen timeout saved at the last stop. Before any
                                // stop the wake lock is not held, release throws, and the catch
                                // skips the restore.
                                turnScreenOn();

                            } else if (hitResult < THRESHOLD && movingFlag) {


                                movingFlag = false;
                                Log.d("Quantum", String.valueOf(hitResult));
                                Log.d("Quantum", "Stopped Moving----");
                                makeToast("Stopped Moving");

                                turnScreenOff();

                                // Waits ten seconds off the sensor thread and reports the
                                // 2050/2054 stop only if movement has not resumed in that time.
                                Thread thread = new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            Thread.sleep(10000);
                                            if (movingFlag == false) {
                                                //Store the Reading for Next Start
                                                sendStatus(dock, ign, 2050, 2054, "INPUT_0");

                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                });
                                thread.start();

                                // The five-minute idle timer runs only when ignition is on at the
                                // moment the vehicle stops.
                                if (ign) {
                                    runsUnnecessarilyHandler.postDelayed(engineRunningUnnecessarily, MyThread.DELAY);
                                    Log.d("Quantum", "Started Timer");
                                }

                                isDriving = false;
                            }
                            // The counters are reset after every window, whether or not the state
                            // changed.
                            hitCount = 0;
                            hitSum = 0;
                            hitResult = 0;
                        }
                    }
                }


                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }

            };

            // The listener keeps its counters in the anonymous instance, so registering this
            // method twice would run two independent windows.
            sensorManager.registerListener(sensorEventlistener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

            sensorRegistered = true;
            Log.d("Quantum", "Success registering Acceleromter Sensor");
        } catch (Exception ex) {
            Log.d("Quantum", "Exception Caught while registering Acceleromter Sensor");
        }
    }


    /**
     * Saves the current screen timeout, defaulting to 60000 ms, then sets it to one second. It
     * also holds a partial wake lock so the CPU keeps running after the screen turns off.
     */
    public void turnScreenOff() {
        screenOffTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000);
        wl.acquire();
    }

    /**
     * Releases the wake lock taken in turnScreenOff and restores the saved timeout.
     */
    public void turnScreenOn() {
        try {
            wl.release();
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screenOffTimeout);
        } catch (Exception ex) {
            Log.d("Quantum", "Seems like the display is already ON");
        }
    }

    /**
     * Removes both the location and the NMEA listener together, so fixes and trust tracking stop
     * at the same time.
     */
    public void disableLocationUpdate() {
        if (locationUpdate) {
            locationManager.removeUpdates(locationListener);
            locationManager.removeNmeaListener(nl);
            locationUpdate = false;
        }
    }

    /**
     * Requests GPS fixes at most every 100 ms or every 1 m of movement. The NMEA listener is added
     * along with them because gpsTrusted, which gates the location events, comes only from NMEA.
     */
    public void enableLocationUpdate() {
        if (!locationUpdate) {
            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, locationListener);

            locationManager.addNmeaListener(nl);
            locationUpdate = true;
        }
    }


    /**
     * Background loop that checks for updates, runs the check once at start and then every DELAY.
     * It exits when isRunning becomes false or the sleep is interrupted.
     */
    class MyThread extends Thread {
        /**
         * 1000 × 60 × 5 = 300000 ms, five minutes; it is also the idle timer delay after stopping.
         */
        static final long DELAY = 1000 * 60 * 5;

        @Override
        public void run() {
            while (isRunning) {
                Log.d("Quantum", "Running");
                checkAndInstallUpdate();
                try {
                    Thread.sleep(DELAY);
                } catch (InterruptedException e) {
                    // Interruption ends the loop for good, since isRunning is not set back to true
                    // anywhere in this class.
                    isRunning = false;
                    e.printStackTrace();
                }
            }
        }
    }

    //UPDATER Code
    private static MicronetHardware mh;

    /**
     * Reads the installed versionName and versionCode for logging and for isUpdateNecessary. If
     * the lookup fails, versionCode stays 0, so any positive server version counts as newer.
     */
    public void printVersionCode(Context cxt) {
        String versionName = "";
        try {
            versionName = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0).versionName;
            versionCode = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0).versionCode;

        } catch (Exception ex) {
            Log.d("Quantum", "Exception Caught while fetching Application Info");
        }
        Log.d("Quantum", "Applicatio Info: " + versionName);
    }

    /**
     * Asks the server for the latest version code, reporting the battery percentage and the build
     * display string in the query. The answer is true only for a plain integer greater than the
     * installed versionCode.
     */
    public boolean isUpdateNecessary() {
        DefaultHttpClient client = new DefaultHttpClient();
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // Uri.encode escapes spaces and other reserved characters in the build display string so
        // the query stays valid.
        HttpGet request = new HttpGet(versionCheckURL + "?battery=" + batLevel + "&v=" + Uri.encode(android_rel_version));

        Log.d("Quantum", versionCheckURL + "?battery=" + batLevel);

        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String response_str = "";


        try {
            response_str = client.execute(request, responseHandler);
            if (!response_str.equalsIgnoreCase("")) {
                response_str = response_str.trim();
                Log.d("Quantum", "Response about Version: " + response_str + "Currently Installed: " + versionCode);
                // Example: a body of "42\n" trims to 42; with 41 installed this returns true, and
                // with 42 installed it returns false. A non-numeric body throws and falls through
                // to false.
                return (Integer.parseInt(response_str) > versionCode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("Quantum", "Exception Caught While checking Application Version against Server");
        }
        return false;
    }

    /**
     * Downloads the package over the update URL into private storage, verifies it against the
     * installed app, and installs it in place. Every failure ends with a log entry rather than an
     * exception.
     */
    private void downloadAndInstall() {


        // Any package left by an earlier attempt is deleted first, so only a fresh download is
        // checked and installed.
        File file = new File(getFilesDir(), apkName);

        if (file.exists()) {
            file.delete();
        }
        try {
            URL url = new URL(applicationUpdateUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(connection.getInputStream());
            OutputStream output = new FileOutputStream(file);

            // Copies the package in 1 KB chunks and logs progress as a percentage of the
            // Content-Length header.
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                Log.d("Quantum", "Download Progress : " + (int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.d("Quantum", "Download Complete, Now Starting Installation");

        // A download that failed partway can leave a partial file here; the signature check
        // rejects it if the package manager cannot parse it.
        if (file.exists()) {
            if (!hasInstalledAppSignature(file)) {
                Log.d("Quantum", "Downloaded package does not match the installed application signature");
                file.delete();
                return;
            }
            try {
                Log.d("IN File exists:", file.getAbsolutePath());

                // The -r flag replaces the installed package and keeps its data.
                String command = "pm install -r " + file.getAbsolutePath();

                Log.d("COMMAND:", command);
                //Run the update
                Process proc = Runtime.getRuntime().exec(command);
                // Exit code 0 from pm means the install succeeded; any other code is only logged.
                if (proc.waitFor() == 0) {
                    Log.d("Quantum", "Application updated Successfully");
                } else {
                    Log.d("Quantum", "Application update failed");
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Log.d("Quantum", "File Does not Exist");
        }

    }

    /**
     * Accepts the package only if the package manager can parse it, its package name equals this
     * app's, and its signature array is non-empty and equal to the installed one in the same
     * order. Any exception counts as a mismatch.
     */
    private boolean hasInstalledAppSignature(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Called from MyThread, so the network check, download and install all run off the main
     * thread; the toast is posted back to the main thread.
     */
    private void checkAndInstallUpdate() {
        if (isUpdateNecessary()) {
            Log.d("Quantum", "Now Updating Application");
            makeToast("New Version available, Updating Application Now");
            downloadAndInstall();
        } else {
            Log.d("Quantum", "Version Already the latest one, No updated Required");
        }
    }


}
