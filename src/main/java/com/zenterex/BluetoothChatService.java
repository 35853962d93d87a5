/*
 * Owns at most one RFCOMM socket at a time and moves it through the STATE_ values. connect()
 * closes any old socket and opens the new one on a background thread, which then reads until the
 * stream ends or fails. Every state change and every read is posted to the ChatHandler, which
 * handles it on the main thread. The members that touch socket, outputStream or state are
 * synchronized on the service, and the socket field tells each read thread whether its link is
 * still the current one.
 */
package com.zenterex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The serial-port (RFCOMM) link to the OR-20: connects off the main thread, then reads in a loop
 * and hands the bytes of each read to the ChatHandler.
 */
public class BluetoothChatService {

    static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final ChatHandler handler;
    /**
     * Read by the tests to reach the current link; null between links.
     */
    BluetoothSocket socket = null;
    private OutputStream outputStream = null;
    private int state = STATE_NONE;

    public BluetoothChatService(ChatHandler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        state = newState;
        // arg1 carries the new state and arg2 is unused (-1).
        handler.obtainMessage(ChatHandler.MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    public synchronized void start() {
        // Only closes the link and reports LISTEN; no server socket is opened here.
        close();
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device) {
        close();
        setState(STATE_CONNECTING);
        try {
            // If the socket cannot be created, connectionFailed runs while the state is
            // CONNECTING, so the failure is reported.
            final BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket = newSocket;
            new Thread() {
                public void run() {
                    try {
                        // Discovery is cancelled before connecting, because a running scan
                        // competes with the connection.
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                        newSocket.connect();
                        // connected() throws if the socket was replaced in the meantime, which
                        // skips the read loop.
                        InputStream inputStream = connected(newSocket);
                        byte[] buffer = new byte[1024];
                        int bytes;
                        // read returns -1 at end of stream, which ends the loop just as an
                        // IOException would; both paths reach lost().
                        while ((bytes = inputStream.read(buffer)) >= 0) {
                            // Posts a copy of only the bytes read, because the next read reuses
                            // the buffer; a 5-byte read posts a 5-byte array.
                            handler.obtainMessage(ChatHandler.MESSAGE_READ, Arrays.copyOf(buffer, bytes)).sendToTarget();
                        }
                    } catch (IOException e) {
                        if (Constants.ConnectionLogEnable == true) {
                            MainActivity.createLog("CONFLW: ", "Connection ended: " + e);
                        }
                    }
                    lost(newSocket);
                }
            }.start();
        } catch (IOException e) {
            connectionFailed();
        }
    }

    private synchronized InputStream connected(BluetoothSocket newSocket) throws IOException {
        // A stop(), start() or other connect() during the connect cleared or replaced the socket,
        // and this check keeps the stale thread from marking itself connected.
        if (socket != newSocket) {
            throw new IOException("Connection closed while connecting");
        }
        outputStream = newSocket.getOutputStream();
        setState(STATE_CONNECTED);
        OnlineModeFragment.StartTimer(this);
        return newSocket.getInputStream();
    }

    private synchronized void lost(BluetoothSocket lostSocket) {
        // Only the end of the current socket is reported; after close() the field is null or holds
        // another socket, so an old read thread that ends is ignored.
        if (socket == lostSocket) {
            connectionFailed();
        }
    }

    public void write(byte[] buffer) throws IOException {
        OutputStream stream;
        // The stream is taken under the lock but written outside it, so a blocking write does not
        // hold up the synchronized methods; with no link the bytes are dropped without an error.
        synchronized (this) {
            stream = outputStream;
        }
        if (stream != null) {
            stream.write(buffer);
        }
    }

    public synchronized void stop() {
        close();
        // Unlike setState, this posts no STATE_CHANGE message, and with the state at NONE a later
        // connectionFailed does nothing.
        state = STATE_NONE;
    }

    public void manuallyDisconnect() {
        stop();
    }

    /**
     * Ends a link that is connecting or connected; the Online page shows it. A link that was
     * closed on purpose (stop, start) does not fail.
     */
    public synchronized void connectionFailed() {
        if (state == STATE_NONE || state == STATE_LISTEN) {
            return;
        }
        close();
        state = STATE_NONE;
        OnlineModeFragment.resetMessageCounter();
        handler.obtainMessage(ChatHandler.MESSAGE_CONNECTION_FAILED).sendToTarget();
    }

    private synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                MainActivity.createLog("BluetoothChatService.close", " Exception: " + e);
            }
        }
        // Cleared even when close() throws, so write() stops using the old stream.
        socket = null;
        outputStream = null;
    }
}
