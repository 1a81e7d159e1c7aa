/*
 * Listens for UDP datagrams on a fixed port on a background thread. When a packet has the expected
 * two-byte header and a matching checksum, it reads an IPv4 address from the packet and may make
 * that address the app's gateway. startServer launches a thread that runs run(). stopServer clears
 * the running flag, closes the shared socket to unblock a pending receive, and interrupts the
 * thread. The caller's thread and the worker share the volatile flag and socket field, and run
 * resets them on exit only if the socket is still its own.
 */
package se.fenronia.vp.ViewPoint;

import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NewUDPServer implements Runnable {

    private static final String TAG = "NewUDPServer_Debug";

    /**
     * Loop condition for run(): set true before the thread starts and false by stopServer or by
     * run's own cleanup.
     */
    private volatile boolean newUdpServerIsRunning = false;
    /**
     * Packets are received only while this is true and hotspot mode is allowed; otherwise the loop
     * polls every 50 ms without reading the socket.
     */
    private volatile boolean isActive = true;
    /**
     * Published so that stopServer, on another thread, can close the socket the worker is blocked
     * on.
     */
    private volatile DatagramSocket datagramSocket = null;
    private Thread serverThread;

    public synchronized void startServer() {

        // Prevents a second receive thread from starting while one is still alive.
        if (serverThread != null && serverThread.isAlive()) {
            Log.d(TAG, "startServer: already running");
            return;
        }

        // Must be set before start(), or the new thread could see false and leave its loop at
        // once.
        newUdpServerIsRunning = true;


        serverThread = new Thread(this, "NewUDPServer");
        serverThread.start();

        Log.d(TAG, "startServer: thread started");
    }

    public synchronized void stopServer() {
        Log.d(TAG, "stopServer: stopping...");

        newUdpServerIsRunning = false;

        // Closing the socket makes the worker's blocking receive throw SocketException, which
        // breaks the receive loop.
        if (datagramSocket != null) {
            try {
                datagramSocket.close();
            } catch (Exception ignored) {
            }
            datagramSocket = null;
        }

        if (serverThread != null) {
            // Wakes the worker from its 50 ms idle sleep; the interrupt is swallowed there, and
            // the cleared flag then ends the loop.
            serverThread.interrupt();
            serverThread = null;
        }

        Log.d(TAG, "stopServer: done");
    }


    @Override
    public void run() {

        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        Log.d(TAG, "run: start");

        final int ANT_PORT = MainActivity.NEW_SERVER_PORT;
        final int SIZE = 4096;
        final int START_LENGTH = 6;

        byte[] dreceive = new byte[SIZE];
        ByteBuffer b = ByteBuffer.wrap(dreceive);
        b.order(ByteOrder.BIG_ENDIAN);

        DatagramPacket dpRec = new DatagramPacket(dreceive, SIZE);

        DatagramSocket socket = null;
        try {
            //bind to :1364 on all interfaces

            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(ANT_PORT));
            datagramSocket = socket;

            Log.d(TAG, "run: socket bound on port " + ANT_PORT);


            while (newUdpServerIsRunning) {
                if (!(isActive && MainActivity.prmView.isHotSpotModeAllowed)) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignore) {
                    }
                    continue;
                }

                try {
                    socket.receive(dpRec);
                } catch (SocketException se) {
                    Log.d(TAG, "run: socket closed -> exit receive loop");
                    break;
                }

                // Packet layout as read here: bytes 0-1 are the header, bytes 2-3 the checksum,
                // bytes 6-7 a big-endian payload length, and bytes 8-11 the address.
                if (dreceive[0] == (byte) 0xA1 && dreceive[1] == 0x72) {

                    byte[] dt2 = {dreceive[2], dreceive[3]};

                    // For example, bytes 6-7 of 0x00,0x0A give 6 + 10 = 16, and the checksum below
                    // then covers indices 4 through 17.
                    int data_len = START_LENGTH + ((dreceive[6] & 0xFF) << 8) + (dreceive[7] & 0xFF);

                    // Rejects lengths whose checksum range would run past the 4096-byte buffer.
                    if (data_len < 0 || data_len + 2 > dreceive.length) {
                        Log.d(TAG, "Invalid data length: " + data_len);
                        continue;
                    }

                    byte[] check_sum = calculateCheckSum(dreceive, 4, data_len + 2);

                    if ((check_sum[0] == dt2[0]) && (check_sum[1] == dt2[1])) {
                        // The address is built as a dotted-quad literal, so getByName parses it
                        // and does no name lookup.
                        InetAddress deviceIpAddress = InetAddress.getByName(
                                (dreceive[8] & 0xFF) + "." + (dreceive[9] & 0xFF) + "." + (dreceive[10] & 0xFF) + "." + (dreceive[11] & 0xFF)
                        );


                        String currentMyGatewayIp = MainActivity.myGateWay.toString();
                        String deviceIp = deviceIpAddress.toString();

                        // Compares the two addresses by their string forms. antennaIp is updated
                        // on any difference, but the gateway is replaced only while the hotspot is
                        // active and allowed.
                        if (!currentMyGatewayIp.equals(deviceIp)) {
                            MainActivity.antennaIp = deviceIpAddress;
                            if (MainActivity.isMobileHotspotIsActivated() && MainActivity.prmView.isHotSpotModeAllowed) {
                                MainActivity.myGateWay = MainActivity.antennaIp;
                                Log.d("local_ip_debug", "Ip changed from new UDP_Server!");
                                Log.d("local_ip_debug", "From new UDP_Server myGateWay: " + deviceIp);
                            }
                        }

                    } else {
                        Log.d(TAG, "Invalid Checksum!");
                    }
                }
            }

        } catch (SocketException e) {
            Log.d(TAG, "create socket error: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.d(TAG, "receive/parse error: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (socket != null) socket.close();
            // A server started again meanwhile keeps its own socket and keeps running.
            if (datagramSocket == socket) {
                datagramSocket = null;
                newUdpServerIsRunning = false;
            }
            Log.d(TAG, "run: exit");
        }
    }


    /**
     * Keeps two running sums modulo 256 over data[startIndex, endIndex): for bytes {1, 2}, ck1
     * goes 1 then 3 and ck2 goes 1 then 4, giving {3, 4}. Signed bytes can make the sums negative,
     * but the byte casts still yield the correct low eight bits.
     */
    private byte[] calculateCheckSum(byte[] data, int startIndex, int endIndex) {

        int ck1 = 0;
        int ck2 = 0;

        for (int i = startIndex; i < endIndex; i++) {
            ck1 = (ck1 + data[i]) % 256;
            ck2 = (ck2 + ck1) % 256;
        }

        byte[] check_sum = {(byte) ck1, (byte) ck2};

        return check_sum;
    }

}
