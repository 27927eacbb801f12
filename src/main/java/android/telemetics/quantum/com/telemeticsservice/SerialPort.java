/*
 * Reads card data from a serial device and reports each read to the server as an event marked by
 * whether the card id is a key in the ACL stored in MMKV. The constructor opens the device through
 * setSerialPort and starts a ReadThread, which blocks on reads of up to 64 bytes and passes each
 * one to onDataReceived. The ACL keys are written by NativeTCPClient.handleACL into the same
 * default MMKV store that is read here.
 */
package android.telemetics.quantum.com.telemeticsservice;

import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import micronet.hardware.MicronetHardware;

public class SerialPort {

    private static final String TAG = "SerialPort";

    private FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;
    private MicronetHardware mh;

    private File file;
    private NativeTCPClient lNativeTCPClient;
    private MMKV aclMMKV;

    private static SerialPort INSTANCE = null;

    static {
        // Loads the native library named serial_port when the class is first initialized.
        System.loadLibrary("serial_port");
    }

    /**
     * A failure to open the device is only logged, so the object still exists but no read thread
     * runs.
     */
    public SerialPort() {
        MMKV.initialize(QuantumService.ctxt);
        aclMMKV = MMKV.defaultMMKV();

        this.file = new File(AppConstants.USB_TTY_CARDREADER_PORT);
        lNativeTCPClient = NativeTCPClient.getInstance();

        try {
            setSerialPort(file, 9600, 0);

            ReadThread mReadThread = new ReadThread();
            mReadThread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the single instance on first call, with no locking.
     */
    public static SerialPort getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new SerialPort();
        }
        return INSTANCE;
    }

    /**
     * Reads shorter than three bytes are ignored. The first byte is dropped and the rest trimmed
     * to form the card id; for example bytes 0x02 '1' '2' 'A' 'B' '\r' (size 6) give "12AB". A
     * known id is reported with remark 0x30 and an unknown one with 0x07, each followed by the id.
     */
    protected void onDataReceived(final byte[] buffer, final int size) {
        if (size >= 3) {
            StringBuilder data = new StringBuilder();
            for (int i = 0; i < size; i++)
                data.append(String.format("%02x ", buffer[i]));

            Log.d("Quantum", "------> " + data);
            String rs232_data = new String(buffer, 1, size - 1).trim();

            Log.d("Quantum", "RS232 Data Received, Original Data: " + new String(buffer, 0, size));
            Log.d("Quantum", "RS232 Data Received, Crafted: " + rs232_data + ".");

            Log.d("Quantum", "RS232 Data Received, Found in ACL : " + aclMMKV.containsKey(rs232_data));
            System.out.println("String from GPIO, Found 9C32AF5D? -> " + aclMMKV.containsKey("9C32AF5D"));

            System.out.println("allKeys: " + Arrays.toString(aclMMKV.allKeys()));

            if (aclMMKV.containsKey(rs232_data)) {
                Log.d("Quantum", "ACL Check valid");

                // setRemark enqueues an event using whatever data was last set on the client, so
                // the card event carries that data as well.
                lNativeTCPClient.setRemark(" 0x30 " + rs232_data + " ");

            } else {
                Log.d("Quantum", "ACL Check Invalid");

                lNativeTCPClient.setRemark(" 0x07 " + rs232_data + " ");
            }

        }
    }

    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Stops when interrupted, when no input stream was opened, or on the first read error;
            // reads returning zero or less are skipped.
            while (!isInterrupted()) {
                int size;
                try {
                    byte[] buffer = new byte[64];
                    if (mFileInputStream == null)
                        return;
                    size = mFileInputStream.read(buffer);
                    if (size > 0) {
                        onDataReceived(buffer, size);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * When the device is not both readable and writable, tries to make it read/write for all users
     * through su; a failure there is only logged and opening is still attempted. The flags are
     * ORed with O_RDWR.
     */
    public void setSerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {

        /* Check access permission */
        if (!device.canRead() || !device.canWrite()) {
            try {
                /* Missing read/write permission, trying to chmod the file */
                Process su;
                su = Runtime.getRuntime().exec("/system/bin/su");
                String cmd = "chmod 666 " + device.getAbsolutePath() + "\n" + "exit\n";
                su.getOutputStream().write(cmd.getBytes());
                su.getOutputStream().flush();
                if ((su.waitFor() != 0) || !device.canRead()
                        || !device.canWrite()) {
                    throw new SecurityException();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        try {
            mFd = Os.open(device.getAbsolutePath(), OsConstants.O_RDWR | flags, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Throws IOException when the open failed, which the constructor catches before any read
        // thread starts.
        if (mFd == null) {
            Log.e(TAG, "native open returns null");
            throw new IOException();
        }
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
    }

    /**
     * Closes this port's descriptor, then replaces the shared instance with a new SerialPort that
     * opens the device again and starts its own read thread.
     */
    public void connectSerial() {
        disconnectSerial();
        INSTANCE = new SerialPort();
    }

    /**
     * Returns false if Os.close throws, for example on a descriptor that is already closed.
     */
    public boolean disconnectSerial() {
        boolean disconnected = true;
        try {
            Os.close(mFd);
        } catch (Exception e) {
            Log.d("Quantum", "Error Disconnecting or already disconnected");
            disconnected = false;
        }

        return disconnected;

    }

    // Getters
    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

}
