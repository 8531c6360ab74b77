/*
 * Keeps a Bluetooth LE link to a robot and turns app requests into command packets written to one
 * GATT characteristic. The one shared instance from getInstance needs initBLEAdapter before
 * initBLE, and initUtilityConnection before any scan or send. startScan reports the first matching
 * device after 8.5 s, and connectToDevice opens the link. Movement repeats a short text command
 * every 115 ms on a background HandlerThread. Action sequences are packed into Cmd and sent in
 * 20-byte packets by a 50 ms timer, while sound, LED and reset go out at once. Every sender goes
 * through writeMsg, which builds each packet from the shared fields Cmd_Type, R_Data, G_Data, Cmd
 * and the counters.
 */
package com.jaldator.robot.android.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.Toast;

import com.badlogic.gdx.utils.Timer;
import com.jaldator.robot.android.bluetooth.BluetoothLeClass;
import com.jaldator.robot.android.bluetooth.LeDeviceListAdapter;
import com.jaldator.robot.android.bluetooth.Utils;

import it.jaldator.robot.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

/**
 * Instance state is touched by the main thread, the motor_action HandlerThread, the 50 ms timer
 * thread and Bluetooth callbacks. Only the sequence sender, doSound, doLed and startSequence lock
 * on the instance.
 */
public class UtilityConnection {

    private final static String TAG = "UtilityConnection";

    private static UtilityConnection mInstance = null;
    /**
     * Static, so each getInstance call can replace the activity and callbacks while the single
     * instance lives on; the static endSequence and endAction read endActionCallBack.
     */
    static Activity context;
    static UtilityConnectionCallBack utilityConnectionCallBack;
    static EndActionCallBack endActionCallBack;

    /**
     * -1 until a scan finds a device; scanLeDevice then sets it to 0, and the connectBleDevice
     * dialog sets it to the tapped row.
     */
    private int DEVICE_INDEX = -1;

    private String mySendData = "";
    private String myReadData = "";

    private Handler mHandler;
    private HandlerThread mThread;
    private Handler mThreadHandler;
    private Handler mHandlerMsg;
    /**
     * The read, write and data keys share one UUID, so reads and writes use the same
     * characteristic; notifications come from a different one.
     */
    private static final String UUID_KEY_READ = "0000fff5-0000-1000-8000-00805f9b34fb";
    private static final String UUID_KEY_NOTIFICATION = "0000fff4-0000-1000-8000-00805f9b34fb";
    private static final String UUID_KEY_WRITE = "0000fff5-0000-1000-8000-00805f9b34fb";
    private static final String UUID_KEY_DATA = "0000fff5-0000-1000-8000-00805f9b34fb";

    int selIndex = 0;

    private String BTSendData = "";

    /**
     * Parts of the realtime text command: R_Data is D plus the direction code, G_Data is S plus
     * the speed minus one. B_Data and LB_Data are never set in this class, so they stay empty.
     */
    private String R_Data = "";
    private String G_Data = "";
    private String B_Data = "";
    private String LB_Data = "";

    /**
     * Last values used to build commands; VOICE_VALUE and LED_VALUE are the caller's zero-based
     * index plus one.
     */
    private int SPEED_VALUE = 0;
    private int LED_VALUE = 0;
    private int VOICE_VALUE = 0;

    /**
     * Two-digit decimal prefix that writeMsg puts before each text command: 12 realtime, 56 sound,
     * 78 LED, 99 reset.
     */
    private String temp = "12";  //0x0c=12

    /**
     * Direction code of the realtime command: 0 forward, 1 back, 2 left, 3 right. The value 5
     * means stop and ends the repeat loop in updateThread.
     */
    private int R_Back_Data = 0;

    private BluetoothAdapter mBluetoothAdapter;
    public BluetoothLeClass mBLE;

    private boolean memory_Flag = false;

    /**
     * start_Flag tells the 50 ms timer that a sequence is being sent. memory_Counter first counts
     * the bytes startSequence puts in Cmd, then the bytes still to send. BLE_Counter is the index
     * of the next 18-byte slice.
     */
    private boolean start_Flag = false;
    private int memory_Indicator = 0;
    private int memory_Counter = 1;

    private int Cmd_Type = 0;			//1=realtime ctrl,2=action sequence,3=sound,4=LED,5=reset

    private int Loop = 0;
    private int BLE_Counter = 0;
    /**
     * Cmd[0] holds the entry count and the entries start at Cmd[1]. Cmd_BLE_Transfer is one
     * packet: two header bytes, then up to 18 bytes of Cmd.
     */
    byte[] Cmd = new byte[203];
    byte[] Cmd_BLE_Transfer = new byte[20];

    private static final long SCAN_PERIOD = 8500;  // Stops scanning after 8.5 seconds.
    private static final long SEND_PERIOD = 115;  // Interval between realtime command writes.

    /**
     * Both timers are created as daemons, so they do not keep the process alive. CountdownTimer1
     * runs MyTimerTask every 50 ms from initUtilityConnection on.
     */
    java.util.Timer CountdownTimer1 = null;
    MyTimerTask task;

    /**
     * True from the moment scanLeDevice starts a scan until stopScan runs, so stopScan acts only
     * once per scan.
     */
    private boolean mScanning = false;

    java.util.Timer CountdownTimerDisconnect = null;
    MyTimerTaskDisconnect taskDisconnect;


    /**
     * Scan setup for Lollipop and later, built in initBLE. The filter list stays empty, so every
     * advertising device reaches checkDevice.
     */
    private List<ScanFilter> filters;

    private BluetoothLeScanner mLEScanner;

    private ScanSettings settings;

    private ScanCallback mScanCallback;

    private LeDeviceListAdapter mLeDeviceListAdapter;

