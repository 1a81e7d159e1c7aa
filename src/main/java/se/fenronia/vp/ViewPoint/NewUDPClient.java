/*
 * Exchanges framed commands with a device over UDP. Each request is an 8-byte header (bytes 0xA1
 * 0x72, two checksum bytes, command group, command id, big-endian payload length) followed by the
 * payload, and it is sent on an AsyncTask thread to the gateway address. Replies are read from the
 * shared ring buffer MainActivity.Server.ringBufferNewCmdStructure: every request clears it,
 * sends, then polls it until a reply with a valid checksum matches or a deadline passes, and
 * returns null on timeout. On top of this sit a sample-count setting, a chunked file upload with
 * per-packet acknowledgement, and UBX GPS configuration that wraps UBX frames in device command
 * 0x91/0x01. GNSS blocks are read into configBlocksArrayList first, edited, then written back.
 */
package se.fenronia.vp.ViewPoint;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Methods that wait for a reply block their calling thread in a busy polling loop, for up to one
 * second for device commands and five seconds for UBX frames; only the UDP send itself runs on the
 * thread pool.
 */
public class NewUDPClient {

    /**
     * Rebuilt by each successful get_UBX_CFG_GNSS and read by set_UBX_CFG_GNSS, so it is null
     * until a read has succeeded.
     */
    public ArrayList<ConfigBlocks> configBlocksArrayList;
    static final int UBX_SET = 0x01;
    static final int UBX_GET = 0x00;
    /**
     * Status codes that decodeNegativeAnswer maps to text; setSamples reads such a code from byte
     * 5 of a reply whose group byte is zero.
     */
    static final byte NACK = 0x02;
    static final byte ACK = 0x01;
    static final byte NO_ANSWER = 0x00;
    static final byte ERROR_CHECKSUM = 0x03;
    static final byte ERROR_TIMEOUT = 0x04;
    static final byte ERROR_UART_NO_RESPONSE = 0x05;
    static final byte ERROR_INVALID_VALUE = 0x06;
    static final byte ERROR_OUT_OF_RANGE = 0x07;
    static final byte ERROR_BUFFER_FULL = 0x08;
    static final byte ERROR_PACKET_MISSING = 0x09;
    /**
     * Indexed directly by UBX gnssId, so ids 0 to 6 are the only valid indexes; index 5 maps to an
     * empty name.
     */
    static final String[] gnssidArray = {"GPS", "SBAS", "GALILEO", "BEIDOU", "IMES", "", "GLONASS"};
    /**
     * Used to build Toast messages and to look up their string resources in setSamples.
     */
    Context context;

    /**
     * UDP port on the gateway that SendEthPacket sends every frame to.
     */
    static final int DESTINATION_PORT = 1365;

    public NewUDPClient(Context context) {
        this.context = context;
    }

    /**
     * Sends device command group 0x10, id 0x02 with the sample count, waits up to one second for
     * the answer, and reports the outcome through the log and a Toast.
     */
    public void setSamples(int samples) {
        byte[] ans;
        // ByteBuffer is big-endian by default, so 1000 samples becomes the payload 00 00 03 E8.
        ans = sendCommand((byte) 0x10, (byte) 0x02, ByteBuffer.allocate(4).putInt(samples).array());
        if (ans != null) {
            // A reply whose group byte is zero is the negative answer that sendCommand also
            // accepts; its byte 5 carries the error code.
            if (ans[4] == 0) {
                Log.d("sendCommandDebug", "Antenna ERROR: " + decodeNegativeAnswer(ans[5]));
                Toast.makeText(context, context.getString(R.string.new_udp_client_antenna_error) + decodeNegativeAnswer(ans[5]), Toast.LENGTH_SHORT).show();
            } else {
                // Bytes 6 and 7 of the reply hold the big-endian payload length, and the payload
                // starts at byte 8; its first four bytes are logged as the value the device
                // confirmed.
                int len = ((ans[6] & 0xFF) << 8) + (ans[7] & 0xFF);
                Log.d("sendCommandDebug", "payloadLength (bytes): " + len);
                byte received_payload[] = new byte[len];
                System.arraycopy(ans, 8, received_payload, 0, len);
                final ByteBuffer ans_bb = ByteBuffer.wrap(received_payload);
                Log.d("sendCommandDebug", "setSamples Command has been send and confirmed! Answer: " + ans_bb.getInt());
            }
        } else {
            Log.d("sendCommandDebug", "no answer from setSamples");
            Toast.makeText(context, context.getString(R.string.new_udp_client_no_antenna_answer), Toast.LENGTH_SHORT).show();
        }
    }

    // Two running 8-bit sums over data[startDataPos, endDataPos)
    private byte[] calculateCheckSum(byte[] data, int startDataPos, int endDataPos) {
        // Worked example over bytes 0x06, 0x01: after the first byte A=6 and B=6, after the second
        // A=7 and B=13, giving {0x07, 0x0D}.
        int checkSumA = 0;
        int checkSumB = 0;
        for (int i = startDataPos; i < endDataPos; i++) {
            // Bytes are added as signed values, so A can go negative and Java's % keeps the sign;
            // the final (byte) casts still produce the correct low 8 bits, because every step
            // stays congruent modulo 256.
            checkSumA += (byte) data[i];
            checkSumA = checkSumA % 256;
            checkSumB = checkSumB + checkSumA;
            checkSumB = checkSumB % 256;
        }
        Log.d("calculateCheckSumDebug", "checkSumA hex: " + String.format("", checkSumA));
        Log.d("calculateCheckSumDebug", "checkSumB hex: " + String.format("", checkSumB));
        return new byte[]{(byte) checkSumA, (byte) checkSumB};
    }

