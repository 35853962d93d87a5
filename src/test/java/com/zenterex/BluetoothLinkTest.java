/*
 * Drives MainActivity, the Online page and the device list through Bluetooth events: the adapter
 * turning off and on, picking a device, permissions, connecting, packets from the device,
 * disconnecting and losing the link. Most tests start linked, feed bytes as the device would, and
 * then run the main looper until the page shows the result.
 */
package com.zenterex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** The link to the OR-20, its handshake, its braille and the version toast. */
public class BluetoothLinkTest extends AppTestBase {

    private TextView view(int id) {
        // Views are looked up in the Online page's own view.
        return (TextView) online.getView().findViewById(id);
    }

    @Test
    public void bluetoothOffAsksToEnableItAndFinishesOnCancel() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, start() asks to enable it through startActivityForResult.
        start();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // Answering with RESULT_CANCELED shows the toast and finishes the activity.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth was not enabled.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enablingBluetoothConnectsToTheLastDevice() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Set directly instead of through the stored preferences.
        Constants.LastConnectedDevice = "OR-20\n" + DEVICE_ADDRESS;
        start();
        // No socket is opened while Bluetooth is still off.
        assertNull(online.chatService.socket);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is on before the result arrives, and RESULT_OK then makes the app connect to
        // the stored address.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> online.chatService.getState() == BluetoothChatService.STATE_CONNECTED);
        assertEquals(DEVICE_ADDRESS, online.BTDevice.getAddress());
    }

    @Test
    public void deviceListReturnsTheTappedDevice() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DEVICE_ADDRESS);
        // One bonded device gives exactly one row, and the count shows that discovery has added
        // nothing by then.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        DeviceListActivity list = Robolectric.setupActivity(DeviceListActivity.class);
        ListView rows = list.findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());

        shadowOf(rows).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(DEVICE_ADDRESS, shadowOf(list).getResultIntent().getStringExtra("device_address"));
        // The stored value is the full row, so only its end is the address.
        assertTrue(Constants.LastConnectedDevice.endsWith(DEVICE_ADDRESS));
    }

    @Test
    public void deviceListWithoutPairedDevicesShowsSoAndReturnsNothing() {
        DeviceListActivity list = Robolectric.setupActivity(DeviceListActivity.class);
        ListView rows = list.findViewById(R.id.list);
        assertEquals("No devices have been paired", rows.getAdapter().getItem(0));

        // The placeholder row has no address, so the result stays RESULT_CANCELED even though the
        // list still finishes.
        shadowOf(rows).performItemClick(0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());
    }

    /** Answers the pending permission request as the system's dialog does; what it grants is granted. */
    private void answerPermissionRequest(int... results) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // results is matched to names by index, so it needs at least as many entries as were
        // requested.
        for (int i = 0; i < names.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                // Granting before the result is delivered means the app's own permission checks
                // already see it.
                grant(names[i]);
            }
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    @Test
    public void connectIsBehindTheLicenceThenAsksForLocationThenOpensTheDeviceList() {
        start();
        // One request at a time: first the start's (all permissions); storage is granted, location not.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // Clears what has been started so far, so the next check sees only what the Connect item
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.id_Connect);
        // Without an activated licence, Connect shows this dialog and starts nothing.
        assertEquals("The license is not activated.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Behind the licence check: the location permission, denied and then granted, then the device list.
        online.pairWithBlueToothDevice();
        // With both denied, a toast points to the settings and the app's settings page is started.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertEquals("Go to Settings and Grant the permission to use this feature.", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clearNextStartedActivities(); // the app's settings page
        online.pairWithBlueToothDevice();
        // With both granted, the device list is started for a result.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void connectingShowsTheStatusThenTheLinkIsUp() {
        start();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DEVICE_ADDRESS);
        // connect() sets CONNECTING before its thread starts, so the state can be checked at once.
        online.chatService.connect(device);
        assertEquals(BluetoothChatService.STATE_CONNECTING, online.chatService.getState());
        // The status text changes only after idle(), because ChatHandler receives the state change
        // through the main looper.
        idle();
        assertEquals(activity.getString(R.string.title_connecting), view(R.id.txtConnectionStatus_OnlineMode).getText().toString());
        waitFor(() -> online.chatService.getState() == BluetoothChatService.STATE_CONNECTED);
    }

    @Test
    public void linkWithoutConnectionPacketFailsAndShowsNotConnected() {
        startLinked();
        // What StartTimer calls when no connection packet came within 30 s.
        online.chatService.connectionFailed();
        // Runs the posted MESSAGE_CONNECTION_FAILED so the page shows the disconnection.
        idle();
        assertEquals(BluetoothChatService.STATE_NONE, online.chatService.getState());
        assertEquals("Not Connected", view(R.id.txtConnectionStatus_OnlineMode).getText().toString());
        // The serial number falls back to N/A when the link fails.
        assertEquals("N/A", view(R.id.txtSerailNumber_OnlineMode).getText().toString());
    }

    @Test
    public void handshakeIsRefusedWhileTheLicenceIsNotActivated() throws Exception {
        // The storage permission lets the log file be written.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startLinked();
        // The Logging item turns the connection log on, so the refusal below is logged.
        shadowOf(activity).clickMenuItem(R.id.id_LoggingMenu);
        // A handshake packet carrying the serial SN1234567, followed by a zero byte.
        feed(0x2B, 0x10, 0x01, 0x00, 0x00, 0x02, 'S', 'N', '1', '2', '3', '4', '5', '6', '7', 0);
        // Waits until the app marks data as received.
        waitFor(() -> OnlineModeFragment.isDataRec);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.LIC_ERROR), shadowOf(dialog).getMessage());
        // With the licence refused, the serial number view stays empty.
        assertEquals("", view(R.id.txtSerailNumber_OnlineMode).getText().toString());
        assertTrue(readLog().contains("CONFLW:  Details: License Error"));
    }

    @Test
    public void brailleMessageIsShownAsCellsAndBackTranslatedText() throws Exception {
        startLinked();
        // locType 1 (braille), conType 0, no Unicode text, five cells: h e l l o
        feed(0x2B, 0x30, 0x01, 0x00, 0x00, 0x00, 0x05, 0x13, 0x11, 0x07, 0x07, 0x15);
        waitFor(() -> view(R.id.txtText_OnlineMode).getText().length() > 0);
        // Each cell byte b is shown as the character U+2800 plus b, so 0x13 becomes U+2813.
        assertEquals("\u2813\u2811\u2807\u2807\u2815", view(R.id.txtBraille_OnlineMode).getText().toString());
        // The same cells are back-translated into hello.
        assertEquals("hello", view(R.id.txtText_OnlineMode).getText().toString());
    }

    @Test
    public void unicodeMessageIsShownAsTheDeviceSentIt() throws Exception {
        startLinked();
        // Three characters in UTF-16LE take six bytes, so the header carries 6 and the packet is 7
        // + 6 = 13 bytes long.
        byte[] text = "Hi!".getBytes(StandardCharsets.UTF_16LE);
        byte[] packet = new byte[7 + text.length];
        byte[] head = {0x2B, 0x30, 0x01, 0x01, 0x00, (byte) text.length, 0x00};
        System.arraycopy(head, 0, packet, 0, 7);
        System.arraycopy(text, 0, packet, 7, text.length);
        feed(packet);
        // Waits for the text view to fill, because the read thread posts the bytes to the main
        // looper.
        waitFor(() -> view(R.id.txtText_OnlineMode).getText().length() > 0);
        assertEquals("Hi!", view(R.id.txtText_OnlineMode).getText().toString());
    }

    @Test
    public void disconnectSendsTheCommandAndClearsThePage() throws Exception {
        startLinked();
        // Forced to connected, because startLinked brings the socket up without any handshake.
        OnlineModeFragment.Connection_state = online.DEVICE_CONNECTED;
        view(R.id.txtText_OnlineMode).setText("hello");

        shadowOf(activity).clickMenuItem(R.id.id_Disconnect);
        // Disconnect writes this two-byte command to the device.
        assertArrayEquals(new byte[] {0x2B, 0x60}, sent(2));
        assertEquals("Not Connected", view(R.id.txtConnectionStatus_OnlineMode).getText().toString());
        assertEquals("", view(R.id.txtText_OnlineMode).getText().toString());
        assertEquals(BluetoothChatService.STATE_NONE, online.chatService.getState());
    }

    @Test
    public void bluetoothTurningOffDisconnects() throws Exception {
        startLinked();
        OnlineModeFragment.Connection_state = online.DEVICE_CONNECTED;
        // The adapter's turning-off broadcast makes the app disconnect as the menu item does,
        // sending the same command.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle();
        assertArrayEquals(new byte[] {0x2B, 0x60}, sent(2));
        assertFalse(OnlineModeFragment.Connection_state == online.DEVICE_CONNECTED);
    }

    @Test
    public void linkLostByTheDeviceShowsNotConnected() throws Exception {
        startLinked();
        // Closing the feeder ends the app's input stream, so read returns -1, the read thread
        // calls lost(), and connectionFailed reports the failure.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> online.chatService.getState() == BluetoothChatService.STATE_NONE);
        // The state changes on the read thread, but the status text changes only after the posted
        // message runs.
        idle();
        assertEquals("Not Connected", view(R.id.txtConnectionStatus_OnlineMode).getText().toString());
    }

    @Test
    public void scanModeChangeIsLoggedWhenLoggingIsOn() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // With logging off, a scan-mode change leaves no entry in the log.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        idle();
        assertFalse(readLog().contains("Scan mode"));
        Constants.ConnectionLogEnable = true;
        // With logging on, the mode's value is written into the log.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        idle();
        assertTrue(readLog().contains("Scan mode changed: " + BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
    }

    @Test
    public void savedDeviceAddressIsRestored() {
        start();
        CommonClass.DeviceAddress = DEVICE_ADDRESS;
        Bundle state = new Bundle();
        // The address goes out through the saved state and comes back through onCreate, with the
        // static cleared in between.
        online.onSaveInstanceState(state);
        CommonClass.DeviceAddress = null;
        online.onCreate(state);
        assertEquals(DEVICE_ADDRESS, CommonClass.DeviceAddress);
    }

    @Test
    public void versionMenuShowsTheVersionToast() {
        start();
        // The AppVersion item shows its text as a toast.
        shadowOf(activity).clickMenuItem(R.id.id_AppVersion);
        idle();
        assertEquals("ZenteRex1.0", ShadowToast.getTextOfLatestToast());
    }
}