    /**
     * Matching devices of the current scan. startScan clears the list, and found keeps checkDevice
     * from adding more than one device per scan.
     */
    protected List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

    private boolean found = false;

    /**
     * connected and notify_set turn true 0.5 s after the link comes up and false on disconnect;
     * doSound, doLed, startSequence and reset do nothing while connected is false.
     * _BLENotificationOK is reset by initBLE and turns true once notifyMsg writes a notification
     * descriptor.
     */
    public boolean connected;
    public boolean notify_set = false;
    public boolean _BLENotificationOK;

    private String _DefaultAlertBLETitle;
    private String _DefaultAlertBLEMessage;

    /**
     * When true, writeMsg puts Cmd_Type back to 1 after a sound or LED command, so a running
     * movement loop keeps sending movement. lastCmd_Type records that a realtime command was sent,
     * and it is never cleared here.
     */
    boolean isRealtimeMode;

    int lastCmd_Type = 0;

    /**
     * Creates the instance on the first call only, but each call replaces the static activity and
     * both callbacks, so the latest caller gets the events. isRealtimeMode is set to false only at
     * creation; later calls keep the current mode.
     */
    public static UtilityConnection getInstance(Activity activity,
                                                UtilityConnectionCallBack clb, EndActionCallBack endActCallBack) {
        context = activity;
        utilityConnectionCallBack = clb;
        endActionCallBack = endActCallBack;
        if (mInstance == null) {
            mInstance = new UtilityConnection();
            mInstance.isRealtimeMode = false;

        }

        return mInstance;
    }

    public void setRealtimeMode(boolean mode) {
        isRealtimeMode = mode;
    }

    /**
     * Reports whether the latest getInstance call passed a non-null connection callback; the scan
     * timeout and the connect listeners call it without a null check.
     */
    public boolean utilityConnectionCallBack_isOK() {
        return utilityConnectionCallBack != null;
    }



    /**
     * new Handler() binds mHandler to the calling thread's looper, so this must run on a thread
     * that has one; scan timeouts and delayed reads run there. The realtime loop gets its own
     * looper on the HandlerThread.
     */
    public void initUtilityConnection() {

        mHandler = new Handler();
        mThread = new HandlerThread("motor_action");
        // The thread must be started before getLooper, which returns null for a thread that has
        // not started.
        mThread.start();

        mThreadHandler = new Handler(mThread.getLooper());

        // periodic sender for the action sequence (every 50 ms)
        CountdownTimer1 = new java.util.Timer(true);
        task = new MyTimerTask();
        // Delay 0 and a 50 ms period; java.util.Timer.schedule is fixed-delay, so a slow write
        // pushes later passes back. The task sends only while start_Flag is set.
        CountdownTimer1.schedule(task, 0, 50);


        mLeDeviceListAdapter = new LeDeviceListAdapter(context);

        _DefaultAlertBLEMessage = "";
        _DefaultAlertBLETitle = "";

    }


