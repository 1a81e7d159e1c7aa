/*
 * Reads GPS positions, from NMEA GGA sentences or from Android Location objects, into one shared
 * static fix. It writes that fix once per radar trace to a position file, which is .cor, or .tsp
 * when isTspProject is set, and writes trace timestamps to a .time file. It later reloads those
 * files to look up a position for a trace. parseGGA fills the fix field by field through FindParam
 * and raises the gps_valid, gps_ind_valid and gps_is_alive flags; gpsFileWriting consumes
 * gps_valid, so each fix is written at most once. File work follows the order create, optionally
 * continue, write, close; combineTimeFileWithCorFile then renumbers position rows by matching
 * their times against the time file, and updateGpsStatus and generateGPSMessage turn the fix and
 * flags into an icon, a status text and an info string.
 */
package se.fenronia.vp.ViewPoint;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import se.fenronia.vp.ViewPoint.newEngine.GameView;
import se.fenronia.vp.ViewPoint.newEngine.MeasurementFunctions;

@SuppressWarnings("UnusedReturnValue")
public class GPS {
    public BluetoothGps bluetoothGps = new BluetoothGps();
    /**
     * Shared error holder that FindParam fills and every Get* parser checks right after its call;
     * because one instance serves all parsers, its value only means something immediately after
     * the FindParam call that set it.
     */
    private GPS_err gpsErr = new GPS_err();
    Context context;

    /**
     * Entry of the prevTime queue read by gpsTimeFileWriting: tNum decides whether a line is
     * written, sTime supplies hours, minutes and seconds, and gTime supplies the milliseconds,
     * clamped to 999.
     */
    static class CprevTime {
        long sTime;
        int gTime;
        int tNum;
    }

    /**
     * One position fix: lat and lon in signed decimal degrees (south and west negative), or raw X
     * and Y when posSystemMode is 2, plus altitude, quality status, satellite count and HDOP. The
     * fix's UTC time is split into pos_hw (hour), pos_min, pos_sec and pos_ms. trnum is the trace
     * the fix belongs to; gpsFileWriting compares it against the last written trace.
     */
    public static class GPS_fix {
        int trnum;

        /**
         * Clears position and quality but not the time fields, arriveTime, arriveTimeMs or
         * nmeaMessage, so a following status check sees status 0 and no satellites.
         */
        public void reset() {
            trnum = 0;
            lat = 0;
            lon = 0;
            alt = 0;
            hdop = 0;
            status = 0;
            satellites = 0;
        }

        public double lat;
        public double lon;
        public double alt;
        public float hdop;
        public int status;
        public int satellites;
        short pos_ms;
        short pos_sec;
        short pos_min;
        short pos_hw;
        public long arriveTimeMs;
        public Date arriveTime;
        public String nmeaMessage;
    }

    /**
     * err is 0 on success; FindParam sets -2 when the wanted field has no comma after it and -3
     * when the field is empty.
     */
    static class GPS_err {
        int err;
    }

    /**
     * One position-file row kept as formatted text, as written by gpsFileWriting or read back by
     * loadCorFile and loadTspFile; in .cor rows lat, lon and alt carry a tab plus a hemisphere or
     * unit letter, in .tsp rows they are bare numbers.
     */
    public static class GPS_Info {
        String currDate;
        int currTrNum;
        String currGTime = "";
        public String currGLat = "";
        public String currGLon = "";
        public String currGAlt = "";
        public String currGStatus = "";
    }

    /**
     * Rows of one loaded position file, stored in loadedCorFiles under the profile name, which is
     * the file name before its first dot.
     */
    public static class LoadedCorFile {
        String corFileName = "";
        public ArrayList<GPS_Info> loadedRows = new ArrayList<>();
    }

    /**
     * Rows of one loaded .time file, stored in loadedTimeFiles under the profile name;
     * getClosestTraceFromTimeFile removes rows from it as it matches them.
     */
    static class LoadedTimeFile {
        String timeFileName = "";
        ArrayList<TimeFileRow> loadedRows = new ArrayList<>();
    }

    /**
     * completeRow keeps the raw line so continueOnTimeFile can copy it back unchanged;
     * traceNumber, date and time are only replaced for lines with exactly three fields.
     */
    static class TimeFileRow {
        int traceNumber = 0;
        String completeRow;
        String date = "yyyy-MM-dd";
        String time = "HH:mm:ss.SSS";
    }

    /**
     * GPSLock guards reads of the gps_fix reference; GPSTimeLock guards the prevTime queue while
     * gpsTimeFileWriting reads its head and updates prev_tr_num.
     */
    public static final Object GPSLock = new Object();
    public static final Object GPSTimeLock = new Object();
    /**
     * gps_is_alive is set after each successfully parsed sentence or Location. gps_valid marks a
     * new fix with status above 0 and is cleared once gpsFileWriting writes it. gps_ind_valid
     * marks the same event for updateGpsStatus, which clears it. gps_time_valid drives the
     * time-sync indicator and gates renumbering in combineTimeFileWithCorFile.
     */
    public static AtomicBoolean gps_is_alive = new AtomicBoolean(false);
    public static AtomicBoolean gps_valid = new AtomicBoolean(false);
    public static AtomicBoolean gps_ind_valid = new AtomicBoolean(false);
    public static AtomicBoolean gps_time_valid = new AtomicBoolean(false);
    /**
     * When a parse into this object stops early on an error, the fields parsed before the failure
     * keep their new values while the rest keep their old ones.
     */
    public static GPS_fix gps_fix = new GPS_fix();
    /**
     * Highest trace already written to the position file; createCorFile resets it to 0, so the
     * first fix with trnum above 0 is written.
     */
    public static int prev_gps_trace;
    /**
     * Read from its head by gpsTimeFileWriting, which does not remove entries.
     */
    public static ArrayDeque<CprevTime> prevTime = new ArrayDeque<>();
    private static OutputStreamWriter gps_writer = null;
    private static OutputStreamWriter gps_time_writer = null;
    /**
     * Last trace written to the time file, reset to 0 by createTimeFile; gpsTimeFileWriting skips
     * any head entry whose tNum is not above it.
     */
    private static int prev_tr_num;
    /**
     * Rows written during the current recording, in write order and with unshifted trace numbers;
     * getNearestGpsTraceIndexForTrace searches it for live lookups, and createCorFile clears it.
     */
    public static ArrayList<GPS_Info> gpsInfoArrayList = new ArrayList<>();
    /**
     * Keyed by profile name; every load stores an entry, even an empty one when the file is
     * missing, replacing any earlier entry for that profile.
     */
    public static HashMap<String, LoadedCorFile> loadedCorFiles = new HashMap<>();
    public static HashMap<String, LoadedTimeFile> loadedTimeFiles = new HashMap<>();


    /**
     * timeFileIsCorrupted is set when combineTimeFileWithCorFile finds too large a trace gap, and
     * it then blocks renumbering. timeFileIsDone and corFileIsDone are set when the matching file
     * is closed, and combineTimeFileWithCorFile waits on them.
     */
    public static boolean timeFileIsCorrupted = false;
    public static boolean timeFileIsDone = false;
    public static boolean corFileIsDone = false;

    /**
     * Message text built by parseGGA from the received sentence and its arrival time, appended by
     * generateGPSMessage to the status output.
     */
    public static String savedGGAString = "";

    /**
     * Reassigned by updateGpsStatus on every call, and set to the no-signal icon by
     * generateGPSMessage for a Bluetooth source without a connection.
     */
    public Drawable gpsSymbolDrawable;

    public String gpsStatusText = "";


    /**
     * Taken from the receiverModel extra of an Android Location when that key is present.
     */
    public String androidMockDeviceName = "";

    /**
     * Set by updateGpsStatus when the shared fix reports at least four satellites.
     */
    public boolean hasGpsSignal = false;

    /**
     * Clears the shared fix, then runs the normal parse path with a bare "$". That string holds no
     * "GGA,", so parseGGA only resets savedGGAString, and GGA_Parse refreshes the status and sets
     * the empty info text.
     */
    public void resetGpsFix(){
        GPS.gps_fix.reset();
        GGA_Parse("$", gps_fix);
    }



