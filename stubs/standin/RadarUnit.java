/*
 * RadarUnit: a stand-in for the radar control unit, for runs and tests. It is not the device.
 *
 * It was written only from what the field app sends and reads (UDP_Client, UDP_Server,
 * NewUDPClient, NewUDPServer, TestConnection, ParametersAntenna, MeasurementFunctions, GPS and
 * the settings activities). Every answer is computed from its own state: settings, wheel counter,
 * clock, battery, temperature, GNSS configuration and a small buried-target model. Choices that
 * are this stand-in's own model rather than something the app's code shows are marked "model:".
 *
 * Wire summary (big-endian unless said otherwise):
 *  - One UDP socket on <bind address>:1365 with SO_REUSEADDR set before bind. Every answer and
 *    every stream packet goes from 1365 to <peer>:1365, where the app's UDP_Server listens (it
 *    also takes the new-protocol answers; NewUDPServer on 1364 only reads IP announcements).
 *  - Legacy command, app to unit (200 bytes): 55 55 55 01, [12..13] packet number, [16..17]
 *    command (signed 16 bit), [18..19] par0, ints from [22]. The app never clears its send buffer,
 *    so ints past the ones a call passes hold stale values; each command reads only its own.
 *  - Legacy answer (200 bytes): 55 55 55 02, [16]=1, [17]=channel, [18..19] the packet number,
 *    result ints from [22] (the app keeps 80 bytes). [20..21] carry the command, for debugging.
 *  - Trace frame (532 bytes): [16]=2, data [22..517], [518] block number, [522] channel,
 *    [523]=2, [524] trace number, [528] stacks, [530] frame number from 1. A trace is a 24-byte
 *    header (time pos ms, wheel pos, GPS week, GPS ms of week at the last second, ticks since that
 *    second, ticks per second) and its samples, offset binary, 16 or 32 bit by the data mode
 *    (32 bit carries value*65536), cut into 496-byte blocks. Block numbers count frames over both
 *    channels from 1 at each start; trace numbers count per channel from 1.
 *  - GGA frame: a 532-byte frame with [523]=0x84 (GPS mode 1) or 0x85 (GPS mode above 1), the
 *    NMEA sentence at [22] and the latest trace number at [524].
 *  - Status frame: [16]=4, [22] counter, [26] battery, [30] wheel, [34] time pos, [40] wheel
 *    trigger flag, [41] temperature, [42] calibration temperature, [46] delay, [50] delay
 *    temperature difference, [54] FPGA delay-line temperature.
 *  - New protocol: A1 72 ckA ckB group id lenHi lenLo payload, 8-bit Fletcher over [4, end).
 *    Errors go back as group 0x00 with the error code as id (the app takes group 0 as an
 *    answer to anything). UBX frames ride in group 0x91 id 0x01 with their own checksum.
 *
 * Run: java -cp target/test-classes standin.RadarUnit 127.0.0.2 [--other-controller 10.0.0.9]
 *      [--quiet]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.zip.CRC32;

public final class RadarUnit {
    public static final int PORT = 1365;

    private static final int FRAME = 532, BLOCK = 496, TRACE_HEADER = 24, MAX_SAMPLES = 1984;
    private static final int T_TIME = 84, T_WHEEL = 87, T_MANUAL = 77;
    private static final int STORED_TRACES = 2048;
    private static final int ADC_PHASE_STEP = 125;            // model: step of the ADC phase offset
    private static final double WALK_M_PER_S = 1.0;           // model: walking speed
    private static final double CALIBRATION_WALK_M = 10.0;    // model: length of a calibration walk
    private static final long REBOOT_MS = 8000;               // model: silent time after an upgrade
    private static final int MAX_UPLOAD = 32 << 20;
    private static final double SOIL_V = 0.1;                 // model: soil velocity, m/ns
    private static final double TARGET_DEPTH = 0.8, TARGET_SPACING = 10.0; // model: targets, m
    private static final double LAT0 = 57.708870, LON0 = 11.974560, ALT0 = 12.4;
    private static final int[] GNSS_RES = {8, 1, 4, 8, 0, 0, 8}, GNSS_MAX = {16, 3, 8, 16, 8, 3, 14};
    private static final int[] GNSS_SATS = {8, 0, 6, 7, 0, 1, 6}; // model: satellites in view

    /** Everything the unit keeps as settings; a saved copy stands for its flash. */
    private static final class Cfg implements Cloneable {
        int serial = 24017, prodLine = 3, aId = 4080, model = 2, fpgaId = 0x4080, sdc = 7, boardRev = 3;
        int[] hw = {2, 1, 0, 5};
        int extChn = 0, intChn = 3, meaSmp = 2040, ethSmp = 512, runs = 20, stacks = 1, autoStacks = 0;
        int mode4x = 0, delayAdj = 625, repRate = 312500, adcHz = 160_000_000, tSource = T_TIME;
        int tIntWheel = 32, tIntTime = 50, meaMode = 16, perm = 3, mDir = 1;
        int[] antFreq = {800, 400}, antSep = {100, 200}, clip = {0, 0}, zeroLev = {40, 30}, sigPos = {15, 15};
        int curWheel = 0;
        float[] wheelCal = new float[8];
        byte[][] wheelName = new byte[8][20];
        int intGps = 38400, extGps = 0, wifiUart = 115200, gpsMode = 1, autoNeg = 1, wifiOn = 1;
        int adcPhase = 0, adcPower = 1, adcPattern = 0, delaySlope = 0, usd = 1;
        int[] dac = {0, 1056, 1056, 0, 1000};                 // DAC codes by channel 1, 2, 4
        boolean[] gnss = {true, true, true, false, false, true, true};
        byte[] sbas = {1, 7, 3, 0, 0, 0, 0, 0};

        Cfg() {
            String[] names = {"Wheel 250mm", "Wheel 150mm", "Belt Drive Cart"};
            float[] cal = {1600f, 2650f, 1000f};
            for (int i = 0; i < names.length; i++) {
                wheelCal[i] = cal[i];
                byte[] n = names[i].getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(n, 0, wheelName[i], 0, n.length);
            }
        }

        Cfg copy() {
            try {
                Cfg c = (Cfg) super.clone();
                c.hw = hw.clone(); c.antFreq = antFreq.clone(); c.antSep = antSep.clone();
                c.clip = clip.clone(); c.zeroLev = zeroLev.clone(); c.sigPos = sigPos.clone();
                c.wheelCal = wheelCal.clone(); c.dac = dac.clone(); c.gnss = gnss.clone(); c.sbas = sbas.clone();
                c.wheelName = new byte[8][];
                for (int i = 0; i < 8; i++) c.wheelName[i] = wheelName[i].clone();
                return c;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        void gpsFrom(Cfg o) {
            intGps = o.intGps; extGps = o.extGps; wifiUart = o.wifiUart;
            gpsMode = o.gpsMode; autoNeg = o.autoNeg; wifiOn = o.wifiOn;
        }
    }

    private static final class Stored {
        final int channel, traceNo, firstBlock, frames, stacks;
        final byte[] body;
        Stored(int channel, int traceNo, int firstBlock, int frames, int stacks, byte[] body) {
            this.channel = channel; this.traceNo = traceNo; this.firstBlock = firstBlock;
            this.frames = frames; this.stacks = stacks; this.body = body;
        }
    }

    private final InetAddress bindAddr;
    private final Object lock = new Object();
    private final Random rng = new Random(1365);
    private volatile DatagramSocket sock;
    private volatile boolean running;
    private Thread rxThread, txThread;
    boolean verbose;

    // flash and identity
    private Cfg cfg = new Cfg(), saved = cfg.copy();
    private int fwVersion = 0x49000125, fpgaVersion = 0x00020014;

    // who holds the unit and where streams go
    private InetAddress holder, dest;

    // measuring
    private boolean measuring, halted;
    private int blockNo = 1;
    private final int[] traceNo = new int[2];
    private double wheel, lastTrigWheel, trigWheel = Double.NaN, trigTimeMs = Double.NaN;
    private double timePosMs, manualX;
    private long lastTickMs, nextDueMs, nextStatusMs, nextGgaMs, rollUntilMs, offlineUntilMs;
    private int statusCount, outSeq, lastTraceNo;
    private long tracesSent;
    private int[] lastSamples = new int[0];
    private final Stored[] stored = new Stored[STORED_TRACES];
    private int storedNext;

    // power and temperature
    private double battery = 18200, temperature = 24.0;

    // firmware uploads
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
    private int uploadNext;
    private final ByteArrayOutputStream legacyUpload = new ByteArrayOutputStream();
    private int legacyNext;
    private boolean legacyOk;

    public RadarUnit(InetAddress bindAddr) {
        this.bindAddr = bindAddr;
    }

    // ------------------------------------------------------------------ life cycle

    public void start() throws IOException {
        synchronized (lock) {
            if (running) return;
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(bindAddr, PORT));
            s.setSoTimeout(250);
            sock = s;
            running = true;
            lastTickMs = now();
            rxThread = new Thread(this::receiveLoop, "RadarUnit-rx");
            txThread = new Thread(this::streamLoop, "RadarUnit-tx");
            rxThread.setDaemon(true);
            txThread.setDaemon(true);
            rxThread.start();
            txThread.start();
        }
        log("listening on " + bindAddr.getHostAddress() + ":" + PORT);
    }

    public void stop() {
        Thread a, b;
        synchronized (lock) {
            if (!running) return;
            running = false;
            sock.close();
            a = rxThread; b = txThread;
        }
        for (Thread t : new Thread[]{a, b}) {
            t.interrupt();
            try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Pretend that another controller (null: nobody) holds the unit. */
    public void setOtherController(InetAddress other) {
        synchronized (lock) {
            holder = other;
            if (other != null) dest = null;
        }
    }

    // ------------------------------------------------------------------ read-only state for tests

    public int samples() { synchronized (lock) { return cfg.ethSmp; } }
    public int triggerSource() { synchronized (lock) { return cfg.tSource; } }
    public int timeInterval() { synchronized (lock) { return cfg.tIntTime; } }
    public int wheelInterval() { synchronized (lock) { return cfg.tIntWheel; } }
    public int currentWheel() { synchronized (lock) { return cfg.curWheel; } }
    public float wheelCalibration(int slot) { synchronized (lock) { return cfg.wheelCal[slot]; } }
    public String wheelName(int slot) { synchronized (lock) { return cString(cfg.wheelName[slot]); } }
    public int firmwareVersion() { synchronized (lock) { return fwVersion; } }
    public int gpsMode() { synchronized (lock) { return cfg.gpsMode; } }
    /** GNSS enable flags by u-blox gnssId 0..6 (GPS, SBAS, Galileo, BeiDou, IMES, QZSS, GLONASS). */
    public boolean[] gnssEnabled() { synchronized (lock) { return cfg.gnss.clone(); } }
    public long tracesSent() { synchronized (lock) { return tracesSent; } }
    /** Signed sample values of the last trace sent (before the offset-binary coding). */
    public int[] lastTraceSamples() { synchronized (lock) { return lastSamples.clone(); } }

    // ------------------------------------------------------------------ threads

    private void receiveLoop() {
        byte[] buf = new byte[4096];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                break;
            }
            if (p.getPort() == PORT && p.getAddress().equals(bindAddr)) continue; // our own packet
            byte[] d = Arrays.copyOf(p.getData(), p.getLength());
            try {
                synchronized (lock) {
                    if (offlineUntilMs != 0) continue;
                    handle(d, p.getAddress());
                }
            } catch (RuntimeException e) {
                log("error handling a packet: " + e);
            }
        }
    }

    private void streamLoop() {
        while (running) {
            synchronized (lock) {
                if (running) tick(now());
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void handle(byte[] d, InetAddress from) {
        if (d.length >= 8 && d[0] == (byte) 0xA1 && d[1] == 0x72) {
            handleNew(d, from);
        } else if (d.length >= 22 && d[0] == 0x55 && d[1] == 0x55 && d[2] == 0x55 && d[3] == 1) {
            int cmd = (short) u16(d, 16);
            if (cmd == 0x27) legacyUploadChunk(d);
            else handleLegacy(d, from, cmd);
        }
    }

    // ------------------------------------------------------------------ legacy commands

    private void handleLegacy(byte[] d, InetAddress from, int cmd) {
        int pk = u16(d, 12);
        int[] a = new int[8];
        for (int i = 0; i < a.length && 22 + 4 * i + 4 <= d.length; i++) a[i] = i32(d, 22 + 4 * i);
        Cfg c = cfg;
        if (cmd != 109 && cmd != -1 && cmd != 177 && cmd != 9) rollUntilMs = 0; // calibration walk ends
        int r = 0;                        // result code of setting commands: 0 ok, 1 refused
        switch (cmd) {
            case -1:
                answer(from, pk, cmd, PORT, holder != null ? 1 : 0, ipInt(holder), ipInt(from), measuring ? 1 : 0);
                return;
            case -2:
                if (holder == null || holder.equals(from) || a[0] == 111) {
                    holder = from; dest = from;
                } else r = 1;
                break;
            case 61:
                answer(from, pk, cmd, fwVersion, c.serial, fpgaVersion, c.prodLine, c.aId, c.model,
                        c.hw[0], c.hw[1], c.hw[2], c.hw[3], c.fpgaId, c.sdc, c.boardRev);
                return;
            case 125:
                if (a[0] == 100) {
                    answer(from, pk, cmd, c.extChn, c.intChn, c.meaSmp, c.ethSmp, c.runs, c.stacks, c.autoStacks,
                            c.mode4x, c.delayAdj, c.repRate, c.adcHz, c.tSource, c.tIntWheel, c.tIntTime,
                            7 /* model: wheel, time and manual triggers */, c.meaMode, c.perm);
                } else if (a[0] == 0 || a[0] == 1) {
                    int k = a[0];
                    answer(from, pk, cmd, c.antFreq[k], c.antSep[k], c.clip[k], c.zeroLev[k], c.sigPos[k]);
                } else answer(from, pk, cmd, -1);
                return;
            case 193:
                answer(from, pk, cmd, c.curWheel);
                return;
            case 194: {
                int s = a[0] & 7;
                byte[] body = new byte[24];
                p32(body, 0, Float.floatToIntBits(c.wheelCal[s]));
                System.arraycopy(c.wheelName[s], 0, body, 4, 20);
                answerBytes(from, pk, cmd, body);
                return;
            }
            case 196:
                answer(from, pk, cmd, c.intGps, c.extGps, c.wifiUart, c.gpsMode, c.autoNeg, c.wifiOn);
                return;
            case 177:
                answer(from, pk, cmd, (int) battery);
                return;
            case 109:
                answer(from, pk, cmd, (int) Math.round(wheel));
                return;
            case 33:
                answer(from, pk, cmd, c.adcPhase, ADC_PHASE_STEP);
                return;
            case 1:
                if (a[0] > 0) c.meaSmp = Math.min(a[0], 4096);
                if (a[1] > 0) { if (a[1] <= MAX_SAMPLES) c.ethSmp = a[1]; else r = 1; }
                break;
            case 2: if (a[0] >= 1) c.stacks = a[0]; else r = 1; break;
            case 3: c.sigPos[0] = a[0]; c.sigPos[1] = a[1]; break;
            case 5: if (a[0] == T_TIME || a[0] == T_WHEEL || a[0] == T_MANUAL) c.tSource = a[0]; else r = 1; break;
            case 6:
                if (a[0] >= 1) c.tIntWheel = a[0]; else r = 1;
                if (a[1] >= 1) c.tIntTime = a[1]; else r = 1;
                break;
            case 8: c.mDir = a[0] < 0 ? -1 : 1; break;
            case 9:                                  // set the wheel counter; idle: a calibration walk
                wheel = lastTrigWheel = a[0];
                if (!measuring) rollUntilMs = now() + (long) (CALIBRATION_WALK_M / WALK_M_PER_S * 1000);
                break;
            case 11: timePosMs = a[0]; nextDueMs = now() + effectiveIntervalMs(); break;
            case 12: answer(from, pk, cmd, 0); startMeasuring(from); return;
            case 13: measuring = false; halted = false; break;
            case 15: answer(from, pk, cmd, 0); manualTrigger(from, a[0], a[1], a[2]); return;
            case 22: halted = false; nextDueMs = now() + effectiveIntervalMs(); break;
            case 23: halted = true; break;
            case 30: c.adcPhase = a[0]; break;
            case 40: c.autoStacks = a[0] != 0 ? 1 : 0; break;
            case 43:
                switch (a[0]) {
                    case 1: c.serial = a[1]; break;
                    case 2: c.prodLine = a[1]; break;
                    case 3: c.aId = a[1]; c.antFreq[0] = a[3]; c.antFreq[1] = a[4]; break;
                    case 120: c.perm = a[1] & 3; c.intChn &= c.perm; break;
                    default: r = 1;
                }
                if (r == 0) persistFactory();
                break;
            case 50: c.mode4x = a[0] != 0 ? 1 : 0; break;
            case 65: c.adcPattern = a[0]; break;
            case 81: c.adcPower = a[2] != 0 ? 1 : 0; break;
            case 90: c.antSep[0] = a[0]; c.antSep[1] = a[1]; break;
            case 91: c.zeroLev[0] = a[0]; c.zeroLev[1] = a[1]; break;
            case 93:
                if (a[0] >= 0 && a[0] < 8) { c.curWheel = a[0]; saved.curWheel = a[0]; } else r = 1;
                break;
            case 94: {
                int s = a[0];
                if (s < 0 || s >= 8) { r = 1; break; }
                c.wheelCal[s] = Float.intBitsToFloat(a[1]);
                for (int i = 0; i < 5; i++) p32(c.wheelName[s], 4 * i, a[2 + i]);
                saved.wheelCal[s] = c.wheelCal[s];
                saved.wheelName[s] = c.wheelName[s].clone();
                break;
            }
            case 96:
                if (a[0] == 10) c.gpsMode = a[1];
                else if (a[0] == 1) c.intGps = a[2];
                else if (a[0] == 2) c.extGps = a[2];
                else r = 1;
                break;
            case 100: if (a[1] == 16 || a[1] == 32) c.meaMode = a[1]; else r = 1; break;
            case 104: if (a[0] >= 1) c.runs = a[0]; else r = 1; break;
            case 110: c.intChn = a[0] & c.perm; if (c.intChn != (a[0] & 3)) r = 1; break;
            case 124:
                if (a[0] == 1) saved.gpsFrom(c);
                else { Cfg n = c.copy(); n.gpsFrom(saved); n.gnss = saved.gnss.clone(); n.sbas = saved.sbas.clone(); saved = n; }
                break;
            case 144: c.delayAdj = a[0]; break;
            case 212: resend(from, pk, cmd, a[0]); return;
            default:
                log("unknown command " + cmd + " par0 " + (short) u16(d, 18));
                answer(from, pk, cmd);
                return;
        }
        log("cmd " + cmd + " " + Arrays.toString(Arrays.copyOf(a, 4)) + (r != 0 ? " refused" : ""));
        answer(from, pk, cmd, r);
    }

    private void persistFactory() {
        saved.serial = cfg.serial; saved.prodLine = cfg.prodLine; saved.aId = cfg.aId;
        saved.antFreq = cfg.antFreq.clone(); saved.perm = cfg.perm;
    }

    // ------------------------------------------------------------------ measuring

    private void startMeasuring(InetAddress from) {
        long now = now();
        measuring = true; halted = false; dest = from; rollUntilMs = 0;
        blockNo = 1; traceNo[0] = traceNo[1] = 0;
        wheel = lastTrigWheel = 0; timePosMs = 0; manualX = 0;
        nextDueMs = now + effectiveIntervalMs();
        nextStatusMs = nextGgaMs = now;
        log("start: source " + (char) cfg.tSource + ", channels " + cfg.intChn + ", " + cfg.ethSmp
                + " samples, " + cfg.meaMode + " bit");
    }

    /** Shortest time between triggers the unit can make. model: stacks sweeps of meaSmp/runs pulses. */
    private double minIntervalMs() {
        double sweeps = Math.max(1.0, (double) cfg.meaSmp / Math.max(1, cfg.runs));
        double rate = cfg.repRate / (cfg.stacks * sweeps);
        return Math.max(1.0, 1000.0 / rate);
    }

    private long effectiveIntervalMs() {
        return (long) Math.ceil(Math.max(cfg.tIntTime, minIntervalMs()));
    }

    private double ticksPerMetre() {
        float cal = cfg.wheelCal[cfg.curWheel & 7];
        return cal > 0 ? cal : 1000.0;
    }

    private void tick(long now) {
        double dt = Math.max(0, now - lastTickMs);
        lastTickMs = now;
        if (offlineUntilMs != 0) {
            if (now >= offlineUntilMs) finishReboot();
            return;
        }
        boolean active = measuring && !halted;
        battery = Math.max(13500, battery - dt / (active ? 10_000.0 : 60_000.0));
        temperature += (((active ? 41.0 : 27.0) - temperature) * dt / 600_000.0);
        if (rollUntilMs != 0) {                        // calibration walk
            long until = Math.min(now, rollUntilMs);
            wheel += ticksPerMetre() * WALK_M_PER_S * Math.max(0, until - (now - (long) dt)) / 1000.0;
            if (now >= rollUntilMs) rollUntilMs = 0;
        }
        if (active) {
            timePosMs += dt;
            int burst = 0;
            if (cfg.tSource == T_TIME) {
                long iv = effectiveIntervalMs();
                if (now - nextDueMs > 1000) nextDueMs = now;        // fell far behind: no backlog
                while (now >= nextDueMs && burst++ < 20) {
                    trigTimeMs = timePosMs - (now - nextDueMs);     // the trigger's own time
                    trigger(trigTimeMs / 1000.0 * WALK_M_PER_S);
                    nextDueMs += iv;
                }
                trigTimeMs = Double.NaN;
            } else if (cfg.tSource == T_WHEEL) {
                wheel += cfg.mDir * ticksPerMetre() * WALK_M_PER_S * dt / 1000.0;
                while (Math.abs(wheel - lastTrigWheel) >= cfg.tIntWheel && burst++ < 20) {
                    lastTrigWheel += Math.signum(wheel - lastTrigWheel) * cfg.tIntWheel;
                    trigWheel = lastTrigWheel;
                    trigger(Math.abs(lastTrigWheel) / ticksPerMetre());
                    trigWheel = Double.NaN;
                }
                if (Math.abs(wheel - lastTrigWheel) >= cfg.tIntWheel) lastTrigWheel = wheel; // too fast
            }
        }
        if (dest != null && now >= nextStatusMs) {
            sendStatus();
            nextStatusMs = now + (measuring ? 200 : 1000);
        }
        if (dest != null && cfg.gpsMode != 0 && now >= nextGgaMs) {
            sendGga(now);
            nextGgaMs = now + (active ? 200 : 1000);
        }
    }

    private double antennaX() {
        if (cfg.tSource == T_WHEEL) return Math.abs(wheel) / ticksPerMetre();
        if (cfg.tSource == T_MANUAL) return manualX;
        return timePosMs / 1000.0 * WALK_M_PER_S;
    }

    private void trigger(double x) {
        for (int ch = 0; ch < 2; ch++) {
            if ((cfg.intChn & (1 << ch)) == 0) continue;
            sendTrace(ch, ++traceNo[ch], x, cfg.stacks);
        }
    }

    /** Command 15: par (channel choice: 0 first, 1 second, 2 both; trace number; stacks). */
    private void manualTrigger(InetAddress from, int chSel, int trNo, int stacks) {
        dest = from;
        if (trNo <= 1) { blockNo = 1; traceNo[0] = traceNo[1] = 0; }
        manualX = Math.max(0, trNo - 1) * 0.1;     // model: 10 cm between manual traces
        int mask = chSel == 0 ? 1 : chSel == 1 ? 2 : 3;
        for (int ch = 0; ch < 2; ch++) {
            if ((mask & cfg.perm & (1 << ch)) == 0) continue;
            traceNo[ch] = Math.max(1, trNo);
            sendTrace(ch, traceNo[ch], manualX, Math.max(1, stacks));
        }
    }

    private void sendTrace(int ch, int trNo, double x, int stacks) {
        if (dest == null) return;
        int n = cfg.ethSmp, bps = cfg.meaMode == 32 ? 4 : 2;
        int[] s = traceSamples(ch, x, stacks);
        byte[] body = new byte[TRACE_HEADER + n * bps];
        p32(body, 0, (int) Math.round(Double.isNaN(trigTimeMs) ? timePosMs : trigTimeMs));
        p32(body, 4, (int) Math.round(Double.isNaN(trigWheel) ? wheel : trigWheel));
        if (cfg.gpsMode != 0 && satellites() > 0) {
            // Time pulse as the receiver gives it: week and time of week of the next pulse, on UTC
            // (no leap seconds), and the ticks since the last pulse.
            long utc = now() - 315_964_800_000L;
            p32(body, 8, (int) (utc / 604_800_000L));
            p32(body, 12, (int) ((utc % 604_800_000L / 1000 + 1) * 1000));
            p32(body, 16, (int) (utc % 1000) * 1000);
            p32(body, 20, 1_000_000);
        }
        for (int i = 0; i < n; i++) {
            if (bps == 2) p16(body, TRACE_HEADER + 2 * i, s[i] + 32768);
            else p32(body, TRACE_HEADER + 4 * i, s[i] ^ 0x80000000);
        }
        int frames = (body.length + BLOCK - 1) / BLOCK;
        Stored st = new Stored(ch, trNo, blockNo, frames, stacks, body);
        blockNo += frames;
        stored[storedNext] = st;
        storedNext = (storedNext + 1) % STORED_TRACES;
        sendFrames(st);
        tracesSent++;
        lastTraceNo = trNo;
        lastSamples = s;
    }

    private void sendFrames(Stored st) {
        for (int k = 1; k <= st.frames; k++) {
            byte[] f = header(FRAME, 2, st.channel);
            int off = (k - 1) * BLOCK;
            System.arraycopy(st.body, off, f, 22, Math.min(BLOCK, st.body.length - off));
            p32(f, 518, st.firstBlock + k - 1);
            f[522] = (byte) st.channel;
            f[523] = 2;
            p32(f, 524, st.traceNo);
            p16(f, 528, st.stacks);
            p16(f, 530, k);
            send(f, dest);
        }
    }

    /**
     * One trace from the settings. model: time step 1/(ADC clock * runs) (runs divided by 2, or 4
     * in 4x mode, on the second channel, as the app computes it); time zero at sigPos percent of
     * the trace; an air and a ground direct wave over the antenna separation; a point target every
     * TARGET_SPACING metres at TARGET_DEPTH giving a hyperbola with SOIL_V; Ricker wavelets at the
     * antenna frequency; noise falling with sqrt(stacks); amplitude scaled by the HV DAC voltage;
     * samples before clip and past the internal sample count are flat; ADC pattern != 0 gives a
     * ramp and ADC power off gives a flat trace.
     */
    private int[] traceSamples(int ch, double x, int stacks) {
        Cfg c = cfg;
        int n = c.ethSmp;
        int[] out = new int[n];
        double scale = c.meaMode == 32 ? 65536.0 : 1.0;
        if (c.adcPower == 0) return out;
        if (c.adcPattern != 0) {
            for (int i = 0; i < n; i++) out[i] = (int) ((((i * c.adcPattern) & 0xFFF) * 16 - 32768) * scale);
            return out;
        }
        int runs = ch == 0 ? c.runs : c.runs / (2 + 2 * c.mode4x);
        double dtNs = 1000.0 / (c.adcHz / 1e6 * Math.max(1, runs));
        double t0 = c.sigPos[ch] * n / 100.0 * dtNs;
        double f = c.antFreq[ch] / 1000.0;                       // GHz
        double sep = c.antSep[ch] / 1000.0;                      // m
        double xt = Math.floor(x / TARGET_SPACING) * TARGET_SPACING + TARGET_SPACING / 2;
        double dx = x - xt, dd = TARGET_DEPTH;
        double r1 = Math.hypot(dd, dx - sep / 2), r2 = Math.hypot(dd, dx + sep / 2);
        double tAir = sep / 0.2998, tGround = sep / SOIL_V, tTarget = (r1 + r2) / SOIL_V;
        double gain = dacVolts(4) / 165.0;
        double targetAmp = 9000 * dd / Math.max(r1, r2) * Math.exp(-0.08 * tTarget);
        double noise = 120.0 / Math.sqrt(Math.max(1, stacks));
        for (int i = 0; i < n; i++) {
            double v = 0;
            if (i >= c.clip[ch] && i < c.meaSmp) {
                double t = i * dtNs - t0;
                if (f > 0) {
                    v = 20000 * ricker(t - tAir, f) + 5000 * ricker(t - tGround, f)
                            - targetAmp * ricker(t - tTarget, f);
                    v = v * gain + 300 * Math.exp(-Math.max(0, t) * f / 8);   // slow wow after the pulse
                }
                v += rng.nextGaussian() * noise;
            }
            v = Math.max(-32768, Math.min(32767, v));
            out[i] = (int) Math.round(v * scale);          // 32 bit: value*65536 still fits an int
        }
        return out;
    }

    private static double ricker(double t, double fGHz) {
        double a = Math.PI * fGHz * t;
        a *= a;
        return (1 - 2 * a) * Math.exp(-a);
    }

    /** Command 212: answer (code, trace number, channel, first block, frames), then the trace. */
    private void resend(InetAddress from, int pk, int cmd, int block) {
        if (cfg.usd == 0) { answer(from, pk, cmd, 2, 0, 0, 0, 0); return; }   // card disabled
        Stored hit = null;
        for (Stored s : stored) {
            if (s == null) continue;
            if (block >= s.firstBlock && block < s.firstBlock + s.frames) { hit = s; break; }
            if (s.firstBlock > block && (hit == null || s.firstBlock < hit.firstBlock)) hit = s;
        }
        if (hit == null) { answer(from, pk, cmd, 1, 0, 0, 0, 0); return; }
        answer(from, pk, cmd, 0, hit.traceNo, hit.channel, hit.firstBlock, hit.frames);
        InetAddress keep = dest;
        dest = from;
        sendFrames(hit);
        dest = keep;
    }

    private void sendStatus() {
        byte[] s = header(64, 4, 0);
        int diff = (int) Math.round(temperature - 25.0);
        int runs = Math.max(1, cfg.runs);
        p32(s, 22, ++statusCount);
        p32(s, 26, (int) battery);
        p32(s, 30, (int) Math.round(wheel));
        p32(s, 34, (int) timePosMs);
        s[40] = (byte) (cfg.tSource == T_WHEEL ? 1 : 0);
        s[41] = (byte) Math.round(temperature);
        p32(s, 42, 25);
        p32(s, 46, (int) ((cfg.delayAdj + 2L * diff) * 131072L / runs / 625));
        p32(s, 50, diff);
        p32(s, 54, (int) Math.round((temperature + 6.0) * 128 / runs));
        send(s, dest);
    }

    // ------------------------------------------------------------------ GNSS

    private int satellites() {
        int n = 0;
        for (int i = 0; i < 7; i++) if (cfg.gnss[i]) n += GNSS_SATS[i];
        return Math.min(n, 24);
    }

    /** NMEA GGA of the unit's position: model: walking east from LAT0/LON0 with the antenna. */
    static String gga(long utcMs, double lat, double lon, double alt, int sats, boolean multi) {
        long s = utcMs % 86_400_000L;
        String time = String.format(Locale.ROOT, "%02d%02d%02d.%02d", s / 3_600_000, s / 60_000 % 60, s / 1000 % 60, s % 1000 / 10);
        StringBuilder b = new StringBuilder(multi ? "GNGGA," : "GPGGA,").append(time).append(',');
        if (sats >= 4) {
            double la = Math.abs(lat), lo = Math.abs(lon);
            b.append(String.format(Locale.ROOT, "%02d%08.5f,%c,%03d%08.5f,%c,1,%02d,%.1f,%.1f,M,41.3,M,,",
                    (int) la, (la - (int) la) * 60, lat < 0 ? 'S' : 'N', (int) lo, (lo - (int) lo) * 60,
                    lon < 0 ? 'W' : 'E', sats, 0.5 + 6.0 / sats, alt));
        } else {
            b.append(",,,,0,").append(String.format(Locale.ROOT, "%02d", sats)).append(",99.9,,M,,M,,");
        }
        int cs = 0;
        for (int i = 0; i < b.length(); i++) cs ^= b.charAt(i);
        return "$" + b + String.format(Locale.ROOT, "*%02X\r\n", cs);
    }

    private void sendGga(long now) {
        double x = antennaX();
        double lon = LON0 + x / (111_320.0 * Math.cos(Math.toRadians(LAT0)));
        int majors = (cfg.gnss[0] ? 1 : 0) + (cfg.gnss[2] ? 1 : 0) + (cfg.gnss[3] ? 1 : 0) + (cfg.gnss[6] ? 1 : 0);
        String text = gga(now, LAT0, lon, ALT0 + 0.05 * Math.sin(x), satellites(), majors > 1);
        byte[] f = header(FRAME, 2, 0);
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, f, 22, Math.min(t.length, 100));
        f[523] = (byte) (cfg.gpsMode == 1 ? 0x84 : 0x85);
        p32(f, 524, lastTraceNo);
        send(f, dest);
    }

    // ------------------------------------------------------------------ new protocol

    private void handleNew(byte[] d, InetAddress from) {
        int len = u16(d, 6);
        if (d.length < 8 + len) { newError(from, 0x09); return; }      // packet missing / short
        int[] ck = fletcher(d, 4, 8 + len);
        if ((byte) ck[0] != d[2] || (byte) ck[1] != d[3]) { newError(from, 0x03); return; }
        int g = d[4] & 0xFF, id = d[5] & 0xFF;
        byte[] p = Arrays.copyOfRange(d, 8, 8 + len);
        Cfg c = cfg;
        switch (g << 8 | id) {
            case 0x5009:                                   // delay slope: int to set, empty to read
                if (p.length >= 4) c.delaySlope = i32(p, 0);
                newReply(from, g, id, ints(c.delaySlope));
                return;
            case 0x1002:                                   // samples
                newReply(from, g, id, ints(c.ethSmp));
                return;
            case 0xAA40: {                                 // DAC: {ch} reads, {ch, hi, lo} sets
                int ch = p.length >= 4 ? i32(p, 0) : -1;
                if (ch != 1 && ch != 2 && ch != 4) { newError(from, 0x06); return; }
                if (p.length >= 12) {
                    int code = (i32(p, 4) & 0xFF) << 8 | (i32(p, 8) & 0xFF);
                    if (code > (ch == 4 ? 6500 : 4500)) { newError(from, 0x07); return; }
                    c.dac[ch] = code;
                }
                newReply(from, g, id, ints(ch, c.dac[ch] >> 8, c.dac[ch] & 0xFF));
                return;
            }
            case 0xAA41: {                                 // ADC read: {ch} 0, 1 bias, 2 HV
                int ch = p.length >= 4 ? i32(p, 0) : -1;
                if (ch < 0 || ch > 2) { newError(from, 0x06); return; }
                double volts = dacVolts(ch == 2 ? 4 : ch + 1) * (1 + rng.nextGaussian() * 0.001);
                int code = (int) Math.round(volts * 32768 / 2.048 / (ch == 2 ? 100 : 10));
                code = Math.max(0, Math.min(0xFFFF, code));
                newReply(from, g, id, ints(ch, code >> 8, code & 0xFF));
                return;
            }
            case 0xAAD2:                                   // micro-SD: empty reads, {0/1} sets
                if (p.length >= 4) c.usd = i32(p, 0) != 0 ? 1 : 0;
                newReply(from, g, id, ints(c.usd));
                return;
            case 0xAAAA: uploadChunk(from, p); return;
            case 0xAABB:
            case 0xAACC:
                if (upload.size() == 0) { newReply(from, g, id, new byte[]{0, 0, 0, 0x09}); return; }
                applyUpgrade(id == 0xBB, upload.toByteArray());    // no answer: the unit reboots
                upload.reset();
                uploadNext = 0;
                return;
            case 0x9101: ubx(from, p); return;
            default:
                log("new protocol: unknown group " + g + " id " + id);
                newError(from, 0x06);
        }
    }

    /** Voltage the DAC code of channel 1, 2 (bias) or 4 (HV) gives. model: the app's own scale. */
    private double dacVolts(int ch) {
        double code = cfg.dac[ch];
        if (ch == 4) return code <= 3000 ? 185 - code * 60 / 3000 : 125 - (code - 3000) * 6 / 3500;
        return code <= 2000 ? 0.17 + code * (13.71 - 0.17) / 2000 : 13.71 + (code - 2000) * (13.88 - 13.71) / 2500;
    }

    /** 0xAA/0xAA payload: packet number, then up to 508 bytes. Answer: number, 3 bytes, code. */
    private void uploadChunk(InetAddress from, byte[] p) {
        if (p.length < 4) { newError(from, 0x06); return; }
        int num = i32(p, 0);
        int code;
        if (num == 0) { upload.reset(); uploadNext = 0; }
        if (num == uploadNext && upload.size() + p.length - 4 <= MAX_UPLOAD) {
            upload.write(p, 4, p.length - 4);
            uploadNext++;
            code = 0x01;
        } else if (num == uploadNext - 1) {
            code = 0x01;                                   // a repeat: acknowledged, not stored twice
        } else {
            code = 0x09;                                   // a gap: start again from packet 0
            upload.reset();
            uploadNext = 0;
        }
        byte[] r = new byte[8];
        p32(r, 0, num);
        r[4] = (byte) (uploadNext >> 16); r[5] = (byte) (uploadNext >> 8); r[6] = (byte) uploadNext;
        r[7] = (byte) code;
        newReply(from, 0xAA, 0xAA, r);
    }

    /** Old-protocol firmware frames: cmd 0x27, chunk number at 14 (bit 15: last), size at 22. */
    private void legacyUploadChunk(byte[] d) {
        if (d.length < 26) return;
        int num = u16(d, 14), type = u16(d, 18), size = i32(d, 22);
        boolean last = (num & 0x8000) != 0;
        num &= 0x7FFF;
        if (num == 1) { legacyUpload.reset(); legacyNext = 1; legacyOk = true; }
        if (!legacyOk || num != legacyNext || size < 0 || 26 + size > d.length
                || legacyUpload.size() + size > MAX_UPLOAD) { legacyOk = false; return; }
        legacyUpload.write(d, 26, size);
        legacyNext++;
        if (last) {
            legacyOk = false;
            applyUpgrade(type != 2, legacyUpload.toByteArray());   // model: .bin is the FPGA image
            legacyUpload.reset();
        }
    }

    private void applyUpgrade(boolean firmware, byte[] image) {
        CRC32 crc = new CRC32();
        crc.update(image);
        if (firmware) fwVersion = bumpVersion(fwVersion);
        else fpgaVersion = bumpVersion(fpgaVersion);
        log(String.format("%s image of %d bytes (crc %08x) written; now %08x / %08x; rebooting",
                firmware ? "firmware" : "FPGA", image.length, crc.getValue(), fwVersion, fpgaVersion));
        measuring = false; halted = false; rollUntilMs = 0;
        holder = null; dest = null;
        offlineUntilMs = now() + REBOOT_MS;
    }

    private void finishReboot() {
        offlineUntilMs = 0;
        cfg = saved.copy();
        wheel = lastTrigWheel = timePosMs = 0;
        log("back up after reboot");
    }

    /** The low three hex digits hold a decimal release number (the app reads them so). */
    static int bumpVersion(int v) {
        int d2 = v >> 8 & 0xF, d1 = v >> 4 & 0xF, d0 = v & 0xF;
        if (d2 > 9 || d1 > 9 || d0 > 9) return v + 1;
        int n = (d2 * 100 + d1 * 10 + d0 + 1) % 1000;
        return (v & ~0xFFF) | (n / 100) << 8 | (n / 10 % 10) << 4 | (n % 10);
    }

    // ------------------------------------------------------------------ UBX (internal GNSS receiver)

    private void ubx(InetAddress from, byte[] u) {
        if (u.length < 8 || u[0] != (byte) 0xB5 || u[1] != 0x62) { newError(from, 0x06); return; }
        int cls = u[2] & 0xFF, id = u[3] & 0xFF, len = (u[4] & 0xFF) | (u[5] & 0xFF) << 8;
        if (u.length < 8 + len) { newError(from, 0x09); return; }
        int[] ck = fletcher(u, 2, 6 + len);
        if ((byte) ck[0] != u[6 + len] || (byte) ck[1] != u[7 + len]) { newError(from, 0x03); return; }
        if (cls != 0x06) return;                         // only CFG is answered
        byte[] p = Arrays.copyOfRange(u, 6, 6 + len);
        Cfg c = cfg;
        boolean ok = true;
        if (id == 0x3E) {                                // CFG-GNSS
            if (len == 0) {
                byte[] r = new byte[4 + 8 * 7];
                r[0] = 0; r[1] = 32; r[2] = 32; r[3] = 7;
                for (int i = 0; i < 7; i++) {
                    int o = 4 + 8 * i;
                    r[o] = (byte) i; r[o + 1] = (byte) GNSS_RES[i]; r[o + 2] = (byte) GNSS_MAX[i];
                    r[o + 4] = (byte) (c.gnss[i] ? 1 : 0); r[o + 6] = 1; r[o + 7] = 1;
                }
                newReply(from, 0x91, 0x01, ubxFrame(0x06, 0x3E, r));
            } else {
                int blocks = len >= 4 ? p[3] & 0xFF : -1;
                boolean[] next = c.gnss.clone();
                ok = blocks >= 0 && len >= 4 + 8 * blocks;
                for (int b = 0; ok && b < blocks; b++) {
                    int gid = p[4 + 8 * b] & 0xFF;
                    if (gid < 7) next[gid] = (p[8 + 8 * b] & 1) != 0;
                }
                int majors = (next[0] ? 1 : 0) + (next[2] ? 1 : 0) + (next[3] ? 1 : 0) + (next[6] ? 1 : 0);
                ok &= majors >= 1 && majors <= 3;        // model: one to three major systems
                if (ok) c.gnss = next;
            }
        } else if (id == 0x16) {                         // CFG-SBAS
            if (len == 0) newReply(from, 0x91, 0x01, ubxFrame(0x06, 0x16, c.sbas.clone()));
            else if (len == 8) c.sbas = p;
            else ok = false;
        } else if (id == 0x09) {                         // CFG-CFG: keep the receiver config
            saved.gnss = c.gnss.clone();
            saved.sbas = c.sbas.clone();
        }
        log("UBX CFG 0x" + Integer.toHexString(id) + (len == 0 ? " poll" : " set") + (ok ? "" : " refused"));
        newReply(from, 0x91, 0x01, ubxFrame(0x05, ok ? 0x01 : 0x00, new byte[]{0x06, (byte) id}));
    }

    private static byte[] ubxFrame(int cls, int id, byte[] p) {
        byte[] u = new byte[8 + p.length];
        u[0] = (byte) 0xB5; u[1] = 0x62; u[2] = (byte) cls; u[3] = (byte) id;
        u[4] = (byte) p.length; u[5] = (byte) (p.length >> 8);
        System.arraycopy(p, 0, u, 6, p.length);
        int[] ck = fletcher(u, 2, 6 + p.length);
        u[6 + p.length] = (byte) ck[0];
        u[7 + p.length] = (byte) ck[1];
        return u;
    }

    // ------------------------------------------------------------------ packet building

    private byte[] header(int size, int type, int channel) {
        byte[] b = new byte[size];
        b[0] = b[1] = b[2] = 0x55;
        b[3] = 2;
        b[7] = 2;
        System.arraycopy(bindAddr.getAddress(), 0, b, 8, Math.min(4, bindAddr.getAddress().length));
        p16(b, 12, ++outSeq);
        b[16] = (byte) type;
        b[17] = (byte) channel;
        return b;
    }

    private void answer(InetAddress to, int pk, int cmd, int... vals) {
        answerBytes(to, pk, cmd, ints(vals));
    }

    private void answerBytes(InetAddress to, int pk, int cmd, byte[] body) {
        byte[] b = header(200, 1, 0);
        p16(b, 18, pk);
        p16(b, 20, cmd);
        System.arraycopy(body, 0, b, 22, Math.min(body.length, 178));
        send(b, to);
    }

    private void newReply(InetAddress to, int group, int id, byte[] payload) {
        byte[] b = new byte[8 + payload.length];
        b[0] = (byte) 0xA1; b[1] = 0x72; b[4] = (byte) group; b[5] = (byte) id;
        p16(b, 6, payload.length);
        System.arraycopy(payload, 0, b, 8, payload.length);
        int[] ck = fletcher(b, 4, b.length);
        b[2] = (byte) ck[0];
        b[3] = (byte) ck[1];
        send(b, to);
    }

    private void newError(InetAddress to, int code) {
        newReply(to, 0x00, code, new byte[0]);
    }

    private void send(byte[] b, InetAddress to) {
        if (to == null) return;
        try {
            sock.send(new DatagramPacket(b, b.length, to, PORT));
        } catch (IOException e) {
            if (running) log("send to " + to.getHostAddress() + " failed: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ small helpers

    static int[] fletcher(byte[] b, int from, int to) {
        int a = 0, c = 0;
        for (int i = from; i < to; i++) {
            a = (a + (b[i] & 0xFF)) & 0xFF;
            c = (c + a) & 0xFF;
        }
        return new int[]{a, c};
    }

    private static byte[] ints(int... v) {
        byte[] b = new byte[4 * v.length];
        for (int i = 0; i < v.length; i++) p32(b, 4 * i, v[i]);
        return b;
    }

    private static int ipInt(InetAddress a) {
        if (a == null || a.getAddress().length != 4) return 0;
        return i32(a.getAddress(), 0);
    }

    private static String cString(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n, StandardCharsets.ISO_8859_1);
    }

    static int u16(byte[] b, int o) { return (b[o] & 0xFF) << 8 | (b[o + 1] & 0xFF); }
    static int i32(byte[] b, int o) { return (b[o] & 0xFF) << 24 | (b[o + 1] & 0xFF) << 16 | (b[o + 2] & 0xFF) << 8 | (b[o + 3] & 0xFF); }
    static void p16(byte[] b, int o, int v) { b[o] = (byte) (v >> 8); b[o + 1] = (byte) v; }
    static void p32(byte[] b, int o, int v) { b[o] = (byte) (v >> 24); b[o + 1] = (byte) (v >> 16); b[o + 2] = (byte) (v >> 8); b[o + 3] = (byte) v; }

    /**
     * The unit's own clock, the wall time. Read through java.time, which Robolectric leaves alone
     * when the unit runs inside a test (it fakes System.currentTimeMillis in the classes it loads).
     */
    private static long now() {
        return java.time.Instant.now().toEpochMilli();
    }

    private void log(String s) {
        if (verbose) System.err.println("[radar-unit] " + s);
    }

    // ------------------------------------------------------------------ command line

    public static void main(String[] args) throws Exception {
        String bind = null, other = null;
        boolean quiet = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--other-controller") && i + 1 < args.length) other = args[++i];
            else if (args[i].equals("--quiet")) quiet = true;
            else if (!args[i].startsWith("--") && bind == null) bind = args[i];
            else {
                System.err.println("usage: java standin.RadarUnit <bind address, e.g. 127.0.0.2> "
                        + "[--other-controller <address>] [--quiet]");
                System.exit(2);
            }
        }
        RadarUnit u = new RadarUnit(InetAddress.getByName(bind != null ? bind : "127.0.0.2"));
        u.verbose = !quiet;
        if (other != null) u.setOtherController(InetAddress.getByName(other));
        try {
            u.start();
        } catch (SocketException e) {
            System.err.println("cannot bind: " + e.getMessage());
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(u::stop));
        while (u.running) Thread.sleep(500);
    }
}
