/*
 * Receives UDP datagrams on its own thread and routes each one by its header bytes. Answers in the
 * new command structure go to a ring buffer, older command answers to MainActivity.eth.ans, GPS
 * sentences to the GPS parser, and status packets update the wheel position, battery and
 * temperature fields. Trace frames for a channel are decoded into eBuf until the frame counter
 * reaches blPerTrace. addTraceInfo then filters the samples into the per-channel circular cData
 * buffer and inserts invalid placeholder slots for skipped trace numbers. TracesLock guards the
 * ring indices and missed-trace tables, and PosLock guards the position fields. initBuffers
 * depends on the current sample count and measurement mode, and startServer and stopServer own the
 * receiving thread.
 */
package se.fenronia.vp.ViewPoint;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

import se.fenronia.vp.ViewPoint.newEngine.GameView;

/**
 * <h1>UDP_Server</h1>
 * <p>
 * This class runs separately from the main thread to receive and collect the measurement data.
 */

public class UDP_Server implements Runnable {

    public static final int MIN_TRACE_SIZE = 80;
    public static final int MAX_TRACE_SIZE = 1984;

    /**
     * Header bytes added to the sample bytes when counting blocks per trace; the first frame's
     * samples start 24 bytes later than those of the following frames.
     */
    public static final int TRACE_DATA_SIZE = 24;
    /**
     * Length of each trace array in CCollectedData, so eth_smp must not exceed it; eBuf is twice
     * as long.
     */
    public static final int EDATA_BUF_SIZE = 1984;
    /**
     * Not final: the constructor overwrites it with bufSize, which changes the ring length for
     * every instance.
     */
    public static int CDATA_BUF_SIZE = 3000;
    public static final int ANSWER_HEADER = 22;

    /**
     * Row count of missedTraces per channel; once it is reached, further gaps are still counted in
     * missed but are not recorded.
     */
    public static final int MAX_MISSED_TRACES = 100000;
    public static final Object TracesLock = new Object();
    public static final Object PosLock = new Object();
    /**
     * Per-channel read index of the cData ring; addTraceInfo pushes it forward when the write
     * index cbuf2 catches up with it, so the oldest slot is dropped.
     */
    public int cbuf1[] = new int[2];
    public int cbuf1_f[] = new int[2];
    public int cbuf2[] = new int[2];
    /**
     * Counts every slot written per channel, placeholders included.
     */
    public int tracesCome[] = new int[2];
    /**
     * When measurement mode is off and this is set, addTraceInfo fills the single restoredTrace
     * instead of the ring.
     */
    public volatile boolean restoring = false;
    public boolean halted = false; // to halt receiving wheel position, battery and temperature values
    public CCollectedData restoredTrace = new CCollectedData();
    public CCollectedData[][] cData;
    public CopyOnWriteArrayList<Integer>[] missedTraceArrayList = new CopyOnWriteArrayList[2];
    public int curWheelPos = 0;
    public int curWheelTracePos = 0;
    public int wheelMaxPos = 0;
    public int maxCome = 0;
    public int curTimePos = 0;
    public int battery = 0;
    public int blPerTrace = 0;
    /**
     * Per channel and per gap entry, [0] holds the skipped trace number and [1] the block number
     * that is filled in once the gap can be resolved; it stays 0 otherwise.
     */
    public static int[][][] missedTraces = new int[2][MAX_MISSED_TRACES][2];
    public static int[] mT_counter = new int[2];
    public RingBuffer ringBufferNewCmdStructure;
    public SimpleDateFormat timeStampFormater;
    public String currentTime;
    public String minTime;
    public String maxTime;
    public GPS gps;
    private int gps_wnum;
    private int gps_wtime;
    private int gps_atime;
    private int gps_pulses;
    private boolean gps_tvalid;
    private int first_block;
    private int chnls;
    private int cb;
    private boolean no_more_missed_traces;
    /**
     * Decoded samples of the traces being assembled, written at ebuf2; consecutive traces are
     * appended back to back until ebuf2 reaches EDATA_BUF_SIZE.
     */
    private float eBuf[] = new float[EDATA_BUF_SIZE * 2];

    private volatile boolean Server_aktiv = false;
    private Thread serverThread;

    /** The datagram socket. */
    private volatile DatagramSocket ds = null;

    /**
     * Last trace number given a ring slot, per channel; addTraceInfo advances it one step per slot
     * written.
     */
    private static int prevSTrace[] = new int[2];
    public int currentTrace[] = new int[2];
    /**
     * Last frame number accepted for the trace being assembled per channel; 0 means no partial
     * trace.
     */
    private int prevFrame[] = new int[2];
    /**
     * Ring slot of the last real trace per channel; the -1 set by initBuffers makes the first gap
     * walk start at slot 0.
     */
    private int prevCbuf2[] = new int[2];
    private int prevBlock[] = new int[2];
    private int ebuf2 = 0;
    private int lastBlockSize = 0;
    /**
     * One counter for both channels: it counts placeholder slots since the last real trace and is
     * cleared whenever any channel stores one.
     */
    private int missed = 0;

