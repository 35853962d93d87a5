/*
 * Turns the service's messages into UI updates on the main thread. A CONNECTING state sets the
 * status text, read bytes go to updateText, and a connection failure sets the disconnection
 * status.
 */
package com.zenterex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * Brings what BluetoothChatService reports onto the main thread: the link's state and the bytes
 * read go to the Online page, a "toast" text is shown.
 */
public class ChatHandler extends Handler {

    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECTION_FAILED = 6;

    private final OnlineModeFragment fragment;

    public ChatHandler(OnlineModeFragment fragment) {
        // Bound to the main looper, so messages posted from the read thread run where views may be
        // touched.
        super(Looper.getMainLooper());
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                // Other states need no text here and are ignored.
                if (msg.arg1 == BluetoothChatService.STATE_CONNECTING) {
                    fragment.setStatus(fragment.getString(R.string.title_connecting));
                }
                break;
            case MESSAGE_READ:
                fragment.updateText((byte[]) msg.obj);
                break;
            case MESSAGE_TOAST:
                // Expects the text in the message's data Bundle under the key toast.
                Toast.makeText(fragment.getActivity(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_CONNECTION_FAILED:
                fragment.setDisconnectionStatus(fragment.getString(R.string.not_connected));
                break;
        }
    }
}