    /**
     * prev_time_1 is the time updateGpsStatus last saw a new fix; show_gps_1 stays true for up to
     * 3000 ms after it, and show_gps_2 mirrors gps_time_valid in one antenna mode.
     */
    public long prev_time_1 = 0;
    public boolean show_gps_1 = false;
    public boolean show_gps_2 = false;


    /**
     * The static formatters are assigned by the constructor, so a GPS must be constructed before
     * the static file methods that use them run; each new instance replaces them.
     */
    public static DateFormat timeStampFormatter;

    public static DateFormat dateStampFormatter;



    /**
     * Multi-line text for the GPS info view, rebuilt by GGA_Parse and ggaParseAndroidGPS.
     */
    public String gpsInfoString = "";

    /**
     * Selects the .tsp layout, a header plus six columns, instead of the ten-field .cor layout
     * when position files are written, continued and loaded.
     */
    public static boolean isTspProject = false;

    /**
     * Every formatter uses GMT, so times from Location.getTime() and the file timestamps come out
     * as UTC; the hour, minute, second and millisecond formatters split one millisecond timestamp
     * into the GPS_fix time fields.
     */
    public GPS(Context context) {
        this.context = context;

        timeStampFormatter = new SimpleDateFormat("HH:mm:ss:SSS", Locale.ENGLISH);
        timeStampFormatter.setTimeZone(TimeZone.getTimeZone("gmt"));

        dateStampFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        dateStampFormatter.setTimeZone(TimeZone.getTimeZone("gmt"));

        gpsTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        gpsHourFormatter = new SimpleDateFormat("HH", Locale.getDefault());
        gpsMinuteFormatter = new SimpleDateFormat("mm", Locale.getDefault());
        gpsSecondFormatter = new SimpleDateFormat("ss", Locale.getDefault());
        gpsMilliSecondFormatter = new SimpleDateFormat("SSS", Locale.getDefault());

        gpsTimeFormatter.setTimeZone(TimeZone.getTimeZone("gmt"));
        gpsHourFormatter.setTimeZone(TimeZone.getTimeZone("gmt"));
        gpsMinuteFormatter.setTimeZone(TimeZone.getTimeZone("gmt"));
        gpsSecondFormatter.setTimeZone(TimeZone.getTimeZone("gmt"));
        gpsMilliSecondFormatter.setTimeZone(TimeZone.getTimeZone("gmt"));
    }

    /**
     * Returns the param_nr-th comma-separated field, counting the sentence name as field 0, and
     * only when another comma follows it. Example: for "$GPGGA,123519,4807.038,N,..." and param_nr
     * 1, the first indexOf finds the comma at 6, i becomes 7 and the next comma is at 13, so
     * "123519" is returned. A field with no comma after it gives -2; an empty field such as ",,"
     * gives -3 and an empty string, as does param_nr 0.
     */
    String FindParam(String s, int param_nr, GPS_err err) {
        int w_count = 0;
        int w_count2 = 0;

        err.err = 0;
        int i = 0;
        //Find the limits around wanted parameter inside the string
        while (w_count < param_nr) {
            if (w_count == 0) {
                w_count2 = s.indexOf(',');
            }
            // Each pass steps from the comma found last to the next one; w_count2 ends as the
            // comma that closes the wanted field.
            i = w_count2 + 1;
            w_count2 = s.indexOf(',', i);

            if (i == -1) {
                err.err = -1;//Does not exist
                break;
            } else if (w_count2 == -1) {
                err.err = -2;//Not followed by ','
                break;
            }
            w_count++;
        }

        //The parameter is NULL
        if ((err.err == 0) && (i == w_count2)) {
            err.err = -3;
        }

        //Error, return empty string
        if (err.err < 0) return "";

        return s.substring(i, w_count2);
    }

