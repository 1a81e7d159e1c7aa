/*
 * Holds an antenna unit's configuration and identity. The constructor fills in defaults, which are
 * then overwritten from device replies. readParameters and readVersions each send a command
 * through MainActivity.Client.sendSafeCommand and then decode
 * MainActivity.eth.ans.cpacket().cm_pars as a series of big-endian ints, so every decode must
 * directly follow its own request. Client errors come back as the exception's error code, and 0
 * means success. isMcuFirmwareLatest compares the firmware version read from the device with the
 * version numbers in the bundled firmware asset file names.
 */
package se.fenronia.vp.ViewPoint;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParametersAntenna implements Constants {

    static public final String KEY_TSource = "key_TSource";

    public int fpga_version;
    public int prod_line; // Product line
    public int aID; // Antenna ID
    public int model;
    public int[] hw_version = new int[4]; // 4 values from TS Hardware ID (serial not included)
    public int fpgaID; // FPGA core ID
    public int fpga_SDC_ver;
    public int fpga_board_rev;
    public short ext_chn; // Available external channels bit flags
    public short int_chn; // Available internal channels bit flags

    public short mea_smp; // Max. internal samples
    public short eth_smp; // Max Ethernet samples

    public short runs; // Max traces in pack (runs)
    public short stacks; // Max stacks
    public byte auto_stacks; // Minumum auto_stacks number
    public byte mode_4x; // FPGA mode - 1 for 4x and 2 on 2x
    public int delay_adjustment;
    public int rep_rate; // Repetition rate

    public double adc_frequency; //!< SaS convertion frequency in MHz
    public short t_source;

    public int t_int_wheel; // Trigger time interval for wheel mode in mm units of wheel
    public int t_int_time; // Trigger time interval for time mode in ms
    public byte trig_mode; // Trigger mode: TM_LEV, TM_TIME, TM_TIME+MANU,TM_LEV+TIME,TM_LEV+MANU
    //TIME+LEV+MANU
    public byte mea_mode; // Last measurement mode
    public byte m_dir;    //measurement direction

    public boolean microSD_ON; // microSD is present and ready

    public boolean gprUnitIsMeasuring;
    public boolean gprUnitIsConnected;

    public byte cur_wheel; // current wheel
    public static final byte W_NAME_SIZE = 20;
    public static final byte WHEELS_NUM = 8;
    /**
     * Two internal channels: index 0 is governed by permission bit 0 and index 1 by bit 1.
     */
    public InternalChannel[] channel = new InternalChannel[2];
    /**
     * Eight wheel slots, cleared and then refilled one by one by readParameters.
     */
    public Wheel[] wheel = new Wheel[WHEELS_NUM];
    public int int_gps; // System of GPS
    public byte gps_mode = 1; // GPS/GLONASS mode: GG_G or GG_GG
    public byte lastLoadedGpsMode = -1; // GPS/GLONASS mode: GG_G or GG_GG
    public String lastLoadedGpsModeString = ""; // GPS/GLONASS mode: GG_G or GG_GG
    public int ext_gps; // GPS baud rate
    public int wifi_uart; // BlueTooth UART speed
    public byte auto_neg; // Wheel/time auto negotiation capabilities
    public byte wifi_on; // WiFi is on
    public int myIP;

    /**
     * Derived from permissions in readParameters; a false entry also forces that channel's
     * ant_freq to 0.
     */
    public boolean chnAllowed[] = {true, true};
    public boolean[] checkboxConstellation = {true, false, true, false};
    public boolean[] checkboxAugmentation = {true, false, false};
    /**
     * Bit mask from the device: bit 0 allows channel 0 and bit 1 allows channel 1.
     */
    private int permissions;

    public byte adcPower = 1;

    public int fw_version = 0;
    public int serial = 0;
    public String antennaName;
    public int aDestIP;

    // GPS UART speed
    public int selectedBaudRateIndex;

    //select SBAS
    public int selectedSbasIndex = SBAS.values().length - 1;

    public static class InternalChannel // Internal antennas parameters
    {
        public short ant_freq; // Ant main frequency - MHz
        public short ant_sep; // Ant separation in mm
        public short clip_smp; // Clip  samples
        public short zero_lev; // Zero correction level
        public short sig_pos; // Signal position in trace
    }

    public static class Wheel {
        public float calibration; //wheel calibration
        public byte[] name = new byte[W_NAME_SIZE]; //wheel's name
    }

    /**
     * Defaults used until the device is read: both channels enabled (int_chn 3), mea_smp 64 * 31 =
     * 1984, eth_smp 32 * 16 = 512, and a 160 MHz ADC clock.
     */
    ParametersAntenna() {
        fpga_version = 0;
        prod_line = 0;
        aID = 0;
        model = 0;

        for (int i = 0; i < 4; i++)
            hw_version[i] = 0;
        fpgaID = 0;

        int_chn = 3;

        mea_smp = 64 * 31;
        eth_smp = 32 * 16;

        runs = 64;
        stacks = 1;
        auto_stacks = 1;

        delay_adjustment = 625;
        rep_rate = 312500;
        adc_frequency = 160.0;
        t_source = TRIG_TIME;

        t_int_wheel = 200;
        t_int_time = 50;
        trig_mode = 0;
        mea_mode = 16;

        for (int i = 0; i < 2; i++) {
            channel[i] = new InternalChannel();
            channel[i].ant_freq = 400;
            channel[i].ant_sep = 200;
            channel[i].clip_smp = 0;
            channel[i].zero_lev = 40;
            channel[i].sig_pos = 15;
        }

        for (int i = 0; i < WHEELS_NUM; i++) {
            wheel[i] = new Wheel();
            wheel[i].calibration = 0;
            for (int j = 0; j < W_NAME_SIZE; j++) {
                wheel[i].name[j] = 0;
            }
        }

        m_dir = 1;

        microSD_ON = true;

        gprUnitIsMeasuring = false;
        gprUnitIsConnected = false;
    }

    /**
     * Runs one command-reply exchange per block, in this order: general parameters, the channel
     * mask fix-up, channels 0 and 1, the current wheel, all eight wheels, and GPS. If any request
     * fails, the method returns at once and fields from earlier blocks keep their new values.
     */
    public int readParameters() {
        try {
            // Parameters loading
            MainActivity.Client.sendSafeCommand(200, 125, 0, 100);

            // Each field in the reply occupies a 4-byte big-endian int, read in fixed order and
            // narrowed to the field's width.
            ByteBuffer mByteBuffer = ByteBuffer.wrap(MainActivity.eth.ans.cpacket().cm_pars);
            mByteBuffer.order(ByteOrder.BIG_ENDIAN);
            ext_chn = (short) mByteBuffer.getInt();
            int_chn = (short) mByteBuffer.getInt();
            mea_smp = (short) mByteBuffer.getInt();
            eth_smp = (short) mByteBuffer.getInt();
            runs = (short) mByteBuffer.getInt();
            stacks = (short) mByteBuffer.getInt();
            auto_stacks = (byte) mByteBuffer.getInt();
            mode_4x = (byte) mByteBuffer.getInt();
            delay_adjustment = mByteBuffer.getInt();

            rep_rate = mByteBuffer.getInt();
            // Read as an unsigned 32-bit value in Hz and scaled to MHz, so 160000000 becomes
            // 160.0.
            adc_frequency = (mByteBuffer.getInt() & 0xFFFFFFFFL) / 1000000.0;
            t_source = (short) mByteBuffer.getInt();

            t_int_wheel = mByteBuffer.getInt();
            t_int_time = mByteBuffer.getInt();
            trig_mode = (byte) mByteBuffer.getInt();
            mea_mode = (byte) mByteBuffer.getInt();

            permissions = mByteBuffer.getInt();

            // Rebuilds the channel mask from the permission bits. For example, permissions 2 gives
            // chn 2; if the device reported int_chn 3, the mask is corrected to 2 and written back
            // with command 110.
            short chn = 0;
            if ((permissions & 1) != 0) {
                chn |= 1;
            }
            if ((permissions & 2) != 0) {
                chn |= 2;
            }

            if (chn != int_chn) {
                int_chn = chn;
                MainActivity.Client.sendSafeCommand(200, 110, 1, int_chn);
            }

            // Load the channel parameters
            for (int i = 0; i < 2; i++) {
                // The same read command with parameter i returns the parameter block for channel
                // i.
                MainActivity.Client.sendSafeCommand(200, 125, 0, i);

                ByteBuffer mByteBuffer2 = ByteBuffer.wrap(MainActivity.eth.ans.cpacket().cm_pars);
                mByteBuffer2.order(ByteOrder.BIG_ENDIAN);

                channel[i].ant_freq = (short) mByteBuffer2.getInt();
                channel[i].ant_sep = (short) mByteBuffer2.getInt();
                channel[i].clip_smp = (short) mByteBuffer2.getInt();
                channel[i].zero_lev = (short) mByteBuffer2.getInt();
                channel[i].sig_pos = (short) mByteBuffer2.getInt();
            }

            //load chnAllowed
            if ((this.permissions & 1) != 0) {
                this.chnAllowed[0] = true;
            } else {
                this.chnAllowed[0] = false;
                this.channel[0].ant_freq = 0;
            }

            if ((this.permissions & 2) != 0) {
                this.chnAllowed[1] = true;
            } else {
                this.chnAllowed[1] = false;
                this.channel[1].ant_freq = 0;
            }

            //fill prmAnt with 0 before reading parameters
            for (int i = 0; i < WHEELS_NUM; i++) {
                // Clears the wheels of the shared MainActivity.prmAnt instance, not necessarily
                // this object's wheels.
                MainActivity.prmAnt.wheel[i].calibration = 0;

                for (int j = 0; j < W_NAME_SIZE; j++) {
                    MainActivity.prmAnt.wheel[i].name[j] = 0;
                }
            }

            //read data about current wheel
            MainActivity.Client.sendSafeCommand(200, 193, 0, 0);
            // The current wheel number is taken from byte 3 of the reply, the low byte of its
            // first big-endian int.
            this.cur_wheel = MainActivity.eth.ans.cpacket().cm_pars[3];
            Log.d("wheel_debug", "readParameters: cur_wheel: " + this.cur_wheel);

            //read data of each wheel
            for (int i = 0; i < WHEELS_NUM; i++) {

                // Each wheel's reply is a float calibration followed by W_NAME_SIZE raw name
                // bytes.
                MainActivity.Client.sendSafeCommand(200, 194, 0, i);

                ByteBuffer byteBuffer = ByteBuffer.wrap(MainActivity.eth.ans.cpacket().cm_pars);
                byteBuffer.order(ByteOrder.BIG_ENDIAN);

                wheel[i].calibration = byteBuffer.getFloat();

                for (int j = 0; j < W_NAME_SIZE; j++) {
                    wheel[i].name[j] = byteBuffer.get();
                }

                // The logged name is read from MainActivity.prmAnt, with its length found by
                // WheelsActivity.ByteStringLength.
                int len = WheelsActivity.ByteStringLength(MainActivity.prmAnt.wheel[i].name);
                String name = new String(MainActivity.prmAnt.wheel[i].name, 0, len);
                Log.d("fr_debug", "From readParameters: len = " + name.length() + " value: " + name);
            }

            // Load gps Parameters
            MainActivity.Client.sendSafeCommand(200, 196, 0, 0);
            ByteBuffer mByteBufferGPS = ByteBuffer.wrap(MainActivity.eth.ans.cpacket().cm_pars);
            mByteBufferGPS.order(ByteOrder.BIG_ENDIAN);

            this.int_gps = mByteBufferGPS.getInt(); //for checkboxes
            this.ext_gps = mByteBufferGPS.getInt(); // for radio buttons
            Log.d("GPS_DEBUG", "baud rate: " + ext_gps);
            // Maps the reported baud rate to a list index from 0 to 6; a rate not listed leaves
            // the previous index unchanged.
            switch (this.ext_gps) {
                case 0:
                    this.selectedBaudRateIndex = 0;
                    break;
                case 4800:
                    this.selectedBaudRateIndex = 1;
                    break;
                case 9600:
                    this.selectedBaudRateIndex = 2;
                    break;
                case 19200:
                    this.selectedBaudRateIndex = 3;
                    break;
                case 38400:
                    this.selectedBaudRateIndex = 4;
                    break;
                case 57600:
                    this.selectedBaudRateIndex = 5;
                    break;
                case 115200:
                    this.selectedBaudRateIndex = 6;
                    break;
            }

            this.wifi_uart = mByteBufferGPS.getInt();
            // The mode is stored both as the last loaded value and as the current value, so both
            // start out equal after a read.
            this.lastLoadedGpsMode = (byte) mByteBufferGPS.getInt();
            this.gps_mode = this.lastLoadedGpsMode;
            Log.d("GPS_DEBUG", "gps_mode: " + this.gps_mode);
            this.auto_neg = (byte) mByteBufferGPS.getInt();
            this.wifi_on = (byte) mByteBufferGPS.getInt();


        } catch (UDP_Client.EthException e) {
            // Returns the client's error code; fields read before the failure are kept.
            return e.err_code;
        }

        return 0;
    }

    /**
     * Command 61 returns 13 ints in this fixed order, after which the display name is looked up.
     */
    public int readVersions() {
        try {
            Log.d("serial_debug", "readVersions: ");
            MainActivity.Client.sendSafeCommand(200, 61, 0, 0);
            ByteBuffer mByteBuffer = ByteBuffer.wrap(MainActivity.eth.ans.cpacket().cm_pars);
            mByteBuffer.order(ByteOrder.BIG_ENDIAN);
            this.fw_version = mByteBuffer.getInt();
            this.serial = mByteBuffer.getInt();
            this.fpga_version = mByteBuffer.getInt();
            this.prod_line = mByteBuffer.getInt();
            this.aID = mByteBuffer.getInt();
            this.model = mByteBuffer.getInt();
            this.hw_version[0] = mByteBuffer.getInt();
            this.hw_version[1] = mByteBuffer.getInt();
            this.hw_version[2] = mByteBuffer.getInt();
            this.hw_version[3] = mByteBuffer.getInt();
            this.fpgaID = mByteBuffer.getInt();
            this.fpga_SDC_ver = mByteBuffer.getInt();
            this.fpga_board_rev = mByteBuffer.getInt();

            // Uses MainActivity.prmAnt.aID, so the name matches this object only when this object
            // is that shared instance.
            getAntennaName();

        } catch (UDP_Client.EthException e) {
            return e.err_code;
        }

        return 0;
    }

    public void getAntennaName() {
        // Looks up the antenna ID as read on the shared instance; any ID not listed here gives
        // "Unknown Antenna".
        switch (MainActivity.prmAnt.aID) {
            case 45:
                antennaName = "Raptor45";
                break;
            case 727080:
                antennaName = "HF-PLT";
                break;
            case 600:
                antennaName = "PLT";
                break;
            case 800:
                antennaName = "RQT";
                break;
            case 505052:
                antennaName = "PinPointR";
                break;
            case 50505243:
                antennaName = "PinPointR Plus";
                break;
            case 4080:
                antennaName = "CrossOver 4080";
                break;
            case 1760:
                antennaName = "CrossOver 1760";
                break;
            case 730:
                antennaName = "CrossOver 730";
                break;
            case 60071:
                antennaName = "PLT-GPS";
                break;
            case 46:
                antennaName = "PinPointR3D";
                break;
            default:
                antennaName = "Unknown Antenna";
                break;
        }
    }

    public enum mcuFwStatus { ok, beta, old, issue }

    /**
     * Reads versions first if fw_version is still 0. The firmware version must format as exactly 8
     * hex digits, so any value below 0x10000000 returns issue.
     */
    public mcuFwStatus isMcuFirmwareLatest(Context context){

        if (MainActivity.prmAnt.fw_version == 0){
            readVersions();
        }

        String currentMCUFirmwareVersion = Integer.toHexString(MainActivity.prmAnt.fw_version);

        if (currentMCUFirmwareVersion.length() != 8) return mcuFwStatus.issue;

        String versionStr;

        // For example, "12345600" has "345" at positions 2-4, so versionStr is "456", and the
        // trailing "00" means it is not beta. "12000789" has "000" there, so versionStr is "789".
        // The digits are parsed as decimal, so a hex letter in versionStr yields issue.
        if (!currentMCUFirmwareVersion.startsWith("000", 2)){
            versionStr = currentMCUFirmwareVersion.substring(3, 6);
            if (!currentMCUFirmwareVersion.substring(6).equals("00")){ //beta
                return mcuFwStatus.beta;
            }
        } else {
            versionStr = currentMCUFirmwareVersion.substring(5);
        }

        int currentVersion = 0;

        try {
            currentVersion = Integer.parseInt(versionStr);
        } catch (NumberFormatException e){
            e.printStackTrace();
            return mcuFwStatus.issue;
        }

        AssetManager assetManager = context.getAssets();

        String[] files = null;

        try {
            files = assetManager.list("Firmware");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Any non-BETA firmware file whose number is higher than the current version makes the
        // result old; names without a number give -1 and never count.
        for (String name: files){
            if (!name.contains("BETA")){
                int latestVersion = extractDigits(name);
                if (latestVersion > currentVersion){
                    return mcuFwStatus.old;
                }
            }
        }

        return mcuFwStatus.ok;
    }

    /**
     * For example, "X_DUAL_457-Y" yields 457. Only the first match is used, and parseInt can
     * overflow on very long digit runs.
     */
    public static int extractDigits(String fileName) {
        // Return -1 if not found
        Pattern pattern = Pattern.compile("DUAL_(\\d+)-");
        Matcher matcher = pattern.matcher(fileName);

        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }

        return -1;
    }

    enum AntennaModel {
        PinPointR,
        CrossOver4080,
        CrossOver1760,
        CrossOver730,
        RQT,
        PLT,
        PLT_GPS,
        HF_PLT
    }
}
