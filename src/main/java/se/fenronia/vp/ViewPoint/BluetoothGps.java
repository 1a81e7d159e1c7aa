/*
 * Connects to a paired Bluetooth GPS over an RFCOMM socket and hands each line it sends to the GGA
 * parser on MainActivity.Server.gps. The constructor first matches the device name saved in
 * MainActivity.prmView to a paired device when Bluetooth GPS is the selected mode, then starts one
 * background thread that polls once a second. That thread connects only while the adapter is
 * enabled, a device is set, Bluetooth GPS is selected and MainActivity.tCon exists, and it reports
 * the link through tCon.bluetoothDeviceConnected. The selected mode and saved name in prmView are
 * shared with the rest of the app, and this class can rewrite both.
 */
package se.fenronia.vp.ViewPoint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class BluetoothGps {

    BluetoothAdapter mBtAdapter;
    Set<BluetoothDevice> pairedDevices;
    BluetoothDevice mBluetoothDevice;
    Thread bluetoothCommunicationThread;
    /**
     * Other threads write these flags, so they are volatile. The running flag is tested before
     * each one-second pass, and the paused flag inside the read loop, where true stops reading
     * without dropping the connection.
     */
    public volatile boolean connectBluetoothThreadIsRunning = false;
    public volatile boolean connectBluetoothThreadIsPaused = false;

    /**
     * Service UUID for every RFCOMM socket the thread creates.
     */
    private static final UUID DEFAULT_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothGps() {
        Log.d("bt_debug", "bluetoothGps on if 5: " + MainActivity.prmView.selectedGpsMode);
        Log.d("bt_debug", "SavedBluetoothDevice: " + MainActivity.prmView.bluetoothGpsName);
        // The thread skips every pass while mBluetoothDevice is null, so the saved device is
        // matched before the thread starts.
        if (MainActivity.prmView.selectedGpsMode == ParametersInterface.BLUETOOTH_GPS) {
            setSavedBluetoothDevice();
        }
        startBluetoothCommunicationThread();
    }

    /*  If a Bluetooth device name has been saved, the class looks it up among the paired devices and sets its
            mBluetoothDevice member variable to it; if it is not found, the internal GPS is selected instead  */
    public void setSavedBluetoothDevice() {

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        pairedDevices = mBtAdapter.getBondedDevices();

        boolean found = false;
        // The fallback to the internal GPS happens only when a name is saved and at least one
        // device is paired; with no saved name or an empty paired set, the mode stays as it is and
        // no device is chosen.
        if (MainActivity.prmView.selectedGpsMode == ParametersInterface.BLUETOOTH_GPS && !MainActivity.prmView.bluetoothGpsName.equals("") && pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // Names are compared exactly, and the first match in the set's iteration order is
                // used.
                if (MainActivity.prmView.bluetoothGpsName.equals(device.getName())) {
                    setBluetoothDevice(device);
                    found = true;
                    break;
                }
            }
            // A saved name that is missing from the paired set switches prmView to the internal
            // GPS and clears the name, which also keeps the thread from connecting.
            if (!found) {
                MainActivity.prmView.selectedGpsMode = ParametersInterface.INTERNAL_GPS;
                MainActivity.prmView.bluetoothGpsName = "";
            }
        }

        Log.d("bt_debug", "found: " + found);

        if (mBluetoothDevice != null) Log.d("bt_debug", "setSavedBluetoothDevice: " + mBluetoothDevice.getName());
    }

    /*    returns the paired Bluetooth devices as an array */
    public BluetoothDevice[] getListOfPairedDevices() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        pairedDevices = mBtAdapter.getBondedDevices();
        // Copies the bonded set into an array in the set's iteration order; with no paired devices
        // the array is empty.
        BluetoothDevice[] devices = new BluetoothDevice[pairedDevices.size()];
        int i = 0;
        Iterator<BluetoothDevice> iter = pairedDevices.iterator();
        while (iter.hasNext()) {
            devices[i] = iter.next();
            i++;
        }
        return devices;
    }

    /*    this method saves the BluetoothDevice object to the field in the Bluetooth
            GPS object and also saves the name of the Bluetooth device to the in-app parameter object  */
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        mBluetoothDevice = bluetoothDevice;
        // A device with no name is stored as an empty string, which setSavedBluetoothDevice treats
        // as no saved device.
        MainActivity.prmView.bluetoothGpsName = bluetoothDevice.getName() == null ? "" : bluetoothDevice.getName();
    }

    /*    background thread that connects to the selected Bluetooth GPS and passes each line it sends
        to the GGA parser    */
    public void startBluetoothCommunicationThread() {
        Log.d("which method?",  "BluetoothGps.startBluetoothCommunicationThread has been called.");
        bluetoothCommunicationThread = new Thread(new Runnable() {
            // The socket is a field of the runnable, so it lasts from one pass of the loop to the
            // next.
            BluetoothSocket bluetoothSocket = null;

            @Override
            public void run() {
                // Both flags are reset when the thread begins, so a new thread always starts
                // unpaused.
                connectBluetoothThreadIsRunning = true;
                connectBluetoothThreadIsPaused = false;
                while (connectBluetoothThreadIsRunning) {

                    // Each pass reads the adapter state, device, mode and tCon again, so a change
                    // to any of them elsewhere starts or stops connecting within about a second.
                    if (BluetoothAdapter.getDefaultAdapter().isEnabled() && mBluetoothDevice != null && MainActivity.prmView.selectedGpsMode == ParametersInterface.BLUETOOTH_GPS && MainActivity.tCon != null) {
                        try {
                            // If creation fails, the field keeps the previous pass's socket, now
                            // closed, so its connect fails; or null on the first pass.
                            bluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(DEFAULT_SPP_UUID);
                            Log.d("bt_debug", "socket created to: " + mBluetoothDevice.getName());
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.d("bt_debug", "socket failed ");
                        }

                        Log.d("bt_debug", "bluetoothSocket is null? " + (bluetoothSocket == null) + ", BT GPS is selected? " + (MainActivity.prmView.selectedGpsMode == ParametersInterface.BLUETOOTH_GPS));

                        // The mode is checked again because it can change after the outer test.
                        if (bluetoothSocket != null && MainActivity.prmView.selectedGpsMode == ParametersInterface.BLUETOOTH_GPS) {
                            Log.d("timeFileBug", "is tCon null ? " + (MainActivity.tCon == null));
                            boolean connected = false;
                            try {
                                bluetoothSocket.connect();
                                connected = true;
                                // Set only after connect returns, so the flag marks an open link.
                                MainActivity.tCon.bluetoothDeviceConnected = true;
                                Log.d("bluetoothGpsFix", "Connected to Bluetooth device:  " + mBluetoothDevice.getName());
                                InputStream inputStream = bluetoothSocket.getInputStream();
                                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                                // readLine blocks, so a change of mode is seen only after the next
                                // line arrives or the stream ends; while paused, nothing is read
                                // and the loop keeps checking.
                                while (bluetoothSocket.isConnected() && MainActivity.prmView.selectedGpsMode == ParametersInterface.BLUETOOTH_GPS) {
                                    if (!connectBluetoothThreadIsPaused) {
                                        String message = bufferedReader.readLine();
                                        // End of the stream: the device has gone
                                        if (message == null) break;
                                        Log.d("bt_message", message);

                                        // Each line goes to GGA_Parse together with GPS.gps_fix,
                                        // and the parsing runs on this thread.
                                        MainActivity.Server.gps.GGA_Parse(message, GPS.gps_fix);
                                    }

                                }
                                Log.d("bt_debug", "outside loop");

                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.d("bt_debug", "failed :( " + e.toString());
                            } finally {
                                // Only a pass that connected clears the flag another pass may hold.
                                if (connected && MainActivity.tCon != null) MainActivity.tCon.bluetoothDeviceConnected = false;
                                try {
                                    // The socket is closed after every pass, whether or not it
                                    // connected, so the next pass builds a new one.
                                    bluetoothSocket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }


                        }

                    }

                    try {
                        // The one-second wait follows every pass, including failed connects, so
                        // retries come about once a second.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt does not end the loop; only clearing
                        // connectBluetoothThreadIsRunning does.
                        e.printStackTrace();
                    }
                }
            }
        });

        bluetoothCommunicationThread.start();
    }


}
