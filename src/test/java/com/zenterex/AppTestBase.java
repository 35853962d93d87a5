/*
 * Gives each test a fresh MainActivity under Robolectric and plays the device's side of the link
 * through the shadow socket. resetAppState restores statics that an earlier test may have changed,
 * and start() builds the activity and picks up its Online page. startLinked() first stores a last
 * device, so the app connects by itself. feed() writes what the app's read thread reads, sent()
 * waits for what the app wrote, and waitFor() drives the main looper while the link's thread
 * works.
 */
package com.zenterex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as the launcher does and speaks for the OR-20 over the Bluetooth link that the
 * app opens: what a test feeds is what the app reads, and sent() is what the app wrote.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String DEVICE_ADDRESS = "00:11:22:33:44:55";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    OnlineModeFragment online;
    BluetoothSocket socket;

    @Before
    public void resetAppState() {
        // The app's statics outlive an activity, as in one process; each test starts afresh.
        Constants.FONT_SIZE = 1;
        Constants.LastConnectedDevice = "";
        Constants.ConnectionLogEnable = false;
        OnlineModeFragment.Connection_state = 0;
        OnlineModeFragment.isDataRec = false;
        OnlineModeFragment.isFilereceiving = false;
        OnlineModeFragment.ReceivedFileInfo = null;
        // Bluetooth is on by default; tests that need it off turn it off before start().
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void closeLink() {
        if (online != null && online.chatService != null) {
            // Closing the link ends the read thread, so it cannot post messages into the next
            // test.
            online.chatService.stop();
        }
    }

    void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    MainActivity start() {
        // setup() runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        online = Constants.OnlineModeFragment;
        // Runs what the activity's startup posted to the main looper.
        idle();
        return activity;
    }

    /** Starts with a last device stored, so the app connects to it by itself, and waits for the link. */
    void startLinked() {
        // The value is in device-list row form: a name, a newline, then the address.
        RuntimeEnvironment.getApplication().getSharedPreferences("Orbit Teacher", Context.MODE_PRIVATE)
                .edit().putString("lastconnecteddevice", "OR-20\n" + DEVICE_ADDRESS).commit();
        start();
        waitFor(() -> online.chatService.getState() == BluetoothChatService.STATE_CONNECTED);
        // The socket the app opened; feed and sent work through its shadow.
        socket = online.chatService.socket;
    }

    void feed(int... packet) throws Exception {
        byte[] bytes = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) {
            // Each value is narrowed to a byte, so 0xFF becomes -1, and chars such as 'S' pass as
            // their code.
            bytes[i] = (byte) packet[i];
        }
        feed(bytes);
    }

    void feed(byte[] packet) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(packet);
    }

    /** The next n bytes the app wrote to the OR-20. */
    byte[] sent(int n) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        waitFor(() -> {
            try {
                // An IOException from the sink counts as not ready yet.
                return sink.available() >= n;
            } catch (Exception e) {
                return false;
            }
        });
        byte[] bytes = new byte[n];
        // Fails if a single read returned fewer bytes than were available.
        assertTrue(sink.read(bytes) == n);
        return bytes;
    }

    static String readLog() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "Orbit_Teacher_Error_Log.txt");
        // Returns an empty string when nothing has been logged yet.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void idle() {
        // Runs the tasks waiting on the main looper, among them ChatHandler's messages.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition met right at the deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The pause gives the link's background thread time to run between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