    /**
     * Splits field 1 (hhmmss.sss) into the fix time. Example 123519.25: the integer part 123519
     * gives hour 12, minute 35 and second 19, and floor(123519250 + 1e-6) - 123519000 gives 250
     * ms. The 1e-6 keeps a product that lands just below a whole number from flooring one
     * millisecond low. Returns the FindParam code, or -10 when the field is not a number.
     */
    int GetTime(String s, GPS_fix fix) {
        String s_value;
        int w_int_dummy;
        double w_double_dummy;

        s_value = FindParam(s, 1, gpsErr);
        if (gpsErr.err != 0) {
            return gpsErr.err;
        }

        try {
            w_double_dummy = Double.valueOf(s_value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -10;
        }

        w_int_dummy = (int) w_double_dummy;
        fix.pos_hw = (short) (w_int_dummy / 10000);
        fix.pos_min = (short) ((w_int_dummy / 100) % 100);
        fix.pos_sec = (short) (w_int_dummy % 100);
        fix.pos_ms = (short) (Math.floor(w_double_dummy * 1000 + 1e-6) - 1000.0 * w_int_dummy);

        return 0;
    }

    /**
     * Converts field 2 from degrees and minutes (ddmm.mmm) to decimal degrees and negates it when
     * field 3 is "S". Example 4807.038: tmp is 48, so lat = 48 + 7.038 / 60 = 48.1173. In XYZ mode
     * the raw value is kept and field 3 is not read.
     */
    int GetLatitude(String s, GPS_fix fix) {
        String s_value;
        double w_double_dummy;
        int tmp;
        s_value = FindParam(s, 2, gpsErr);
        if (gpsErr.err != 0) {
            return gpsErr.err;
        }
        try {
            w_double_dummy = Double.valueOf(s_value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -10;
        }

        if (MainActivity.prmView.posSystemMode == 2) {
            //XYZ position system: the value is used as it is
            fix.lat = w_double_dummy;
        } else {
            tmp = (int) (w_double_dummy / 100.0);

            fix.lat = tmp + (w_double_dummy - (100.0 * tmp)) / 60.0;

            s_value = FindParam(s, 3, gpsErr);
            if (gpsErr.err != 0) {
                return gpsErr.err;
            }

            if (s_value.equals("S")) fix.lat = -fix.lat;
        }


        return 0;
    }

    /**
     * Same conversion on fields 4 and 5, negated for "W": 01131.000 gives 11 + 31 / 60 = 11.5167.
     */
    int GetLongitude(String s, GPS_fix fix) {
        String s_value;
        double w_double_dummy;
        int tmp;

        s_value = FindParam(s, 4, gpsErr);
        if (gpsErr.err != 0) {
            return gpsErr.err;
        }

        try {
            w_double_dummy = Double.valueOf(s_value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -10;
        }

        if (MainActivity.prmView.posSystemMode == 2) {
            //XYZ position system: the value is used as it is
            fix.lon = w_double_dummy;
        } else {
            tmp = (int) (w_double_dummy / 100.0);

            fix.lon = tmp + (w_double_dummy - (100.0 * tmp)) / 60.0;

            s_value = FindParam(s, 5, gpsErr);
            if (gpsErr.err != 0) {
                return gpsErr.err;
            }
            if (s_value.equals("W")) fix.lon = -fix.lon;
        }
        return 0;
    }

    /**
     * Field 9 is stored as it is; the unit field after it is not read.
     */
    int GetAltitude(String s, GPS_fix fix) {
        String s_value;
        double w_double_dummy;

        s_value = FindParam(s, 9, gpsErr);
        if (gpsErr.err != 0) {
            return gpsErr.err;
        }
        try {
            w_double_dummy = Double.valueOf(s_value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -10;
        }
        fix.alt = w_double_dummy;
        return 0;
    }

    /**
     * Field 6 is the fix quality; parseGGA treats values above 0 as valid, and updateGpsStatus
     * gives 4 and 5 their own icons.
     */
    int GetStatus(String s, GPS_fix fix) {
        String s_value;
        int w_int_dummy;

        s_value = FindParam(s, 6, gpsErr);
        if (gpsErr.err != 0) {
            return gpsErr.err;
        }

        try {
            w_int_dummy = Integer.valueOf(s_value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -10;
        }

        fix.status = w_int_dummy;
        return 0;
    }

    /**
     * Finds the row whose trace number is nearest to trNum, with rows sorted by rising trace
     * number. With rows 10, 20, 30: trNum 5 or 10 gives row 10, 14 gives row 10 (distance 4
     * against 6), 16 gives row 20, and a tie such as 15 goes to the lower row. A one-row list
     * always returns that row; an empty list, or a trNum above the last row such as 35, returns
     * null.
     */
    public static GPS_Info getStoredGpsInfo(int trNum, ArrayList<GPS_Info> list) {
        if (list.isEmpty()) return null;

        if (list.size() == 1) {
            return list.get(0);
        }

        for (int i = 0; i < list.size() - 1; i++) {
            int firstSaveTrNum = list.get(i).currTrNum;
            int secondSaveTrNum = list.get(i + 1).currTrNum;

            if (trNum < firstSaveTrNum) {
                return list.get(i);
            } else if (trNum == firstSaveTrNum) {
                return list.get(i);
            } else if (trNum >= firstSaveTrNum && trNum <= secondSaveTrNum) {
                if (Math.abs(firstSaveTrNum - trNum) <= Math.abs(secondSaveTrNum - trNum)) {
                    return list.get(i);
                } else {
                    return list.get(i + 1);
                }
            }
        }
        return null;
    }

    /**
     * Formats a fix the way a .cor row is written, so lat -12.5 becomes "12.5000000000\tS"; the
     * date comes from the current clock rather than from the fix, and currTrNum stays 0.
     */
    public static GPS_Info convertGfixToGInfo(GPS_fix gfix) {
        GPS_Info gInfo = new GPS_Info();
        gInfo.currDate = dateStampFormatter.format(Calendar.getInstance().getTime());
        gInfo.currGTime = String.format(Locale.ENGLISH, "%02d:%02d:%02d:%03d", gfix.pos_hw, gfix.pos_min, gfix.pos_sec, gfix.pos_ms);

        if (gfix.lat >= 0) {
            gInfo.currGLat = String.format(Locale.US, "%.10f\tN", gfix.lat);
        } else {
            gInfo.currGLat = String.format(Locale.US, "%.10f\tS", -gfix.lat);
        }
        if (gfix.lon >= 0) {
            gInfo.currGLon = String.format(Locale.US, "%.10f\tE", gfix.lon);
        } else {
            gInfo.currGLon = String.format(Locale.US, "%.10f\tW", -gfix.lon);
        }
        gInfo.currGAlt = String.format(Locale.US, "%.2f\tM", gfix.alt);
        gInfo.currGStatus = String.format(Locale.ENGLISH, "%d", gfix.status);

        return gInfo;
    }

    /**
     * Returns the index of the first live row whose trace number is at or above trNum, so with
     * rows 10, 20, 30 a request for 14 gives index 1 (trace 20), not the nearer 10. Returns -1
     * when trNum is above every row or when a null entry is reached first.
     */
    public static int getNearestGpsTraceIndexForTrace(int trNum) {
        for (int i = 0; i < gpsInfoArrayList.size(); i++) {
            GPS_Info gpsInfo = gpsInfoArrayList.get(i);
            if (gpsInfo == null) return -1;

            if (trNum <= gpsInfo.currTrNum) {
                return i;
            } else if (trNum > gpsInfo.currTrNum) {

                continue;
            }
        }
        return -1;
    }

    /**
     * Field 7 holds the satellite count; updateGpsStatus treats four or more as a usable signal.
     */
    int GetSatellites(String s, GPS_fix fix) {
        String s_value;
        int w_int_dummy;

        s_value = FindParam(s, 7, gpsErr);
        if (gpsErr.err != 0) {
            return gpsErr.err;
        }

        try {
            w_int_dummy = Integer.valueOf(s_value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -10;
        }

        fix.satellites = w_int_dummy;
        return 0;
    }

    /**
     * Field 8 is read as a float; generateGPSMessage shows it with three decimals.
     */
    int GetHDOP(String s, GPS_fix fix) {
        String s_value;
        float w_float_dummy;

        s_value = FindParam(s, 8, gpsErr);
        if (gpsErr.err != 0) {
            return gpsErr.err;
        }

        try {
            w_float_dummy = Float.valueOf(s_value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -10;
        }

        fix.hdop = w_float_dummy;
        return 0;
    }


    /**
     * Fills the fix from an Android Location instead of a GGA sentence. Position and altitude come
     * from the Location; satellites, status and HDOP come from its extras bundle when those keys
     * exist and otherwise keep their earlier values. The fix time comes from Location.getTime(),
     * split by the GMT formatters. As in parseGGA, a status above 0 marks the fix valid and
     * assigns a trace.
     */
    public void ggaParseAndroidGPS(Location location, GPS_fix fix) {
        Log.d("which method?", "GPS.ggaParseAndroidGPS has been called.");

        long currTime = System.currentTimeMillis();

        Bundle b = location.getExtras();
        if (b != null) {
            Log.d("bundle_debug", "not null");
            // Keys are matched ignoring case; the satellites and diffStatus extras are cast to
            // Integer, and hdop is accepted either as a Float or as a numeric String.
            for (String s : b.keySet()) {
                Log.d("mock_debug", s + " : " + (b.get(s) != null ? b.get(s) : "NULL"));

                if (s.equalsIgnoreCase("receiverModel")) {
                    androidMockDeviceName = b.get(s).toString();
                }
                if (s.equalsIgnoreCase("satellites")) {
                    fix.satellites = (Integer) b.get(s);
                }
                if (s.equalsIgnoreCase("diffStatus")) {
                    fix.status = (Integer) b.get(s);
                }
                if (s.equalsIgnoreCase("hdop")) {
                    Object o = b.get(s);
                    if (o instanceof Float) {
                        fix.hdop = (Float) b.get(s);
                    } else if (o instanceof String) {
                        fix.hdop = Float.parseFloat((String) b.get(s));
                    }
                }
            }
        } else {
            Log.d("mock_debug", "bundle is null");
        }


        // There is no sentence here, so nmeaMessage gets a fixed resource text.
        fix.arriveTime = Calendar.getInstance().getTime();
        fix.nmeaMessage = context.getString(R.string.gps_nmea_message_default);


        fix.alt = location.getAltitude();
        fix.lat = location.getLatitude();
        fix.lon = location.getLongitude();

        fix.pos_hw = Short.parseShort(gpsHourFormatter.format(location.getTime()));
        fix.pos_min = Short.parseShort(gpsMinuteFormatter.format(location.getTime()));
        fix.pos_sec = Short.parseShort(gpsSecondFormatter.format(location.getTime()));
        fix.pos_ms = Short.parseShort(gpsMilliSecondFormatter.format(location.getTime()));

        Log.d("mock_debug", "Time: \nHour: " + fix.pos_hw + "\nMinute: " + fix.pos_min + "\nSecond: " + fix.pos_sec + "\nMilliSecond: " + fix.pos_ms);


        // Only a status above 0 sets arriveTimeMs and the valid flags; without a diffStatus extra
        // the status keeps its earlier value, which is 0 after a reset, and then nothing reaches
        // the position file.
        if (fix.status > 0) {
            fix.arriveTimeMs = currTime;
            gps_valid.set(true);
            gps_ind_valid.set(true);


            // During back scrolling the fix is tied to trace 1; otherwise it gets the larger of
            // the two tracesCome values.
            if (GameView.backScrolling) {
                fix.trnum = 1;
            } else {
                fix.trnum = Math.max(MainActivity.Server.tracesCome[0], MainActivity.Server.tracesCome[1]);
            }
        }

        gps_is_alive.set(true);

        // The info text is built before updateGpsStatus runs, so it uses the status text left by
        // the previous update; GGA_Parse runs these two steps in the opposite order.
        this.gpsInfoString = generateGPSMessage();
        updateGpsStatus();
    }

    /**
     * Created by the constructor in GMT; the hour to millisecond formatters split Location times
     * for ggaParseAndroidGPS.
     */
    SimpleDateFormat gpsTimeFormatter;
    SimpleDateFormat gpsHourFormatter;
    SimpleDateFormat gpsMinuteFormatter;
    SimpleDateFormat gpsSecondFormatter;
    SimpleDateFormat gpsMilliSecondFormatter;


    /**
     * Handles one received line: parses it, refreshes the icon and status text, then picks the
     * info text. A GGA line shows the fix details when its status is above 0 and the empty texts
     * otherwise; an empty line or a bare "$" shows the empty texts. Other sentence types replace
     * the text only when no GGA has been seen, or when the last GGA is over 2000 ms old.
     */
    public void GGA_Parse(String s, GPS_fix fix) {
        if (s == null || fix == null) {
            return;
        }
        Log.d("time_message", "message: " + s);
        parseGGA(s, fix);

        updateGpsStatus();

        Log.d("gpsGgaFeat", s);

        if (s.contains("GGA")) {
            MainActivity.prmView.ggaMessageHasBeenReceived = true;
            MainActivity.prmView.ggaMessageReceivedTime = System.currentTimeMillis();
            if (fix.status > 0) {
                this.gpsInfoString = generateGPSMessage();
            } else {
                this.gpsInfoString = context.getString(R.string.gps_info_empty_status) + "\n" + context.getString(R.string.gps_info_empty_message) + "\n" + context.getString(R.string.gps_info_empty_arrived);
            }

        } else if (s.isEmpty() || s.equals("$")) {
            this.gpsInfoString = context.getString(R.string.gps_info_empty_status) + "\n" + context.getString(R.string.gps_info_empty_message) + "\n" + context.getString(R.string.gps_info_empty_arrived);
        } else {
            // Example: a GGA at 0 ms and another sentence at 1500 ms leave the text unchanged;
            // another sentence at 2100 ms shows the two-seconds warning and clears the received
            // flag, so the next non-GGA line falls to the set-GGA-only branch.
            if (MainActivity.prmView.ggaMessageHasBeenReceived && (System.currentTimeMillis() - MainActivity.prmView.ggaMessageReceivedTime > 2000.0F)) {
                MainActivity.prmView.ggaMessageHasBeenReceived = false;
                MainActivity.prmView.ggaMessageReceivedTime = 0;

                this.gpsInfoString = "\n" + context.getString(R.string.gps_unsupported_message) + s + "\n\n" + context.getString(R.string.gps_two_seconds_warning) + "\n\n" + context.getString(R.string.gps_increase_f_recommendation);;
            } else if (!MainActivity.prmView.ggaMessageHasBeenReceived) {
                Log.d("gps_dev", "GGA_Parse, !prmView.ggaMessageHasBeenReceived");
                this.gpsInfoString = "\n" + context.getString(R.string.gps_unsupported_message) + s + "\n\n" + context.getString(R.string.gps_set_gga_only_recommendation);
            }
        }
    }


    /**
     * Parses one sentence into fix and returns 0 on success, -1 when the data has no "$" or no
     * "GGA,", the FindParam code (-2 or -3) for a missing or empty field, or -10 for a non-numeric
     * field. Fields are read in the order time, latitude, longitude, altitude, status, satellites,
     * HDOP, stopping at the first failure. arriveTime and nmeaMessage are updated even when
     * parsing fails.
     */
    public int parseGGA(String data, GPS_fix fix) {
        long currTime;
        int retval = -1;

        if (data == null || fix == null) return retval;

        currTime = System.currentTimeMillis();
        fix.arriveTime = Calendar.getInstance().getTime();
        fix.nmeaMessage = data;

        // Text before the first "$" is dropped from the shown message, so a line with leading
        // bytes still displays from the start of the sentence.
        int final_GGA_pos = data.indexOf("$");
        if (final_GGA_pos == -1) {
            savedGGAString = context.getString(R.string.gps_received_non_nmea);
            return -1;
        }

        String pseudoData = data.substring(final_GGA_pos);
        if (pseudoData.contains("*")) {
            // Keeps the "*" and up to two characters after it, so the shown message ends at the
            // checksum.
            pseudoData = pseudoData.substring(0, Math.min(pseudoData.indexOf("*") + 3, pseudoData.length()));
        }
        // The shown message pairs the trimmed sentence with its arrival time; parsing below still
        // works on the full data string.
        savedGGAString = context.getString(R.string.gps_message) + pseudoData + "\n\n" + context.getString(R.string.gps_arrived) + fix.arriveTime;

        Log.d("gga_debug", "GGA_Parse: " + savedGGAString);


        // "GGA," matches any two-letter talker prefix before GGA, such as GP or GN.
        if (data.contains("GGA,")) {

            retval = GetTime(data, fix);
            if (retval != 0) {
                return retval;
            }

            retval = GetLatitude(data, fix);
            if (retval != 0) {
                return retval;
            }

            retval = GetLongitude(data, fix);
            if (retval != 0) {
                return retval;
            }

            retval = GetAltitude(data, fix);
            if (retval != 0) {
                return retval;
            }

            retval = GetStatus(data, fix);
            if (retval != 0) {
                return retval;
            }

            retval = GetSatellites(data, fix);
            if (retval != 0) {
                return retval;
            }

            retval = GetHDOP(data, fix);
            if (retval != 0) {
                return retval;
            }

            retval = 0;
            // Only a status above 0 counts as valid; a status-0 GGA still sets gps_is_alive and
            // returns 0 but leaves gps_valid as it was.
            if (fix.status > 0) {
                fix.arriveTimeMs = currTime;
                gps_valid.set(true);
                gps_ind_valid.set(true);

                /* Fix the trace number of the fix (if we're receiving) */
                if (MainActivity.prmView.selectedGpsMode == ParametersInterface.ANDROID_MOCK_GPS || MainActivity.prmView.selectedGpsMode == ParametersInterface.BLUETOOTH_GPS) {

                    // trnum is reassigned only in mock and Bluetooth modes; in other modes it
                    // keeps whatever value it had.
                    if (GameView.backScrolling) {
                        fix.trnum = 1;
                    } else {
                        fix.trnum = Math.max(MainActivity.Server.tracesCome[0], MainActivity.Server.tracesCome[1]);
                    }
                }
            }
            gps_is_alive.set(true);
            return retval;
        } else {
            // A sentence that is not GGA leaves the fix values alone and only replaces the saved
            // message, with the arrival time in mock mode or the empty texts otherwise.
            if (MainActivity.prmView.selectedGpsMode == ParametersInterface.ANDROID_MOCK_GPS) {
                savedGGAString = context.getString(R.string.gps_arrived) + fix.arriveTime;
            } else {
                savedGGAString = context.getString(R.string.gps_info_empty_message) + "\n\n" + context.getString(R.string.gps_info_empty_arrived);
            }

        }
        return retval;
    }


    /**
     * Starts a new position file for the current profile, replacing any file of that name, and
     * resets the recording state: live rows cleared, gps_valid and corFileIsDone false,
     * prev_gps_trace 0. In a TSP project it writes five header lines, which loadTspFile skips.
     * Rows meant to be kept must be loaded before this call, because opening the stream truncates
     * the old file. Returns -3 when the file cannot be opened.
     */
    public static int createCorFile() {
        dateStampFormatter.format(Calendar.getInstance().getTime());

        gpsInfoArrayList.clear();
        gps_valid.set(false);
        corFileIsDone = false;

        gps_writer = null;
        try {
            if (isTspProject) {
                gps_writer = new OutputStreamWriter(new FileOutputStream(MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + MainActivity.currentProfileName + ".tsp"), "utf-8");
                gps_writer.write("$VERSION:2\r\n");
                gps_writer.write("$DATE:" + dateStampFormatter.format(Calendar.getInstance().getTime()) + "\r\n");
                gps_writer.write("$Time:" + timeStampFormatter.format(Calendar.getInstance().getTime()) + "\r\n");
                gps_writer.write("$TS Position:1" + "\r\n");
                gps_writer.write("$Trace\tX\tY\tZ\tTime\tStatus" + "\r\n");
            } else {
                gps_writer = new OutputStreamWriter(new FileOutputStream(MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + MainActivity.currentProfileName + ".cor"), "utf-8");
            }

            prev_gps_trace = 0;

        } catch (IOException e) {
            e.printStackTrace();
            return -3;
        }

        return 0;
    }

    /**
     * Copies the rows loaded for the current profile into the newly created file, in the layout
     * isTspProject selects, so earlier lines come before new ones. It needs createCorFile first,
     * since a null writer skips the copy, and an entry in loadedCorFiles for the current profile,
     * since its rows are read before any check. A failed write is logged and the loop goes on with
     * the next row.
     */
    public static int continueOnCorFile() {

        Log.d("continue_debug", "call");
        Log.d("continue_debug", "currentProfileName: " + MainActivity.currentProfileName);
        Log.d("continue_debug", "loadedCorFiles.size: " + loadedCorFiles.size());
        LoadedCorFile oldCorFile = GPS.loadedCorFiles.get(MainActivity.currentProfileName);
        Log.d("continue_debug", "loadedrows.size" + oldCorFile.loadedRows.size());
        if (gps_writer != null && !oldCorFile.loadedRows.isEmpty()) {
            for (GPS_Info row : oldCorFile.loadedRows) {
                try {
                    if (isTspProject) {
                        gps_writer.write(String.format(Locale.ENGLISH, "%s\t%s\t%s\t%s\t%s\t%s\r\n", row.currTrNum, row.currGLat, row.currGLon, row.currGAlt, row.currGTime, row.currGStatus));
                    } else {
                        gps_writer.write(row.currTrNum + "\t" + row.currDate + "\t" + row.currGTime + "\t" + row.currGLat + "\t" + row.currGLon + "\t" + row.currGAlt + "\t" + row.currGStatus + "\r\n");
                    }

                    Log.d("continue_debug", "write: " + row.currTrNum + "\t" + row.currDate + "\t" + row.currGTime + "\t" + row.currGLat + "\t" + row.currGLon + "\t" + row.currGAlt + "\t" + row.currGStatus);
                } catch (IOException e) {
                    Log.d("continue_debug", "error");
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

    /**
     * Writes each loaded time-file row back unchanged after createTimeFile, and does nothing when
     * the writer, the loaded file or its rows are missing. Only lines with three fields were kept
     * at load time, so other lines are not copied.
     */
    public static int continueOnTimeFile() {
        Log.d("continue_debug", "call time");
        LoadedTimeFile oldTimeFile = loadedTimeFiles.get(MainActivity.currentProfileName);
        if (gps_time_writer != null && oldTimeFile != null && !oldTimeFile.loadedRows.isEmpty()) {
            for (TimeFileRow row : oldTimeFile.loadedRows) {
                try {
                    gps_time_writer.write(row.completeRow + "\r\n");
                    Log.d("continue_debug", "write time roe: " + row.completeRow);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }


    /**
     * Closing flushes the remaining text; corFileIsDone is set only after a successful close, and
     * combineTimeFileWithCorFile waits on that flag.
     */
    public static int closeCorFile() {
        if (gps_writer != null) {
            try {
                gps_writer.close();
                corFileIsDone = true;
            } catch (IOException e) {
                Log.d("closeCorFile()", "gps file closing exception");
                e.printStackTrace();
                return -3;
            }
        }

        return 0;
    }


    /**
     * Writes the shared fix as one line when it belongs to a trace beyond the last one written.
     * Returns -1 with no open file, -2 when no new valid fix is pending, and 0 otherwise,
     * including when the trace is not newer and nothing is written. Clearing gps_valid after a
     * write means each fix is written at most once, and the trace check keeps one line per trace.
     */
    public static int gpsFileWriting() {
        String lat;
        String lon;
        String alt;
        int trace;
        String time;
        String date;
        String status;
        GPS_fix fix;

        int retval = 0;
        if (gps_writer == null) {
            return -1;
        }

        if (!gps_valid.get()) {
            return -2;
        }

        synchronized (GPS.GPSLock) {
            fix = GPS.gps_fix;
        }

        trace = fix.trnum;
        if (trace > GPS.prev_gps_trace) {

            // Time is written as HH:MM:SS:mmm, e.g. 12:35:19:250, the colon-separated form
            // getClosestTraceFromTimeFile parses.
            time = String.format(Locale.ENGLISH, "%02d:%02d:%02d:%03d",
                    fix.pos_hw, fix.pos_min, fix.pos_sec, fix.pos_ms);

            // .cor columns carry the hemisphere or unit after a tab, giving ten
            // whitespace-separated fields per line, the count loadCorFile requires; .tsp columns
            // are bare signed numbers, six fields in all.
            if (!isTspProject) {
                if (fix.lat >= 0) {
                    lat = String.format(Locale.US, "%.10f\tN", fix.lat);
                } else {
                    lat = String.format(Locale.US, "%.10f\tS", -fix.lat);
                }

                if (fix.lon >= 0) {
                    lon = String.format(Locale.US, "%.10f\tE", fix.lon);
                } else {
                    lon = String.format(Locale.US, "%.10f\tW", -fix.lon);
                }


                alt = String.format(Locale.US, "%.2f\tM", (fix.alt));


            } else {
                lat = String.format(Locale.US, "%.10f", fix.lat);
                lon = String.format(Locale.US, "%.10f", fix.lon);
                alt = String.format(Locale.US, "%.2f", (fix.alt));
            }
            status = String.format(Locale.ENGLISH, "%d", fix.status);

            GPS.prev_gps_trace = trace;
            gps_valid.set(false);

            date = dateStampFormatter.format(Calendar.getInstance().getTime());
            // When an old profile is continued, the written trace is shifted by the larger
            // extraTraces value, e.g. trace 5 with extraTraces {120, 118} is written as 125; the
            // live row below keeps the unshifted 5.
            String finalTraceNumber;
            if (MeasurementFunctions.continueOnOldProfile) {
                finalTraceNumber = String.format(Locale.ENGLISH, "%d", trace + Math.max(MeasurementFunctions.extraTraces[0], MeasurementFunctions.extraTraces[1]));
            } else {
                finalTraceNumber = String.format(Locale.ENGLISH, "%d", trace);
            }

            try {
                if (isTspProject) {
                    gps_writer.write(String.format(Locale.ENGLISH, "%s\t%s\t%s\t%s\t%s\t%s\r\n", finalTraceNumber, lat, lon, alt, time, status));
                } else {
                    gps_writer.write(String.format(Locale.ENGLISH, "%s\t%s\t%s\t%s\t%s\t%s\t%s\r\n",
                            finalTraceNumber, date, time, lat, lon, alt, status));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            GPS_Info currGPS = new GPS_Info();
            currGPS.currTrNum = trace;
            currGPS.currDate = date;
            currGPS.currGTime = time;
            currGPS.currGLat = lat;
            currGPS.currGLon = lon;
            currGPS.currGAlt = alt;
            currGPS.currGStatus = status;
            gpsInfoArrayList.add(currGPS);

            // Each line is flushed at once, so the file on disk holds every fix written so far.
            try {
                gps_writer.flush();
            } catch (IOException e) {
                Log.d("crash_debug", "gpsFileWriting could not flush ");
                e.printStackTrace();
            }
        }
        return retval;
    }

    /**
     * Opens or truncates the profile's .time file and resets prev_tr_num, so the first queued
     * trace above 0 is written; on failure the writer stays null and -3 is returned.
     */
    public static int createTimeFile() {
        timeFileIsDone = false;
        gps_time_writer = null;
        try {
            gps_time_writer = new OutputStreamWriter(new FileOutputStream(MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + MainActivity.currentProfileName + ".time"), "utf-8");
            prev_tr_num = 0;
        } catch (IOException e) {
            Log.d("createTimeFile()", "second exception (.time file)");

            e.printStackTrace();
            gps_time_writer = null;
            return -3;
        }
        return 0;
    }

    /**
     * timeFileIsDone is set before closing, even when closing fails; the writer is dropped either
     * way, so later gpsTimeFileWriting calls return -1.
     */
    public static int closeTimeFile() {
        timeFileIsDone = true;
        if (gps_time_writer != null) {
            try {
                gps_time_writer.close();
                gps_time_writer = null;
            } catch (IOException e) {
                Log.d("closeTimeFile()", "time file closing exception");

                e.printStackTrace();
                gps_time_writer = null;
                return -3;
            }
        }

        return 0;
    }

    /**
     * Writes a "trace, date, HH:MM:SS:mmm" line for the head of prevTime when its trace is newer
     * than the last one written; the head is read but not removed. Returns -1 with no writer or an
     * empty queue, -2 when the head is not newer, and 0 after writing, even when the write itself
     * raised an error.
     */
    public static int gpsTimeFileWriting() {
        long u_time;
        int g_time;
        int trace;
        //Date and time variables.
        String date;
        String gTimeStr;
        long hours;
        long minutes;
        long seconds;
        long milSeconds;

        if (gps_time_writer == null) {
            return -1;
        }

        synchronized (GPS.GPSTimeLock) {
            if (prevTime.size() > 0) {
                trace = prevTime.getFirst().tNum;
                if (trace > prev_tr_num) {
                    u_time = prevTime.getFirst().sTime;
                    g_time = prevTime.getFirst().gTime;

                } else {
                    return -2;
                }
                prev_tr_num = trace;
            } else {
                return -1;
            }
        }

        //Also changes trace numbers if we are continuing on old project.
        if (MeasurementFunctions.continueOnOldProfile) {
            trace += Math.max(MeasurementFunctions.extraTraces[0], MeasurementFunctions.extraTraces[1]);
        }

        // The date is today's GMT date at write time, not one taken from sTime.
        date = dateStampFormatter.format(new Date());

        //Calculates hours, minutes and seconds from sTime (second of day) and milliseconds from gTime.

        hours = ((u_time - 1) % 86400) / 3600;
        // Example: u_time 3723 becomes 3722 after the subtraction, giving hours 3722 / 3600 = 1,
        // minutes 122 / 60 = 2 and seconds 122 % 60 = 2, written as 01:02:02.
        minutes = (((u_time - 1) % 86400) % 3600) / 60;
        seconds = (((u_time - 1) % 86400) % 3600) % 60;

        milSeconds = g_time;

        // Milliseconds above 999 are clamped so the field keeps three digits.
        if (milSeconds > 999) {
            Log.d("time_debug", "ms: " + milSeconds + "\nms is set to 999");
            milSeconds = 999;
        }

        //Formats the extracted time-values into a string that represent the time.
        gTimeStr = String.format(Locale.ENGLISH, "%02d:%02d:%02d:%03d\r\n", hours, minutes, seconds, milSeconds);
        //Saves all info to file.

        try {
            // The line has three whitespace-separated fields, the count loadTimeFile requires.
            gps_time_writer.write(trace + "\t" + date + "\t" + gTimeStr);
            Log.d("mock_debug", "tm: " + gTimeStr);
        } catch (IOException e) {
            Log.d("TimeFileWriting()", "write exception");
            e.printStackTrace();
        }

        try {
            gps_time_writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("crash_debug", "gpsTimeFileWriting: could not flush");
        }
    
        return 0;
    }

    /**
     * Keeps the current .cor as <name>.gps by renaming it, then writes the given rows as a new
     * .cor in the ten-field layout with CRLF line ends. When the new file cannot be opened nothing
     * is written and the renamed copy remains; a row that fails to write is logged and skipped.
     */
    public static void writeUpdatedCorFile(String originalCorFileName, LoadedCorFile oldCorFile) {
        Log.d("cor_debug", "writeUpdatedCorFile call");
        File oldCorFileRenamed = new File(MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + originalCorFileName + ".cor");
        File newCorFile = new File(MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + originalCorFileName + ".gps");

        boolean rename = oldCorFileRenamed.renameTo(newCorFile);
        if (rename) {
            Log.d("cor_debug", "renamed .cor file: ");
        }

        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + originalCorFileName + ".cor"), "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (outputStreamWriter != null && !oldCorFile.loadedRows.isEmpty()) {
            for (GPS_Info row : oldCorFile.loadedRows) {
                try {
                    outputStreamWriter.write(row.currTrNum + "\t" + row.currDate + "\t" + row.currGTime + "\t" + row.currGLat + "\t" + row.currGLon + "\t" + row.currGAlt + "\t" + row.currGStatus + "\r\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (outputStreamWriter != null) {
            try {
                outputStreamWriter.close();
            } catch (IOException e) {
                Log.d("closeCorFile()", "gps file closing exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as writeUpdatedCorFile, but the kept copy is named .gpsenap and lines end with LF
     * only.
     */
    public static void writeUpdatedCorFileBackTrack(String originalCorFileName, LoadedCorFile oldCorFile) {
        File oldCorFileRenamed = new File(MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + originalCorFileName + ".cor");
        File newCorFile = new File(MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + originalCorFileName + ".gpsenap");

        boolean rename = oldCorFileRenamed.renameTo(newCorFile);
        if (rename) {
            Log.d("cor_debug", "renamed .cor file: ");
        }

        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + originalCorFileName + ".cor"), "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (outputStreamWriter != null && !oldCorFile.loadedRows.isEmpty()) {
            for (GPS_Info row : oldCorFile.loadedRows) {
                try {
                    outputStreamWriter.write(row.currTrNum + "\t" + row.currDate + "\t" + row.currGTime + "\t" + row.currGLat + "\t" + row.currGLon + "\t" + row.currGAlt + "\t" + row.currGStatus + "\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (outputStreamWriter != null) {
            try {
                outputStreamWriter.close();
            } catch (IOException e) {
                Log.d("closeCorFile()", "gps file closing exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the trace number of the time-file row whose time is nearest to gpsTimeString, with
     * rows rising in time. The scan goes on while the difference shrinks or stays equal; at the
     * first larger difference it returns the best row and removes it, so repeated calls for rising
     * times use the file up from the front. Example: rows 10:00:00:000, 10:00:01:000 and
     * 10:00:02:000 for traces 1, 2, 3 and input 10:00:01:200 give differences 1200, 200 and 800,
     * so trace 2 is returned and removed.
     */
    public static int getClosestTraceFromTimeFile(String gpsTimeString, LoadedTimeFile timeFile) {
        int traceNum = 0;
        int i = 0;
        int index;
        String timeFormatter = "HH:mm:ss:SSS";
        SimpleDateFormat gpstimeFormatter = new SimpleDateFormat(timeFormatter);
        gpstimeFormatter.setTimeZone(TimeZone.getTimeZone("gmt"));
        SimpleDateFormat timefileTimeFormatter = new SimpleDateFormat(timeFormatter);
        timefileTimeFormatter.setTimeZone(TimeZone.getTimeZone("gmt"));

        // Starts at one day in milliseconds, more than any difference between two times of the
        // same day.
        long closest = 86400 * 1000;
        for (TimeFileRow row : timeFile.loadedRows) {

            try {
                Date date1 = gpstimeFormatter.parse(gpsTimeString);
                Date date2 = timefileTimeFormatter.parse(row.time);
                long diff = Math.abs(date1.getTime() - date2.getTime());

                // Using <= lets a later row with an equal difference replace the earlier one.
                if (diff <= closest) {
                    closest = diff;
                    traceNum = i;
                } else if (diff > closest) {
                    // The difference grows again: the previous row was the closest one
                    index = timeFile.loadedRows.get(traceNum).traceNumber;
                    timeFile.loadedRows.remove(traceNum);
                    return index;
                }

            } catch (ParseException e) {
                // A row whose time does not parse is skipped but still counted, so i keeps
                // matching list positions.
                e.printStackTrace();
            }
            i++;
        }
        // Reaching the end without a larger difference returns the last row's trace without
        // removing it; an empty list gives -1.
        if (!timeFile.loadedRows.isEmpty()) {
            index = timeFile.loadedRows.get(timeFile.loadedRows.size() - 1).traceNumber;
        } else {
            return -1;
        }
        return index;
    }

    /**
     * Reads <profile>.cor into a LoadedCorFile and stores it under profileName. Only lines with
     * exactly ten whitespace-separated fields are kept: trace, date, time, lat, N or S, lon, E or
     * W, alt, M and status, as gpsFileWriting writes them. A non-numeric trace skips just that
     * line, and a missing file still stores an empty entry.
     */
    public static void loadCorFile(String profileName) {
        String line;
        String pathTofile = MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + profileName + ".cor";

        LoadedCorFile corFile = new LoadedCorFile();
        corFile.corFileName = profileName;

        Log.d("uMark_debug", "ProfileName:  " + corFile.corFileName);

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(pathTofile), "utf-8"));
            int i = 0;
            try {
                while ((line = reader.readLine()) != null) {

                    Log.d("uMark_debug", " line number: " + i + " line: " + line);

                    try {
                        // Splitting on any whitespace turns the tab before each hemisphere or unit
                        // letter into a field break, which is why the pairs are joined again with
                        // a tab below.
                        String[] strings = line.trim().split("\\s+");
                        if (strings.length == 10) {
                            GPS_Info row = new GPS_Info();
                            row.currTrNum = Integer.parseInt(strings[0]);
                            row.currDate = strings[1];
                            row.currGTime = strings[2];
                            Log.d("uMark_debug", "row.currGTime " + row.currGTime + " line: " + line);

                            row.currGLat = strings[3] + "\t" + strings[4];
                            row.currGLon = strings[5] + "\t" + strings[6];
                            row.currGAlt = strings[7] + "\t" + strings[8];
                            row.currGStatus = strings[9];

                            Log.d("pisseN", "row.currGLat " + row.currGLat + "\nrow.currGLon" + row.currGLon + "\nrow.status: " + row.currGStatus);

                            corFile.loadedRows.add(row);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Log.d("uMark_debug", "Number Format Error: " + line);
                    }
                    i++;
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.d("uMark_debug", "no file: ");
        }
        loadedCorFiles.put(profileName, corFile);
    }

    /**
     * Reads <profile>.tsp into loadedCorFiles under profileName, skipping the header lines and
     * keeping lines with exactly six fields (trace, X, Y, Z, time, status). Values stay bare
     * numbers and currDate is never set; a missing file stores an empty entry.
     */
    public static void loadTspFile(String profileName) {
        String line;
        String pathTofile = MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + profileName + ".tsp";

        LoadedCorFile corFile = new LoadedCorFile();
        corFile.corFileName = profileName;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(pathTofile), "utf-8"));
            int i = 0;
            try {
                while ((line = reader.readLine()) != null) {
                    // The first five lines are the header
                    if (i > 4) {
                        try {
                            String[] strings = line.trim().split("\\s+");
                            if (strings.length == 6) {
                                GPS_Info row = new GPS_Info();
                                row.currTrNum = Integer.parseInt(strings[0]);
                                row.currGLat = strings[1];
                                row.currGLon = strings[2];
                                row.currGAlt = strings[3];
                                row.currGTime = strings[4];
                                row.currGStatus = strings[5];

                                corFile.loadedRows.add(row);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    i++;
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // Missing or unreadable file: keep the rows read so far
        }
        loadedCorFiles.put(profileName, corFile);
    }

    /**
     * While measuring, and when asked for live data, searches the rows of the current recording
     * and returns the first at or above the trace; otherwise it uses the loaded file for
     * profileName and returns the nearest row. Returns null when nothing matches or no file is
     * loaded for that profile.
     */
    public static GPS_Info getLatLon(int traceNumber, String profileName, boolean live) {
        GPS_Info gpsInfoToReturn = null;
        if (MainActivity.measureMode.get() && live) {
            int index = getNearestGpsTraceIndexForTrace(traceNumber);
            if (index != -1) {
                gpsInfoToReturn = GPS.gpsInfoArrayList.get(index);
            }
        } else {
            if (GPS.loadedCorFiles.get(profileName) != null) {
                gpsInfoToReturn = getStoredGpsInfo(traceNumber, GPS.loadedCorFiles.get(profileName).loadedRows);
            }
        }

        return gpsInfoToReturn;
    }

    /**
     * Reads <profile>.time into loadedTimeFiles under profileName. Lines with exactly three fields
     * (trace, date, HH:MM:SS:mmm) are kept along with their raw text and all others are dropped; a
     * missing file stores an empty entry, for which getClosestTraceFromTimeFile returns -1.
     */
    public static void loadTimeFile(String profileName) {
        String line;
        String pathTofile = MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + profileName + ".time";

        LoadedTimeFile loadedTimeFile = new LoadedTimeFile();
        loadedTimeFile.timeFileName = profileName;

        Log.d("loadTimeFile_debug", "ProfileName:  " + loadedTimeFile.timeFileName);
        Log.d("loadTimeFile_debug", "pathTofile:  " + pathTofile);

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(pathTofile), "utf-8"));
            int i = 0;
            try {
                while ((line = reader.readLine()) != null) {
                    TimeFileRow timeFilerow = new TimeFileRow();
                    timeFilerow.completeRow = line;

                    Log.d("loadTimeFile_debug", " line number: " + i + " line: " + line);

                    try {
                        String[] fields = line.trim().split("\\s+");
                        if (fields.length == 3) {
                            timeFilerow.traceNumber = Integer.parseInt(fields[0]);
                            timeFilerow.date = fields[1];
                            timeFilerow.time = fields[2];

                            Log.d("loadTimeFile_debug", "row.traceNumber" + timeFilerow.traceNumber);


                            loadedTimeFile.loadedRows.add(timeFilerow);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Log.d("loadTimeFile_debug", "Number Format Error: " + line);
                    }
                    i++;
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.d("loadTimeFile_debug", "no file: ");
        }
        loadedTimeFiles.put(profileName, loadedTimeFile);
    }

    /**
     * Renumbers position rows from the time file: waits for a closed file, loads both files,
     * checks the time file for trace gaps, then gives each position row the trace of the time-file
     * row nearest in time and rewrites the .cor. Nothing changes unless gps_time_valid is set.
     * Matched time rows are removed, so position rows are handled in file order against a
     * shrinking list.
     */
    public static void combineTimeFileWithCorFile(String profileName) {
        Log.d("cor_debug", "combineTimeFileWithCorFile: call");
        // The loop polls until either corFileIsDone or timeFileIsDone is true, not until both are.
        while (!corFileIsDone && !timeFileIsDone) {
            Log.d("cor_debug", "waiting");
        }
        loadTimeFile(profileName);
        loadCorFile(profileName);
        LoadedTimeFile loadedTimeFile = loadedTimeFiles.get(profileName);
        LoadedCorFile oldCorFile = loadedCorFiles.get(profileName);

        if (loadedTimeFile != null && oldCorFile != null && gps_time_valid.get()) {
            // The gap check runs only for a non-internal GPS with t_source 'W'. Trace numbers are
            // expected to run 1, 2, 3 and so on; a gap is accepted while the number of missing
            // traces times userDInt stays at or below 0.1. Example with userDInt 0.02: rows 1, 2,
            // 5 give (5 - 3) * 0.02 = 0.04, which is accepted, and counting resumes at 6; with
            // userDInt 0.1, rows 1, 2, 6 give 0.3 and mark the file corrupted.
            if (MainActivity.prmView.selectedGpsMode != ParametersInterface.INTERNAL_GPS && MainActivity.prmView.t_source == 'W') {
                int currentTrNum = 1;
                for (TimeFileRow row : loadedTimeFile.loadedRows) {
                    if (row.traceNumber != currentTrNum) {
                        if ((row.traceNumber - currentTrNum) * MainActivity.prmView.userDInt > 0.1) {
                            timeFileIsCorrupted = true;
                            break;
                        }
                        currentTrNum = row.traceNumber + 1;
                    } else {
                        currentTrNum++;
                    }
                }
            }

            // A profile flagged corrupted keeps its .cor as it was and gets no .gps copy.
            if (!timeFileIsCorrupted) {
                Log.d("timeFileBug", "The time file is not corrupted, creating .gps file and updating .cor file");
                for (GPS_Info row : oldCorFile.loadedRows) {
                    int index = getClosestTraceFromTimeFile(row.currGTime, loadedTimeFile);
                    if (index != -1) {
                        row.currTrNum = index;
                    }
                }
                writeUpdatedCorFile(profileName, oldCorFile);
            }
        }
    }

    /**
     * Same renumbering without the wait, the gap check or the gps_time_valid condition; the old
     * .cor is kept as .gpsenap.
     */
    public static void combineTimeFileWithCorFileBacktrack(String profileName) {
        loadTimeFile(profileName);
        loadCorFile(profileName);
        LoadedTimeFile loadedTimeFile = loadedTimeFiles.get(profileName);
        LoadedCorFile oldCorFile = loadedCorFiles.get(profileName);

        if (loadedTimeFile != null && oldCorFile != null) {
            for (GPS_Info row : oldCorFile.loadedRows) {
                int index = getClosestTraceFromTimeFile(row.currGTime, loadedTimeFile);
                if (index != -1) {
                    row.currTrNum = index;
                }
            }
            writeUpdatedCorFileBackTrack(profileName, oldCorFile);
        }
    }

    /**
     * Loads every file in projectDirectory whose name contains currentProject and either ".cor" or
     * ".tsp", using the text before the first dot as the profile name; e.g. "survey_3.cor" in
     * project "survey" loads profile "survey_3". The loader is chosen by isTspProject, not by the
     * file's own extension.
     */
    public static void openAllCorFiles(String currentProject, File projectDirectory) {
        Log.d("slowdebug", "openAllCorFiles: call : projectName : + " + currentProject);
        Log.d("track_debug", "directory: " + projectDirectory);
        Log.d("track_debug", "projectName: " + currentProject);
        File[] files = projectDirectory.listFiles();
        for (int i = 0, length = files.length; i < length; i++) {
            Log.d("slowdebug", "openAllCorFiles: in for loop: + i" + i);
            if (files[i].getName().contains(".cor") || files[i].getName().contains(".tsp")) {
                if (files[i].getName().contains(currentProject)) {
                    Log.d("track_debug", "file: " + files[i].getName());
                    String profileName = files[i].getName().split("\\.")[0];
                    Log.d("track_debug", "profileName: " + profileName);
                    if (isTspProject) {
                        loadTspFile(profileName);
                    } else {
                        loadCorFile(profileName);
                    }

                }
            }
        }
    }

    /**
     * Chooses the GPS icon and status text from two indicators: show_gps_1 for a recent fix and
     * show_gps_2 for time sync. When show_gps_1 is set, with or without time sync, status 5 and
     * status 4 each get their own icon and text and any other status gets the plain one; time sync
     * alone has its own icon, and neither gives no signal. hasGpsSignal is set separately at four
     * or more satellites.
     */
    public void updateGpsStatus() {
        gpsSymbolDrawable = context.getDrawable(R.drawable.gps_no_signal);

        long time = Calendar.getInstance().getTimeInMillis();
        // When the clock has moved backwards, the reference time is pulled back with it so the
        // 3000 ms window can still run out.
        if (time < prev_time_1) {
            prev_time_1 = time;
        }
        // A pending new fix is consumed here and restarts the window. Example: a fix seen at 10000
        // ms is still shown by a call at 12500 ms and hidden by one at 13001 ms unless another fix
        // arrived.
        if (gps_ind_valid.get()) {
            gps_ind_valid.set(false);
            show_gps_1 = true;
            prev_time_1 = time;
        } else {
            if (time - prev_time_1 > 3000) {
                show_gps_1 = false;
            }
        }

        // Time sync is shown only when prmAnt.gps_mode is 3 and gps_time_valid is set.
        if (MainActivity.prmAnt.gps_mode == 3) {
            if (gps_time_valid.get()) {
                show_gps_2 = true;
            } else {
                show_gps_2 = false;
            }
        } else {
            show_gps_2 = false;
        }

        GPS_fix fix;
        // Only the reference is taken under the lock; the fields are read after it.
        synchronized (GPSLock) {
            fix = gps_fix;
        }

        if (fix.satellites >= 4) {
            hasGpsSignal = true;
        } else {
            hasGpsSignal = false;
        }

        if (show_gps_1 && show_gps_2) {
            if (fix.status == 5) {
                gpsSymbolDrawable = context.getDrawable(R.drawable.gps2_vit);
                gpsStatusText = context.getString(R.string.gps_status_text_float_time_sync);
            } else if (fix.status == 4) {
                gpsSymbolDrawable = context.getDrawable(R.drawable.gps2_vit_red);
                gpsStatusText = context.getString(R.string.gps_status_text_fix_time_sync);
            } else {
                gpsSymbolDrawable = context.getDrawable(R.drawable.gps2);
                gpsStatusText = context.getString(R.string.gps_status_text_internal_time_sync);
            }
        } else if (!show_gps_1 && show_gps_2) {
            gpsSymbolDrawable = context.getDrawable(R.drawable.gps3);
            gpsStatusText = context.getString(R.string.gps_status_text_only_time_sync);
        } else if (show_gps_1) {
            if (fix.status == 5) {
                gpsSymbolDrawable = context.getDrawable(R.drawable.gps_vit);
                gpsStatusText = context.getString(R.string.gps_status_text_float);
            } else if (fix.status == 4) {
                gpsSymbolDrawable = context.getDrawable(R.drawable.gps_vit_red);
                gpsStatusText = context.getString(R.string.gps_status_text_fix);
            } else {
                gpsSymbolDrawable = context.getDrawable(R.drawable.gps);
                gpsStatusText = context.getString(R.string.gps_status_text_internal);
            }

        } else {
            gpsSymbolDrawable = context.getDrawable(R.drawable.gps_no_signal);
            gpsStatusText = context.getString(R.string.gps_status_text_no_signal);
        }
    }

    /**
     * Builds the info text from the shared fix and the current status text. With no signal it
     * shows the status and the saved message, or a fixed text in XYZ mode. In XYZ mode it lists
     * the raw X, Y and Z; for the mock source it lists quality, satellites, HDOP, position and
     * arrival time; a Bluetooth source without a connection gets "No Signal" and the no-signal
     * icon; otherwise the same values are listed with the status and saved message.
     */
    public String generateGPSMessage() {

        GPS_fix fix;
        synchronized (GPS.GPSLock) {
            fix = GPS.gps_fix;
        }

        // A lost connection clears the saved message, so the last sentence text is no longer
        // shown.
        if (!MainActivity.tCon.isConnected()) {
            savedGGAString = "";
        }

        String returnString;

        if (gpsStatusText.equals(context.getString(R.string.gps_status_text_no_signal))) {
            if (MainActivity.prmView.posSystemMode == 2) {
                returnString = context.getString(R.string.gps_message_no_signal);
            } else {
                returnString = context.getString(R.string.gps_status) + gpsStatusText + "\n\n" + savedGGAString;
            }
        } else {
            // US symbols force a dot as decimal separator; altitude and HDOP get three decimals
            // and latitude and longitude get ten, so 48.1173 prints as 48.1173000000.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
            DecimalFormat decimalFormat = new DecimalFormat("##0.000", symbols);
            DecimalFormat decimalFormat2 = new DecimalFormat("##0.0000000000", symbols);

            if (MainActivity.prmView.posSystemMode == 2) {
                //XYZ position system
                returnString = String.format(
                        Locale.ENGLISH,
                        "X: %s\nY: %s\nZ: %s\n\n" + context.getString(R.string.gps_nmea_message) + "%s\n\n" + context.getString(R.string.gps_arrive_time) + "%s",
                        fix.lat, fix.lon, fix.alt, fix.nmeaMessage, fix.arriveTime);
            } else {
                if (MainActivity.prmView.selectedGpsMode == ParametersInterface.ANDROID_MOCK_GPS) {
                    returnString = String.format(
                            Locale.ENGLISH,
                            context.getString(R.string.gps_fix_quality) + "%d\n" + context.getString(R.string.gps_number_satellites) + "%d\nHDOP: %s\n" + context.getString(R.string.gps_latitude) + "%s\n" + context.getString(R.string.gps_longitude) + "%s\n" + context.getString(R.string.gps_altitude) + "%s\n\n" + context.getString(R.string.gps_arrived) + "%s",
                            fix.status, fix.satellites, decimalFormat.format(fix.hdop), decimalFormat2.format(fix.lat), decimalFormat2.format(fix.lon), decimalFormat.format((fix.alt)), fix.arriveTime);
                } else if (MainActivity.prmView.selectedGpsMode == ParametersInterface.BLUETOOTH_GPS && !MainActivity.tCon.bluetoothDeviceConnected) {
                    returnString = "No Signal";
                    gpsSymbolDrawable = context.getDrawable(R.drawable.gps_no_signal);
                } else {
                    // For Bluetooth the shown altitude includes bluetoothPoleHeight; fix.alt and
                    // the position file written by gpsFileWriting do not.
                    returnString = String.format(
                            Locale.ENGLISH,
                            context.getString(R.string.gps_fix_quality) + "%d\n" + context.getString(R.string.gps_number_satellites) + "%d\nHDOP: %s\n" + context.getString(R.string.gps_latitude) + "%s\n" + context.getString(R.string.gps_longitude) + "%s\n" + context.getString(R.string.gps_altitude) + "%s\n\n" + context.getString(R.string.gps_status) + "%s",
                            fix.status, fix.satellites, decimalFormat.format(fix.hdop), decimalFormat2.format(fix.lat), decimalFormat2.format(fix.lon), decimalFormat.format(MainActivity.prmView.selectedGpsMode == ParametersInterface.BLUETOOTH_GPS ? (fix.alt + MainActivity.prmView.bluetoothPoleHeight) : fix.alt), gpsStatusText + "\n\n" + savedGGAString);
                    Log.d("BT_Pole_debug", returnString);
                }

            }

        }

        return returnString;
    }

}