    public boolean upgradeFirmware() {
        return sendCommand((byte) 0xAA, (byte) 0xBB, new byte[]{}) == null;
    }

    public boolean upgradeFPGA() {
        return sendCommand((byte) 0xAA, (byte) 0xCC, new byte[]{}) == null;
    }

    /**
     * Reads the whole file into memory, then uploads it in 508-byte chunks through sendPacket. A
     * chunk advances only when the device acknowledges that same chunk index, and the upload
     * returns false if the file can't be opened or read, or if it isn't finished within 120
     * seconds.
     */
    public boolean sendFile(String filePath) {
        File file = new
                File(filePath);
        byte[] bytes = new byte[(int) file.length()];
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        DataInputStream dis = new DataInputStream(bis);
        try {
            dis.readFully(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // 508 data bytes plus the 4-byte packet number that sendPacket prepends give a 512-byte
        // command payload.
        int size = 508;
        int current = 0;
        byte[] send_packet = new byte[0];
        byte answer_code = 0;
        Log.d("upgrade_debug", "size: " + bytes.length);
        Log.d("upgrade_debug", "number of packets to send: " + Math.ceil(bytes.length / size));
        long currentTime = System.currentTimeMillis();
        // One overall deadline for the whole upload, not one per chunk; retries and restarts all
        // count against it.
        long endTime = currentTime + 120000;
        while (current < bytes.length) {
            // The last chunk takes whatever is left: a 1200-byte file is sent as chunks of 508,
            // 508 and 184 bytes with indexes 0, 1 and 2.
            if ((bytes.length - current) >= size) {
                send_packet = new byte[size];
            } else
                send_packet = new byte[(bytes.length - current)];
            System.arraycopy(bytes, current, send_packet, 0, send_packet.length);
            Log.d("upgrade_debug", "sending packet" + current / size + " size: " + send_packet.length);
            // The chunk index is current / size, which is exact because current only moves in
            // steps of size or back to zero.
            byte[] resp_cmd = sendPacket(current / size, send_packet);
            int resp_current = -1;
            if (resp_cmd != null) {
                // The reply payload starts with the echoed chunk index as a big-endian int, and
                // the answer code is read from payload byte 7; a missing reply is treated as code
                // 0.
                int payloadLeng = ((resp_cmd[6] & 0xFF) << 8) + (resp_cmd[7] & 0xFF);
                byte received_payload[] = new byte[payloadLeng];
                System.arraycopy(resp_cmd, 8, received_payload, 0, payloadLeng);
                final ByteBuffer resp_bb = ByteBuffer.wrap(received_payload);
                resp_current = resp_bb.getInt();
                answer_code = received_payload[7];
            } else {
                answer_code = 0;
            }
            // 0x01 (ACK) moves to the next chunk, 0x09 (ERROR_PACKET_MISSING) restarts from chunk
            // 0, and any other code resends the same chunk.
            switch (answer_code) {
                case 0x01:
                    // An ACK carrying a different index leaves current unchanged, so the same
                    // chunk is sent again.
                    if (resp_current == current / size) {
                        Log.d("upgrade_debug", "success! " + current / size + " size: " + send_packet.length);
                        current += size;
                    }
                    break;
                case 0x09:
                    Log.d("upgrade_debug", "failed! start from beginning" + current / size + " size: " + send_packet.length);
                    // The device reported a missing packet, so the entire file is sent again from
                    // the first chunk.
                    current = 0;
                    break;
                case 0:
                    Log.d("upgrade_debug", "failed! try again: " + current / size + " size: " + send_packet.length + " answercode: " + answer_code);
                    break;
                default:
                    Log.d("upgrade_debug", "default! try again:" + current / size + " size: " + send_packet.length + " answercode: " + answer_code);
                    break;
            }
            // Checked after every attempt, including a successful one, so an attempt that finishes
            // past the deadline still returns false.
            currentTime = System.currentTimeMillis();
            if (currentTime > endTime) {
                Log.d("upgrade_debug", "failed to send the file!, timeout ");
                return false;
            }
        }
        return true;
    }

    /**
     * Prepends the packet number in big-endian order to the data and sends it as command
     * 0xAA/0xAA; packet 258 is prefixed with 00 00 01 02. It returns the matching reply frame or
     * null.
     */
    public byte[] sendPacket(int packetNumber, byte[] sendBuf) {
        byte[] finalByteArray = new byte[sendBuf.length + 4];
        finalByteArray[0] = (byte) ((packetNumber >> 24) & 0xff);
        finalByteArray[1] = (byte) ((packetNumber >> 16) & 0xff);
        finalByteArray[2] = (byte) ((packetNumber >> 8) & 0xff);
        finalByteArray[3] = (byte) (packetNumber & 0xff);
        System.arraycopy(sendBuf, 0, finalByteArray, 4, sendBuf.length);
        byte[] answer = sendCommand((byte) 0xAA, (byte) 0xAA, finalByteArray);
        return answer;
    }

    /**
     * Builds one device frame, sends it, and returns the first frame in the ring buffer that has a
     * valid checksum and either echoes this group and id or carries group 0x00. It returns null if
     * no such frame arrives within one second.
     */
    public byte[] sendCommand(byte commandGroup, byte command, byte[] payload) {
        Log.d("new_protocol", "(sendCommand): commandGroup = " + commandGroup + ", commandId = " + command + ", payload = " + Arrays.toString(payload));
        byte[] newCommand;
        // Cleared before sending so that stale replies from earlier commands can't be matched, and
        // so that a reply to this send can't be wiped after it arrives.
        MainActivity.Server.ringBufferNewCmdStructure.clear();
        // The length field is 16 bits; a payload of 4 bytes gives bytes 6 and 7 = 00 04 and a
        // 12-byte frame.
        char payloadLeng = (char) payload.length;
        // AsyncTask takes varargs, so the frame is wrapped in a one-element array and
        // doInBackground receives it as params[0].
        byte message[][] = new byte[1][];
        int frame_len = (8 + payload.length);
        byte[] newMes = new byte[frame_len];
        newMes[0] = (byte) 0xA1;
        newMes[1] = (byte) 0x72;
        newMes[2] = 0;
        newMes[3] = 0;
        newMes[4] = commandGroup;
        newMes[5] = command;
        newMes[6] = (byte) ((payloadLeng >> 8) & 0xff);
        newMes[7] = (byte) (payloadLeng & 0xff);
        System.arraycopy(payload, 0, newMes, 8, payload.length);
        byte[] newCheckSumBytes;
        // The checksum covers everything from the group byte to the end of the payload and is
        // written into bytes 2 and 3, which stay zero until then.
        newCheckSumBytes = calculateCheckSum(newMes, 4, frame_len);
        newMes[2] = newCheckSumBytes[0];
        newMes[3] = newCheckSumBytes[1];
        message[0] = newMes;
        Log.d("new_protocol", "(sendCommand): message = " + Arrays.toString(newMes));
        // Only the UDP send runs on the thread pool; this method waits below on the caller's
        // thread.
        new SendEthPacket().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
        long currentTime = System.currentTimeMillis();
        long endTime = currentTime + 1000;
        // Busy-polls the shared buffer until the deadline. Frames that don't match are left in
        // place and are checked again on every pass.
        while (System.currentTimeMillis() < endTime) {
            if (!MainActivity.Server.ringBufferNewCmdStructure.isEmpty()) {
                for (int i = 0; i < MainActivity.Server.ringBufferNewCmdStructure.size(); i++) {
                    newCommand = MainActivity.Server.ringBufferNewCmdStructure.get(i);
                    // Frames shorter than the 8-byte header are skipped before their checksum is
                    // computed.
                    if (newCommand != null && newCommand.length > 7) {
                        byte[] receivedCheckSumBytes = calculateCheckSum(newCommand, 4, newCommand.length);
                        if (receivedCheckSumBytes[0] == newCommand[2] &&
                                receivedCheckSumBytes[1] == newCommand[3]) {
                            Log.d("new_protocol", "(answer): commandGroup = " + newCommand[4] + ", commandId = " + newCommand[5] + ", payload = " + Arrays.toString(newCommand));
                            byte payload0 = newCommand[6];
                            byte payload1 = newCommand[7];
                            // A reply echoing this group and id is a direct answer, and group 0x00
                            // is the negative answer form; either one is returned whole, header
                            // included.
                            if ((newCommand[4] == commandGroup) && (newCommand[5] == command)) {
                                return newCommand;
                            } else if (newCommand[4] == 0x00) {
                                return newCommand;
                            }
                        }
                    }
                }
            }
        }
        // Timeout: callers treat null as "no answer from the device".
        return null;
    }

    /**
     * Returns a name for codes 0x03 to 0x09 and an empty string for ACK, NACK, NO_ANSWER and any
     * other code.
     */
    public String decodeNegativeAnswer(byte code) {
        String msg = "";
        switch (code) {
            case ACK:
                break;
            case NACK:
                break;
            case NO_ANSWER:
                break;
            case ERROR_CHECKSUM:
                msg = "ERROR_CHECKSUM";
                break;
            case ERROR_TIMEOUT:
                msg = "ERROR_TIMEOUT";
                break;
            case ERROR_UART_NO_RESPONSE:
                msg = "ERROR_UART_NO_RESPONSE";
                break;
            case ERROR_INVALID_VALUE:
                msg = "ERROR_INVALID_VALUE";
                break;
            case ERROR_OUT_OF_RANGE:
                msg = "ERROR_OUT_OF_RANGE";
                break;
            case ERROR_BUFFER_FULL:
                msg = "ERROR_BUFFER_FULL";
                break;
            case ERROR_PACKET_MISSING:
                msg = "ERROR_PACKET_MISSING";
                break;
        }
        return msg;
    }

    public void set_UBX_CFG_SBAS(SBAS s) {
        byte ubxMessageClass = (byte) 0x06;
        byte ubxMessageId = (byte) 0x16;
        byte[] ubxPayload = new byte[]{};
        byte[] ans;
        ans = sendUbxSetCommandToInternalGPS(ubxMessageClass, ubxMessageId, ubxPayload);
    }

    /**
     * One 8-byte GNSS configuration block, in the same field order in which get_UBX_CFG_GNSS
     * parses it and set_UBX_CFG_GNSS writes it.
     */
    public class ConfigBlocks {
        byte gnssId;
        String idName;
        byte resTrkCh;
        byte maxTrkCh;
        byte reserved1;
        byte flagByte0;
        byte flagByte1;
        byte flagByte2;
        byte flagByte3;

        public ConfigBlocks(byte gnssId, byte resTrkCh, byte maxTrkCh, byte reserved1, byte flagByte0, byte flagByte1, byte flagByte2, byte flagByte3) {
            // gnssId must be between 0 and 6, otherwise the name lookup throws
            // ArrayIndexOutOfBoundsException.
            this.idName = gnssidArray[gnssId];
            this.gnssId = gnssId;
            this.resTrkCh = resTrkCh;
            this.maxTrkCh = maxTrkCh;
            this.reserved1 = reserved1;
            this.flagByte0 = flagByte0;
            this.flagByte1 = flagByte1;
            this.flagByte2 = flagByte2;
            this.flagByte3 = flagByte3;
        }
    }

    /**
     * Writes a UBX class 0x06 id 0x3E configuration built from configBlocksArrayList, so
     * get_UBX_CFG_GNSS must have filled that list first. configSettings must hold at least two
     * entries, because index 1 is read after sending; the method returns true only if a UBX
     * acknowledgement arrives.
     */
    public boolean set_UBX_CFG_GNSS(int[] configSettings, SBAS s) {
        byte ubxMessageClass = (byte) 0x06;
        byte ubxMessageId = (byte) 0x3E;
        // A negative setting leaves block i unchanged; any other value replaces that block's
        // flagByte0, so {1, 0, -1} sets block 0 to 1, block 1 to 0 and keeps block 2.
        for (int i = 0; i < configSettings.length; i++) {
            if (configSettings[i] >= 0) {
                configBlocksArrayList.get(i).flagByte0 = (byte) configSettings[i];
                Log.d("sendUbxCommandDebug", gnssidArray[i] + " is set to: " +
                        configBlocksArrayList.get(i).flagByte0);
            }
        }
        // 4 header bytes plus 7 blocks of 8 bytes make 60 bytes; fewer blocks leave zero bytes at
        // the end, and more than 7 would overrun the array.
        byte[] ubxPayload = new byte[60];
        ubxPayload[0] = (byte) 0x00;
        ubxPayload[1] = (byte) 0x20;
        ubxPayload[2] = (byte) 0x20;
        ubxPayload[3] = (byte) 0x07;
        int ubxPayloadPos = 4;
        for (ConfigBlocks cb : configBlocksArrayList) {
            ubxPayload[ubxPayloadPos++] = cb.gnssId;
            ubxPayload[ubxPayloadPos++] = cb.resTrkCh;
            ubxPayload[ubxPayloadPos++] = cb.maxTrkCh;
            ubxPayload[ubxPayloadPos++] = cb.reserved1;
            ubxPayload[ubxPayloadPos++] = cb.flagByte0;
            ubxPayload[ubxPayloadPos++] = cb.flagByte1;
            ubxPayload[ubxPayloadPos++] = cb.flagByte2;
            ubxPayload[ubxPayloadPos++] = cb.flagByte3;
        }
        byte[] ans;
        ans = sendUbxSetCommandToInternalGPS(ubxMessageClass, ubxMessageId, ubxPayload);
        // When entry 1 is set to 1, the SBAS command is sent on its own thread after this call
        // returns, whether or not the GNSS write was acknowledged.
        if (configSettings[1] == 1) {
            new Thread(() -> {
                set_UBX_CFG_SBAS(s);
            }).start();
        }
        // A non-null result means the ACK frame arrived within five seconds.
        if (ans != null) {
            Log.d("sendUbxCommandDebug", "UBX command successful");
            return true;
        }
        return false;
    }

    /**
     * Sends class 0x06 id 0x3E with an empty payload and ignores the result, still blocking up to
     * five seconds for an acknowledgement.
     */
    public void setDefaultGnss() {
        byte ubxMessageClass = (byte) 0x06;
        byte ubxMessageId = (byte) 0x3E;
        byte[] ubxPayload = new byte[]{};
        sendUbxSetCommandToInternalGPS(ubxMessageClass, ubxMessageId, ubxPayload);
    }

    /**
     * Sends a fixed sequence of twelve UBX commands and stops at the first one that gets no
     * acknowledgement, returning false; each step can block for up to five seconds.
     */
    public boolean sendUbxConfigStartUp() {
        // With gps_mode 0 nothing is sent and the method reports success.
        if (MainActivity.prmAnt.gps_mode != 0) {
            byte ans[] = new byte[]{};
            byte ubxMessageClass = (byte) 0x06;
            byte ubxMessageId = (byte) 0x01;
            byte ubxPayload[] = new byte[]{};
            ans = sendUbxSetCommandToInternalGPS(ubxMessageClass, ubxMessageId, ubxPayload);
            // Every step below repeats this check, so later commands are sent only after the
            // earlier ones have been acknowledged.
            if (ans == null) {
                return false;
            }
            Log.d("ubx_cfg_debug", "Disable GGA: ");
            ubxMessageClass = (byte) 0x06;
            ubxMessageId = (byte) 0x01;
            ubxPayload = new byte[]{};
            ans = sendUbxSetCommandToInternalGPS(ubxMessageClass, ubxMessageId, ubxPayload);
            if (ans == null) {
                return false;
            }
            Log.d("ubx_cfg_debug", "Disable GLL ");
            ubxMessageClass = (byte) 0x06;
            ubxMessageId = (byte) 0x01;
            ubxPayload = new byte[]{};
            ans = sendUbxSetCommandToInternalGPS(ubxMessageClass, ubxMessageId, ubxPayload);
            if (ans == null) {
                return false;
            }
            Log.d("ubx_cfg_debug", "Disable GSA ");
            ubxMessageClass = (byte) 0x06;
            ubxMessageId = (byte) 0x01;
            ubxPayload = new byte[]{};
            ans = sendUbxSetCommandToInternalGPS(ubxMessageClass, ubxMessageId, ubxPayload);
            if (ans == null) {
                return false;
            }
            Log.d("ubx_cfg_debug", "Disable GSV ");
            ubxMessageClass = (byte) 0x06;
            ubxMessageId = (byte) 0x01;
            ubxPayload = new byte[]{};
            ans = sendUbxSetCommandToInternalGPS(ubxMessageClass, ubxMessageId, ubxPayload);
            if (ans == null) {
                return false;
            }
            Log.d("ubx_cfg_debug", "Disable RMC ");
            ubxMessageClass = (byte) 0x06;
            ubxMessageId = (byte) 0x01;
            ubxPayload = new byte[]{};
            ans = sendUbxSetCommandToInternalGPS(ubxMessageClass, ubxMessageId, ubxPayload);
            if (ans == null) {
                return false;
            }
            Log.d("ubx_cfg_debug", "Disable VTG ");
            ubxMessageClass = (byte) 0x06;
            ubxMessageId = (byte) 0x01;
            ubxPayload = new byte[]{};
            ans = sendUbxSetCommandToInternalGPS(ubxMessageClass, ubxMessageId, ubxPayload);
            if (ans == null) {
                return false;
            }
            Log.d("ubx_cfg_debug", "Disable ZDG ");
            ubxMessageClass = (byte) 0x06;
            ubxMessageId = (byte) 0x01;
            ubxPayload = new byte[]{};
            ans = sendUbxSetCommandToInternalGPS(ubxMessageClass, ubxMessageId, ubxPayload);
            if (ans == null) {
                return false;
            }
            Log.d("ubx_cfg_debug", "Enable GGA ");
            ubxMessageClass = (byte) 0x06;
            ubxMessageId = (byte) 0x31;
            ubxPayload = new byte[]{};
            ans = sendUbxSetCommandToInternalGPS(ubxMessageClass, ubxMessageId, ubxPayload);
            if (ans == null) {
                return false;
            }
            Log.d("ubx_cfg_debug", "Configure Timepulse");
            ubxMessageClass = (byte) 0x06;
            ubxMessageId = (byte) 0x01;
            ubxPayload = new byte[]{};
            ans = sendUbxSetCommandToInternalGPS(ubxMessageClass, ubxMessageId, ubxPayload);
            if (ans == null) {
                return false;
            }
            Log.d("ubx_cfg_debug", "Enable Timepulse message");
            ubxMessageClass = (byte) 0x06;
            ubxMessageId = (byte) 0x86;
            ubxPayload = new byte[]{};
            ans = sendUbxSetCommandToInternalGPS(ubxMessageClass, ubxMessageId, ubxPayload);
            if (ans == null) {
                return false;
            }
            Log.d("ubx_cfg_debug", "Set full power");
            ubxMessageClass = (byte) 0x06;
            ubxMessageId = (byte) 0x24;
            ubxPayload = new byte[]{};
            ans = sendUbxSetCommandToInternalGPS(ubxMessageClass, ubxMessageId, ubxPayload);
            if (ans == null) {
                return false;
            }
            Log.d("ubx_cfg_debug", "Set dynamic model = pedestrian");
        }
        return true;
    }

    /**
     * Sends class 0x06 id 0x09 with an empty payload and reports whether a UBX acknowledgement
     * arrived within five seconds.
     */
    public boolean sendUBX_CFG_CFG() {
        byte ubxMessageClass = (byte) 0x06;
        byte ubxMessageId = (byte) 0x09;
        byte ubxPayload[] = new byte[]{};
        byte[] ans;
        ans = sendUbxSetCommandToInternalGPS(ubxMessageClass, ubxMessageId, ubxPayload);
        return ans != null;
    }

    public SBAS get_UBX_CFG_SBAS() {
        byte ans_value[] = new byte[0];
        ans_value = sendUbxGetCommandToInternalGPS((byte) 0x06, (byte) 0x16, new byte[0]);
        if (ans_value != null) {
            Log.d("sbas_waas", "(get_UBX_CFG_SBAS) answer = " + Arrays.toString(ans_value));
            return SBAS.AUTO;
        }
        return SBAS.AUTO;
    }

    /**
     * Requests class 0x06 id 0x3E, parses the returned GNSS configuration into
     * configBlocksArrayList, and returns true on success or false if no valid reply came.
     */
    public boolean get_UBX_CFG_GNSS() {
        byte ubxMessageClass = (byte) 0x06;
        byte ubxMessageId = (byte) 0x3E;
        byte[] ubxAnswer = sendUbxGetCommandToInternalGPS(ubxMessageClass, ubxMessageId, new byte[0]);
        Log.d("", "answerUbx = " + Arrays.toString(ubxAnswer));
        if (ubxAnswer != null) {
            // The reply is a complete UBX frame, so the 6-byte header and the 2 checksum bytes are
            // stripped: a 68-byte frame yields a 60-byte payload starting at offset 6.
            int payloadLeng = ubxAnswer.length - 8;
            byte received_payload[] = new byte[payloadLeng];
            System.arraycopy(ubxAnswer, 6, received_payload, 0, payloadLeng);
            ByteBuffer bb = ByteBuffer.wrap(received_payload);
            byte messageVersion = bb.get();
            byte trackingChannelsOnHardware = bb.get();
            byte trackingChannelsToUse = bb.get();
            byte numConfigBlocks = bb.get();
            Log.d("sendUbxCommandDebug", messageVersion +
                    "" + trackingChannelsOnHardware +
                    "" + trackingChannelsToUse +
                    "\nnumConfigBlocks: " + numConfigBlocks + "\n");
            // Replaces the whole list, so blocks from an earlier read are not kept.
            configBlocksArrayList = new ArrayList<>();
            // Relies on numConfigBlocks matching the payload; with 7 blocks it reads 4 + 7 × 8 =
            // 60 bytes, and a larger count would run past the buffer and throw.
            for (int ii = 0; ii < numConfigBlocks; ii++) {
                byte gnssId = bb.get();
                byte resTrkCh = bb.get();
                byte maxTrkCh = bb.get();
                byte reserved1 = bb.get();
                byte flagByte0 = bb.get();
                byte flagByte1 = bb.get();
                byte flagByte2 = bb.get();
                byte flagByte3 = bb.get();
                ConfigBlocks cb = new ConfigBlocks(
                        gnssId,
                        resTrkCh,
                        maxTrkCh,
                        reserved1,
                        flagByte0,
                        flagByte1,
                        flagByte2,
                        flagByte3);
                configBlocksArrayList.add(cb);
                Log.d("sendUbxCommandDebug", "\n" + gnssidArray[gnssId] +
                        "" + gnssId +
                        "" + resTrkCh +
                        "" + maxTrkCh + "\n" +
                        "enbableFlag: " + (byte) (flagByte0 & 0x01) + "\n" +
                        "sigCfgMask: " + String.format("", flagByte2) + "\n" +
                        "flagByte1: " + String.format("", flagByte0) + "\n" +
                        "flagByte2: " + String.format("", flagByte1) + "\n" +
                        "flagByte3: " + String.format("", flagByte2) + "\n" +
                        "flagByte4: " + String.format("", flagByte3) + "\n");
            }
            return true;
        } else {
            Log.d("sendUbxCommandDebug", "gps message have not been send and confirmed!");
        }
        return false;
    }

    /**
     * Sends a UBX request wrapped in device command 0x91/0x01 and returns the inner UBX frame of
     * the first reply that echoes the same class and id and passes both checksums, or null after
     * five seconds.
     */
    public byte[] sendUbxGetCommandToInternalGPS(byte ubxMessageClass, byte ubxMessageId, byte ubxPayload[]) {
        char upLinkFrameLength = (char) ubxPayload.length;
        byte message[][] = new byte[1][];
        byte[] ubxMessage = new byte[8 + ubxPayload.length];
        ubxMessage[0] = (byte) 0xB5;
        ubxMessage[1] = (byte) 0x62;
        ubxMessage[2] = ubxMessageClass;
        ubxMessage[3] = ubxMessageId;
        // UBX carries its length little-endian, low byte first, unlike the big-endian length in
        // the outer device header.
        ubxMessage[4] = (byte) (upLinkFrameLength & 0xff);
        ubxMessage[5] = (byte) ((upLinkFrameLength >> 8) & 0xff);
        System.arraycopy(ubxPayload, 0, ubxMessage, 6, ubxPayload.length);
        // The UBX checksum covers class, id, length and payload, that is, from index 2 up to the
        // two checksum bytes; an empty payload gives an 8-byte frame with the checksum over
        // indexes 2 to 5.
        byte[] newCheckSumBytes = calculateCheckSum(ubxMessage, 2, ubxMessage.length - 2);
        ubxMessage[ubxPayload.length + 6] = newCheckSumBytes[0];
        ubxMessage[ubxPayload.length + 7] = newCheckSumBytes[1];
        short downLinkFrameLength = (short) ubxMessage.length;
        // UBX frame wrapped in a device command (group 0x91, id 0x01)
        byte[] newMes = new byte[8 + 8 + ubxPayload.length];
        newMes[0] = (byte) 0xA1;
        newMes[1] = (byte) 0x72;
        newMes[2] = (byte) 0;
        newMes[3] = (byte) 0;
        newMes[4] = (byte) 0x91;
        newMes[5] = (byte) 0x01;
        // The outer length is the size of the whole UBX frame, so an empty request gives 00 08
        // here and a 16-byte device frame.
        newMes[6] = (byte) ((downLinkFrameLength >> 8) & 0xff);
        newMes[7] = (byte) (downLinkFrameLength & 0xff);
        System.arraycopy(ubxMessage, 0, newMes, 8, ubxMessage.length);
        byte[] checkSumBytes;
        checkSumBytes = calculateCheckSum(newMes, 4, newMes.length);
        newMes[2] = checkSumBytes[0];
        newMes[3] = checkSumBytes[1];
        message[0] = newMes;
        Log.d("", "message = " + Arrays.toString(newMes));
        // Cleared before the send, as in sendCommand, so that only replies arriving after this
        // request are examined.
        MainActivity.Server.ringBufferNewCmdStructure.clear();
        new SendEthPacket().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
        long currentTime = System.currentTimeMillis();
        long endTime = currentTime + 5000;
        while (System.currentTimeMillis() < endTime) {
            if (!MainActivity.Server.ringBufferNewCmdStructure.isEmpty()) {
                for (int i = 0; i < MainActivity.Server.ringBufferNewCmdStructure.size(); i++) {
                    byte[] newCommand = MainActivity.Server.ringBufferNewCmdStructure.get(i);
                    Log.d("sbas_waas", "sendUbxGetCommandToInternalGPS, answer = " + Arrays.toString(newCommand));
                    if (newCommand != null) {
                        // The inner UBX class and id sit at device-frame offsets 10 and 11, that
                        // is, 8 header bytes plus the 2 UBX sync bytes.
                        if ((newCommand.length > 11) &&
                                (newCommand[4] == (byte) 0x91) &&
                                (newCommand[5] == (byte) 0x01)
                                && (newCommand[10] == ubxMessageClass)
                                && (newCommand[11] == ubxMessageId)) {
                            byte[] calculatedNetworkCheckSum = calculateCheckSum(newCommand, 4, newCommand.length);
                            if ((calculatedNetworkCheckSum[0] == newCommand[2]) && (calculatedNetworkCheckSum[1] == newCommand[3])) {
                                int payloadLeng = ((newCommand[6] & 0xFF) << 8) + (newCommand[7] & 0xFF);
                                byte received_payload[] = new byte[payloadLeng];
                                System.arraycopy(newCommand, 8, received_payload, 0, payloadLeng);
                                // The payload copied out is the UBX frame, so its own checksum is
                                // checked over index 2 up to its last two bytes.
                                byte[] calculatedUbxCheckSum = calculateCheckSum(received_payload, 2, received_payload.length - 2);
                                if ((calculatedUbxCheckSum[0] == received_payload[received_payload.length - 2]) &&
                                        (calculatedUbxCheckSum[1] == received_payload[received_payload.length - 1])) {
                                    Log.d("sbas_waas", "sendUbxGetCommandToInternalGPS, confirmed answer payload = " + Arrays.toString(received_payload));
                                    // Returns the UBX frame without the device header; callers
                                    // parse it from its own sync bytes.
                                    return received_payload;
                                } else {
                                    // A frame that fails the UBX checksum is dropped from the
                                    // shared buffer, so it isn't examined again.
                                    MainActivity.Server.ringBufferNewCmdStructure.removeObject(newCommand);
                                }
                            } else {
                                MainActivity.Server.ringBufferNewCmdStructure.removeObject(newCommand);
                            }
                        } else {
                            // Replies to other commands are also removed from the shared buffer
                            // while waiting.
                            MainActivity.Server.ringBufferNewCmdStructure.removeObject(newCommand);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Frames the UBX command the same way as the get variant, but it waits for a UBX
     * acknowledgement (class 0x05, id 0x01) and returns that frame's UBX part, or null after five
     * seconds.
     */
    public byte[] sendUbxSetCommandToInternalGPS(byte ubxMessageClass, byte ubxMessageId, byte ubxPayload[]) {
        Log.d("sbas_debug", "sendUbxSetCommandToInternalGPS, ubxMessageClass = " + ubxMessageClass + "" + ubxMessageId + ", ubxPayload = " + Arrays.toString(ubxPayload));
        char upLinkFrameLength = (char) ubxPayload.length;
        byte message[][] = new byte[1][];
        byte[] ubxMessage = new byte[8 + ubxPayload.length ];
        ubxMessage[0] = (byte) 0xB5;
        ubxMessage[1] = (byte) 0x62;
        ubxMessage[2] = ubxMessageClass;
        ubxMessage[3] = ubxMessageId;
        ubxMessage[4] = (byte) (upLinkFrameLength & 0xff);
        ubxMessage[5] = (byte) ((upLinkFrameLength >> 8) & 0xff);
        System.arraycopy(ubxPayload, 0, ubxMessage, 6, ubxPayload.length);
        Log.d("sbas_waas", "ubxMessage (sending) = " + Arrays.toString(ubxMessage));
        byte[] newCheckSumBytes = calculateCheckSum(ubxMessage, 2, ubxMessage.length - 2);
        ubxMessage[ubxPayload.length + 6] = newCheckSumBytes[0];
        ubxMessage[ubxPayload.length + 7] = newCheckSumBytes[1];
        short downLinkFrameLength = (short) ubxMessage.length;
        byte[] newMes = new byte[8 + 8 + ubxPayload.length];
        newMes[0] = (byte) 0xA1;
        newMes[1] = (byte) 0x72;
        newMes[2] = (byte) 0;
        newMes[3] = (byte) 0;
        newMes[4] = (byte) 0x91;
        newMes[5] = (byte) 0x01;
        newMes[6] = (byte) ((downLinkFrameLength >> 8) & 0xff);
        newMes[7] = (byte) (downLinkFrameLength & 0xff);
        System.arraycopy(ubxMessage, 0, newMes, 8, ubxMessage.length);
        byte[] checkSumBytes;
        checkSumBytes = calculateCheckSum(newMes, 4, newMes.length);
        newMes[2] = checkSumBytes[0];
        newMes[3] = checkSumBytes[1];
        message[0] = newMes;

        MainActivity.Server.ringBufferNewCmdStructure.clear();
        new SendEthPacket().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
        long currentTime = System.currentTimeMillis();
        long endTime = currentTime + 5000;
        while (System.currentTimeMillis() < endTime) {
            if (!MainActivity.Server.ringBufferNewCmdStructure.isEmpty()) {
                for (int i = 0; i < MainActivity.Server.ringBufferNewCmdStructure.size(); i++) {
                    byte[] newCommand = MainActivity.Server.ringBufferNewCmdStructure.get(i);
                    if (newCommand != null) {
                        // wait for the UBX acknowledge message (class 0x05, id 0x01)
                        if ((newCommand.length > 11) &&
                                (newCommand[4] == (byte) 0x91) &&
                                (newCommand[5] == (byte) 0x01)
                                && (newCommand[10] == (byte) 0x05)
                                && (newCommand[11] == (byte) 0x01)) {
                            byte[] calculatedNetworkCheckSum = calculateCheckSum(newCommand, 4, newCommand.length);
                            if ((calculatedNetworkCheckSum[0] == newCommand[2]) && (calculatedNetworkCheckSum[1] == newCommand[3])) {
                                int payloadLeng = ((newCommand[6] & 0xFF) << 8) + (newCommand[7] & 0xFF);
                                byte received_payload[] = new byte[payloadLeng];
                                System.arraycopy(newCommand, 8, received_payload, 0, payloadLeng);
                                // The acknowledgement's payload, which names the message being
                                // acknowledged, isn't compared with this request; the match relies
                                // on the buffer having been cleared before sending.
                                byte[] calculatedUbxCheckSum = calculateCheckSum(received_payload, 2, received_payload.length - 2);
                                if ((calculatedUbxCheckSum[0] == received_payload[received_payload.length - 2]) &&
                                        (calculatedUbxCheckSum[1] == received_payload[received_payload.length - 1])) {
                                    return received_payload;
                                } else {
                                    MainActivity.Server.ringBufferNewCmdStructure.removeObject(newCommand);
                                }
                            }
                        } else {
                            // Any other frame, including a UBX not-acknowledge with id 0x00, is
                            // removed, so a rejected command ends in a null result at the
                            // deadline.
                            MainActivity.Server.ringBufferNewCmdStructure.removeObject(newCommand);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sends one datagram, the first element of params, to the gateway on DESTINATION_PORT from a
     * new socket.
     */
    private static final class SendEthPacket extends AsyncTask<byte[], Void, Void> {
        DatagramSocket datagramSocket;
        DatagramPacket datagramPacket;
        InetAddress destinationAddress;

        @Override
        protected Void doInBackground(byte[]... params) {
            try {
                // The destination is read at send time, so it follows whatever gateway
                // MainActivity holds at that moment.
                destinationAddress = MainActivity.myGateWay;
                Log.d("Connect_debug_2", "updateConnectionInfo: destinationAddress:" + destinationAddress);
                Log.d("Connect_debug_2", "updateConnectionInfo: DESTINATION_PORT):" + DESTINATION_PORT);
                byte[] data = params[0];
                datagramPacket = new DatagramPacket(data, data.length, destinationAddress, DESTINATION_PORT);
                datagramSocket = new DatagramSocket();
                datagramSocket.setBroadcast(true);
                // Binding the socket to MainActivity's network makes the datagram go out over that
                // network rather than the default route.
                MainActivity.network.bindSocket(datagramSocket);
                datagramSocket.send(datagramPacket);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public void testGPSCommands() {
        new sendSeveralGpsCommands().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new byte[0][]);
    }

    private final class sendSeveralGpsCommands extends AsyncTask<byte[], Void, Void> {
        @Override
        protected Void doInBackground(byte[]... params) {
            return null;
        }
    }

}
