/*
 * Drives a screen that links to a braille device over Bluetooth, shows each received braille
 * message both as braille cells and as translated text, and sends or receives text files in
 * checksummed packets. Frames reach updateText and are dispatched on byte 0: frames starting with
 * APP_ID carry the connection handshake and messages, and frames starting with 0x3B carry file
 * offers, replies, data packets and acknowledgements. An outgoing file runs through BrowseFile,
 * onActivityResult, sendFile and then one SendData call per device reply; an incoming file runs
 * through the offer dialog, CreateFile, CreateNewFile and WriteDataIntoFile. Transfer progress
 * lives in static fields that the static helpers share, and all outbound bytes go through
 * chatService, which setupChat must have created first. Lifecycle callbacks register Bluetooth
 * receivers, keep the connection state and menu in step with chatService, and save settings to
 * SharedPreferences.
 */
package com.zenterex;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.zalretor.Louis;
import org.zalretor.TranslationTable;

/**
 * The fragment registers itself in Constants.OnlineModeFragment once its views are bound in
 * onViewCreated.
 */
public  class OnlineModeFragment extends Fragment {

    final String TAG = "BluetoothChatFragment";

    /**
     * Reacts to adapter state broadcasts by calling disconnectDevice while Bluetooth is turning
     * off, while the link can still carry the disconnect command. STATE_OFF and ACL_DISCONNECTED
     * broadcasts are registered for in onStart but lead to no action here.
     */
    public class BluetoothConnectionManager extends BroadcastReceiver{
        OnlineModeFragment chatFrag;
        public BluetoothConnectionManager(OnlineModeFragment frag) {
            super();
            chatFrag=frag;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only adapter state changes get past this test, so the inner switch always takes its
            // first case.
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                switch (action){
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // EXTRA_STATE is read with a -1 default, which matches neither STATE_OFF
                        // nor STATE_TURNING_OFF when the extra is missing.
                        if (BluetoothAdapter.STATE_OFF == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                            break;
                        } else if (BluetoothAdapter.STATE_TURNING_OFF == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                            chatFrag.disconnectDevice();
                        }
                        break;
                    default:
                        break; }
            }
        }

    }

    /**
     * Leading byte of handshake and message frames from the device and of the disconnect command
     * built in disconnectDevice; file transfer frames start with 0x3B instead.
     */
    public static final byte APP_ID = 0x2B;
    /**
     * Values expected at byte commandID of an APP_ID frame: updateText branches on connectionCMD
     * and messageCMD, and disconnectDevice sends disconnectCMD.
     */
    public static final byte connectionCMD = 0x10;
    public static final byte messageCMD = 0x30;
    public static final byte disconnectCMD = 0x60;

    public static final byte licenseActivatedCMD = 0x01;
    public static final byte licenseErrorCMD = 0x02;
    /**
     * Values of byte broadcastOnOffIndx in a connection frame: BROADCASTON disables the send-file
     * menu item and BROADCASTOFF enables it.
     */
    public static final byte BROADCASTON = 0x01;
    public static final byte BROADCASTOFF = 0x02;

    /**
     * Byte offsets inside frames. Offsets 5 and 6 serve two frame types: in a connection frame
     * byte 5 is the broadcast flag and the serial number starts at 6, while in a message frame
     * byte 5 is the text byte count and byte 6 the braille cell count.
     */
    public static final byte broadcastOnOffIndx	=5;
    public static final byte brailleMsgLenIndx	=6;
    public static final byte unicodeMsgLenIndx	=5;
    public static final byte unitsrNoIndx	=6;
    /**
     * Offsets of the common header of an APP_ID frame; updateText stores byte locType on every
     * such frame and compares bytes locType and conType to choose how message text is decoded.
     */
    public static final int appID				=0;
    public static final int commandID			=1;
    public static final int locType				=2;
    public static final int conType				=3;
    public static final int resByte				=4;

    MenuItem item_sendfile;
    MenuItem item_Appversion;
    MenuItem item_Logging;

    /**
     * Request codes that onActivityResult switches on; each must stay distinct, or one result
     * would be handled by another case.
     */
    final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    final int REQUEST_ENABLE_BT = 3;
    final int REQUEST_ENABLE_BT_FORSCAN =4;
    final int REQUEST_FONT_SIZE = 5;
    final int BROWSE_REQUEST_CODE = 6;
    final int REQUEST_LICENSE_ACTIVATION = 15;
    final int REQUEST_SELECT_TRANSLATION_TABLE = 16;

    /**
     * Values of the static Connection_state. updateText sets DEVICE_CONNECTED once the device's
     * connection frame passes the license and activation checks, and onResume sets it from the
     * chat service state.
     */
    public final int DEVICE_CONNECTED=3;
    public final int DEVICE_DISCONNECTED=4;

    TextView txtConnectionStatus;
    TextView txtSerailNumber;
    public static TextView txtTranslationTable;
    TextView txtSelectedTable;
    TextView txtBraille;
    TextView txtText;
    /**
     * Last device handed to chatService.connect; updateText copies its address into
     * CommonClass.DeviceAddress after a successful handshake, so it must be set before the
     * connection frame arrives.
     */
    BluetoothDevice BTDevice=null;
    String txtBraille1=null;
    DiscoverableModeReceiver receiver;
    public BluetoothConnectionManager ConnectionManager;
    String connectedDeviceName = "";
    BluetoothAdapter bluetoothAdapter=null;
    ChatHandler handler;
    public BluetoothChatService chatService = null;
    public boolean isBrowseFile = false;
    public boolean isFileBrowsed = false;
    /**
     * Outgoing file: FileData holds the encoded text, FileInfoData the offer frame, and
     * FileBufferIndex counts the FileData bytes already packed into packets.
     */
    byte[] FileData = null;
    byte[] FileInfoData = null;
    /**
     * Most recent data packet: two header bytes, 100 payload bytes at indices 2 to 101, a checksum
     * at 102 and 0x0D at 103. It is kept so SendData(true) can resend it unchanged.
     */
    public byte[] LastSentFileData = new byte[104];
    int FileBufferIndex = 0;


    boolean braillModeAlertDialogScreen = false;
    String strLiblousVersion=null;
    TranslationTable translationTable=TranslationTable.EN_US_G1;
    String strTableName="";
    CharSequence braillCharSequence="access";
    String tmpCharSequence=null;
    boolean TranslationLibraryInitialiationStatus=false;
    int TranslationLibraryInitializationErrorStatus=-1;
    String Plain_Text="";
    String Braille_Text="";
    private String LastAnnouncement = "";

    // in receeve callback functon
    static int	MessageReceiveCount	=0;
    /**
     * Single dialog shared by the outgoing spinner, the send progress bar and the receive progress
     * bar. Code tests it for null before creating one, so only one shows at a time, and the paths
     * that end a transfer dismiss it and set it back to null.
     */
    public ProgressDialog progressbar;
    /**
     * Acknowledgement frame for received packets. Its third byte is rewritten before each send,
     * and the 0x12 branch of updateText resends whatever it last held.
     */
    byte[] ACK= new byte[3];
    /**
     * Consecutive rejected packets in the current receive; it resets on each accepted packet, on a
     * new offer and on cancel.
     */
    int NACKCount = 0;
    /**
     * Transfer state is static so that the static CreateNewFile and WriteDataIntoFile can reach
     * it. isFileOfferPending is set when an offer arrives and cleared when the first data frame
     * turns isFilereceiving on.
     */
    public static boolean isFileSending=false;
    static boolean isFileOfferPending=false;
    public static boolean isFilereceiving = false;
    /**
     * Incoming file: ReceivedFileInfo keeps the offer frame, ReceivedFileData is sized from the
     * length the offer announces, and ReceivedFileBufferIndex counts the bytes filled so far.
     */
    public static byte[] ReceivedFileData=null;
    public static byte[] ReceivedFileInfo=null;
    public static String ReceiveFilePath=null;
    public static String ReceiveFileName=null;
    public static int ReceivedFileBufferIndex =0;
    /**
     * isDataRec turns true when a connection frame arrives, which stops StartTimer from failing
     * the connection; InitializeVareables clears it before a new attempt.
     */
    public static boolean isFileTransferInProgress = false;
    public static boolean isDataRec = false;
    //end...............

    public static int Connection_state=0;
    public static int MessageRecieveCount=0;
    /**
     * Assigns the same values as the field initializers. Static transfer state is not touched
     * here, so it carries over between instances until InitializeVareables or SendCancle resets
     * it.
     */
    public OnlineModeFragment() {
        BTDevice=null;
        txtBraille1=null;
        connectedDeviceName = "";
        bluetoothAdapter=null;
        chatService = null;
        isBrowseFile = false;
        isFileBrowsed = false;
        FileData = null;
        FileInfoData = null;
        LastSentFileData = new byte[104];
        FileBufferIndex = 0;
        braillModeAlertDialogScreen = false;
        strLiblousVersion=null;
        translationTable=TranslationTable.EN_US_G1;
        strTableName="";
        braillCharSequence="access";
        tmpCharSequence=null;
        TranslationLibraryInitialiationStatus=false;
        TranslationLibraryInitializationErrorStatus=-1;
        Plain_Text="";
        Braille_Text="";
        LastAnnouncement="";
        ACK= new byte[3];
        NACKCount = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the device address that onSaveInstanceState stored before the fragment was
        // recreated.
        if(savedInstanceState != null) {
            CommonClass.DeviceAddress = savedInstanceState.getString("DeviceAddress");
        }

        // The translation library must be initialized before updateText calls
        // Louis.getTextTranslation. A negative return code opens a blocking error dialog whose
        // button ends the process.
        strLiblousVersion=Louis.getVersion();
        Louis.setLogLevel(Louis.LogLevel.OFF);

        try {
            TranslationLibraryInitializationErrorStatus=Louis.initialize(getContext());
            if(TranslationLibraryInitializationErrorStatus<0)
            {
                displayLibraryInitializationErrorAlert(getContext());
            }
        } catch (IllegalStateException e)
        {
            Log.e(TAG, e.getMessage());
            createLog("onCreate ", " Exception: " + e + " \nExceptionMessage: " + e.getMessage());
        }

        setHasOptionsMenu(true);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        receiver=new DiscoverableModeReceiver();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            // The hosting activity is finished, and onCreate returns before handler exists;
            // onStart then returns at once because bluetoothAdapter is still null.
            FragmentActivity activity = getActivity();
            Toast.makeText(activity, "Bluetooth is not available.", Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }
        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_connecting);
        }
        // The handler must exist before setupChat, because onStart builds chatService around it.
        handler =  new ChatHandler(this);
        // When Bluetooth is off, auto-connect waits: initAfterBTEnable marks it so the
        // REQUEST_ENABLE_BT result runs AutoConnectWithLastpairedDevice once the user has turned
        // Bluetooth on.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            Constants.initAfterBTEnable=true;
        } else {
            Constants.initAfterBTEnable=false;
            if(Constants.BTAutoConnectModeOn==true)
            {
                AutoConnectWithLastpairedDevice();
            }
        }
    }

    /**
     * Non-cancelable dialog whose only button kills the process, because received braille cannot
     * be translated without the library.
     */
    private static void displayLibraryInitializationErrorAlert(final Context mainActivity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Error")
                .setMessage("Error in Transalation Library Initialization.Please re-install the App.")
                .setCancelable(false)
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                });

        AlertDialog alert1 = builder.create();
        alert1.show();
    }

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_online_mode, container, false);
    }


    /**
     * Creates the fragment with an empty argument Bundle.
     */
    public static OnlineModeFragment newInstance(String param1, String param2) {
        OnlineModeFragment fragment = new OnlineModeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (bluetoothAdapter == null) return;
        bluetoothAdapter.isEnabled();
        // The chat service is created once and reused across start and stop cycles.
        if (chatService == null) setupChat();
        // Each start marks the link disconnected; onResume, which follows, restores
        // DEVICE_CONNECTED if the service is still connected.
        Connection_state=DEVICE_DISCONNECTED;
        // ConnectionManager also serves as the registration flag. Both receivers are registered
        // together only once, and onDestroy unregisters both only when it is non-null, so
        // registration and unregistration stay paired.
        if (ConnectionManager == null) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            getActivity().registerReceiver(receiver, filter);
            ConnectionManager=new BluetoothConnectionManager(this);
            filter=new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            getActivity().registerReceiver(ConnectionManager, filter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chatService != null)
        {
            // Connection_state, the send-file item and the message counter are brought back in
            // line with the real socket state, which may have changed while the fragment was
            // paused.
            if (chatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                Connection_state=DEVICE_CONNECTED;
                if(item_sendfile!=null){
                    item_sendfile.setEnabled(true);
                }
                MessageReceiveCount=2;
            }
            else
            {
                Connection_state=DEVICE_DISCONNECTED;
                if(item_sendfile!=null){
                    item_sendfile.setEnabled(false);
                }
                MessageReceiveCount=0;
            }
            // A service in STATE_NONE is restarted, but only while the adapter is on.
            if (chatService.getState()==BluetoothChatService.STATE_NONE)
            {
                if (bluetoothAdapter.isEnabled()) {
                    chatService.start();
                }
            }
        }
    }

    /**
     * Saves the last device address and the manual-disconnect flag; onCreate reads the address
     * back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("DeviceAddress", CommonClass.DeviceAddress);
        outState.putBoolean("DeviceManuallyDisconnected", CommonClass.ManuallyDisconnected);
    }

    /**
     * Builds the chat service around handler, so handler must already exist when this runs.
     */
    private void setupChat() {
        chatService = new BluetoothChatService(handler);
    }

    /**
     * Views are looked up and cleared only on a fresh creation. setFontSize runs after they are
     * bound because it styles both text views.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if(savedInstanceState==null)
        {
            txtBraille = view.findViewById(R.id.txtBraille_OnlineMode);
            txtConnectionStatus = view.findViewById(R.id.txtConnectionStatus_OnlineMode);
            txtSerailNumber=view.findViewById(R.id.txtSerailNumber_OnlineMode);
            txtTranslationTable=view.findViewById(R.id.txtTranslationTable);
            txtText=view.findViewById(R.id.txtText_OnlineMode);
            txtBraille.setText("");txtText.setText("");
            txtSerailNumber.setText("");
            txtTranslationTable.setText(Constants.CurrentTranslationTableLanguage);
            txtConnectionStatus.setText("Not Connected");
            setFontSize();
            txtText.setTextIsSelectable(true);
            txtBraille.setTextIsSelectable(true);
            Constants.OnlineModeFragment=this;
        }
    }

    /**
     * Applies one of five size levels from Constants.FONT_SIZE, 0 to 4, to both text views in bold
     * monospace, with the text view 2.5 to 5 dp larger than the braille view. Levels 0, 2 and 4
     * also set the bottom navigation bar to 45, 45 and 70 dp; levels 1 and 3 leave its height as
     * it was, and any other value changes nothing.
     */
    void setFontSize()
    {
        if(Constants.FONT_SIZE==0)
        {
            txtBraille.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            txtText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            txtBraille.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
            txtText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.5f);
            float finalHeight = DpToPixels(getActivity(),45.0f);
            ViewGroup.LayoutParams layoutParams = Constants.bottomNavigation.getLayoutParams();
            layoutParams.height = (int)finalHeight;
            Constants.bottomNavigation.setLayoutParams(layoutParams);
        }
        else if(Constants.FONT_SIZE==1)
        {
            txtBraille.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            txtText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            txtBraille.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
            txtText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21.5f);
        }
        else if(Constants.FONT_SIZE==2)
        {
            txtBraille.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            txtText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            txtBraille.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.0f);
            txtText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25.5f);
            float finalHeight = DpToPixels(getActivity(),45.0f);
            ViewGroup.LayoutParams layoutParams = Constants.bottomNavigation.getLayoutParams();
            layoutParams.height = (int)finalHeight;
            Constants.bottomNavigation.setLayoutParams(layoutParams);
        }
        else if(Constants.FONT_SIZE==3)
        {
            txtBraille.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            txtText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            txtBraille.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28.0f);
            txtText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 33f);
        }
        else if(Constants.FONT_SIZE==4)
        {
            txtBraille.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            txtText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            txtBraille.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32.0f);
            txtText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 37.0f);
            float finalHeight = DpToPixels(getActivity(),70.0f);
            ViewGroup.LayoutParams layoutParams = Constants.bottomNavigation.getLayoutParams();
            layoutParams.height =(int)finalHeight;
            Constants.bottomNavigation.setLayoutParams(layoutParams);
        }
    }

    /**
     * Converts dp to pixels with the display density: 45 dp at density 2.0 gives 90 px, which
     * setFontSize then truncates to an int.
     */
    public float DpToPixels(Context context,float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return dp * scale;
    }

    /**
     * Only the first result is checked, so each request is expected to carry one permission. A
     * grant continues into pairWithBlueToothDevice; a denial on Android 6 or later where no
     * rationale may be shown any more opens this app's settings page instead of a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pairWithBlueToothDevice();
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0])) {
                Toast.makeText(getActivity(), "Go to Settings and Grant the permission to use this feature.", Toast.LENGTH_SHORT).show();
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + getContext().getPackageName()));
                startActivity(i);
            }
            else{
                Toast.makeText(getActivity(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Bluetooth discovery needs location permission, so without it this only requests it, and
     * onRequestPermissionsResult calls back here on a grant. With it, DeviceListActivity opens and
     * the chosen device comes back under REQUEST_CONNECT_DEVICE_SECURE.
     */
    void pairWithBlueToothDevice(){
        if(!PermissionUtils.hasLocationPermissions(getActivity()))
        {
            PermissionUtils.requestPermissionsForLocation(this);
        }
        else
        {
            getActivity().setProgressBarIndeterminateVisibility(true);
            Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Secure and insecure device picks both end in connectDevice; only the secure path
            // clears the activity's indeterminate progress, which pairWithBlueToothDevice switched
            // on.
            case REQUEST_CONNECT_DEVICE_SECURE:
                if (Activity.RESULT_OK == resultCode) {
                    getActivity().setProgressBarIndeterminateVisibility(false);
                    try {
                        connectDevice(data);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case REQUEST_CONNECT_DEVICE_INSECURE:
                if (Activity.RESULT_OK == resultCode) {
                    try {
                        connectDevice(data);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Refusing to enable Bluetooth finishes the activity. Accepting runs the deferred
            // auto-connect only when onCreate set initAfterBTEnable, and clears the flag so this
            // runs once; the menu's own enable request leaves the flag false and so does not
            // auto-connect.
            case REQUEST_ENABLE_BT:
                if (Activity.RESULT_OK == resultCode) {
                    if(Constants.initAfterBTEnable==true)
                    {
                        Constants.initAfterBTEnable=false;
                        if(Constants.BTAutoConnectModeOn==true)
                        {
                            AutoConnectWithLastpairedDevice();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(),"Bluetooth was not enabled.", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
                break;
            case REQUEST_ENABLE_BT_FORSCAN:
                if (Activity.RESULT_OK == resultCode) {
                    pairWithBlueToothDevice();
                } else {
                    Toast.makeText(getActivity(),"LOCATION PERMISSIONS WAS NOT ALLOWED.", Toast.LENGTH_SHORT).show();
                }
                break;
            // The font activity's result code is ignored; the current Constants.FONT_SIZE is
            // simply applied again.
            case REQUEST_FONT_SIZE:
                setFontSize();
                break;
            case REQUEST_LICENSE_ACTIVATION:
                if(resultCode == Activity.RESULT_OK)
                {
                    Bundle extras = data.getExtras();
                    String licCode= extras.getString(LicenseManagement.LICENSE_RESULT_STR);
                    ShowLicenseActivationStatus(licCode);
                }
                break;
            // Turns the picked document into a file system path, reads it as text, builds the
            // offer frame and asks for confirmation before anything is sent. A missing license
            // returns before any of this.
            case BROWSE_REQUEST_CODE:
                if(MainActivity.CheckLicense()==false)
                {
                    return;
                }
                if (resultCode == Activity.RESULT_OK && null != data) {
                    try {
                        String filePath = null;
                        // Primary-volume paths look like /document/primary:Docs/a.txt; the prefix
                        // is dropped, leaving Docs/a.txt to be joined to the external storage
                        // root.
                        String uriPath = data.getData().getPath();
                        if (uriPath.startsWith("/document/primary:")) {
                            uriPath = uriPath.replace("/document/primary:", "");
                            filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        }
                        else {
                            Uri originalUri = data.getData();
                            Constants.FileFromDownloadFolder=false;
                            // A Downloads document maps to the Downloads folder with no relative
                            // part, so filePath becomes the folder itself, its last segment
                            // carries no extension dot and getExt returns null.
                            if(OfflineModeFragment.isDownloadsDocument(originalUri))
                            {
                                filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                                Constants.FileFromDownloadFolder=true;
                                uriPath = "";
                            }
                            else {
                                // Other volumes: for /document/1A2B-3C4D:Books/b.txt the first 10
                                // characters (/document/) are removed, the text before the colon
                                // becomes the volume name, and on Android 6 or later the result is
                                // /storage/1A2B-3C4D/Books/b.txt. Older releases use a fixed
                                // extSdCard root instead of the volume name.
                                String str = uriPath.substring(0, 10);
                                uriPath = uriPath.replace(str, "");
                                String volumeName = uriPath.substring(0, uriPath.indexOf(":"));
                                str = volumeName + ":";
                                uriPath = uriPath.replace(str, "");
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    filePath = "/storage/extSdCard";
                                }
                                else {
                                    filePath = "/storage/" + volumeName;
                                }
                            }
                        }
                        filePath = combine(filePath, uriPath);
                        // The file name is the text after the last slash. getExt lowercases its
                        // extension for the check below, and the same name goes into the offer
                        // frame.
                        String strFileName = filePath.substring(filePath.lastIndexOf("/") + 1);

                        String strFileExt = getExt(strFileName);
                        // Only names whose extension passes this test are read; .txt is one of the
                        // accepted values.
                        if (!OfflineModeFragment.isNullOrEmpty(strFileExt) &&
                                (strFileExt.toLowerCase().equals("") || strFileExt.toLowerCase().equals(".txt") ||
                                strFileExt.toLowerCase().equals("") || strFileExt.toLowerCase().equals(""))) {
                            // getEncoding reports the charset a default InputStreamReader would
                            // use, which is the platform default and not one detected from the
                            // file. The same charset decodes the file and encodes it back into
                            // FileData.
                            String strEncoding = getEncoding(filePath);

                            String txtFileData = "";
                            FileInputStream fis=null;
                            InputStreamReader ISR=null;
                            try {
                                fis = new FileInputStream(filePath);
                                try {
                                    ISR= new InputStreamReader(fis, strEncoding);
                                    try {
                                        BufferedReader br = new BufferedReader(ISR);
                                        StringBuilder textSB = new StringBuilder();
                                        String line;
                                        int count = 0;
                                        // Lines are joined with the platform line separator only
                                        // between them, so a final newline is lost and CRLF line
                                        // ends become LF on Android.
                                        while ((line = br.readLine()) != null) {
                                            if (count == 0) {
                                                textSB.append(line);
                                            } else {
                                                textSB.append(System.lineSeparator());
                                                textSB.append(line);
                                            }
                                            count++;
                                        }
                                        txtFileData = textSB.toString();
                                        br.close();
                                    } catch (Exception e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    } finally {
                                        ISR.close();
                                    }
                                } finally {
                                    fis.close();
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                            }
                            FileData = txtFileData.getBytes(strEncoding);
                            // An empty result is rejected and leaves no pending buffers behind.
                            if (FileData.length == 0) {
                                FileData = null;
                                FileInfoData = null;
                                Toast.makeText(getActivity(), "Cannot send an empty file. Please select the proper file.", Toast.LENGTH_LONG).show();
                                break;
                            }
                            // Offer frame: 0x3B, 0x04, the name's UTF-16LE byte count, the file
                            // length as four big-endian bytes, then the name. For a 300-byte file
                            // named a.txt the name takes 10 bytes, the frame 17, and bytes 3 to 6
                            // are 00 00 01 2C.
                            byte[] nameByte = strFileName.getBytes(StandardCharsets.UTF_16LE);
                            FileInfoData = new byte[nameByte.length + 7];

                            FileInfoData[0] = 0x3B;
                            FileInfoData[1] = 0x04;
                            FileInfoData[2] = (byte) nameByte.length;

                            FileInfoData[3] = (byte) ((FileData.length >> 24) & 0xFF);
                            FileInfoData[4] = (byte) ((FileData.length >> 16) & 0xFF);
                            FileInfoData[5] = (byte) ((FileData.length >> 8) & 0xFF);
                            FileInfoData[6] = (byte) ((FileData.length) & 0xFF);

                            int FileInfoDataIndx = 7;
                            for (int i = 0; i < nameByte.length; i++) {
                                FileInfoData[FileInfoDataIndx] = nameByte[i];
                                FileInfoDataIndx++;
                            }

                            // Yes starts the send through sendFile(true); the other button
                            // discards the prepared buffers through sendFile(false).
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.Confirmation)
                                    .setMessage(R.string.ConfirmationSendFileMessage)
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            sendFile(true);
                                        }
                                    })
                                    .setNegativeButton("", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            sendFile(false);
                                        }
                                    });
                            AlertDialog alert1 = builder.create();
                            alert1.show();

                        }
                        else
                        {
                            // Files that fail the extension check end here. The Downloads case
                            // gets its own message, and its flag is cleared for the next pick.
                            if(Constants.FileFromDownloadFolder==true)
                            {
                                Constants.FileFromDownloadFolder=false;
                                Toast.makeText(getActivity(), "File transfer from Download folder is not supported. Please copy file to internal or external storage location.", Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(getActivity(), "Only TEXT, BRF, BRA and BRL file types are supported.", Toast.LENGTH_LONG).show();
                            }
                        }

                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), "File browsing error.Please copy file to internal or external storage location.", Toast.LENGTH_LONG).show();
                        Log.e(TAG, "failed", ex);
                        createLog("Browse_File_OnActivityResult", "Exception: " + ex.toString() + " \nExceptionMessage: " + ex.getMessage());
                    }

                }
                break;
            // The selected table name is only shown as a toast here.
            case REQUEST_SELECT_TRANSLATION_TABLE:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    String tableName = extras.getString(TranslationTableActivity.SELECTED_TRANSLATION_TABLE_STR);
                    Toast.makeText(getActivity(), tableName, Toast.LENGTH_LONG).show();
                }
                break;

        }
    }

    public void ShowLicenseActivationStatus(String strResult) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("License Activation Status")
                .setMessage(strResult)
                .setCancelable(false)
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert1 = builder.create();
        alert1.show();
    }

    /**
     * Connecting needs a valid license. The message counter is reset and the address from the
     * device_address extra is passed to chatService.connect; the link counts as connected only
     * after updateText has handled the device's connection frame.
     */
    void connectDevice(Intent data) throws InterruptedException {

        if(MainActivity.CheckLicense()==false)
        {
            return;
        }
        MessageRecieveCount=0;
        Thread.sleep(100);
        String address = data.getExtras().getString("device_address");
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (chatService == null) setupChat();
        chatService.connect(device);
        BTDevice=device;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.id_Connect:
                if(MainActivity.CheckLicense()==false)
                {
                    return true;
                }
                // A new connection starts when no service exists yet, or when the service is
                // neither connecting nor connected, and Bluetooth is first turned on through a
                // request if needed. When the service is busy, the already-connected toast is
                // skipped while the status text still shows the connecting title.
                if ((Connection_state != DEVICE_CONNECTED && chatService == null)
                        || (chatService.getState() != BluetoothChatService.STATE_CONNECTING && chatService.getState() != BluetoothChatService.STATE_CONNECTED)) {
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    } else {
                        pairWithBlueToothDevice();
                    }
                } else if (!txtConnectionStatus.getText().toString().equals(getText(R.string.title_connecting).toString())) {
                    Toast.makeText(getActivity(), "Device already connected.", Toast.LENGTH_SHORT).show();
                }
                return true;

            // The disconnect command is sent only after a completed handshake, but the
            // manual-disconnect flag is set either way.
            case R.id.id_Disconnect:
                if(Connection_state==DEVICE_CONNECTED)
                {
                    disconnectDevice();
                }
                CommonClass.ManuallyDisconnected = true;
                return true;

            case R.id.id_sendfile:
                BrowseFile();
                return true;

            case R.id.id_FontSetting_OnlineMode:
                Intent FontSettingSetIntent = new Intent(getActivity(), FontSettingActivity.class);
                startActivityForResult(FontSettingSetIntent, REQUEST_FONT_SIZE);
                return true;

            // Toggles the check mark and Constants.ConnectionLogEnable together; that flag
            // controls the CONFLW log lines written in updateText.
            case R.id.id_LoggingMenu:
                if(item.isChecked()== true)
                {
                    item.setChecked(false);
                    Constants.ConnectionLogEnable=false;
                }
                else
                {
                    item.setChecked(true);
                    Constants.ConnectionLogEnable=true;
                }
                return true;
            // The version toast goes through the handler's MESSAGE_TOAST message, the same path
            // updateText uses for its connection toast.
            case R.id.id_AppVersion:
                String toastMessage = getResources().getString(R.string.app_name)+""+MainActivity.VersionName;
                Message msg = handler.obtainMessage(ChatHandler.MESSAGE_TOAST);
                Bundle bundle = new Bundle();
                bundle.putString("toast", toastMessage);
                msg.setData(bundle);
                handler.sendMessage(msg);
                return true;

            case R.id.id_Translation_Table:
                Intent TranslationTableSetIntent = new Intent(getContext(), TranslationTableActivity.class);
                startActivityForResult(TranslationTableSetIntent, REQUEST_SELECT_TRANSLATION_TABLE);
                return true;

            case R.id.id_ActivateLicenseMenu:
                Intent intent = new Intent(getActivity(),LicenseManagement.class);
                startActivityForResult(intent,REQUEST_LICENSE_ACTIVATION);
                return true;

            case R.id.id_CheckLicenseInfoMenu:
                Intent DeviceIntent = new Intent(getActivity(),ActivatedDeviceActivity.class);
                startActivity(DeviceIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * All three connection conditions must hold: handshake done, service present and socket
     * connected. A valid license and storage permission come next. The picker accepts any MIME
     * type, and the extension is checked after the pick in onActivityResult.
     */
    void BrowseFile()
    {
        if(Connection_state!=DEVICE_CONNECTED ||(chatService==null) ||(chatService.getState() != BluetoothChatService.STATE_CONNECTED) )
        {
            Toast.makeText(getActivity(), "The OR-20 device is not connected. Please connect the OR-20 device first." , Toast.LENGTH_LONG).show();
        }
        else
        {
            if(MainActivity.CheckLicense()==false)
            {
                return;
            }

            if(!PermissionUtils.hasStoragePermissions(getActivity()))
            {
                PermissionUtils.requestPermissionsForStorage(this);
            }
            else
            {
                Intent intent =new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, BROWSE_REQUEST_CODE);
            }
        }

    }

    /**
     * Returns all transfer state, instance and static, to idle, clears the stored message text and
     * resets isDataRec so that StartTimer watches the next handshake. The menu update is posted to
     * the UI thread with runOnUiThread.
     */
    public void InitializeVareables() {
        MessageRecieveCount=0;
        Plain_Text="";
        Braille_Text="";
        FileData = null;
        FileInfoData = null;
        FileBufferIndex = 0;
        isFilereceiving = false;
        isFileOfferPending = false;
        isFileSending = false;
        ReceivedFileData=null;
        ReceivedFileInfo=null;
        ReceivedFileBufferIndex =0;
        isBrowseFile = false;
        isFileBrowsed = false;
        isFileTransferInProgress = false;
        isDataRec = false;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                UpdateBrailleOpModeMenuItemStatus(Constants.Communicator_Braille_Output_Mode);
            }
        });
    }

    /**
     * Yes writes the offer frame and shows a spinner until the device answers with a 0x06 frame,
     * which updateText handles by dismissing it. No drops the prepared buffers and browse flags.
     */
    public void sendFile(boolean ans) {
        if(ans==true)
        {
            WriteBuffer(FileInfoData);
            if (progressbar == null) {
                progressbar = new ProgressDialog(getActivity());
                progressbar.setMessage("Waiting for response from OR-20...");
                progressbar.setCancelable(false);
                progressbar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressbar.setProgress(0);
                progressbar.show();
            }
        }
        else
        {
            FileData = null;
            FileInfoData = null;
            isBrowseFile = false;
            isFileBrowsed = false;
        }
    }

    /**
     * Replies to an incoming offer with 0x3B, 0x06 and a status byte: 0x08 when the user accepted
     * and CreateNewFile succeeded, otherwise 0x07, and the receive state is then cleared. These
     * are the same status values the sending side acts on in updateText.
     */
    public void CreateFile(boolean ans) {
        byte[] FileInfodata = new byte[3];
        FileInfodata[0] = 0x3B;
        FileInfodata[1] = 0x06;
        if(ans==true && CreateNewFile()) {
            FileInfodata[2] = 0x08;
        }
        else {
            FileInfodata[2] = 0x07;
            isFilereceiving = false;
            isFileOfferPending=false;
            ReceivedFileData=null;
            ReceivedFileInfo=null;
            ReceivedFileBufferIndex =0;
        }
        WriteBuffer(FileInfodata);
    }

    /**
     * Parses the stored offer frame: byte 3 is the name's byte count, bytes 4 to 7 the big-endian
     * file length, and the UTF-16LE name starts at byte 8. It allocates ReceivedFileData to that
     * length and picks a name not yet used in the target folder. Any exception, such as a short
     * frame or a negative length, makes it return false.
     */
    public static boolean CreateNewFile() {
        try {

            int FileNameLen = ReceivedFileInfo[3] & 0xFF;
            int length = 4;
            byte[] tempdata = new byte[4];
            for (int i = 0; i < length; i++) {
                tempdata[i] = ReceivedFileInfo[i + 4];
            }
            int fileLen = fromByteArray(tempdata);

            ReceivedFileData = new byte[fileLen];
            byte[] fileNameByte = new byte[FileNameLen];
            int ReceivedFileInfoDataIndx = 8;
            for (int i = 0; i < FileNameLen; i++) {
                fileNameByte[i] = ReceivedFileInfo[ReceivedFileInfoDataIndx];
                ReceivedFileInfoDataIndx++;
            }
            String path = "";
            if (!OfflineModeFragment.isNullOrEmpty(path)) {
                ReceiveFilePath = path;
            }
            else {
                ReceiveFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            // getName keeps only the last path segment of the sent name, so the file lands
            // directly in ReceiveFilePath.
            ReceiveFileName = new File(new String(fileNameByte, StandardCharsets.UTF_16LE)).getName();
            String newfilePath=ReceiveFilePath + "/" + ReceiveFileName;
            File edittedFile = new File(newfilePath);
            String fname=ReceiveFileName;
            int counter=1;
            // Suffixes are always built from the original name: with report.txt and report_1.txt
            // present the result is report_2.txt, not report_1_1.txt. A name like .cfg, whose only
            // dot is at index 0, keeps the dot in its base and gets no extension, giving .cfg_1.
            while(edittedFile.exists()) {
                String fileNameWithoutExtn= "";
                if(fname.indexOf(".")>0) {
                    fileNameWithoutExtn =fname.substring(0, fname.lastIndexOf("."));
                }
                else {
                    fileNameWithoutExtn =fname;
                }
                String fileExtn = getExt(fname);
                ReceiveFileName= fileNameWithoutExtn+"_" +  counter + (fileExtn == null ? "" : fileExtn);
                newfilePath=ReceiveFilePath + "/" + ReceiveFileName;
                edittedFile = new File(newfilePath);
                counter++;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Big-endian decode: 00 00 01 2C gives 300. The top byte needs no mask because shifting it
     * left by 24 drops its sign-extended bits; a top byte of 0x80 or more gives a negative int.
     */
    public static int fromByteArray(byte[] bytes) {
        return bytes[0] << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    /**
     * Opens the file only to build a default InputStreamReader, so the result is the platform
     * default charset name whatever the file contains. A missing file throws
     * FileNotFoundException, and the stream is closed in every case.
     */
    public static String getEncoding(String fileName) throws IOException {
        FileInputStream fis = new FileInputStream(fileName);
        try {
            InputStreamReader ISR = new InputStreamReader(fis);
            return ISR.getEncoding();
        } finally {
            fis.close();
        }
    }

    /**
     * Returns the lowercased extension with its dot, or null when there is no dot after the first
     * character: notes.TXT gives .txt, a.b.c gives .c, and .bashrc gives null.
     */
    public static String getExt(String fileName) {
        int i = fileName.lastIndexOf(".");
        if (i > 0) {
            return fileName.substring(i).toLowerCase();
        }
        return null;
    }

    private static String getFileNameWithoutExtension(File file) {
        String fileName = "";

        try {
            if (file != null && file.exists()) {
                String name = file.getName();
                fileName = name.replaceFirst("", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileName;
    }

    /**
     * Searches the whole external storage tree and returns the first path whose last segment is
     * bluetooth in any letter case, or null when there is none; the order of the listing decides
     * which folder wins when several match.
     */
    public static String searchForBluetoothFolder() {
        File root = Environment.getExternalStorageDirectory();
        List<File> matches = new ArrayList<File>();
        try {
            matches = FolderSearchBT(root, "bluetooth");
        } catch (Exception e) {
        }

        for (int i = 0; i < matches.size(); i++) {
            String matchPath = matches.get(i).getAbsoluteFile().toString();
            String arr[] = matchPath.split("/");
            if (arr[arr.length - 1].toLowerCase().equals("bluetooth")) {
                return matchPath;
            }
        }

        return null;
    }

    /**
     * Recursive listing of every file and folder under root, each folder followed by its contents.
     * listFiles returns null for a folder that cannot be read, and the exception this causes makes
     * the whole call return null.
     */
    public static List<File> FolderSearchBT(File root, String name) {
        try {
            List<File> listRet = new ArrayList<File>();
            File[] findList = root.listFiles();
            for (final File f :  Arrays.asList(findList)) {
                listRet.add(f);
                if (!f.isFile()) {
                    listRet.addAll(FolderSearchBT(f, name));
                }
            }
            return listRet;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Sends one data packet per call: flag false packs the next 100 bytes or fewer of FileData,
     * flag true resends LastSentFileData as it is. updateText calls this again each time the
     * device answers a packet.
     */
    public void SendData(boolean flag) {
        try {
            // The dialog opens only while isFileSending is true. updateText sets that flag and
            // dismisses the spinner just before the first call, so the null check opens this
            // dialog once per file.
            if(progressbar==null && isFileSending==true) {
                isFileTransferInProgress = true;
                progressbar = new ProgressDialog(getActivity());
                progressbar.setMessage("Sending a file. Please wait...");
                progressbar.setCancelable(false);
                progressbar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressbar.setProgress(0);
                progressbar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SendCancle(true);
                        if (progressbar != null) {
                            progressbar.dismiss();
                            progressbar = null;
                        }
                    }
                });
                progressbar.show();

                // The watcher thread polls FileBufferIndex until it reaches the end or FileData is
                // cleared, then dismisses the dialog. For 150 of 400 bytes it shows floor(37.5) =
                // 37, and each multiple of 10 is spoken once because LastAnnouncement blocks
                // repeats.
                new Thread() {
                    public void run() {

                        try {
                            int progress=0;
                            while (progress < 100) {

                                if(FileData!=null) {
                                    if(FileBufferIndex==FileData.length) {
                                        progress = 100;
                                    }
                                    else {
                                        progress = (int) Math.floor(((double) FileBufferIndex /
                                                (double) FileData.length) * 100);
                                    }
                                } else {
                                    progress = 100;
                                }
                                if (progressbar != null) {
                                    progressbar.setProgress(progress);
                                    if (progress % 10 == 0) {
                                        String toastMessage = String.valueOf(progress)+"percent";
                                        if (!toastMessage.equals(LastAnnouncement)) {
                                            AccessibilityUtil.getInstance().say(toastMessage);
                                            LastAnnouncement = toastMessage;
                                        }
                                    }
                                }
                            }
                            isFileTransferInProgress=false;
                            if(progress==100) {
                                if (progressbar != null) {
                                    progressbar.dismiss();
                                    progressbar=null;
                                }
                            }
                        } catch (Exception ex) {
                            createLog("SendData_progressbar", " Exception: " + ex + " \nExceptionMessage: " + ex.getMessage());
                        }
                    }
                }.start();
            }
            if (FileData.length <= 0){
                FileBufferIndex=FileData.length;
                isFileTransferInProgress=false;
            }
            else {
                // A fresh packet: 0x3B and 0x09, then the payload at indices 2 to 101. For a
                // 250-byte file the packets carry 100, 100 and 50 bytes; in the last one the loop
                // stops at the end of FileData, leaves indices 52 to 101 at zero, clears the
                // sending flags and shows the sent toast.
                if (flag == false) {
                    LastSentFileData = new byte[104];
                    LastSentFileData[0] = 0x3B;
                    LastSentFileData[1] = 0x09;
                    for (int i = 2; i < 102; i++) {
                        LastSentFileData[i] = FileData[FileBufferIndex];
                        FileBufferIndex++;
                        if (FileBufferIndex == FileData.length) {
                            isFileTransferInProgress=false;
                            isFileSending=false;
                            Toast.makeText(getActivity(), R.string.File_Sent, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    // The checksum is computed while bytes 102 and 103 are still zero, so in
                    // effect it covers bytes 1 to 101.
                    byte CheckSUM = CheckSUMCounter(LastSentFileData);
                    LastSentFileData[102] = CheckSUM;
                    LastSentFileData[103] = 0x0D;
                }
                // The pause before writing is 800 ms while at most 100 bytes have been packed,
                // which covers the first packet and its resends, and 50 ms after that. Both pauses
                // block the calling thread.
                if (FileBufferIndex <= 100) {
                    Thread.sleep(800);
                }
                else {
                    Thread.sleep(50);
                }
                WriteBuffer(LastSentFileData);
            }
        } catch (Exception ex) {
            createLog("SendData", " Exception: " + ex + " \nExceptionMessage: " + ex.getLocalizedMessage());
        }
    }

    /**
     * flag true also notifies the device by writing an empty array; flag false is used when the
     * device itself has cancelled. The buffers of whichever side was active are cleared, then all
     * transfer flags and NACKCount are reset.
     */
    public void SendCancle(boolean flag) {
        if(flag==true) {
            byte[] FileInfodata = new byte[0];
            WriteBuffer(FileInfodata);
        }
        if(isFilereceiving==true)
        {
            ReceivedFileData=null;
            ReceivedFileInfo=null;
            ReceivedFileBufferIndex =0;
        }
        else if(isFileSending==true)
        {
            FileData = null;
            FileBufferIndex = 0;
            FileInfoData = null;
            isFileBrowsed = false;
        }
        isFilereceiving = false;
        isFileSending = false;
        isFileOfferPending=false;
        NACKCount = 0;

    }

    /**
     * Two's-complement checksum over every byte except index 0: the byte sum is negated, so the
     * sum of bytes 1 onward plus the checksum is 0 mod 256. If bytes 1 to 101 add up to 0x05, the
     * result is 0xFA + 1 = 0xFB, and 0x05 + 0xFB = 0x100.
     */
    private byte CheckSUMCounter(byte data[]) {
        byte sum = 0x00;
        for (int i = 0; i < data.length; i++) {
            if (i < 1) {
                continue;
            } else {
                sum+=data[i];
            }
        }
        byte check_sum = (byte) (sum ^ 0xFF);
        return (byte)((check_sum + 0x01) & 0xFF);
    }

    /**
     * Checks a received packet by summing from byte 1 and passing only when the sum is 0 mod 256,
     * as it is when a negated sum like CheckSUMCounter's lies inside the range. With tempFlg false
     * the range is bytes 1 to length-2, which for the 204-byte copy in updateText means 1 to 202.
     * With tempFlg true it is 1 to tempLen-1; with 50 bytes left, tempLen is 53, covering the
     * header byte, data at 2 to 51 and byte 52.
     */
    private boolean CheckSUM(byte data[],boolean tempFlg, int tempLen) {
        byte sum = 0x00;
        if(tempFlg==false) {
            for (int i = 0; i <data.length- 1; i++) {
                if (i < 1) {
                    continue;
                } else {
                    sum+=data[i];
                    sum = (byte) (sum & 0xFF);
                }
            }
            sum = (byte) (sum ^ 0xFF);
            sum = (byte) (sum + 0x01);
        }
        else {
            for (int i = 0; i < tempLen; i++) {
                if (i < 1) {
                    continue;
                } else {
                    sum+=data[i];
                    sum = (byte) (sum & 0xFF);
                }
            }
            sum = (byte) (sum ^ 0xFF);
            sum = (byte) (sum + 0x01);
        }
        byte ChecksumData= (byte)(sum & 0xFF);
        if (ChecksumData == 0 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Appends ReceivedFileData to ReceiveFileName inside ReceiveFilePath and ends the receive. The
     * canonical-parent comparison throws IOException if the name would resolve to any other
     * folder, for example through .. segments.
     */
    public static void WriteDataIntoFile() throws IOException {
        File f = new File(ReceiveFilePath, ReceiveFileName);
        File baseDir = new File(ReceiveFilePath).getCanonicalFile();
        if (!baseDir.equals(f.getCanonicalFile().getParentFile())) {
            throw new IOException("Invalid file name: " + ReceiveFileName);
        }
        FileOutputStream fos = new FileOutputStream(f, true);
        try {
            fos.write(ReceivedFileData);
        } finally {
            fos.close();
        }
        isFilereceiving=false;
        isFileOfferPending=false;
    }

    /**
     * Tears down in order: cancel an active transfer so the device is told, send the disconnect
     * command while the link is still open, stop the service, unregister the receivers registered
     * in onStart, then save settings.
     */
    @Override
    public void onDestroy() {
        if(Connection_state==DEVICE_CONNECTED)
        {
            if((isFilereceiving==true) || (isFileSending==true))
            {
                SendCancle(true);
                if (progressbar != null) {
                    progressbar.dismiss();
                    progressbar = null;
                }
            }
            disconnectDevice();
        }
        if (chatService != null) {
            chatService.stop();
        }
        if (ConnectionManager != null) {
            getActivity().unregisterReceiver(receiver);
            getActivity().unregisterReceiver(ConnectionManager);
        }
        saveset();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Settings are saved on pause, stop and destroy, so the latest values survive however the
        // fragment ends.
        super.onPause();
        saveset();
    }

    @Override
    public void onStop() {
        super.onStop();
        saveset();
    }

    /**
     * Writes the formatting flags, font level, auto-connect settings, last device, current table
     * and the activated-device list under index keys; apply() commits to disk asynchronously.
     */
    protected void saveset()
    {
        SharedPreferences characterPreferences = getContext().getSharedPreferences("Orbit Teacher", Context.MODE_PRIVATE);
        SharedPreferences.Editor lastsettings = characterPreferences.edit();
        lastsettings.putBoolean("Wrapping", CommonClass.SRAM_Preference_SAVE_Strip_CR_LF);
        lastsettings.putBoolean("Filter Dot 7", CommonClass.SRAM_Preference_SAVE_StripCapital);
        lastsettings.putBoolean("Compress Space",CommonClass.SRAM_Preference_SAVE_CompressSpace);
        lastsettings.putBoolean("Split Word", CommonClass.SRAM_Preference_SAVE_SpaceBoundary);
        lastsettings.putInt("Font Size", Constants.FONT_SIZE);
        lastsettings.putString("", Constants.LicKey);
        lastsettings.putBoolean("btautoconnectmodestatus",Constants.BTAutoConnectModeOn);
        lastsettings.putString("lastconnecteddevice",Constants.LastConnectedDevice);
        lastsettings.putString("currenttablename",Constants.CurrentTranslationTableName);
        lastsettings.putString("currenttablelang",Constants.CurrentTranslationTableLanguage);
        lastsettings.putInt("totaldeviceactivated",Constants.totalDeviceActivated);
        // Every slot up to the maximum is written, not just totalDeviceActivated of them, so
        // activatedOR20Device must hold at least totalMaxDeviceCanBeActivated entries.
        for (int i=0;i<Constants.totalMaxDeviceCanBeActivated;i++)
        {
            lastsettings.putString(""+String.valueOf(i), Constants.activatedOR20Device[i]);
        }
        lastsettings.apply();
    }

    /**
     * Reconnects to Constants.LastConnectedDevice, whose last 17 characters must be the MAC
     * address: Desk unit 00:11:22:33:44:55 yields 00:11:22:33:44:55. The no-device texts and an
     * empty value skip the attempt, and a null value throws inside the try and shows a toast
     * instead.
     */
    public void AutoConnectWithLastpairedDevice()
    {
        try
        {
            if(Constants.LastConnectedDevice.contains("No devices found"))
            {
                return;
            }
            else if(Constants.LastConnectedDevice.contains("No devices have been paired"))
            {
                return;
            }
            else if(Constants.LastConnectedDevice.length()==0)
            {
                return;
            }
        }catch (Exception e){
            Toast.makeText(getContext(), "No device found for AutoConnect", Toast.LENGTH_LONG).show();
            return;
        }

        String info = Constants.LastConnectedDevice;
        // Discovery is cancelled first because it slows down a connection attempt.
        bluetoothAdapter.cancelDiscovery();
        String address = info.substring(info.length() - 17);
        MessageRecieveCount=0;
        // Clears leftover transfer state and isDataRec before the new handshake.
        InitializeVareables();
        BluetoothDevice device =bluetoothAdapter.getRemoteDevice(address);
        if (chatService == null) setupChat();
        chatService.connect(device);
        BTDevice=device;
    }

    /**
     * Rebuilds the menu from scratch each time: the send-file item is enabled only after the
     * handshake, the browse and text-formatting items stay hidden, and the logging item is shown
     * unchecked.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        inflater.inflate(R.menu.onlinemodemenu, menu);
        MenuItem id_Connect = menu.findItem(R.id.id_Connect);
        MenuItem id_Disconnect = menu.findItem(R.id.id_Disconnect);
        MenuItem id_BrowseFile = menu.findItem(R.id.id_BrowseFile);
        item_sendfile = menu.findItem(R.id.id_sendfile);
        MenuItem id_FontSetting = menu.findItem(R.id.id_FontSetting_OnlineMode);
        MenuItem id_TextFormatting = menu.findItem(R.id.id_TextFormatting);
        item_Appversion= menu.findItem(R.id.id_AppVersion);
        item_Appversion.setTitle("Version"+MainActivity.VersionName);

        id_Connect.setVisible(true);
        id_Disconnect.setVisible(true);
        item_sendfile.setVisible(true);
        if(Connection_state==DEVICE_CONNECTED)
        {
            item_sendfile.setEnabled(true);
        }
        else
        {
            item_sendfile.setEnabled(false);
        }
        id_BrowseFile.setVisible(false);
        id_FontSetting.setVisible(true);
        id_TextFormatting.setVisible(false);
        item_Logging=menu.findItem(R.id.id_LoggingMenu);
        item_Logging.setChecked(false);
    }

    void setStatus(String status){
        txtConnectionStatus.setText(status);
    }

    /**
     * Resets the screen and state for a lost link: status text, placeholder serial, message
     * counter, Connection_state, the send-file item and both text views. item_sendfile must
     * already exist, so the menu has to have been created.
     */
    void setDisconnectionStatus(String status){
        txtConnectionStatus.setText(status);
        txtSerailNumber.setText(R.string.non_applicable);
        MessageReceiveCount=0;
        Connection_state=DEVICE_DISCONNECTED;
        item_sendfile.setEnabled(false);
        txtBraille.setText("");txtText.setText("");
    }

    public static boolean authenticateDevice(byte[] data)
    {
        //license check ...START
        byte ActivationCode[] = {};
        for (int i = 0; i < 16; i++) {
            if(ActivationCode[i]!=data[i+3])
            {
                return false;
            }
        }
        return true;
    }

    public static boolean checkLicense(byte[] data)
    {
        //license check ...START
        byte ActivationCode[] = {};
        for (int i = 0; i < 29; i++) {
            if(ActivationCode[i]!=data[i+3])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes through chatService and logs any exception, including one from a null chatService, to
     * logcat and the error log file; nothing is retried.
     */
    public void WriteBuffer(byte[] data)
    {
        try {
            chatService.write(data);
        } catch (Exception e) {
            Log.e(TAG, "WriteBuffer failed", e);
            createLog("WriteBuffer"," Exception: "+ e.toString() + " \nExceptionMessage: " + e.getMessage().toString());
        }
    }

    /**
     * One-shot 30-second watchdog: if no connection frame has set isDataRec by then,
     * connectionFailed is called on the given service. Nothing is scheduled when isDataRec is
     * already true, and the timer cancels itself after it fires.
     */
    public static void StartTimer(final BluetoothChatService chatService)
    {
        if(isDataRec==false)
        {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(isDataRec==false) {
                        chatService.connectionFailed();
                    }
                    timer.cancel();
                }
            }, 30000);
        }
    }

    public static void resetMessageCounter()
    {
        MessageReceiveCount=0;
    }

    public void updateText(byte[] data) {

        try {

            // When an accepted offer is waiting, the first 0x3B 0x40 frame switches to receiving
            // mode; from then on the APP_ID branch below is skipped until the receive ends.
            if (isFileOfferPending == true) {
                if (data[0] == 0x3B && data[1] == 0x40) {
                    if (data[1] == 0x40) {
                        isFileOfferPending = false;
                        isFilereceiving = true;
                        if(Constants.ConnectionLogEnable==true)
                        {
                            MainActivity.createLog("CONFLW: ","isFilereceiving is true");
                        }
                    }
                }
            }

            // Handshake and message frames. While a file is being received these fall through to
            // the 0x3B test and fail it as well, because APP_ID is 0x2B, so they are dropped.
            if (data[0] == APP_ID && isFilereceiving == false)
            {
                // The localization byte is stored for every APP_ID frame and read back through
                // getTableNameString when a message is translated.
                Constants.OR20_localizationType=data[locType];
                if (data[commandID] == connectionCMD)
                {
                    // Marks the handshake as received so StartTimer does not fail the connection.
                    isDataRec = true;
                    if(MainActivity.CheckLicense()==true)
                    {
                        // The serial number is read from bytes 6 to 15, but only the first nine
                        // bytes become the string.
                        byte[] serialno=new byte[10];
                        int count=0;
                        for(int i=unitsrNoIndx;i<unitsrNoIndx+10;i++) {
                            serialno[count]=data[i];
                            count++;
                        }
                        String serialIs = new String(serialno, 0, serialno.length - 1, StandardCharsets.UTF_8);

                        Connection_state=DEVICE_CONNECTED;
                        if(Constants.ConnectionLogEnable==true)
                        {
                            MainActivity.createLog("CONFLW: ",""+serialIs);
                        }

                        // The serial must appear in the activated-device list; otherwise an error
                        // dialog opens and the link is dropped.
                        if(isDeviceActivated(serialIs)==true)
                        {
                            txtConnectionStatus.setText(R.string.connected);
                            txtSerailNumber.setText(""+serialIs);
                            MessageRecieveCount++;
                            String toastMessage = "Device Connected.";
                            Message msg = handler.obtainMessage(ChatHandler.MESSAGE_TOAST);
                            Bundle bundle = new Bundle();
                            bundle.putString("toast", toastMessage);
                            msg.setData(bundle);
                            handler.sendMessage(msg);

                            CommonClass.DeviceAddress = BTDevice.getAddress();
                            if(data[broadcastOnOffIndx]==BROADCASTON)
                            {
                                item_sendfile.setEnabled(false);
                            }
                            else if(data[broadcastOnOffIndx]==BROADCASTOFF)
                            {
                                item_sendfile.setEnabled(true);
                            }
                            else
                            {
                                if(Constants.ConnectionLogEnable==true)
                                {
                                    MainActivity.createLog("CONFLW: ","None from BROADCASTON/BROADCASTOFF");
                                }
                            }
                            // An accepted handshake ends with an empty write, and the send-file
                            // item is then set from the broadcast byte: any value other than
                            // BROADCASTON enables it.
                            byte[] buffer=new byte[0];
                            WriteBuffer(buffer);
                            MessageRecieveCount++;
                            Connection_state=DEVICE_CONNECTED;
                            item_sendfile.setEnabled(data[broadcastOnOffIndx]!=BROADCASTON);
                        }
                        else
                        {
                            if(Constants.ConnectionLogEnable==true)
                            {
                                MainActivity.createLog("CONFLW: ","License not activated for the USN: "+ serialIs);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.ERROR_Titale)
                                    .setMessage("License not activated for the USN: "+ serialIs);
                            AlertDialog alert = builder.create();
                            alert.setButton(AlertDialog.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alert.show();
                            disconnectDevice();

                        }
                    }
                    else
                    {
                        // Without a valid license an error dialog opens, an empty write is sent
                        // and the link is dropped.
                        if(Constants.ConnectionLogEnable==true)
                        {
                            MainActivity.createLog("CONFLW: ","License Error");
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.ERROR_Titale)
                                .setMessage(R.string.LIC_ERROR);
                        AlertDialog alert = builder.create();
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alert.show();
                        byte[] buffer=new byte[0];
                        WriteBuffer(buffer);

                        disconnectDevice();
                    }
                    return;
                }
                else if (data[commandID] == messageCMD)
                {
                    // Wakes the screen and sets FLAG_KEEP_SCREEN_ON so the incoming text is
                    // visible; the wake lock itself is held only for the 100 ms sleep.
                    PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP| PowerManager.SCREEN_DIM_WAKE_LOCK, "ZenteRex:OnlineModeFragment");
                    wakeLock.acquire();
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Thread.sleep(100);

                    wakeLock.release();

                    //braille data start
                    int brailleLen =  data[brailleMsgLenIndx] & 0xFF;
                    int unicodeBrailleLen = data[unicodeMsgLenIndx] & 0xFF;
                    int tempBrailleLen=brailleLen*2;
                    byte[] tempbrailledata= new byte[tempBrailleLen];
                    char[] brailledata=new char[brailleLen+1];
                    int tmpindx=unicodeBrailleLen+7;
                    int brId=0;
                    // Each cell byte b becomes the UTF-16 pair 0x28, b, which is the Unicode
                    // braille pattern U+2800 + b, so 0x01 shows as U+2801; the char array handed
                    // to Louis gets b + 32768. An index past the frame is swallowed and leaves the
                    // later slots zero.
                    for (int i = 0; i <tempBrailleLen; i+=2) {
                        try {
                            tempbrailledata[i]=0x28;
                            tempbrailledata[i+1]=data[tmpindx];
                            brailledata[brId]=(char)(data[tmpindx]+32768);
                            brId++;
                            tmpindx++;
                        } catch (Exception ex) {
                        }
                    }
                    brailledata[brailleLen]='\0';
                    braillCharSequence=String.copyValueOf(brailledata);
                    // UTF_16 without a byte order mark decodes as big-endian, which matches the
                    // 0x28, b byte order built above.
                    Braille_Text=new String(tempbrailledata, StandardCharsets.UTF_16);
                    int blength=Braille_Text.length();
                    char[] brahillearray=Braille_Text.toCharArray();
                    // Trailing blank cells (U+2800) are trimmed from the display text: four cells
                    // ending in two blanks leave two.
                    for (int i=brahillearray.length-1;i>=0; i--) {
                        if(brahillearray[i]==0x2800)
                        {
                            blength-=1;
                        }
                        else {
                            break;
                        }
                    }
                    if(blength!=Braille_Text.length())
                    {
                        Braille_Text=Braille_Text.substring(0,blength);
                    }

                    strTableName=getTableNameString(Constants.OR20_localizationType);

                    // Text is taken as sent when the table marker is NonBrailleData (localization
                    // type other than 1) or when bytes 2 and 3 are both 0x01. Louis
                    // back-translates the braille cells with the current table only when byte 2 is
                    // 1 and byte 3 is not.
                    if((strTableName.contains("NonBrailleData") ) || (data[locType]==0x01 && data[conType]==0x01))
                    {
                        strTableName="NonBrailleData";
                        byte[] unicodedata= new byte[unicodeBrailleLen];
                        int unicodedataindx=7;
                        for (int i = 0; i <unicodeBrailleLen; i++) {
                            unicodedata[i]=data[unicodedataindx];
                            unicodedataindx++;
                        }

                        // The device sends the text as UTF-16LE; swapping each byte pair lets
                        // UTF_16 decode it as big-endian, so A arrives as 41 00 and becomes 00 41.
                        byte[] swapedBytes = new byte[unicodedata.length];
                        for (int i = 0; i < unicodedata.length; i+=2) {
                            swapedBytes[i] = unicodedata[i + 1];
                            swapedBytes[i + 1] = unicodedata[i];
                        }
                        Plain_Text=new String(swapedBytes, StandardCharsets.UTF_16);
                    }
                    else {
                        Plain_Text=Louis.getTextTranslation(strTableName,braillCharSequence).getTextWithSpans().toString();
                    }

                    // A message containing Cancelled during a transfer ends the send:
                    // FileBufferIndex jumps to the end, so the progress watcher reaches 100 and
                    // closes its dialog.
                    if(isFileTransferInProgress==true) {
                        if (Plain_Text.contains("Cancelled")) {
                            FileBufferIndex = FileData.length;
                            isFileTransferInProgress=false;
                            Toast.makeText(getContext(), "File receiving cancelled by OR20 Device", Toast.LENGTH_LONG).show();
                        }
                    }
                    updateDataOnUI();
                }
               return;
            }

            // File transfer frames. Each one wakes the screen briefly, and byte 2, together with
            // byte 1 for some types, selects the branch.
            if (data[0] == 0X3B) {
                PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP| PowerManager.SCREEN_DIM_WAKE_LOCK, "ZenteRex:OnlineModeFragment");
                wakeLock.acquire();
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Thread.sleep(100);
                wakeLock.release();
                // Incoming offer: the first (byte 3) + 8 bytes are kept for CreateNewFile, so a
                // 10-byte name keeps 18 bytes. A dialog then asks whether to accept, and its
                // buttons answer through CreateFile.
                if (data[2] == 0x04 && isFilereceiving == false) {
                    NACKCount = 0;
                    ReceivedFileData = null;
                    ReceivedFileInfo = new byte[(data[3] & 0xFF) + 8];
                    for (int i = 0; i < ReceivedFileInfo.length; i++) {
                        ReceivedFileInfo[i] = data[i];
                    }
                    isFileOfferPending = true;
                    ReceivedFileBufferIndex = 0;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.Confirmation).setMessage(R.string.ConfirmationMessage);
                    AlertDialog alertDialog = builder.create();
                    // The dialog is sized to 90% of the screen's width and height before it is
                    // shown.
                    int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
                    int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.90);
                    alertDialog.getWindow().setLayout(width, height);
                    alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CreateFile(true);
                        }
                    });
                    alertDialog.setButton2("", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CreateFile(false);
                        }
                    });
                    alertDialog.show();

                } else if (data[2] == 0x06 && data[3] == 0x01 && data[1] == 0x41) {
                    Toast.makeText(getActivity(), "No SD card into OR-20 device." , Toast.LENGTH_LONG).show();
                    if (progressbar != null) {
                        progressbar.dismiss();
                        progressbar = null;
                    }
                    isFileSending = false;
                    FileBufferIndex = 0;
                    FileInfoData = null;
                    FileData = null;
                    isFileBrowsed = false;
                    isFilereceiving = false;
                } else if (data[2] == 0x06 && isFilereceiving == false) {
                    if (data[3] == 0x08) {

                        if (progressbar != null) {
                            progressbar.dismiss();
                            progressbar = null;
                        }
                        FileBufferIndex = 0;
                        isFileSending = true;
                        SendData(false);
                        Thread.sleep(100);
                    }
                    else if (data[3] == 0x07) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.ERROR_Titale).setMessage(R.string.UserDeny);
                        AlertDialog alert = builder.create();
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alert.show();

                        if (progressbar != null) {
                            progressbar.dismiss();
                            progressbar = null;
                        }
                        isFileSending = false;
                        FileBufferIndex = 0;
                        FileInfoData = null;
                        FileData = null;
                        isFileBrowsed = false;
                    }
                    else if (data[3] == 0x01) {
                        Toast.makeText(getActivity(), "No SD card into OR-20 device.", Toast.LENGTH_LONG).show();
                        if (progressbar != null) {
                            progressbar.dismiss();
                            progressbar = null;
                        }
                        isFileSending = false;
                        FileBufferIndex = 0;
                        FileInfoData = null;
                        FileData = null;
                        isFileBrowsed = false;
                    }
                }
                else if (data[2] == 0x09 && isFilereceiving == false) {
                    if (data[3] == 0x01) {
                        Thread.sleep(100);
                        if (FileBufferIndex > 0)
                        {
                            SendData(true);
                            Thread.sleep(100);
                        }
                    }
                    else if (data[3] == 0x00) {
                        Thread.sleep(100);
                        if (FileBufferIndex > 0)
                        {
                            SendData(false);
                            Thread.sleep(100);
                        }
                    }
                }
                else if (data[1] == 0x40) {
                    byte[] tempdata = new byte[204];
                    System.arraycopy(data, 0, tempdata, 0, 204);
                    boolean Flag;
                    int tempLen = 0;
                    // When fewer than 200 bytes remain, the checksum range shrinks to the header,
                    // the remaining bytes and one more byte: 50 bytes left gives tempLen 53. A
                    // zero-length file ends the receive at once.
                    if (((ReceivedFileData.length > 0) && (ReceivedFileData.length - ReceivedFileBufferIndex) < 200)) {
                        tempLen = (ReceivedFileData.length - ReceivedFileBufferIndex) + 3;
                        Flag = true;
                    } else {
                        Flag = false;
                    }
                    if(ReceivedFileData.length <= 0) {
                        isFileTransferInProgress=false;
                        ReceivedFileBufferIndex=ReceivedFileData.length;
                    }
                    else {
                        // A packet is stored when its checksum passes, or without a check once
                        // NACKCount reaches 5. Storing stops at the file's end, writes the file
                        // and shows the received toast, then 0x3B 0x40 0x00 is sent. A failed
                        // check sends 0x3B 0x40 0x01 instead, and the fifth failure in a row moves
                        // the index to the end and writes the file as it stands, with unfilled
                        // bytes left zero.
                        if((CheckSUM(tempdata, Flag, tempLen) == true)||(NACKCount>=5))
                        {
                            for (int i = 2; i < 202; i++) {
                                ReceivedFileData[ReceivedFileBufferIndex] = tempdata[i];
                                ReceivedFileBufferIndex++;
                                if (ReceivedFileBufferIndex == ReceivedFileData.length) {
                                    WriteDataIntoFile();
                                    isFileTransferInProgress=false;
                                    Toast.makeText(getActivity(), R.string.File_Rec, Toast.LENGTH_LONG).show();
                                    break;
                                }
                            }
                            Thread.sleep(100);
                            ACK[0] = 0x3B;
                            ACK[1] = 0x40;
                            ACK[2] = 0x00;
                            WriteBuffer(ACK);
                            NACKCount=0;
                        }
                        else {
                            Thread.sleep(50);
                            ACK[0] = 0x3B;
                            ACK[1] = 0x40;
                            ACK[2] = 0x01;
                            WriteBuffer(ACK);
                            NACKCount++;
                            if(NACKCount>4) {
                                ReceivedFileBufferIndex=ReceivedFileData.length;
                                WriteDataIntoFile();
                            }
                            Thread.sleep(50);
                        }
                    }

                    // The receive dialog and its watcher start with the first data frame. The
                    // watcher polls every 20 ms and closes the dialog at 100%, which is also
                    // reached when a cancel clears ReceivedFileData.
                    if (progressbar == null) {
                        isFileTransferInProgress = true;
                        progressbar = new ProgressDialog(getActivity());
                        progressbar.setMessage("Receiving a file. Please wait...");
                        progressbar.setCancelable(false);
                        progressbar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressbar.setProgress(0);
                        progressbar.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SendCancle(true);
                                if (progressbar != null) {
                                    progressbar.dismiss();
                                    progressbar = null;
                                }
                            }
                        });
                        progressbar.show();

                        new Thread() {
                            public void run() {
                                try {
                                    int progress=0;
                                    while (progress < 100) {
                                        if(ReceivedFileData!=null) {
                                            if(ReceivedFileBufferIndex==ReceivedFileData.length) {
                                                progress = 100;
                                            }
                                            else {
                                                progress = (int) Math.floor(((double) ReceivedFileBufferIndex /
                                                        (double) ReceivedFileData.length) * 100);
                                            }
                                        } else {
                                            progress = 100;
                                        }
                                        if (progressbar != null) {
                                            progressbar.setProgress(progress);
                                        }
                                        Thread.sleep(20);
                                    }
                                    isFileTransferInProgress=false;
                                    if(progress==100) {
                                        if (progressbar != null) {
                                            progressbar.dismiss();
                                            progressbar=null;
                                        }
                                    }
                                } catch (Exception ex) {
                                    createLog("UpdateText_Rec_progressbar", " Exception: " + ex + " \nExceptionMessage: " + ex.getMessage());
                                }
                            }
                        }.start();
                    }
                }
                else if (data[2] == 0x11 && data[1] == 0x41) {
                    if( data[3]==0x01)
                    {
                        SendCancle(false);
                        if (progressbar != null) {
                            progressbar.dismiss();
                            progressbar = null;
                        }
                        Toast.makeText(getActivity(), "User cancelled file transfer", Toast.LENGTH_LONG).show();

                    }
                }
                else if (data[2] == 0x12) {
                    if (data[3]==0x01)
                    {
                        WriteBuffer(ACK);
                    }
                }
                else {
                    if(Constants.ConnectionLogEnable==true)
                    {
                        MainActivity.createLog("CONFLW: ","Unexpected data");
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "failed", ex);
            createLog("UpdateText_", " Exception: " + ex.toString() + " \nExceptionMessage: " + ex.getMessage().toString());
        }
    }

    /**
     * Substring match: a serial is accepted if it occurs anywhere inside one of the first
     * totalDeviceActivated stored entries, so stored values may carry other text around it.
     */
    public static boolean isDeviceActivated(String serialIs)
    {
        boolean retBoolean=false;
        for(int i=0;i<Constants.totalDeviceActivated;i++)
        {
            if(Constants.activatedOR20Device[i].contains(serialIs))
            {
                retBoolean=true;
                break;
            }
        }
        return retBoolean;
    }

    /**
     * Touches views, so it must run on the UI thread. Focus moves to the text view and its text is
     * announced to accessibility services.
     */
    public void updateDataOnUI()
    {
        txtBraille.setText(Braille_Text);
        System.out.println("Plain Text -------->>"+ Plain_Text);
        txtText.setText(Plain_Text);
        txtText.requestFocus();
        txtText.announceForAccessibility(txtText.getText());
    }

    /**
     * Localization type 1 selects the user's current table name; every other value selects the
     * NonBrailleData marker, which updateText treats as text to show as sent.
     */
    public String getTableNameString(int localizationType)
    {
        String strTableName="";
        if (localizationType==1)
        {
            strTableName=Constants.CurrentTranslationTableName;
        }
        else
        {
            strTableName="NonBrailleData";
        }
        return strTableName;
    }

    /**
     * Acts only after a completed handshake: it sends the two-byte APP_ID, disconnectCMD frame,
     * waits 50 ms before chatService closes the link, then resets state and screen. Exceptions,
     * including one from a null chatService or menu item, are swallowed.
     */
    public void disconnectDevice()
    {
        try {
            if (Connection_state == DEVICE_CONNECTED)
            {
                byte[] disconnectcmd={APP_ID,disconnectCMD};
                writeBuffer(disconnectcmd);
                Thread.sleep(50);
                chatService.manuallyDisconnect();
                MessageReceiveCount = 0;
                CommonClass.ManuallyDisconnected = true;
                Connection_state=DEVICE_DISCONNECTED;
                item_sendfile.setEnabled(false);
                txtBraille.setText("");txtText.setText("");
                txtConnectionStatus.setText(R.string.not_connected);
            }
        } catch (Exception e) {

        }
    }

    public void UpdateBrailleOpModeMenuItemStatus(final int brailleOpMode){
    }

    private static byte[] readFileToByteArray(File file){
        FileInputStream fis = null;
        // Creating a byte array using the length of the file
        // file.length returns long which is cast to int
        byte[] bArray = new byte[(int) file.length()];
        try{
            fis = new FileInputStream(file);
            fis.read(bArray);
            fis.close();

        }catch(IOException ioExp){
            ioExp.printStackTrace();
        }
        return bArray;
    }

    /**
     * Joins the paths with File(parent, child): combine("/storage/emulated/0", "Docs/a.txt") gives
     * /storage/emulated/0/Docs/a.txt.
     */
    public static String combine(String path1, String path2)
    {
        File file1 = new File(path1);
        File file2 = new File(file1, path2);
        return file2.getPath();
    }

    /**
     * Resolves a Downloads document to a file path by using its document id as a row id in the
     * public downloads provider and reading the _data column. A non-numeric id makes parseLong
     * throw, a missing row returns null, and try-with-resources closes the cursor.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String docId = DocumentsContract.getDocumentId(contentUri);
        Uri contentUri1 = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
        String column = "_data";
        String[] projection = { column };

        try (Cursor cursor = getActivity().getContentResolver().query(contentUri1, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        }
        return null;
    }

    /**
     * Same write as WriteBuffer but silent on failure; disconnectDevice uses this one.
     */
    public void writeBuffer(byte[] brailleCmd){
        try {
            chatService.write(brailleCmd);
        } catch (Exception ex){

        }
    }

    /**
     * Appends a timestamped line to an error log file at the root of external storage, only when
     * storage permission is granted. Every failure goes to logcat instead, so logging never throws
     * into its caller.
     */
    public void createLog(String method_name, String exception) {
        try {
            if(PermissionUtils.hasStoragePermissions(Constants.mainActivity.getBaseContext())){
                long unixTime = System.currentTimeMillis();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String date = sdf.format(unixTime);
                String strLog = "\nTime: " + date + " Methode Name: " + method_name + " Details: " + exception;
                byte[] logBytes = strLog.getBytes();
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                File file = new File(path, "Orbit_Teacher_Error_Log.txt");
            /* This point and below is responsible for the write operation */
                try {
                    FileOutputStream fos = new FileOutputStream(file,true);
                    try {
                        fos.write(logBytes);
                    } finally {
                        fos.close();
                    }
                } catch (FileNotFoundException e) {
                    Log.d("LogError", e.getMessage());
                } catch (IOException e) {
                    Log.d("LogError", e.getMessage());
                }
            }
        }catch (Exception ex){
            Log.d("LogError", ex.getMessage());
        }
    }
}