    public float startAntennaTemperature = 0;
    public float antennaTemperature = 0;
    public float maxAntennaTemperature = 0;
    public float minAntennaTemperature = 0;
    public float calibrationTemperature = 0;
    public float delayValue = 0;
    public float delayTemperatureDiff = 0;
    public float temperatureFpgaDl = 0;

    public boolean measurementDirectionHasBeenSet = false;

    /**
     * Allocates all CDATA_BUF_SIZE slots per channel up front, so the receive thread never
     * allocates trace storage.
     */
    UDP_Server(int bufSize, Context context) {
        int i, j;
        gps = new GPS(context);
        missedTraceArrayList[0] = new CopyOnWriteArrayList<>();
        missedTraceArrayList[1] = new CopyOnWriteArrayList<>();
        timeStampFormater = new SimpleDateFormat("HH:mm:ss");
        // Must precede the cData allocation below, because the ring length is read from this
        // static field.
        CDATA_BUF_SIZE = bufSize;
        cData = new CCollectedData[2][CDATA_BUF_SIZE];
        initBuffers();
        for (i = 0; i < 2; i++)
            for (j = 0; j < CDATA_BUF_SIZE; j++)
                cData[i][j] = new CCollectedData();
    }

    public void initBuffers() {
        synchronized (TracesLock) {
            ebuf2 = 0;
            cbuf1[0] = cbuf1[1] = 0;
            cbuf1_f[0] = cbuf1_f[1] = 0;
            cbuf2[0] = cbuf2[1] = 0;
            currentTrace[0] = currentTrace[1] = 0;
            tracesCome[0] = tracesCome[1] = 0;
            maxCome = 0;
            prevFrame[0] = prevFrame[1] = 0;
            prevSTrace[0] = prevSTrace[1] = 0;
            prevCbuf2[0] = prevCbuf2[1] = -1;
            prevBlock[0] = prevBlock[1] = 1;
            // a block carries up to 496 bytes of trace data
            blPerTrace = (TRACE_DATA_SIZE + ((MainActivity.prmView.mea_mode == 32) ? (MainActivity.prmAnt.eth_smp * 4) : (MainActivity.prmAnt.eth_smp * 2))) / 496;
            // Ceiling division of the trace's byte size into 496-byte blocks, keeping the
            // remainder as the last block's size. Example: eth_smp 512 in 16-bit mode gives 24 +
            // 1024 = 1048 bytes, which is 2 full blocks plus 56, so blPerTrace becomes 3 and
            // lastBlockSize 56. In mode 32 it is 2072 bytes, 4 blocks plus 88, so 5 blocks.
            if ((lastBlockSize = (TRACE_DATA_SIZE + ((MainActivity.prmView.mea_mode == 32) ? (MainActivity.prmAnt.eth_smp * 4) : (MainActivity.prmAnt.eth_smp * 2))) % 496) > 0) {
                blPerTrace += 1;
            }
            missed = 0;
            mT_counter[0] = mT_counter[1] = 0;
            missedTraces[0][0][0] = missedTraces[1][0][0] = 0;
            no_more_missed_traces = false;
        }
        synchronized (PosLock) {
            curWheelPos = 0;
            curTimePos = 0;
            curWheelTracePos = 0;
            wheelMaxPos = 0;
        }
    }


    /**
     * Cached Gaussian weights for runDewowFilterOnTrace, rebuilt whenever gausWindow or gausWidth
     * changes.
     */
    double[] gausArray;
    double gausArraySum = 0.0;
    int gausArrayWidth = 0;

    /**
     * Weight i is exp(-(i-offset)^2 / (2*width^2)), centred on the window middle. Example: window
     * 5 and width 1 give offset 2 and weights about 0.135, 0.607, 1, 0.607, 0.135, with a sum of
     * about 2.484 that later normalises the weighted mean.
     */
    private void calculateGausArray() {
        gausArray = new double[MainActivity.prmView.gausWindow];
        gausArrayWidth = MainActivity.prmView.gausWidth;

        int offset = (MainActivity.prmView.gausWindow - 1) / 2;

        gausArraySum = 0.0;
        for (int i = 0; i < MainActivity.prmView.gausWindow; i++) {
            gausArray[i] = Math.exp((-1) * (i - offset) * (i - offset) / 2.0 / gausArrayWidth / gausArrayWidth);
            gausArraySum += gausArray[i];
        }

    }

