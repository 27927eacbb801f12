/*
 * Keeps a disk-backed queue of event strings and sends them one at a time over a single TCP
 * connection, removing each only after the server acknowledges it. Producers set the data, and
 * optionally IMEI, GGA and RMC, then call setRemark or addBuffer, which appends imei+remark+data
 * to the QueueFile. A background thread started by the constructor peeks the head, writes it,
 * reads one reply and hands it to processResponse, which dequeues on an ACK, downloads an update
 * on a datasync task, or otherwise collects ACL text into MMKV. The queue file, socket and streams
 * are shared between that thread and the callers.
 */
package android.telemetics.quantum.com.telemeticsservice;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.squareup.tape.QueueFile;
import com.tencent.mmkv.MMKV;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NativeTCPClient {

    /**
     * The single instance, created on first call to getInstance.
     */
    private static NativeTCPClient client = null;
    private static Context ctxt;
    /**
     * Random id made once per instance; it is only returned by getId.
     */
    private final String _uid;
    private Socket connection;
    /**
     * True while connect runs, so the sender thread does not start a second attempt during one.
     */
    private boolean connecting = false;
    private DataOutputStream out;
    private BufferedReader in;
    private String dataToSend;
    private String imei;
    private int retryCount = 0;

    /**
     * Last event text built by addBuffer; the sender thread re-adds it when the queue has to be
     * rebuilt.
     */
    private StringBuilder dataTemp;
    private Thread thread;

    private QueueFile queueFile;
    private File file;
    /**
     * ACL_RUNNING is true from a message containing '<' until a part containing ',>' arrives;
     * ACL_BUFFER holds the text gathered in between.
     */
    private boolean ACL_RUNNING = false;
    private String ACL_BUFFER;
    private String remark;

    private String gga;
    private String rmc;

    /**
     * Order matters: the context is taken from QuantumService before initBuffer needs its files
     * directory, one connect is tried, and the queue exists before setup starts the thread that
     * reads it.
     */
    private NativeTCPClient() {
        Log.d("Quantum", "Setup");
        ctxt = QuantumService.ctxt;
        _uid = UUID.randomUUID().toString();
        initBuffer();
        connect();
        setup();
    }

    /**
     * Synchronized so two threads cannot each build a client and start two sender threads.
     */
    public synchronized static NativeTCPClient getInstance() {
        if (client == null) {
            client = new NativeTCPClient();
        }
        return client;
    }

    /**
     * Opens the queue in the app files directory; if that fails the file is deleted and recreated
     * empty, dropping any queued events, and a second failure is only logged.
     */
    private void initBuffer() {
        try {
            file = new File(ctxt.getFilesDir(), AppConstants.QUEUE_NAME);
            queueFile = new QueueFile(file);
        } catch (Exception ex) {
            Log.d("Quantum", "Exception Caught while Initializing QueueFile" + ex.getMessage());
            try {
                file.delete();
                file = new File(ctxt.getFilesDir(), AppConstants.QUEUE_NAME);
                queueFile = new QueueFile(file);
            } catch (Exception e) {
                Log.d("Quantum", "Exception Caught on making HTTP Request Based on Queue, will retry soon" + e.getMessage());

            }

        }
    }

    public void setIMEI(String IMEI) {
        this.imei = IMEI;
    }

    public void setRemark(String remark) {
        this.remark = remark;
        addBuffer();
    }

    public void setGga(String gga) {
        this.gga = gga;
    }

    public void setRmc(String rmc) {
        this.rmc = rmc;
    }

    public void setdata(String data) {
        this.dataToSend = data;
    }

    /**
     * Builds one event as IMEI, remark and data joined with no separators and appends it to the
     * queue. The IMEI is read from TelephonyManager only when none was set. GGA, RMC and a '>'
     * line are added only when the data has no 'SYS' and is longer than ten characters, so the
     * whitelist reply from handleACL goes out without position lines.
     */
    public void addBuffer() {

        String data = dataToSend;
        if (imei == null) {
            Log.d("Quantum", "IMEI Found null, re-fetching again");
            TelephonyManager telephonyManager = ((TelephonyManager) ctxt.getSystemService(Context.TELEPHONY_SERVICE));
            imei = telephonyManager.getDeviceId();
        }
        dataTemp = new StringBuilder(imei + remark + data);

        if (!data.contains("SYS")) {
            if (data.length() > 10) {
                dataTemp.append(gga + "\n" + rmc + "\n" + ">" + "\n");
            }
        }
        Log.d("Quantum", "Current Event Data: \n\n" + dataTemp + "\n");

        Log.d("Quantum", "Queue Size: " + queueFile.size());
        try {
            queueFile.add(dataTemp.toString().getBytes());
            Log.d("Quantum", "Added to Queue1");
        } catch (Exception e) {
            // If the event cannot be stored, make the queue anew and try again.
            try {
                // Deleting the file drops every event still queued, not only the new one.
                file.delete();
                file = new File(ctxt.getFilesDir(), AppConstants.QUEUE_NAME);
                queueFile = new QueueFile(file);
                queueFile.add(dataTemp.toString().getBytes());
                Log.d("Quantum", "Added to Queue2");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    // connect to server
    public synchronized void connect() {
        // Resolves the host, connects with a 15 s timeout and sets a 5 s read timeout, so the
        // sender's wait for a reply throws SocketTimeoutException after 5 s of silence. Any
        // failure is logged and connecting is cleared, so the sender thread retries after its next
        // sleep.
        try {
            connecting = true;
            InetAddress serverAddr = InetAddress.getByName(AppConstants.IP);
            InetSocketAddress inetSocketAddress = new InetSocketAddress(serverAddr, AppConstants.PORT);
            // Permitting everything in the thread policy lets the socket be opened even when
            // connect is called from the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            connection = new Socket();
            connection.connect(inetSocketAddress, 15000);
            connection.setSoTimeout(5000);
            out = new DataOutputStream(connection.getOutputStream());
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            connecting = false;
        } catch (Exception ex) {
            connecting = false;
            Log.e("Quantum", ex.getMessage());
        }
    }

    public boolean isConnected() {
        // A peer that simply drops the link is not seen here; it shows up only when a write or
        // read on the socket fails.
        return connection != null && connection.isConnected() && !connection.isClosed();
    }

    //setup a continous running thread of TCP Socket at port 9896
    private void setup() {
        // The outer loop restarts the inner one after socket errors. While connected, the inner
        // loop drains the queue one event per round trip: peek, write, wait up to 5 s for one
        // reply. The head is removed only by processResponse on an ACK, so after any other reply
        // the same event is sent again.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        while (true) {
                            Log.d("Quantum", "Running tcp Loop ");
                            if (isConnected()) {
                                while (!queueFile.isEmpty()) {
                                    String element = "";
                                    try {
                                        element = new String(queueFile.peek(), "UTF-8");
                                        Log.d("Quantum", "Send event Loop " + queueFile.size());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        try {
                                            // If the head cannot be read, the queue is rebuilt
                                            // holding only the last event built by addBuffer;
                                            // older queued events are lost.
                                            file.delete();
                                            initBuffer();
                                            queueFile.add(dataTemp.toString().getBytes());
                                            Log.d("Quantum", "Added to Queue3");
                                            element = new String(queueFile.peek(), "UTF-8");

                                        } catch (Exception exx) {
                                            exx.printStackTrace();
                                        }
                                    }

                                    out.write(element.getBytes());
                                    out.flush();

                                    char[] BUFFER = new char[1024];
                                    // One read of up to 1024 chars is treated as one server
                                    // message; a timeout here goes to the SocketTimeoutException
                                    // handler below.
                                    int count = in.read(BUFFER);
                                    if (count > 0) {
                                        processResponse(new String(BUFFER, 0, count));
                                    }
                                }
                            }
                            try {
                                // Waits 2 s between drain passes and before any reconnect attempt.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Reconnect unless a connection attempt is already running
                            if (!connecting && !isConnected()) {
                                Log.d("Quantum", "Try to Connect");
                                connect();
                                Log.d("Quantum", "Try to Connect END");
                            }

                        }
                    } catch (SocketTimeoutException ex) {
                        ex.printStackTrace();
                        Log.d("Quantum", "Socket timeout  :::::  " + ex.getMessage());
                        // Timeouts are counted until an ACK clears them; the third one (count 3 >
                        // 2) resets the connection.
                        retryCount++;
                        if (retryCount > 2) {
                            resetConnection();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // Any other IO error logs the socket state and resets the connection at
                        // once.
                        boolean bound = connection.isBound();
                        boolean closed = connection.isClosed();
                        boolean inClosed = connection.isInputShutdown();
                        boolean outClosed = connection.isOutputShutdown();
                        Log.d("Quantum", "Connection state : connected:  " + isConnected() + " Bound: " + bound + " closed: " + closed + " inClosed: " + inClosed + " outClosed : " + outClosed);
                        Log.d("Quantum", ex.getMessage());
                        resetConnection();
                    }
                }
            }

        };

        this.thread = new Thread(runnable);
        this.thread.start();

    }

    // PRocess Server Message and Perform Task
    private void processResponse(String incomingStr) {

        Log.d("Quantum", "[NativeTCPClient] Received Message " + incomingStr);

        // A reply shorter than three characters that contains 'A' counts as an ACK, for example
        // "A" or "A\n"; longer replies are checked for a data-sync task and otherwise passed to
        // handleACL.
        if (incomingStr.length() < 3 && incomingStr.contains("A")) {
            Log.d("Quantum", "Received ACK");
            retryCount = 0;
            // We have received ack from the server so now we can remove the one item in queue.
            try {
                // Removes the event just sent, which is still the head because entries are removed
                // only here.
                queueFile.remove();
            } catch (Exception e) {
                // If removal fails the queue is recreated empty, which discards the rest of the
                // backlog.
                try {
                    file.delete();
                    file = new File(ctxt.getFilesDir(), AppConstants.QUEUE_NAME);
                    queueFile = new QueueFile(file);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

            }

        } else if (incomingStr.contains("datasync/task")) {
            handleDataSync(incomingStr);
        } else {
            handleACL(incomingStr);
        }


    }

    @SuppressWarnings("SuspiciousNameCombination")
    private static double getFileSizeMegaBytes(File file) {
        // Bytes divided by 1,048,576; for example 2,097,152 bytes gives 2.0.
        return (double) file.length() / (1024 * 1024);
    }

    /**
     * Accepts an APK only if its package name equals this app's and its signature array is
     * non-empty and equal, element by element, to the installed app's; any exception counts as a
     * mismatch.
     */
    private static boolean matchesInstalledApplication(File apk) {
        try {
            PackageManager pm = ctxt.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !ctxt.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(ctxt.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    void handleDataSync(String task) {
        Log.d("Quantum", "Received DataSync Task" + task);
        // The task text becomes the path of an HTTP URL on port 8080 of the same host as the TCP
        // server.
        downloadAndInstall("http://" + AppConstants.IP + ":8080" + task);
    }

    private void downloadAndInstall(String applicationUpdateUrl) {

        // Strips every double quote and every capital 'A' anywhere in the URL before it is parsed.
        applicationUpdateUrl = applicationUpdateUrl.replace("\"", "");
        applicationUpdateUrl = applicationUpdateUrl.replace("A", "");
        Log.d("Quantum", "Downloading: " + applicationUpdateUrl);
        // Any earlier download is deleted first, so a failed download cannot leave an old file to
        // install.
        File file = new File(ctxt.getFilesDir(), "app-debug.apk");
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
            byte[] data = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // getContentLength returns -1 when the server sends no length, which makes this
                // percentage negative; it is only logged.
                Log.d("Quantum", "Download Progress : " + (int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("Quantum", "Download Complete, Now Starting Installation");
        // Installs only a file over 1 MB that passes the package and signature check; pm install
        // -r replaces the installed app while keeping its data, and exit status 0 is logged as
        // success.
        if (file.exists() && (getFileSizeMegaBytes(file) > 1.0)) {
            if (!matchesInstalledApplication(file)) {
                Log.d("Quantum", "Downloaded package does not match the installed application signature");
                file.delete();
                return;
            }
            String command;
            try {
                Log.d("IN File exists:", file.getAbsolutePath());
                command = "pm install -r " + file.getAbsolutePath();
                Log.d("Quantum", "Install Command: " + command);
                Process proc = Runtime.getRuntime().exec(command);
                if (proc.waitFor() == 0) {
                    Log.d("Quantum", "Application updated Successfully");
                } else {
                    Log.d("Quantum", "Application update failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("Quantum", "File Does not Exist");
        }
    }

    /**
     * We process ACL data and store it in MMKV storage
     *
     * @param data Incoming Actual ACL Data
     */
    void handleACL(String data) {
        Log.d("Quantum", "[handleACL] ProcessACL Message: ");
        // A part containing ',>' completes the list, a part arriving while a transfer runs is
        // appended, and a part containing '<' starts a new transfer; any other message is ignored.
        if (data.contains(",>")) {
            ACL_RUNNING = false;
            this.ACL_BUFFER = ACL_BUFFER == null ? data : ACL_BUFFER + data;
            Log.d("Quantum", "Received Complete ACL Request");
            Log.d("Quantum", "Saving It: " + ACL_BUFFER);
            // The whole buffer, markers included, is split on commas and each piece is stored as a
            // key with itself as value, so "<,A1,B2,>" stores "<", "A1", "B2" and ">".
            String[] lArray = ACL_BUFFER.split(",");
            MMKV.initialize(QuantumService.ctxt);
            MMKV aclMMKV = MMKV.defaultMMKV();
            // clearAll empties the whole default MMKV store, which SerialPort and GPIOHandler also
            // read, so the new list fully replaces the old one.
            aclMMKV.clearAll();

            for (String lEntry : lArray) {
                aclMMKV.encode(lEntry, lEntry);
                System.out.print(lEntry);
            }
            System.out.println();
            Log.d("Quantum", "Finished Processing ACL, IDs Count: " + aclMMKV.count());
            ACL_BUFFER = null;

            // Queues a whitelist-set success reply; because it contains SYS it is sent without
            // position lines.
            setdata("$<SYS.WhiteList.Set>\n$SUCCESS\n$<end>\n");
            addBuffer();

        } else if (ACL_RUNNING) {
            ACL_BUFFER += data;
        } else if (data.contains("<")) {
            ACL_BUFFER = data;
            ACL_RUNNING = true;
        }
    }


    /**
     * Closes the socket if it ever connected, then reconnects and clears the timeout count; if
     * close throws, the reconnect and the reset are skipped.
     */
    private void resetConnection() {
        if (connection.isConnected()) {
            try {
                connection.close();
                connect();
                retryCount = 0;
            } catch (IOException ex1) {
                Logger.getLogger(NativeTCPClient.class.getName()).log(Level.SEVERE, null, ex1);
            }
        } else {
            connect();
            retryCount = 0;
        }
    }


    public String getId() {
        return _uid;
    }


}