    /**
     * Leaves mBluetoothAdapter null after a toast when the device lacks BLE or has no adapter;
     * disabledBluetooth then returns true and isBluetoothEnabled false.
     */
    public void initBLEAdapter() {
        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(ContextApplication.getInstance().getContext(),
                    "BLE not supported!", Toast.LENGTH_LONG).show();
            return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(ContextApplication.getInstance().getContext(),
                    "Bluetooth not supported!", Toast.LENGTH_LONG).show();
            return;
        }

    }

    /**
     * On Lollipop and later this reads mBluetoothAdapter, so initBLEAdapter must run first. If
     * BluetoothLeClass fails to initialize, it returns before the scanner and listeners are set,
     * so no connect or data events reach this class.
     */
    public void initBLE() {
        _BLENotificationOK = false;

        mBLE = new BluetoothLeClass(context);
        if (!mBLE.initialize()) {
            Toast.makeText(ContextApplication.getInstance().getContext(),
                    "Unable to initialize Bluetooth", Toast.LENGTH_LONG).show();
            return;
        }

        // Below Lollipop mLEScanner stays null, and scanning uses the adapter's legacy startLeScan
        // with mLeScanCallback.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            filters = new ArrayList<ScanFilter>();

            // Builds mScanCallback once here, so startScan and stopScan pass the same object.
            scanCallback();
        }

        mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
        mBLE.setOnDataAvailableListener(mOnDataAvailable);
        mBLE.setOnConnectListener(mConnectListener);
        mBLE.setOnDisconnectListener(mDisconnectListener);

    }

    /**
     * Picks the title and text of the reconnect alert from the default language code; nn and nb
     * share one text, and any other language gets English. Until this runs, initUtilityConnection
     * leaves both strings empty, so showNoDeviceAlert would show an empty title and message.
     */
    public void setLanguageMessage() {
        String defaultLanguage = Locale.getDefault().getLanguage();
        Log.e("*TEST*", "lang=" + defaultLanguage);

        switch (defaultLanguage.toLowerCase()) {
            case "it":
                _DefaultAlertBLETitle = "Ops, si è verificato un errore!";
                _DefaultAlertBLEMessage = "Per connettere correttamente il Cyber, spegni e accendi di nuovo il robot in modalità Bluetooth® senza uscire dall’app, poi premi l’icona del Bluetooth®.";
                break;
            case "es":
                _DefaultAlertBLETitle = "¡Vaya! Se ha producido un error.";
                _DefaultAlertBLEMessage = "Para conectar correctamente el Cyber, hay que apagar y volver a encender el robot en modalidad Bluetooth® sin salir de la app, y luego pulsar el icono del Bluetooth®.";
                break;
            case "fr":
                _DefaultAlertBLETitle = "Oups, une erreur est survenue!";
                _DefaultAlertBLEMessage = "Pour connecter correctement le Cyber Robot, il faut éteindre et allumer à nouveau manuellement le robot en mode Bluetooth® et appuyer ensuite sur l'icône Bluetooth® de l’application sans en sortir.";
                break;
            case "de":
                _DefaultAlertBLETitle = "Oh, es ist ein Fehler aufgetreten!";
                _DefaultAlertBLEMessage = "Um die Verbindung mit Cyber korrekt herzustellen, schalte den Roboter im Bluetooth®-Modus aus und wieder ein, ohne die App zu verlassen. Drücke danach auf das Bluetooth®-Symbol.";
                break;
            case "pt":
                _DefaultAlertBLETitle = "Ups, ocorreu um erro!";
                _DefaultAlertBLEMessage = "Para ligar corretamente o Cyber, desliga e volta a ligar o robô em modo Bluetooth® sem sair da aplicação, e prima o ícone do Bluetooth®.";
                break;
            case "pl":
                _DefaultAlertBLETitle = "Ups, wystąpił błąd!";
                _DefaultAlertBLEMessage = "W celu prawidłowego podłączenia Cyber, wyłącz i ponownie włącz robota w trybie Bluetooth® bez wychodzenia z aplikacji, następnie naciśnij ikonę Bluetooth®.";
                break;
            case "nl":
                _DefaultAlertBLETitle = "Oeps, er is een fout opgetreden!";
                _DefaultAlertBLEMessage = "Om de Cyber goed aan te sluiten, moet de robot worden uitgezet en opnieuw worden ingeschakeld in de Bluetooth®-modus, zonder de app af te sluiten. Druk daarna op het Bluetooth®-pictogram.";
                break;
            case "sk":
                _DefaultAlertBLETitle = "Ups, došlo k chybe!";
                _DefaultAlertBLEMessage = "Aby sa podarilo tvoje zariadenie správne prepojiť s\u00a0robotom (Cyber), vypni a\u00a0znovu zapni robota v\u00a0režime\u00a0Bluetooth®. Aplikáciu nezatváraj. Potom v\u00a0aplikácii znovu klikni na symbol Bluetooth®.";
                break;
            case "cs":
                _DefaultAlertBLETitle = "Jejda, došlo k chybě!";
                _DefaultAlertBLEMessage = "Aby se podařilo tvoje zařízení správně propojit s robotem (Cyber), vypni a znovu zapni robota v režimu Bluetooth®. Aplikaci nezavírej. Potom v aplikaci znovu klikni na symbol Bluetooth®.";
                break;
            case "tr":
                _DefaultAlertBLETitle = "Maalesef bir hata oluştu!";
                _DefaultAlertBLEMessage = "Cihazınızı Cyber Robot’a doğru şekilde bağlamak için UYGULAMADAN çıkış yapmadan Bluetooth® modunda Robot’u kapatıp yeniden açın ve ardından Bluetooth® simgesine basın.";
                break;
            case "da":
                _DefaultAlertBLETitle = "Ups, der opstod en fejl!";
                _DefaultAlertBLEMessage = "For at tilslutte Cyber korrekt skal du slukke og tænde robotten igen i Bluetooth®-tilstand uden at forlade appen, og tryk derefter på Bluetooth®-ikonet.";
                break;
            case "fi":
                _DefaultAlertBLETitle = "Oho, tapahtui virhe!";
                _DefaultAlertBLEMessage = "Liitä Cyber oikein sammuttamalla ja käynnistämällä robotti uudelleen Bluetooth®-tilassa sovelluksesta poistumatta ja paina sitten Bluetooth®-kuvaketta.";
                break;
            case "hu":
                _DefaultAlertBLETitle = "Hoppá, hiba történt!";
                _DefaultAlertBLEMessage = "Az eszközöd és az Cyber Robot megfelelő csatlakoztatásához először kapcsold ki majd ismét be Bluetooth® üzemmódban a Robotot anélkül, hogy kilépnél az APP-ból, majd nyomd meg a Bluetooth® ikont.";
                break;
            case "nn":
            case "nb":
                _DefaultAlertBLETitle = "Obs, det har oppstått en feil!";
                _DefaultAlertBLEMessage = "For en riktig tilkobling av Cyber, slå roboten av og på igjen i Bluetooth®-modus uten å gå ut av appen. Trykk deretter på Bluetooth®-ikonet.";
                break;
            case "sv":
                _DefaultAlertBLETitle = "Oj, ett fel har uppstått!";
                _DefaultAlertBLEMessage = "För att ansluta Cyber korrekt stänger du av roboten och sätter på den igen i läge Bluetooth® utan att gå ur appen. Tryck sedan på ikonen Bluetooth®.";
                break;
            default:
                _DefaultAlertBLETitle = "Oops, an error occurred!";
                _DefaultAlertBLEMessage = "To correctly connect your device to the Cyber Robot, switch off and switch on again the Robot in Bluetooth® mode without exiting the APP, then press the Bluetooth® icon.";
                break;
        }
    }

    /**
     * Treats a missing adapter the same as a switched-off one.
     */
    public boolean disabledBluetooth() {

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return true;
        } else
            return false;
    }

    /**
     * A provider whose check throws counts as off, so the result is true only if GPS or network
     * location reports enabled.
     */
    public boolean checkGeoLocation() {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        Log.d("GEOLOCATION", "network_enabled = " + network_enabled);
        Log.d("GEOLOCATION", "gps_enabled = " + gps_enabled);

        return (gps_enabled || network_enabled);
    }

    /**
     * Static, so the data listener can call it. With no callback from getInstance, it takes the
     * one from Utility.getInstance().getProgSelfScreen() and keeps it for later calls.
     */
    public static void endSequence() {
        if (endActionCallBack == null) {
            endActionCallBack = Utility.getInstance().getProgSelfScreen();
        }
        endActionCallBack.endSequence();
    }

    /**
     * Same fallback as endSequence, but it forwards the end of one action instead of the whole
     * sequence.
     */
    public static void endAction() {
        if (endActionCallBack == null) {
            endActionCallBack = Utility.getInstance().getProgSelfScreen();
        }
        endActionCallBack.endAction();
    }

    /**
     * Runs every 50 ms on the timer thread, and each pass while start_Flag is set sends one
     * sequence packet. writeMsg advances memory_Counter and clears start_Flag itself once the last
     * bytes go out. If the flag is still set after 12 passes, this task clears it and resets the
     * counters, so a sequence uses at most 12 packets.
     */
    private class MyTimerTask extends TimerTask {

        @Override
        public void run() {

            //memory mode

            // Holds the connection while a packet is sent, so startSequence, doSound and doLed
            // change the buffer and the command type only between packets.
            synchronized (UtilityConnection.this) {
                if (start_Flag) {
                    // BLE_Counter is the slice index that writeMsg reads, so it is raised only
                    // after the packet has been sent.
                    writeMsg(mBLE.getSupportedGattServices());
                    BLE_Counter++;

                    if (BLE_Counter > 11) {
                        start_Flag = false;
                        BLE_Counter = 0;
                        memory_Counter = 1;
                    }
                }
            }

        }
    }

    private class MyTimerTaskDisconnect extends TimerTask {

        @Override
        public void run() {

        }
    }

    /**
     * Realtime movement loop on the motor_action thread. It reschedules itself every SEND_PERIOD
     * while R_Back_Data is not 5 and sends the current fields in both cases, so the stop command
     * is sent once and then the loop ends. removeCallbacks drops every pending copy, so one stop
     * also ends loops started by repeated presses.
     */
    Runnable updateThread = new Runnable() {

        public void run() {

            // Comparing the decimal text matches only when R_Back_Data is 5.
            if (String.valueOf(R_Back_Data).equals("5")) {
                mThreadHandler.removeCallbacks(updateThread); //動作停止
            } else {
                mThreadHandler.postDelayed(updateThread, SEND_PERIOD); //動作継續
            }

            writeMsg(mBLE.getSupportedGattServices());
        }
    };

    /**
     * Builds one command and writes it to the first characteristic whose UUID matches
     * UUID_KEY_WRITE, then returns; with null services or no match nothing is sent. Types 1, 3, 4
     * and 5 send text, and type 2 sends the next slice of Cmd. For any other type no value is set,
     * and the characteristic is written with the value it already holds. Callers are updateThread,
     * the 50 ms timer, doSound, doLed and reset.
     */
    private void writeMsg(final List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        for (BluetoothGattService gattService : gattServices) {
            for (BluetoothGattCharacteristic gattCharacteristic : gattService
                    .getCharacteristics()) {
                if (gattCharacteristic.getUuid().toString()
                        .equals(UUID_KEY_WRITE)) {
                    // Runs on every packet, not once per connection.
                    mBLE.setCharacteristicNotification(gattCharacteristic, true);

                    Log.i(TAG, "writeMsg ... Cmd_Type=" + Cmd_Type);

                    // Cleared so the log shows an empty string for type 2 and unknown types, which
                    // do not send text.
                    BTSendData = "";

                    //realtime ctrl.
                    if (Cmd_Type == 1) {
                        temp = "12";  //0x0c=12
                        // Example: direction f from source d at speed 3 gives R_Data D0 and G_Data
                        // S2, so the text 12D0S2 is written as the bytes of its characters.
                        BTSendData = temp + R_Data + G_Data + B_Data + LB_Data;
                        gattCharacteristic.setValue(BTSendData);
                    }

                    // action ctrl
                    if (Cmd_Type == 2) {

                        // Zeroing first pads a short last packet with zeros after its payload.
                        for (Loop = 0; Loop < 20; Loop++) {
                            Cmd_BLE_Transfer[Loop] = 0;
                        }

                        // Two fixed header bytes lead each sequence packet, leaving 18 bytes for
                        // the payload.
                        Cmd_BLE_Transfer[0] = (byte) 0x33;
                        Cmd_BLE_Transfer[1] = (byte) 0x34;
                        // A full slice copies 18 bytes of Cmd from BLE_Counter × 18; a shorter
                        // rest copies only memory_Counter bytes and ends the sequence. Example: 20
                        // entries leave memory_Counter at 21. Packet 0 copies Cmd[0..17] and drops
                        // it to 3; packet 1 copies Cmd[18..20] and stops. When exactly 18 bytes
                        // remain, one more packet follows with only the header and zeros.
                        if (memory_Counter >= 18) {
                            for (Loop = 0; Loop < 18; Loop++) {
                                Cmd_BLE_Transfer[Loop + 2] = Cmd[(BLE_Counter * 18) + Loop];
                            }
                        } else { //<18
                            for (Loop = 0; Loop < memory_Counter; Loop++) {
                                Cmd_BLE_Transfer[Loop + 2] = Cmd[(BLE_Counter * 18) + Loop];
                            }
                            start_Flag = false;
                            BLE_Counter = 0;
                        }

                        if (memory_Counter < 18) {
                            start_Flag = false;
                            BLE_Counter = 0;
                            memory_Counter = 1;
                        }

                        if (memory_Counter >= 18) {
                            memory_Counter = memory_Counter - 18;
                        }

                        gattCharacteristic.setValue(Cmd_BLE_Transfer);
                    }

                    //sound ctrl.
                    if (Cmd_Type == 3) {
                        // Example: voiceIndex 2 gives VOICE_VALUE 3 and the text 563E.
                        temp = "56";  //0x38=56
                        BTSendData = temp + VOICE_VALUE + "E";
                        gattCharacteristic.setValue(BTSendData);
                    }

                    //LED ctrl.
                    if (Cmd_Type == 4) {
                        // Example: ledIndex 0 gives LED_VALUE 1 and the text 781, with no trailing
                        // letter, unlike sound.
                        temp = "78";
                        BTSendData = temp + LED_VALUE;
                        gattCharacteristic.setValue(BTSendData);
                    }


                    if (Cmd_Type == 5) { //RESET
                        // Reset is always the fixed text 99SP.
                        temp = "99";
                        BTSendData = temp + "SP";
                        gattCharacteristic.setValue(BTSendData);
                    }


                    Log.d("send data", BTSendData);
                    mBLE.writeCharacteristic(gattCharacteristic);

                    // Without this, a sound or LED press during movement would leave Cmd_Type at 3
                    // or 4, and the next loop pass would repeat that command every 115 ms instead
                    // of the movement.
                    if (isRealtimeMode) {
                        if (Cmd_Type == 1) {
                            lastCmd_Type = 1;
                        } else if (Cmd_Type == 3 || Cmd_Type == 4) {
                            if (lastCmd_Type == 1) {
                                // return to realtime movement after a sound/LED command
                                Cmd_Type = 1;
                            }
                        }
                    }
                    // Only the first matching characteristic is written, even if several services
                    // expose the UUID.
                    return;
                }
            }
        }
    }

    /**
     * Called 2.5 s after connecting. It enables notifications on every characteristic matching
     * UUID_KEY_NOTIFICATION, both locally and by writing ENABLE_NOTIFICATION_VALUE to each of its
     * descriptors. Unlike writeMsg, it does not stop at the first match. _BLENotificationOK is set
     * as soon as one descriptor write is issued, before any reply; a characteristic with no
     * descriptors leaves it unchanged.
     */
    public void notifyMsg(final List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        for (BluetoothGattService gattService : gattServices) {
            for (BluetoothGattCharacteristic gattCharacteristic : gattService
                    .getCharacteristics()) {

                if (gattCharacteristic.getUuid().toString()
                        .equals(UUID_KEY_NOTIFICATION)) {
                    Log.e(TAG, "***** gattCharacteristic NOTIFICATION OK");


                    mBLE.setCharacteristicNotification(gattCharacteristic, true);
                    for (BluetoothGattDescriptor desc : gattCharacteristic.getDescriptors()) {
                        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mBLE.writeDescriptor(desc);
                        _BLENotificationOK = true;

                        Log.e(TAG, "-------->desc uuid:" + desc.getUuid());
                        Log.e(TAG, "-------->desc Characteristic:" + desc.getCharacteristic());
                        Log.e(TAG, "-------->desc permission:" + Utils.getDescPermission(desc.getPermissions()));
                        byte[] desValue = desc.getValue();
                        if (desValue != null && desValue.length > 0) {
                            Log.e(TAG, "-------->desc value:" + new String(desValue));
                        }
                    }


                }
            }
        }


    }

    /**
     * Returns the decimal text of the number in the default charset, not its binary form: 12 gives
     * the two bytes of the characters 1 and 2.
     */
    public static byte[] intToBytes(int i) {
        return String.valueOf(i).getBytes();
    }


    /**
     * For every characteristic matching UUID_KEY_READ, posts a read that runs 500 ms later on
     * mHandler's thread; a successful result arrives in onCharacteristicRead.
     */
    private void readMsg(final List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        for (BluetoothGattService gattService : gattServices) {
            for (final BluetoothGattCharacteristic gattCharacteristic : gattService
                    .getCharacteristics()) {

                if (gattCharacteristic.getUuid().toString()
                        .equals(UUID_KEY_READ)) {

                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mBLE.readCharacteristic(gattCharacteristic);

                        }
                    }, 500);
                }
            }
        }

    }

    /**
     * Writes the same notification descriptors as notifyMsg but leaves _BLENotificationOK
     * unchanged.
     */
    private void startNotification(final List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        for (BluetoothGattService gattService : gattServices) {
            for (BluetoothGattCharacteristic gattCharacteristic : gattService
                    .getCharacteristics()) {

                if (gattCharacteristic.getUuid().toString()
                        .equals(UUID_KEY_NOTIFICATION)) {
                    mBLE.setCharacteristicNotification(gattCharacteristic, true);
                    for (BluetoothGattDescriptor desc : gattCharacteristic.getDescriptors()) {
                        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mBLE.writeDescriptor(desc);


                        Log.e(TAG, "-------->desc uuid:" + desc.getUuid());
                        Log.e(TAG, "-------->desc Characteristic:" + desc.getCharacteristic());
                        Log.e(TAG, "-------->desc permission:" + Utils.getDescPermission(desc.getPermissions()));
                        byte[] desValue = desc.getValue();
                        if (desValue != null && desValue.length > 0) {
                            Log.e(TAG, "-------->desc value:" + new String(desValue));
                        }
                    }
                }
            }
        }
    }

    /**
     * On connect, schedules three tasks on the libGDX Timer, whose delays are in seconds. After
     * 0.5 s, notify_set and connected turn true and the connection callback fires; after 2.5 s,
     * notifications are enabled. Commands sent during the first 0.5 s are dropped by the connected
     * checks.
     */
    private BluetoothLeClass.OnConnectListener mConnectListener = new BluetoothLeClass.OnConnectListener() {

        @Override
        public void onConnect(BluetoothGatt gatt) {
            /*** 連結成功 ***/
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    //start Notification
                    notifyMsg(mBLE.getSupportedGattServices());
                }
            }, 2.5f);

            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    notify_set = true;
                }
            }, 0.5f);

            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    utilityConnectionCallBack.deviceConnected();
                    connected = true;
                }
            }, 0.5f);

        }
    };

    /**
     * Reports the drop to the callback first, then clears connected and notify_set so later sound,
     * LED, sequence and reset calls return at once. Any earlier disconnect timer is cancelled
     * before a new one is made, so the field holds only one.
     */
    private BluetoothLeClass.OnDisconnectListener mDisconnectListener = new BluetoothLeClass.OnDisconnectListener() {

        @Override
        public void onDisconnect(BluetoothGatt gatt, int status, int newState) {
            /*** 連結中斷 ***/
            utilityConnectionCallBack.deviceDisconnected();

            connected = false;
            notify_set = false;

            if (CountdownTimerDisconnect != null) {
                CountdownTimerDisconnect.cancel();
                CountdownTimerDisconnect = null;
            }

            CountdownTimerDisconnect = new java.util.Timer(true);
            taskDisconnect = new MyTimerTaskDisconnect();
            CountdownTimerDisconnect.schedule(taskDisconnect, 750);

            // any status other than 0 or 8 shows the reconnect hint
            if (status != 0 && status != 8) {

                // A dialog has to be built on the activity's UI thread, and this callback is not
                // assumed to run there.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNoDeviceAlert();
                    }
                });
            }
        }
    };

    private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {

        @Override
        public void onServiceDiscover(BluetoothGatt gatt) {
        }
    };

    /**
     * onCharacteristicWrite checks the characteristic's value: the text end in any letter case
     * ends the whole sequence, any other non-empty value ends one action, and a null or empty
     * value does neither.
     */
    private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            /*** 收到 data ***/
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only a successful read is turned into text, using the default charset; failed
                // reads are ignored.
                String receiveData = new String(characteristic.getValue());
                myReadData = new String("Read data = " + receiveData);
                mHandlerMsg.sendEmptyMessage(1);
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic) {
            /*** 收到 data ***/

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());
            String datetime = sdf.format(curDate);


            //read data
            byte[] value = characteristic.getValue();

            if (value != null && value.length > 0) {
                Log.e(TAG, "-------->gattCharacteristic value:" + new String(value));

                myReadData = new String(value);
                if (myReadData.equalsIgnoreCase("end")) {
                    endSequence();
                } else {
                    endAction();
                }
            }

        }

    };


    /**
     * Inverse of disabledBluetooth: false when there is no adapter.
     */
    public boolean isBluetoothEnabled() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            return true;
        }

        return false;
    }

    /**
     * With location services off on Android 6 and later, it only logs the fact, and the scan still
     * starts.
     */
    public void startScan() {

        System.out.println("********** 5. utilityConnection.utilityConnectionCallBack is null -> " + String.valueOf(utilityConnectionCallBack == null));

        // getDeviceList hands out this same list, so clearing it here also empties any list a
        // caller kept from an earlier scan.
        devices.clear();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !checkGeoLocation()) {
            Log.d("UtilityConnection", "Geolocation DISABLED");
        }
        scanLeDevice();
    }

    /**
     * Posts the scan end before starting the scan, so the result comes SCAN_PERIOD later even when
     * no scan starts. found is reset so the first matching device of this scan is accepted.
     */
    private void scanLeDevice() {
        System.out.println("********** 6. utilityConnection.utilityConnectionCallBack is null -> " + String.valueOf(utilityConnectionCallBack == null));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("END SCAN");
                stopScan();

                System.out.println("***** utilityConnectionCallBack null -> " + String.valueOf(utilityConnectionCallBack == null));
                System.out.println("***** devices null -> " + String.valueOf(devices == null));
                // DEVICE_INDEX 0 points at the one device checkDevice allows per scan; with none,
                // both the no-device callback and the reconnect alert run.
                if (devices.size() > 0) {
                    DEVICE_INDEX = 0;
                    System.out.println("found devices");
                    utilityConnectionCallBack.listDevice(devices);
                } else {
                    System.out.println("no devices");
                    utilityConnectionCallBack.noDeviceFound();
                    showNoDeviceAlert();
                }
            }
        }, SCAN_PERIOD);

        found = false;

        mScanning = true;
        // On newer versions a null mLEScanner means no scan starts, but the timeout posted above
        // still reports no device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            if (mLEScanner != null) {
                mLEScanner.startScan(filters, settings, mScanCallback);
            }
        }
    }

    /**
     * Shows the localized hint from setLanguageMessage; setCancelable(false) means only OK closes
     * it, and OK does nothing else. It must be called on the UI thread.
     */
    private void showNoDeviceAlert() {
        new AlertDialog.Builder(context)
                .setTitle(_DefaultAlertBLETitle)
                .setMessage(_DefaultAlertBLEMessage)
                .setIcon(R.drawable.bt_off)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
    }

    /**
     * Lists the adapter's devices by name, using a placeholder for nameless ones, and preselects
     * row 0. A tap stores the row in DEVICE_INDEX; OK only stops a running scan, and CANCEL only
     * closes the dialog.
     */
    private void connectBleDevice() {
        String[] deviceNameArray = new String[mLeDeviceListAdapter.getCount()];
        for (int i = 0; i < mLeDeviceListAdapter.getCount(); i++) {
            /*** 可選列表中的裝置加入清單 ***/
            if (mLeDeviceListAdapter.getDevice(i).getName() == null) {
                deviceNameArray[i] = "# UNKNOWN DEVICE";
            } else {
                deviceNameArray[i] = mLeDeviceListAdapter.getDevice(i).getName();
            }
        }

        new AlertDialog.Builder(context).setTitle("Select Device")
                .setSingleChoiceItems(deviceNameArray, 0,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                DEVICE_INDEX = which;
                            }
                        })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mScanning) stopScan();

                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Does nothing unless a scan is marked as running and clears the mark first, so calls from the
     * timeout, the dialog and connectToDevice stop the scan only once.
     */
    public void stopScan() {
        if (mScanning) {
            mScanning = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                if (mLEScanner != null) {
                    mLEScanner.stopScan(mScanCallback);
                }
            }
        }
    }


    /**
     * Single results go to checkDevice. Batch results are only logged and never reach it; the
     * settings built in initBLE set no report delay. Scan failures are also only logged, so the
     * 8.5 s timeout then reports no device.
     */
    private void scanCallback() {
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice btDevice = result.getDevice();
                checkDevice(btDevice);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult sr : results) {
                    Log.i("ScanResult - Results", sr.toString());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e("Scan Failed", "Error Code: " + errorCode);
            }
        };
    }

    /**
     * Legacy callback for versions below Lollipop; it passes each device to the UI thread before
     * checkDevice runs.
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    checkDevice(device);
                }
            });
        }
    };


    /**
     * Skips devices with no name and accepts a name that contains the robot's name fragment in any
     * letter case; the lower-case test alone already covers the other two. Only the first match of
     * a scan is added to devices and the list adapter, and later matches are only logged.
     */
    private void checkDevice(BluetoothDevice device) {

        if (device.getName() != null) {
            System.out.println("device found: " + device.getName());
            if (device.getName().contains("Cyber Rob") || device.getName().toLowerCase().contains("cyber rob") || device.getName().toUpperCase().contains("CYBER ROB")) {
                if (!found) {
                    found = true;
                    devices.add(device);

                    mLeDeviceListAdapter.addDevice(device);
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
                System.out.println("FOUND " + "ROBOT: " + device.getName() + " - ADDRESS: " + device.getAddress());
            }
        }
    }

    /**
     * Returns the live list, not a copy, so it changes with the next scan.
     */
    public List<BluetoothDevice> getDeviceList() {
        return devices;
    }

    /**
     * Stops a running scan, then connects by address; the outcome arrives in mConnectListener or
     * mDisconnectListener.
     */
    public void connectToDevice(BluetoothDevice device) {
        if (mScanning) {
            System.out.println("Stop scan before connect");
            stopScan();
        }

        mBLE.connect(device.getAddress());
    }

    /**
     * Clears notify_set at once, while connected is cleared only when mDisconnectListener runs.
     */
    public void disconnectToDevice() {
        if (mBLE != null) {
            System.out.println("BEGIN mBLE.disconnect()");
            mBLE.disconnect();
        }
        notify_set = false;
    }



    /**
     * Sets the shared movement fields and, for source d, starts the loop that sends them; it does
     * not check connected. Speed is sent as SPEED_VALUE minus one, so right at speed 3 from source
     * d gives the text 12D3S2.
     */
    public void doMovementWithDirection(String direction, String source, int speed) {
        SPEED_VALUE = speed;
        switch (direction) {
            case "f":

                // Only source "d" starts the 115 ms repeat loop. Any other source sets direction
                // 5, which the running loop sends once and then stops on. An unknown direction
                // only updates SPEED_VALUE.
                if (source.equalsIgnoreCase("d")) {
                    R_Back_Data = 0;
                    R_Data = "";
                    R_Data = "D" + String.valueOf(R_Back_Data);

                    G_Data = "";
                    G_Data = "S" + String.valueOf(SPEED_VALUE - 1);

                    Cmd_Type = 1;
                    // The first packet goes out at once on the motor_action thread, then one every
                    // 115 ms.
                    mThreadHandler.post(updateThread); //落實fw
                } else {
                    R_Back_Data = 5;
                    R_Data = "";
                    R_Data = "D" + String.valueOf(R_Back_Data);

                    G_Data = "";
                    G_Data = "S" + String.valueOf(SPEED_VALUE - 1);

                    Cmd_Type = 1;
                }

                break;
            case "b":
                if (source.equalsIgnoreCase("d")) {
                    R_Back_Data = 1;
                    R_Data = "";
                    R_Data = "D" + String.valueOf(R_Back_Data);

                    G_Data = "";
                    G_Data = "S" + String.valueOf(SPEED_VALUE - 1);

                    Cmd_Type = 1;
                    mThreadHandler.post(updateThread); //落實bw
                } else {
                    R_Back_Data = 5;
                    R_Data = "";
                    R_Data = "D" + String.valueOf(R_Back_Data);

                    G_Data = "";
                    G_Data = "S" + String.valueOf(SPEED_VALUE - 1);

                    Cmd_Type = 1;
                }

                break;
            case "r":

                if (source.equalsIgnoreCase("d")) {
                    R_Back_Data = 3;  //right
                    R_Data = "";
                    R_Data = "D" + String.valueOf(R_Back_Data);

                    G_Data = "";
                    G_Data = "S" + String.valueOf(SPEED_VALUE - 1);

                    Cmd_Type = 1;
                    mThreadHandler.post(updateThread); //落實trn::right
                } else {
                    R_Back_Data = 5;
                    R_Data = "";
                    R_Data = "D" + String.valueOf(R_Back_Data);

                    G_Data = "";
                    G_Data = "S" + String.valueOf(SPEED_VALUE - 1);

                    Cmd_Type = 1;
                }
                break;
            case "l":
                if (source.equalsIgnoreCase("d")) {
                    R_Back_Data = 2;  //left
                    R_Data = "";
                    R_Data = "D" + String.valueOf(R_Back_Data);

                    G_Data = "";
                    G_Data = "S" + String.valueOf(SPEED_VALUE - 1);

                    Cmd_Type = 1;
                    mThreadHandler.post(updateThread); //落實trn::left
                } else {
                    R_Back_Data = 5;
                    R_Data = "";
                    R_Data = "D" + String.valueOf(R_Back_Data);

                    G_Data = "";
                    G_Data = "S" + String.valueOf(SPEED_VALUE - 1);

                    Cmd_Type = 1;
                }
                break;
        }

    }

    /**
     * Locks the instance, as the 50 ms sender does, so the timer never sends a sequence packet
     * while Cmd_Type is 3; the sound packet is written at once.
     */
    public synchronized void doSound(int voiceIndex) {
        if (!connected) return;

        VOICE_VALUE = voiceIndex + 1;

        Cmd_Type = 3;
        writeMsg(mBLE.getSupportedGattServices());
        // A sequence still being sent goes on with its next packet, and the sound is sent once.
        if (start_Flag) Cmd_Type = 2;
    }

    /**
     * Same flow as doSound with Cmd_Type 4; for example, ledIndex 2 sends 783.
     */
    public synchronized void doLed(int ledIndex) {
        if (!connected) return;

        LED_VALUE = ledIndex + 1;

        Cmd_Type = 4;
        writeMsg(mBLE.getSupportedGattServices());
        if (start_Flag) Cmd_Type = 2;
    }


    // EXECUTE VARIOUS ACTION_R TYPE
    public synchronized void startSequence(ArrayList<ActionRobot> actionList) {
        // Encodes the list into Cmd, one byte per entry from Cmd[1]. A move is its speed plus 0
        // forward, 4 back, 8 left or 12 right, and stop is 0x11. A sound is 21 plus index plus
        // one, and any type other than m or S counts as LED, 17 plus index plus one. Example:
        // forward at speed 2, sound 0, LED 1 gives 2, 22, 19. Returns at once while disconnected.
        if (!connected) return;

        memory_Flag = true;
        memory_Counter = 1;

        for (int i = 0; i < actionList.size(); i++){

            ActionRobot actionR = actionList.get(i);

            SPEED_VALUE = actionR.getSpeed();

            // An m entry with a direction other than the five listed adds no byte.
            if (actionR.getType().equalsIgnoreCase("m")) {
                if (actionR.getTypeMov().equalsIgnoreCase("f")) {
                    Cmd[memory_Counter] = (byte) SPEED_VALUE;
                    memory_Counter = memory_Counter + 1;
                } else if (actionR.getTypeMov().equalsIgnoreCase("b")) {
                    Cmd[memory_Counter] = (byte) (SPEED_VALUE + 4);
                    memory_Counter = memory_Counter + 1;
                } else if (actionR.getTypeMov().equalsIgnoreCase("r")) {
                    Cmd[memory_Counter] = (byte) (SPEED_VALUE + 12);   //right
                    memory_Counter = memory_Counter + 1;
                } else if (actionR.getTypeMov().equalsIgnoreCase("l")) {
                    Cmd[memory_Counter] = (byte) (SPEED_VALUE + 8);    //left
                    memory_Counter = memory_Counter + 1;
                } else if (actionR.getTypeMov().equalsIgnoreCase("stop")) {
                    Cmd[memory_Counter] = 0x11;    //stop
                    memory_Counter = memory_Counter + 1;
                }
            }  else if (actionR.getType().equalsIgnoreCase("S")) {
                VOICE_VALUE = actionR.getIndex() + 1;
                Cmd[memory_Counter] = (byte) (21 + VOICE_VALUE);
                memory_Counter = memory_Counter + 1;

            } else {
                // Any type that is not m or S, including unknown ones, gets an LED byte, but only
                // type L gets the separator below.
                LED_VALUE = actionR.getIndex() + 1;
                Cmd[memory_Counter] = (byte) (17 + LED_VALUE);
                memory_Counter = memory_Counter + 1;
            }

            // An L entry that ends the list, or that another L follows, is followed by the byte
            // 0x34. Finishing the example above: the last entry is L, so Cmd[4] = 0x34,
            // memory_Counter ends at 5 and Cmd[0] = 4. The packet is 0x33 0x34 04 02 16 13 34,
            // padded with zeros.
            if (actionR.getType().equalsIgnoreCase("L") && (i == actionList.size() - 1)) {
                Cmd[memory_Counter] = (byte) 0x34;
                memory_Counter = memory_Counter + 1;

            } else if (actionR.getType().equalsIgnoreCase("L") && (i < actionList.size() - 1)) {

                if (actionList.get(i + 1).getType().equalsIgnoreCase("L")) {
                    Cmd[memory_Counter] = (byte) 0x34;
                    memory_Counter = memory_Counter + 1;
                }
            }
        }

        Cmd_Type = 2;

        BLE_Counter = 0;                 //reset counter
        // Cmd[0] carries the entry count, which is one less than the bytes used. For example,
        // three entries leave memory_Counter at 4, so Cmd[0] = 3 and the bytes to send are
        // Cmd[0..3]. The 50 ms timer waits for this method to end, so it never picks up a
        // half-built buffer, and a new sequence takes over from one still being sent at the next
        // packet.
        Cmd[0] = (byte) (memory_Counter - 1);
        start_Flag = true;

    }

    /**
     * Wraps one action in a list, so it is encoded and sent as a one-entry sequence; a single LED
     * action still gets the 0x34 byte as the last L.
     */
    public void executeSingleAction(ActionRobot actionRobot) {
        ArrayList< ActionRobot > list =  new ArrayList< ActionRobot >();
        list.add(actionRobot);
        startSequence(list);
    }

    /**
     * Sends 99SP at once and leaves Cmd_Type at 5 until another command sets it; unlike doSound
     * and doLed, it does not lock the instance.
     */
    public void reset() {
        if (!connected) return;

        Cmd_Type = 5;   //Reset
        writeMsg(mBLE.getSupportedGattServices());

    }

    /**
     * Drops pending runs of the movement loop without sending the stop command, so no D5 packet
     * comes from this call. It does nothing before initUtilityConnection has created the thread
     * handler.
     */
    public void removeCallback() {
        if (mThreadHandler != null) {
            mThreadHandler.removeCallbacks(updateThread);//動作停止
        }
    }
}