    /**
     * Writes eth_smp samples to output, each minus a running background level. That level starts
     * as the plain mean of the first window. For i above offset and below data_size - offset, it
     * is replaced after the sample is written by the weighted mean of the window centred on i, so
     * output[i] uses the level computed at i - 1. The last level computed is reused for the tail
     * samples.
     */
    private void runDewowFilterOnTrace(float[] input, int start, float[] output) {
        int data_size = MainActivity.prmAnt.eth_smp;
        double gausMean = 0;

        // Rebuilds the weights lazily, so a parameter change takes effect on the next trace
        // without a restart.
        if (gausArray == null || gausArray.length != MainActivity.prmView.gausWindow
                || gausArrayWidth != MainActivity.prmView.gausWidth) {
            calculateGausArray();
        }

        int offset = (MainActivity.prmView.gausWindow - 1) / 2;

        for (int i = 0; i < MainActivity.prmView.gausWindow; i++) {
            gausMean += (input[start + i]);
        }
        gausMean = gausMean / MainActivity.prmView.gausWindow;

        for (int i = 0; i < data_size; i++) {
            output[i] = (float) (input[start + i] - gausMean);
            // The upper bound keeps input reads within start + data_size - 1 for an odd window,
            // since the window spans i - offset to i + offset.
            if (i > offset && i < data_size - offset) {
                double tmpGausMean = 0.0;
                for (int j = 0; j < MainActivity.prmView.gausWindow; j++) { // calc within gaus window
                    tmpGausMean += (input[start + i - offset + j] * gausArray[j]);
                }
                gausMean = (tmpGausMean / gausArraySum);
            }
        }
    }

    /**
     * Subtracts a normalised Gaussian-weighted local mean from each sample and builds its weights
     * on every call. At both edges the window runs into mirrored copies of the data, so every
     * output index from 0 to data_size - 1 gets a value; it always returns 0.
     */
    int gausFilter(float[] input, int start, float[] output) {
        int data_size = MainActivity.prmAnt.eth_smp;
        int fft_len = MainActivity.prmView.gausWindow;
        double gauss_width = (double) MainActivity.prmView.gausWidth;
        int offset = (fft_len - 1) / 2;

        double[] gaus_coe;
        double gaus_coe_sum = 0;
        double[] sig;

        int i;
        int k;
        int m;
        double sig_mean;
        gaus_coe = new double[fft_len];

        for (i = 0;i < fft_len;i++) {
            gaus_coe[i] = Math.exp((-1) * (i - offset) * (i - offset) / 2.0 / gauss_width / gauss_width);
            gaus_coe_sum += gaus_coe[i];
        }

        sig = new double[fft_len + offset];

        // Mirror first half a gaus window (flipped)
        for (i = 0;i < offset;i++) {
            // Mirrors without repeating the edge sample. Example: window 5 has offset 2, so sig[0]
            // = input[2], sig[1] = input[1], and sig[2..6] = input[0..4].
            sig[i] = (double)input[start + offset - i];
        }

        for (i = 0;i < fft_len;i++) {
            sig[offset + i] = (double)input[start + i];
        }

        // Beginning of data
        for (i = 0;i < offset;i++) {
            sig_mean = 0;
            for (m = 0;m < fft_len;m++) {
                sig_mean += sig[i + m] * gaus_coe[m];
            }
            // sig[offset + i] is input[i], so each of the first offset outputs is that sample
            // minus the weighted mean of sig[i..i+window-1].
            output[i] = (float)(sig[offset + i] - sig_mean / gaus_coe_sum);
        }

        // Interior samples, where the whole window lies inside the data; output[offset + k] uses
        // the window input[k..k+window-1].
        for (k = 0;k < data_size - offset - offset;k++) {
            sig_mean = 0.0;
            for (m = 0;m < fft_len;m++) {
                sig_mean += (double)input[start + m + k] * gaus_coe[m];
            }
            output[offset + k] = (float)((double)input[start + offset + k] - sig_mean / gaus_coe_sum);
        }

        // Reusing sig: last gaus window of data followed by its mirrored tail
        for (i = 0;i < fft_len;i++) {
            sig[i] = (double)input[start + data_size - fft_len + i];
        }
        for (i = 0;i < offset;i++) {
            // Appends the tail mirrored without the last sample. Example: with n samples and
            // window 5, sig[5] = input[n-2] and sig[6] = input[n-3].
            sig[fft_len + i] = (double)input[start + data_size - offset - i];
        }
        // End of data
        for (i = 0;i < offset;i++) {
            sig_mean = 0;
            for (m = 0;m < fft_len;m++) {
                sig_mean += sig[m + i] * gaus_coe[m];
            }
            // Example: window 5 and i 0 read sig[3], which is input[n-2], and write it to
            // output[n-2] minus the weighted sum of sig[0..4].
            output[data_size - offset + i] = (float)(sig[offset + i + 1] - sig_mean / gaus_coe_sum);
        }

        return 0;
    }

    /**
     * Removes the trace's average. Example: samples 1, 2, 3 have mean 2 and become -1, 0, 1.
     */
    int dcFilter(float[] input, int start, float[] output) {
        float mean = 0;
        int data_size = MainActivity.prmAnt.eth_smp;
        int i;

        for (i = 0; i < data_size; i++)
            mean += input[start + i];

        mean /= data_size;

        for (i = 0; i < data_size; i++)
            output[i] = input[start + i] - mean;

        return 0;
    }

    int copySrcToDst(float[] input, int start, float[] output) {
        for (int i = 0; i < MainActivity.prmAnt.eth_smp; i++) {
            output[i] = input[start + i];
        }
        return 0;
    }


