/*
 * Runs as a background thread that, once a second while it is running, keeps a link to the GPR
 * unit through MainActivity.Client and publishes the result in connected, active, batteryLevel and
 * connectionStatus. Nothing is attempted unless MainActivity.Server exists and is active and the
 * active flag is set. While connected, each pass polls the battery level. While not connected,
 * each pass runs a handshake: a probe command, a check of whether another device holds the unit, a
 * second command, and then reads of versions and parameters. setRunning(true) must be called
 * before start(), and setActive(true) before any connection is attempted.
 */
package se.fenronia.vp.ViewPoint;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class TestConnection extends Thread{
    /**
     * Condition of the run loop. If it is false when start() is called, run returns at once.
     * Setting it false ends the loop after the current one-second sleep.
     */
    private volatile boolean AntennaConnectionThreadIsRunning;
    /**
     * True only after a full handshake has succeeded. It is cleared when battery polls go
     * unanswered for more than 5 seconds, when a handshake fails, or when another device holds the
     * unit.
     */
    public boolean connected;
    /**
     * Gates all polling. The thread clears it on a 30-second connection timeout or when another
     * device holds the unit, after which nothing happens until setActive(true) is called again.
     */
    public volatile boolean active = false;
    public int connectionStatus = 0; // 0=disconnected, 1=trying to connect, 2=connected
    /**
     * Holds the first big-endian int of the answer to command 0xB1. It is reset to 0 when the
     * connection is dropped.
     */
    public int batteryLevel;
    public boolean bluetoothDeviceConnected = false;
    /**
     * Marks that the 30-second connection window must restart on the next failed attempt. It is
     * re-armed after every good battery answer and after a timeout.
     */
    boolean connectTimerHasNotStarted = true;
    MainActivity mainActivity;

    TestConnection(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.AntennaConnectionThreadIsRunning = false;
        this.connected = false;
    }

    public synchronized boolean isConnected() { return this.connected; }

    public void run() {
        boolean firstCommandSuccessful;
        boolean secondCommandSuccessful;
        boolean readVersionsSuccessful;
        boolean readParametersSuccessful;
        // startTime is the time of the last good battery answer or successful connect.
        // connect_start_time is the time of the first attempt in the current series of connection
        // attempts.
        double startTime=0, connect_start_time=0;
        boolean allOK;
        boolean gprUnitReadyToConnect = false;

        // Reset on every start so that a restarted thread always repeats the handshake.
        connected = false;
        connect_start_time = 0;
        connectTimerHasNotStarted = true;

        // Each pass does at most one battery poll and one handshake attempt, recomputes
        // connectionStatus, then sleeps for one second.
        while (AntennaConnectionThreadIsRunning) {
            if(MainActivity.Server != null && MainActivity.Server.is_active()) {
                Log.d("Connect_debug_2", "While");
                    if(active){
                        Log.d("Connect_debug_2", "Active");
                    if(connected){
                        Log.d("Connect_debug_2", "Check battery");
                        try {
                            // Sends command 0xB1 with the same first argument, 1000, as every
                            // other call here. The answer is read back from MainActivity.eth.ans.
                            MainActivity.Client.sendSafeCommand(1000, 0xB1, 0);
                            ByteBuffer buf = ByteBuffer.wrap(MainActivity.eth.ans.cpacket().cm_pars);
                            buf.order(ByteOrder.BIG_ENDIAN);
                            batteryLevel = buf.getInt();

                            // A good answer restarts both timers, so a later handshake gets a
                            // fresh 30-second window.
                            startTime = System.currentTimeMillis();
                            connectTimerHasNotStarted = true;
                            Log.d("Connect_debug_2", "Check battery: ok");
                        } catch (UDP_Client.EthException e) {
                            // Every failed poll invalidates the GPS flags and the GPS fix, but the
                            // connection is dropped only after more than 5 seconds without an
                            // answer. For example, with an answer at t=10000 ms, failures at 11000
                            // through 15000 keep the connection and the failure at 16000 drops it.
                            GPS.gps_valid.set(false);
                            GPS.gps_ind_valid.set(false);
                            GPS.gps_is_alive.set(false);
                            MainActivity.Server.gps.resetGpsFix();

                            if (System.currentTimeMillis() > startTime + 5 * 1000) {
                                // disconnect
                                connected = false;
                                batteryLevel = 0;
                                Log.d("Connect_debug_2", "Check battery: no answer in 5 seconds");
                            }
                            Log.d("Connect_debug_2", "Check battery: failed");
                        }
                    }

                    // Also runs in the same pass right after a battery poll has dropped the
                    // connection.
                    if(connected == false) {
                        ByteBuffer buf;
                        Log.d("Connect_debug_2", "Not connected to GPR, try to connect");

                        // The timer starts at the first attempt of a series, not at each retry, so
                        // the 30-second limit covers the whole series.
                        if (connectTimerHasNotStarted) {
                            Log.d("Connect_debug_2", "First attempt to connect");
                            connect_start_time = System.currentTimeMillis();
                            connectTimerHasNotStarted = false;
                        }

                        allOK = false;
                        firstCommandSuccessful = false;
                        try {
                            Log.d("Connect_debug_2", "First command to send: Send PC_BCAST (Check if GPR unit answer)");
                            // Command -1 probes whether the unit answers. On failure the unit
                            // flags in prmAnt are cleared and both later steps are skipped.
                            MainActivity.Client.sendSafeCommand(1000, -1, 0);
                            firstCommandSuccessful = true;
                        } catch(UDP_Client.EthException e){
                            MainActivity.prmAnt.gprUnitIsConnected = false;
                            MainActivity.prmAnt.gprUnitIsMeasuring = false;
                            Log.d("Connect_debug_2", "first answer Failed!");
                        }

                        gprUnitReadyToConnect = false;
                        if(firstCommandSuccessful) {
                            Log.d("Connect_debug_2", "Received first answer");

                            // The answer holds five big-endian ints in this order: a port value
                            // (read to step past it), a connected flag, a destination IP, an own
                            // IP and a measuring flag. Any nonzero flag value counts as true.
                            buf = ByteBuffer.wrap(MainActivity.eth.ans.cpacket().cm_pars);
                            buf.order(ByteOrder.BIG_ENDIAN);

                            int pc_broadcast_port = buf.getInt();

                            if(buf.getInt() != 0)
                                MainActivity.prmAnt.gprUnitIsConnected = true;
                            else
                                MainActivity.prmAnt.gprUnitIsConnected = false;

                            MainActivity.prmAnt.aDestIP = buf.getInt();
                            MainActivity.prmAnt.myIP = buf.getInt();

                            if(buf.getInt() != 0)
                                MainActivity.prmAnt.gprUnitIsMeasuring = true;
                            else
                                MainActivity.prmAnt.gprUnitIsMeasuring = false;

                            // The unit counts as held elsewhere when it reports a connection and
                            // the two IP fields differ. Polling then stops by clearing active. If
                            // a measurement is ongoing, the alert is shown only when mainIsActive
                            // is set; otherwise connected is also cleared and the force-connection
                            // alert is offered instead.
                            if(MainActivity.prmAnt.gprUnitIsConnected && MainActivity.prmAnt.aDestIP != MainActivity.prmAnt.myIP) {
                                Log.d("Connect_debug_2", "Gpr unit is connected to another Android Device");
                                if(MainActivity.prmAnt.gprUnitIsMeasuring == true) {
                                    if(MainActivity.mainIsActive == true) {
                                        mainActivity.showOngoingMeasurementAlert();
                                    }
                                    active = false;
                                }else{
                                    active = false;
                                    connected = false;
                                    if(MainActivity.mainIsActive == true)
                                        mainActivity.showForceConnectionAlert();
                                }

                            }else{
                                // Reached when the probe reports no connection or both IPs are
                                // equal.
                                gprUnitReadyToConnect = true;
                                Log.d("Connect_debug_2", "Gpr unit is ready to connect");
                            }
                        }

                        secondCommandSuccessful = false;
                        // Command -2 is sent only after a probe that found the unit free or
                        // already held by this device.
                        if (firstCommandSuccessful == true && gprUnitReadyToConnect == true) {
                            try {
                                Log.d("Connect_debug_2", "Try to Send Second command) Send PC_WORK \"TALK WITH ME\"");
                                MainActivity.Client.sendSafeCommand(1000, -2, 0);
                                secondCommandSuccessful = true;
                            } catch (UDP_Client.EthException e) {
                                Log.d("Connect_debug_2", "first answer Failed!");
                            }
                        }

                        readVersionsSuccessful = false;
                        readParametersSuccessful = false;
                        if (firstCommandSuccessful == true && secondCommandSuccessful == true) {
                            readVersionsSuccessful = (MainActivity.prmAnt.readVersions() == 0);
                            // Because of the short-circuit &&, readParameters is called only when
                            // readVersions returned 0. Any nonzero return counts as failure.
                            readParametersSuccessful = readVersionsSuccessful && (MainActivity.prmAnt.readParameters() == 0);

                            if (readVersionsSuccessful == true && readParametersSuccessful == true) {
                                Log.d("Connect_debug_2", "second answer received: Connected :)");
                                allOK = true;

                                if (MainActivity.wifiManager != null) {
                                    blockAllNetworksExceptCurrent();
                                }
                            }
                        }

                        if (allOK == false) {
                            // connection failed
                            Log.d("Connect_debug_2", "Failed to connect");
                            connected = false;

                            // For example, if the first attempt was at t=0 and every attempt
                            // fails, the pass at roughly t=31 s times out. It clears active and
                            // re-arms the timer, so that a later setActive(true) gets a full 30
                            // seconds.
                            if (System.currentTimeMillis() > connect_start_time + 30 * 1000) {
                                // connection timeout
                                Log.d("Connect_debug_2", "Timeout");
                                active = false;
                                connectTimerHasNotStarted = true;
                                if(MainActivity.mainIsActive == true)
                                mainActivity.showNoAnswerFromAntenna();
                            }
                        } else {
                            // connected
                            connected = true;
                            // Starts the 5-second battery-answer window from the moment of
                            // connecting.
                            startTime = System.currentTimeMillis();
                            MainActivity.prmView.loadFromAntenna();
                            // Both user zero levels are set to -1 after the view parameters have
                            // been reloaded from the antenna.
                            MainActivity.prmView.userZeroLevel[0] = -1;
                            MainActivity.prmView.userZeroLevel[1] = -1;
                            if(MainActivity.isMobileHotspotIsActivated() == false) {
                                Log.d("HOTSPOT_DEBUG", "NORMAL MODE");
                                MainActivity.prmView.hotSpotMode = false;
                            }
                            else {
                                Log.d("HOTSPOT_DEBUG", "HOTSPOT MODE");
                                MainActivity.prmView.hotSpotMode = true;
                            }
                            WifiInfo wifiInfo = MainActivity.wifiManager.getConnectionInfo();
                            int ip = wifiInfo.getIpAddress();
                            try {
                                // The low byte of the int becomes the first octet. For example,
                                // ip=0x0A01A8C0 gives 192.168.1.10.
                                MainActivity.androidDeviceIp = InetAddress.getByName(String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff)));
                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                            }
                            Log.d("ip_debug", "androidDeviceIP" + MainActivity.androidDeviceIp);
                        }
                    }
                }
                Log.d("Connect_debug_2", "connected status: " + connected);
                Log.d("Connect_debug_2", "active status: " + active);
            }

            // Results in 0 when idle, 1 while still trying, and 2 when connected regardless of
            // active, for example after a timeout cleared active while connected was still true.
            if(active == false && connected == false ) {
                connectionStatus = 0;
            }else if(active == true && connected == false) {
                connectionStatus = 1; // 1=connectingBlinking
            }else {
                connectionStatus = 2;
            }

            try {
                // An interrupt is only printed; the loop continues until setRunning(false) is
                // called.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called only after a successful handshake, to keep the device on the Wi-Fi network it
     * currently uses. From Android Q on it adds a network suggestion for the current SSID; on
     * older versions it disables every other configured network.
     */
    private void blockAllNetworksExceptCurrent() {
        if(MainActivity.wifiManager != null) {
            WifiInfo wifiInfo = MainActivity.wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                int connectedNetworkId = wifiInfo.getNetworkId();
                String connectedNetworkSSID = wifiInfo.getSSID();

                Log.d("WiFi_debug", "connectedNetworkId: " + connectedNetworkId + "  Name: " + wifiInfo.getSSID());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The SSID must be wrapped in double quotes and be at least 2 characters long;
                    // otherwise nothing is added. For example, "\"Net\"" becomes Net below.
                    if (connectedNetworkSSID == null || connectedNetworkSSID.length() < 2
                            || !connectedNetworkSSID.startsWith("\"") || !connectedNetworkSSID.endsWith("\"")) {
                        Log.d("WiFi_debug", "SSID not available, no suggestion added");
                        return;
                    }
                    connectedNetworkSSID = connectedNetworkSSID.substring(1, connectedNetworkSSID.length() - 1);
                    final WifiNetworkSuggestion currentConnection = new WifiNetworkSuggestion.Builder()
                            .setSsid(connectedNetworkSSID)
                            .build();

                    final List<WifiNetworkSuggestion> suggestionsList =
                            new ArrayList<WifiNetworkSuggestion>();
                    suggestionsList.add(currentConnection);

                    MainActivity.wifiManager.addNetworkSuggestions(suggestionsList);
                    Log.d("WiFi_debug", "Android >= 10 suggestionsList added");
                }else{
                    // Without the fine location permission the method returns without changing any
                    // network.
                    if (ActivityCompat.checkSelfPermission(mainActivity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    List<WifiConfiguration> list = MainActivity.wifiManager.getConfiguredNetworks();

                    // Every configured network whose id differs from the current network id is
                    // disabled, including networks with the same SSID but a different id.
                    for (WifiConfiguration i : list) {
                        if (i.networkId != connectedNetworkId) {
                            MainActivity.wifiManager.disableNetwork(i.networkId);
                            Log.d("WiFi_debug", "disabled SSID: " + i.SSID + " networkid: " + i.networkId);
                        }
                    }
                }
            }
        }
    }


    /**
     * Both setters are synchronized, while run reads these flags unsynchronized; the volatile
     * fields make the new values visible to the thread.
     */
    public synchronized void setRunning(boolean r){ this.AntennaConnectionThreadIsRunning= r;}
    public synchronized void setActive(boolean r){
        this.active= r;
    }
}