    /**
     * At most one filter runs: gausFilter set selects the dewow filter even if dcFilter is also
     * set; with neither set, the samples are copied unchanged.
     */
    int runFilters(float[] input, int start, float[] output) {
        if (MainActivity.prmView.gausFilter != 0) {
            runDewowFilterOnTrace(input, start, output);
        } else if (MainActivity.prmView.dcFilter != 0) {
            dcFilter(input, start, output);
        } else {
            copySrcToDst(input, start, output);
        }
        return 0;
    }


    /**
     * Steps the stored trace number back by one only when it equals the given number and is
     * positive, so a later addTraceInfo with that number is stored again instead of being treated
     * as already seen.
     */
    public void undoTraces(int chNum, int blockNumber) {
        if(prevSTrace[chNum] > 0 && prevSTrace[chNum] == blockNumber)prevSTrace[chNum]--;
    }


    /**
     * blockNumber receives the trace number and aTime the block number of the trace's first frame;
     * offset is where the trace starts in eBuf. In measurement mode it writes one ring slot per
     * trace number from the stored one up to this one. Otherwise, while restoring, it overwrites
     * restoredTrace.
     */
    int addTraceInfo(int blockNumber, byte chNum, int offset, short stacks, int aTime) {
        synchronized (TracesLock) {
            if (MainActivity.measureMode.get()) {
                int wGCnt = 0;
                // Example: stored number 10 and incoming 13 give invalid slots for 11 and 12, both
                // logged in missedTraces, then a real slot for 13. An incoming number equal to the
                // stored one writes nothing, so duplicates are dropped.
                while (prevSTrace[chNum] != blockNumber) {
                    wGCnt++;
                    // A number below the stored one, such as after a counter restart, is logged
                    // and the loop stops without writing.
                    if (prevSTrace[chNum] > blockNumber) {
                        Log.d("CrashDebug", "Nu skulle vi ha crashat!" +
                                "\nprevSTrace[chNum]: " + prevSTrace[chNum] +
                                "\ntrNum: " + blockNumber + "\nloop: " + wGCnt);
                        break;
                    }
                    prevSTrace[chNum]++;
                    cData[chNum][cbuf2[chNum]].trNum = prevSTrace[chNum];
                    cData[chNum][cbuf2[chNum]].stacks = stacks;
                    if (prevSTrace[chNum] == blockNumber) {
                        cData[chNum][cbuf2[chNum]].gps_week_num = gps_wnum;
                        cData[chNum][cbuf2[chNum]].gps_week_time = gps_wtime;
                        cData[chNum][cbuf2[chNum]].gps_add_ms = (short) gps_atime;
                        cData[chNum][cbuf2[chNum]].gps_tm_valid = gps_tvalid;
                        // Unfiltered samples are kept only in developer mode; the filtered copy is
                        // always stored.
                        if (MainActivity.prmView.developerMode)
                            copySrcToDst(eBuf, offset, cData[chNum][cbuf2[chNum]].rawTrace);
                        runFilters(eBuf, offset, cData[chNum][cbuf2[chNum]].trace);
                        cData[chNum][cbuf2[chNum]].valid = 1;
                        cData[chNum][cbuf2[chNum]].blockNumber = aTime;
                        //add missed traces
                        if (missed > 0) {
                            if (MainActivity.prmAnt.int_chn == 3) chnls = 2;
                            else chnls = 1;
                            // Gap slots get block numbers only when the distance is exactly
                            // (missed + 1) steps. Example: blPerTrace 3, one channel, missed 2,
                            // prevBlock 100 and aTime 109: 109 - 100 = 9, so the two placeholders
                            // get 103 and 106. When int_chn equals 3, the step doubles.
                            if (aTime - prevBlock[chNum] == (missed + 1) * blPerTrace * chnls) {
                                cb = prevCbuf2[chNum];
                                if (++cb >= CDATA_BUF_SIZE) {
                                    cb = 0;
                                }
                                // Walks the slots after the last real trace up to the current one,
                                // which are exactly this gap's placeholders.
                                for (int i = 0; cb != cbuf2[chNum]; i++) {
                                    if (prevBlock[chNum] + blPerTrace * chnls < aTime) {
                                        prevBlock[chNum] += blPerTrace * chnls;
                                    }
                                    cData[chNum][cb].blockNumber = prevBlock[chNum];
                                    if (++cb >= CDATA_BUF_SIZE) {
                                        cb = 0;
                                    }

                                    // Goes back to the missedTraces rows appended for this gap.
                                    // Example: mT_counter 5 after two misses gives rows 3 and 4
                                    // for i = 0 and 1.
                                    int mISaveIndex = mT_counter[chNum] - (missed - i);
                                    if(prevBlock[chNum] == 0){
                                        Log.d("block_debug", "addTraceInfo: ");
                                    }
                                    if (mISaveIndex >= 0 && mISaveIndex < MAX_MISSED_TRACES) {
                                        missedTraces[chNum][mISaveIndex][1] = prevBlock[chNum];
                                    }
                                    Log.d("missed_traces", "traceNumber: " + blockNumber + ", channelNumber: " + chNum + ", blockPerTrace: " + blPerTrace);
                                }
                            }
                        }
                        //end add missed traces
                        prevCbuf2[chNum] = cbuf2[chNum];
                        prevBlock[chNum] = aTime;
                        // Cleared for both channels, so a gap counted on one channel can be reset
                        // by a real trace on the other.
                        missed = 0;
                    } else {
                        cData[chNum][cbuf2[chNum]].valid = 0;
                        cData[chNum][cbuf2[chNum]].blockNumber = 0;
                        // Only trace numbers are recorded here; the block column stays 0 unless a
                        // later gap resolution fills it.
                        if (mT_counter[chNum] < MAX_MISSED_TRACES) {
                            missedTraces[chNum][mT_counter[chNum]][0] = prevSTrace[chNum];
                            Log.d("missed_traces", "(measurement) trace number = " + missedTraces[chNum][mT_counter[chNum]][0] + ", channel number = " + chNum);
                            missedTraces[chNum][mT_counter[chNum]++][1] = 0;
                        }
                        missed++;
                    }
                    // Advances the write index modulo CDATA_BUF_SIZE; with 3000 slots, index 2999
                    // wraps to 0.
                    cbuf2[chNum]++;
                    tracesCome[chNum]++;
                    if (cbuf2[chNum] >= CDATA_BUF_SIZE) cbuf2[chNum] = 0;
                    // Keeps the reader indexes from being lapped: a full ring overwrites its
                    // oldest slot and drops it from the readable range.
                    if (cbuf2[chNum] == cbuf1[chNum]) {
                        cbuf1[chNum]++;
                        if (cbuf1[chNum] >= CDATA_BUF_SIZE) cbuf1[chNum] = 0;
                    }
                    if (cbuf2[chNum] == cbuf1_f[chNum]) {
                        cbuf1_f[chNum]++;
                        if (cbuf1_f[chNum] >= CDATA_BUF_SIZE) cbuf1_f[chNum] = 0;
                    }
                }
            } else if (restoring) {
                restoredTrace.trNum = blockNumber;
                restoredTrace.stacks = stacks;
                if (MainActivity.prmView.developerMode)
                    copySrcToDst(eBuf, offset, restoredTrace.rawTrace);
                runFilters(eBuf, offset, restoredTrace.trace);
                restoredTrace.valid = 1;
                restoredTrace.chNum = chNum;
            }
        }
        // Restarts eBuf once it reaches EDATA_BUF_SIZE; below that, the next trace appends after
        // this one, and its start is found later as ebuf2 - eth_smp.
        if (ebuf2 >= EDATA_BUF_SIZE) ebuf2 = 0;
        return (0);
    }


    /**
     * Reads the frame header at fixed offsets and appends the frame's samples to eBuf. A trace is
     * handed to addTraceInfo when its last frame arrives. Frame 1 also carries the time and wheel
     * positions and GPS fields, so its samples start at byte 46 instead of 22.
     */
    void copyTrace(final ByteBuffer buffer) {
        int blockNumber = buffer.getInt(518);
        byte channelNumber = buffer.get(522);
        int traceNumber = buffer.getInt(524);
        short packetCounterStack = buffer.getShort(528);
        short frameNumber = buffer.getShort(530);
        short endp = MainActivity.prmAnt.eth_smp;

        if (channelNumber < 0 || channelNumber >= currentTrace.length) return;

        // Only the last frame is short. Example: eth_smp 512, 16-bit: frame 1 yields 472 bytes
        // (236 samples), frame 2 496 bytes (248), frame 3 56 bytes (28), which totals 512 samples.
        int localBL = (frameNumber == blPerTrace && lastBlockSize > 0) ? lastBlockSize : 496;
        int dataSampleIsBigger = MainActivity.prmView.mea_mode == 32 ? 4 : 2;

        // Frame 1 starts a new trace regardless of earlier partial frames; first_block is a single
        // field, so the later frames of either channel report the block number of the most recent
        // frame 1.
        if (frameNumber == 1) {
            first_block = blockNumber;
            currentTrace[channelNumber] = traceNumber;
            if (ebuf2 >= EDATA_BUF_SIZE) ebuf2 = 0;

            synchronized (PosLock) {
                curTimePos = buffer.getInt(22);
                curWheelPos = buffer.getInt(26);
            }
            gps_wnum = buffer.getInt(30);
            gps_wtime = buffer.getInt(34);
            gps_atime = buffer.getInt(38);
            gps_pulses = buffer.getInt(42);
            if(gps_pulses < 0){
                // Example: a raw 0x80000005 becomes 5, so the division below never sees a negative
                // count.
                gps_pulses = (0x7FFFFFFF & gps_pulses); // pulse counter beyond 2^31
            }

            if ((gps_wnum > 0) && (gps_pulses > 0)) {
                // Integer scaling. Example: gps_atime 3 and 1500 pulses give 3000 / 1500 = 2.
                gps_atime = gps_atime * 1000 / gps_pulses;
                GPS.CprevTime prevT = new GPS.CprevTime();
                prevT.tNum = traceNumber;
                prevT.sTime = gps_wtime / 1000;
                prevT.gTime = gps_atime;
                // GPS.prevTime holds the newest entries first and is capped at 300 by dropping the
                // oldest.
                synchronized (GPS.GPSTimeLock) {
                    try {
                        GPS.prevTime.addFirst(prevT);
                        if (GPS.prevTime.size() > 300) {
                            GPS.prevTime.removeLast();
                        }
                    }catch (IllegalStateException e){
                        Log.d("copyTrace", "Deque problem: memory");
                    }catch (NullPointerException e){
                        Log.d("copyTrace", "Deque problem: null pointer");
                    }catch (NoSuchElementException e){
                        Log.d("copyTrace", "Deque problem: impossible to delete an element!");
                    }
                }
                GPS.gps_time_valid.set(true);
                gps_tvalid = true;
                GPS.gps_is_alive.set(true);
            } else {
                GPS.gps_time_valid.set(false);
                gps_tvalid = false;
            }

            // Subtracting Integer.MIN_VALUE in int arithmetic wraps, toggling the sign bit, before
            // scaling by 1/65536. The 16-bit path first shifts the short into the upper half, so
            // both modes share one scale: a raw 0 becomes -32768.0 and a raw 1 becomes -32767.0.
            // The ebuf2 bound stops writes at the end of eBuf.
            for (int i = 46; i < localBL + 22 && ebuf2 < eBuf.length; i += dataSampleIsBigger) {
                if(MainActivity.prmView.mea_mode == 32){ // 32 bit samples
                    eBuf[ebuf2++] = (float) (buffer.getInt(i) - Integer.MIN_VALUE) / 65536;
                }else{ // 16 bit short used
                    eBuf[ebuf2++] = (float) (buffer.getShort(i) * 65536 - Integer.MIN_VALUE) / 65536;
                }
            }

            // A one-frame trace completes here. If fewer than eth_smp samples were gathered, the
            // partial trace is abandoned.
            if (frameNumber == blPerTrace) {
                if (ebuf2 >= endp) {
                    addTraceInfo(traceNumber, channelNumber, ebuf2 - endp, packetCounterStack, blockNumber);
                } else {
                    prevFrame[channelNumber] = 0;
                }
            } else {
                prevFrame[channelNumber] = frameNumber;
            }
        } else if (traceNumber == currentTrace[channelNumber]) {
            // Accepts only the frame right after the last accepted one. A repeated or skipped
            // frame is dropped, and because prevFrame does not advance, the rest of that trace is
            // rejected until a new frame 1 arrives.
            if (frameNumber > prevFrame[channelNumber] + 1 || frameNumber <= prevFrame[channelNumber]) return;
            for (int i = 22; i < localBL + 22 && ebuf2 < eBuf.length; i += dataSampleIsBigger) {
                if(MainActivity.prmView.mea_mode == 32) { // 32 bit samples
                    eBuf[ebuf2++] = (float) (buffer.getInt(i) - Integer.MIN_VALUE) / 65536;
                }else { // 16 bit short used
                    eBuf[ebuf2++] = (float) (buffer.getShort(i) * 65536 - Integer.MIN_VALUE) / 65536;
                }

            }
            if (frameNumber == blPerTrace) {
                if (ebuf2 >= endp) {
                    addTraceInfo(traceNumber, channelNumber, ebuf2 - endp, packetCounterStack, first_block);
                } else {
                    prevFrame[channelNumber] = 0;
                }
            } else {
                prevFrame[channelNumber] = frameNumber;
            }
        }
    }

    private AsyncTask<Void, Void, Void> async;

    /**
     * Listens on the socket, receives packets and posts command answers to MainActivity.eth.ans
     */
    @Override
    public void run() {
        // ring buffer for answers in the new command structure
        ringBufferNewCmdStructure = new RingBuffer(10);

        // A datagram longer than 4096 bytes is truncated by receive to the buffer length.
        byte[] lMsg = new byte[4096];
        ByteBuffer buffer = ByteBuffer.wrap(lMsg);
        // All multi-byte header and sample fields are read big-endian.
        buffer.order(ByteOrder.BIG_ENDIAN);
        DatagramPacket dp = new DatagramPacket(lMsg, lMsg.length);
        byte[] dp_data = new byte[80];
        String[] lGpsMsg = new String[buffer.remaining()];

        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        DatagramSocket socket = null;
        try {
            // Created unbound so reuse can be enabled before bind; ds is published so stopServer
            // can close it and end a blocking receive.
            ds = socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(MainActivity.SERVER_PORT));
            while (Server_aktiv) {
                // Datagrams are read only while MainActivity.tCon is set; otherwise the loop
                // repeats without receiving.
                if (MainActivity.tCon != null) {
                    try {
                        // Blocks until a datagram arrives; closing the socket from stopServer
                        // throws here and ends the loop.
                        socket.receive(dp);
                    } catch (SocketException e) {
                        Log.d("life_debug", "UDP_Server: socket closed -> exit receive loop");
                        break;
                    }
                    // Datagrams from the client's destination port keep MainActivity.antennaIp in
                    // step with the sender's current address.
                    if (dp.getPort() == NewUDPClient.DESTINATION_PORT) {
                        InetAddress recIP = dp.getAddress();
                        if (!recIP.equals(MainActivity.antennaIp)) {
                            Log.d("local_ip_debug", "UDP SERVER IP CHANGED: MainActivity.antennaIp: " + MainActivity.antennaIp + " to IP: " + recIP);
                            MainActivity.antennaIp = recIP;
                        }
                    }
                    // ignore our own broadcasts
                    if (MainActivity.androidDeviceIp != null && dp.getAddress().equals(MainActivity.androidDeviceIp)) {
                        continue;
                    }
                    // new protocol
                    if ((lMsg[0] == -95) && (lMsg[1] == 114)) { // answer in the new command structure or a GPS sentence
                        // Example: bytes 6 and 7 of 0x01 and 0x2C give 300 + 8 = 308 bytes.
                        int lMsgLength = (((lMsg[6] & 0xFF) << 8) + (lMsg[7] & 0xFF)) + 8; // payload length plus the 8 header bytes
                        if (lMsgLength > lMsg.length) {
                            continue;
                        }
                        byte[] helpMessage = new byte[lMsgLength];
                        Log.d("new_protocol", "(NewUDPServer.run()): lMsg = " + Arrays.toString(lMsg));
                        System.arraycopy(lMsg, 0, helpMessage, 0, lMsgLength);
                        // Decoded only to look for an NMEA sentence marker; non-GPS answers are
                        // stored as the raw bytes in helpMessage.
                        String gpsMsg = new String(helpMessage, StandardCharsets.UTF_8);

                        if(gpsMsg.contains("$G")) {
                            if (gpsMsg.contains("GGA")) {
                                synchronized (GPS.GPSLock) {
                                    if (MainActivity.prmView.selectedGpsMode != ParametersInterface.ANDROID_MOCK_GPS) {
                                        gps.GGA_Parse(gpsMsg, GPS.gps_fix);
                                    }
                                    Log.d("gps_debug", "new parse: " + gpsMsg);
                                    // Tags the fix with the number at offset 524, or with 1 while
                                    // GameView is scrolling back.
                                    if (!GameView.backScrolling) GPS.gps_fix.trnum = buffer.getInt(524);
                                    else GPS.gps_fix.trnum = 1;
                                }
                            } else {
                                Log.d("sendCommandDebug", "kasta bort: " + gpsMsg);
                            }
                        } else {
                            // add answer to ringbuffer
                            Log.d("sendCommandDebug", "add answer to ringbuffer");
                            Log.d("sendCommandDebug", "Erik answer length: " + lMsgLength);
                            gpsMsg = new String(lMsg,StandardCharsets.UTF_8);
                            Log.d("sendCommandDebug", "Erik answer: " + new String(lMsg,StandardCharsets.UTF_8));
                            // RingBuffer was created with 10 entries in run; its behaviour when
                            // full depends on RingBuffer.
                            ringBufferNewCmdStructure.add(helpMessage);
                        }

                    }
                    else {
                        // Old protocol: byte 3 gives the direction and byte 16 the command; only
                        // direction 2 is handled, and other packets are ignored.
                        byte lDirection = lMsg[3];
                        byte lCommand = lMsg[16];
                        if (lDirection == 2) {
                            // getChar reads an unsigned 16-bit big-endian value at offset 18.
                            char lPacketNumber = buffer.getChar(18);
                            switch (lCommand) {
                                case 1:
                                    // Copies a fixed 80 bytes from offset 22 into the reused
                                    // dp_data array for every answer packet.
                                    for (int i = 0; i < 80; i++)
                                        dp_data[i] = lMsg[i + 22];
                                    MainActivity.eth.ans.addPacket((short) lMsg[17], lPacketNumber, dp_data);
                                    break;
                                case 2:
                                    // Byte 523 selects the frame type: 2 is trace data, and the
                                    // other handled codes depend on gps_mode or measurement mode.
                                    int cFrame = lMsg[523];
                                    //store trace to RAM
                                    if (cFrame == 2) {
                                        copyTrace(buffer);
                                    } else if (((cFrame == -124) && (MainActivity.prmAnt.gps_mode == 1)) || ((cFrame == -123) && (MainActivity.prmAnt.gps_mode > 1))) {
                                        synchronized (GPS.GPSLock) {
                                            if ((MainActivity.prmView.selectedGpsMode != ParametersInterface.ANDROID_MOCK_GPS) &&
                                                    (MainActivity.prmView.selectedGpsMode != ParametersInterface.BLUETOOTH_GPS)) {
                                                // Parses a fixed 100 bytes from offset 22, unless
                                                // the selected GPS mode is the mock or Bluetooth
                                                // source.
                                                gps.GGA_Parse(new String(lMsg, 22, 100), GPS.gps_fix);
                                                if (!GameView.backScrolling)
                                                    GPS.gps_fix.trnum = buffer.getInt(524);
                                                else GPS.gps_fix.trnum = 1;
                                            }
                                        }
                                    } else if (cFrame == -121 && MainActivity.measureMode.get()) {
                                        Log.d("time_message", "received time message.");
                                        GPS.gps_time_valid.set(true);
                                        GPS.gps_is_alive.set(true);
                                    }
                                    break;
                                case 4: {
                                    synchronized (PosLock) {
                                        // halted freezes all status fields, including
                                        // temperatures, while positions from trace frames still
                                        // update.
                                        if (!halted) {
                                            battery = buffer.getInt(24 + 2);
                                            Log.d("batteryRaw", "battery raw = " + battery);
                                            // Integer arithmetic truncates toward zero. Example:
                                            // position 250, m_dir 1 and t_int_wheel 10 give a
                                            // trace position of 25.
                                            curWheelTracePos = (curWheelPos = buffer.getInt(4 + 24 + 2)) * MainActivity.prmAnt.m_dir / MainActivity.prmAnt.t_int_wheel;
                                            wheelMaxPos = Math.max(Math.abs(curWheelPos), wheelMaxPos);

                                            if(!measurementDirectionHasBeenSet){

                                                // Example: a calibration of 2000 gives 100 tics, so
                                                // the direction is latched once the largest absolute
                                                // position exceeds 100.
                                                int tics = (int)(MainActivity.prmAnt.wheel[MainActivity.prmAnt.cur_wheel].calibration * 0.05);

                                                Log.d("auto_debug","curWheelPos: " + curWheelPos);
                                                Log.d("auto_debug","curWheelTracePos: " + curWheelTracePos);
                                                Log.d("auto_debug","wheelMaxPos: " + wheelMaxPos);
                                                Log.d("auto_debug","tics: " + tics);

                                                // direction is set once the wheel has moved more than 5% of its calibration value
                                                if(wheelMaxPos > tics) {
                                                    measurementDirectionHasBeenSet = true;
                                                    Log.d("auto_debugSet", "measurementDirectionHasBeenSet: " + measurementDirectionHasBeenSet);
                                                    Log.d("auto_debugSet", "tics: " + tics);
                                                    Log.d("auto_debugSet", "wheelMaxPos: " + wheelMaxPos);
                                                }
                                            }

                                            curTimePos = buffer.getInt(8 + 24 + 2);
                                            // A single signed byte, so readings range from -128 to
                                            // 127.
                                            antennaTemperature = buffer.get(15 + 24 + 2);
                                            if ((antennaTemperature != 0) && (startAntennaTemperature == 0)) {
                                                startAntennaTemperature = antennaTemperature;
                                            }
                                            currentTime = timeStampFormater.format(System.currentTimeMillis());
                                            // Zero counts as unset: the first nonzero reading
                                            // initialises the max and min, and a true reading of 0
                                            // can only replace them by comparison.
                                            if (((maxAntennaTemperature == 0) && (antennaTemperature != 0)) || (antennaTemperature > maxAntennaTemperature)) {
                                                maxAntennaTemperature = antennaTemperature;
                                                maxTime = timeStampFormater.format(System.currentTimeMillis());
                                            }
                                            if (((minAntennaTemperature == 0) && (antennaTemperature != 0)) || (antennaTemperature < minAntennaTemperature)) {
                                                minAntennaTemperature = antennaTemperature;
                                                minTime = timeStampFormater.format(System.currentTimeMillis());
                                            }

                                            calibrationTemperature = buffer.getInt(16 + 24 + 2);
                                            delayValue = buffer.getInt(20 + 24 + 2);
                                            delayTemperatureDiff = buffer.getInt(24 + 24 + 2);
                                            temperatureFpgaDl = buffer.getInt(28 + 24 + 2);
                                        }
                                    }
                                }
                                break;
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clears ds only if it still refers to this thread's socket.
            if (socket != null) socket.close();
            if (ds == socket) ds = null;
        }
        Log.d("Ethernet Server", ">>>dead!");
    }

    /**
     * Reports the requested state, not whether the thread is still running.
     */
    public boolean is_active() {
        return Server_aktiv;
    }

    /**
     * One ring slot. valid 0 marks a placeholder for a skipped trace number, and its trace arrays
     * keep whatever a previous use left in them.
     */
    public static class CCollectedData{
        public int trNum;
        public int blockNumber;
        int gps_week_num, gps_week_time;
        short gps_add_ms;
        boolean gps_tm_valid;
        short stacks;
        byte resent;
        public byte valid;
        public int chNum;
        public float[] trace = new float[EDATA_BUF_SIZE];
        public float[] rawTrace = new float[EDATA_BUF_SIZE];
    }

    /**
     * Synchronized with stopServer; a second call while the thread is alive starts nothing.
     */
    public synchronized void startServer() {
        if (serverThread != null && serverThread.isAlive()) {
            Log.d("life_debug", "UDP_Server: already running");
            return;
        }
        Server_aktiv = true;
        serverThread = new Thread(this, "UDP_Server");
        serverThread.start();
        Log.d("life_debug", "UDP_Server: thread started");
    }

    public synchronized void stopServer() {
        Log.d("life_debug", "UDP_Server: stopping...");
        // The flag is cleared before the socket is closed, so the loop exits after the receive
        // fails instead of binding again.
        Server_aktiv = false;
        if (ds != null) {
            try { ds.close(); } catch (Exception e) {}
            ds = null;
        }
        if (serverThread != null) {
            serverThread.interrupt();
            serverThread = null;
        }
        Log.d("life_debug", "UDP_Server: stopped");
    }
}
