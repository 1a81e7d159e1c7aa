/*
 * Runs a recording session with a device reached through UDP_Client and UDP_Server.
 * startMeasurement sends the channel and trigger commands, opens a trace file for each allowed
 * active channel, sets MainActivity.measureMode and starts three loops: header and marker writes
 * once a second, and a writer task in which filesWriting drains the server's trace ring buffer
 * into the files. stopMeasurement sends the stop command, clears measureMode, waits for the writer
 * and writes the final header. It then either has startRestoring fetch missed traces or closes the
 * files. The open files, the conversion buffer and the trace counters are static and shared by the
 * writer and restore threads.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import se.fenronia.vp.ViewPoint.Constants;
import se.fenronia.vp.ViewPoint.ConfigMLProjectActivity;
import se.fenronia.vp.ViewPoint.GPS;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.R;
import se.fenronia.vp.ViewPoint.UDP_Client;
import se.fenronia.vp.ViewPoint.UDP_Server;

/**
 * Most trace state is static, so every instance shares the open files, the conversion buffer and
 * the counters; each constructor call rebuilds the shared buffer views.
 */
public class MeasurementFunctions {

    /**
     * Selects the folder layout and profile naming in setDataDirectoryAndPaths, plus extra steps
     * such as file deletion in non-save mode and the multi-line header. It must be set before a
     * run starts, since a switch on a null enum throws NullPointerException.
     */
    public static ProjectType projectType;

    /**
     * Slots 0 and 1 hold the trace files of channels 0 and 1, and slots 2 and 3 hold their
     * raw-trace files, which are opened only in developer mode. A slot stays null for a channel
     * that is not allowed or not active.
     */
    private static RandomAccessFile[] data_file = new RandomAccessFile[4];

    /**
     * Set to true by filesWriting each time a manual-trigger pass finds new traces on every active
     * channel.
     */
    public static AtomicBoolean missedTraceIsOk = new AtomicBoolean(false);

    /**
     * Zero bytes written in place of a trace that arrived invalid. Its 7936 bytes equal 1984
     * samples, the sample limit the parameter checks enforce, times 4 bytes per sample in 32-bit
     * mode.
     */
    private static byte[] empty_trace = new byte[7936];

    /**
     * Shared scratch area for turning one trace into file bytes. intBuffer and shortBuffer are
     * views on the same array, and file writes take the bytes straight from byteBuffer.array()
     * starting at index 0.
     */
    private static ByteBuffer byteBuffer = ByteBuffer.allocate(7936);

    /**
     * Per channel, the trace number found at the server's cbuf1 position after each write pass.
     */
    private static int[] firstFTrace = {0, 0};

    /**
     * Set together with fTraces to the last written trace number; initPointers clears both.
     */
    public static int[] lastFTrace = {0, 0};

    /**
     * Per channel, the trace number most recently written. It feeds the header's lastTrace and the
     * position sent by resumeMeasurement.
     */
    public static int[] fTraces = {0, 0};

    /**
     * Per channel, how many missed traces are still not written back. startRestoring sets it to
     * the missed counts and lowers it as traces are restored.
     */
    public static int[] notRestored = {0, 0};

    public static boolean firstRead = false;

    /**
     * Set from outside to make startRestoring give up. It is cleared when a restore pass begins,
     * and checked between traces and before each retry.
     */
    public static AtomicBoolean stopRestoring = new AtomicBoolean();

    /**
     * Per channel, this value less one is added to a restored trace number when
     * continueOnOldProfile is set, to find the trace's place in the file.
     */
    public static int[] extraTraces = new int[2];

    public static String previousStartDate;

    public static String previousStartTime;

    SimpleDateFormat measurementTime = new SimpleDateFormat("HH:mm:ss");

    /**
     * False from a successful startMeasurement until closeDataFiles runs.
     */
    private boolean filesAreClosed = true;

    DateFormat df;

    private int currentProfileNumber;

    public static ProjectType getProjectType() {
        return projectType;
    }

    Context context;

    private boolean nonSaveMode = true;

    boolean cursorIsMovedBack = false;

    private boolean backScrolling = false;

    public static float previousRelativeStart;

    public static short previousRelativeDirection;

    /**
     * Set to true once a stop has finished closing the files, either directly in stopMeasurement
     * or at the end of the restoring thread.
     */
    private AtomicBoolean meaStopped = new AtomicBoolean(true);    // флаг для сигнала главному потоку

    /**
     * Little-endian views over byteBuffer, created in the constructor. Each new instance replaces
     * them with fresh views on the same static buffer.
     */
    private static ShortBuffer shortBuffer;

    private static IntBuffer intBuffer;

    /**
     * Sets byteBuffer to little-endian before making the views, since a view keeps the byte order
     * its buffer had when the view was created. As a result, every sample is written
     * little-endian.
     */
    public MeasurementFunctions(Context context) {
        this.context = context;
        df = new SimpleDateFormat("HH:mm:ss");
        for (int i = 0; i < empty_trace.length; i++) empty_trace[i] = 0;

        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        intBuffer = byteBuffer.asIntBuffer();
        shortBuffer = byteBuffer.asShortBuffer();
        // for this operator the GPS time file is always written
        if (MainActivity.prmView.operator_name.equalsIgnoreCase("operator_demo")) {
            forceTimeSync = true;
        }
    }


    private AsyncTask<Void, Void, Void> fileWriterTask;

    /**
     * True from runFileWriting until the writer loop has exited; stopFileWriting waits on it.
     */
    private AtomicBoolean fileWriterRunning = new AtomicBoolean(false);

    /**
     * Cleared by stopFileWriting to end the writer loop.
     */
    private AtomicBoolean keepWriting = new AtomicBoolean(false);

    /**
     * Checks the current settings before a run. When continueOnOldProfile is set, it also brings
     * the device in line with the saved header of that profile. It returns false after a toast on
     * too many samples or a changed antenna frequency, and returns false silently when a device
     * command fails. Settings changed before such a failure stay changed.
     */
    public boolean checkParametersBeforeContinue() {

        if(MainActivity.prmAnt.eth_smp > 1984) {
            Toast.makeText(context, R.string.ethernet_samples_exceed_limit, Toast.LENGTH_LONG).show();
            return false;
        }

        MainActivity.prmView.loadFromAntenna();

        // если продолжаем проект, то проверяем не изменено ли что-то в настройках антенны по сравнению с новым заголовком
        if(continueOnOldProfile){
            // Only channels that are both allowed and active have their header read and compared.
            // A changed antenna frequency on any of them blocks continuing.
            for (int i = 0; i<2; i++){
                if(MainActivity.prmAnt.chnAllowed[i] && MainActivity.prmView.chnActive[i]) {
                    MainActivity.hdr.h_read(i,MainActivity.currentProfileName);
                    if(MainActivity.hdr.channel[i].ant_freq != MainActivity.prmAnt.channel[i].ant_freq){
                        Toast.makeText(context, context.getString(R.string.measurement_functions_wrong_frequency), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }

            byte parameter_number;

            // Each of the three settings below is sent only when the header differs from the view.
            // Parameter 5 is the trigger source, 1 the sample count and 100 the data mode, all in
            // command group 200. On success, the header value is copied into both prmAnt and
            // prmView.
            if (MainActivity.hdr.t_source != MainActivity.prmView.t_source) {
                parameter_number = 5;

                try { MainActivity.Client.sendSafeCommand(200,parameter_number,
                        0,MainActivity.hdr.t_source);
                } catch (UDP_Client.EthException ex) {
                    return false;
                }
                MainActivity.prmAnt.t_source = MainActivity.prmView.t_source = MainActivity.hdr.t_source;
            }

            // The saved sample count gets the same 1984 limit as the live one before it is sent.
            if(MainActivity.hdr.samples > 1984) {
                Toast.makeText(context, R.string.ethernet_samples_exceed_limit, Toast.LENGTH_LONG).show();
                return false;
            }

            if (MainActivity.hdr.samples != MainActivity.prmView.eth_smp) {
                parameter_number = 1;

                try { MainActivity.Client.sendSafeCommand(200,parameter_number,0,
                        0,MainActivity.hdr.samples);
                } catch (UDP_Client.EthException ex) {
                    return false;
                }
                MainActivity.prmAnt.eth_smp = MainActivity.prmView.eth_smp = MainActivity.hdr.samples;
            }

            if (MainActivity.hdr.mea_mode != MainActivity.prmView.mea_mode) {
                parameter_number = 100;

                try { MainActivity.Client.sendSafeCommand(200,parameter_number,0,
                        0,MainActivity.hdr.mea_mode);
                } catch (UDP_Client.EthException ex) {
                    return false;
                }
                MainActivity.prmAnt.mea_mode = MainActivity.prmView.mea_mode = MainActivity.hdr.mea_mode;
            }

            // Interval settings come from the header without any device command; both the working
            // values and the user-input values are set.
            MainActivity.prmView.userDInt = (float) MainActivity.hdr.userDInt;
            MainActivity.prmView.userInputDistanceInterval = (float) MainActivity.hdr.userDInt;
            MainActivity.prmView.userTInt = (float) MainActivity.hdr.tInterval;
            MainActivity.prmView.userInputTimeInterval = (float) MainActivity.hdr.tInterval;
        }

        return true;
    }

    /**
     * Prepares the device and the files, then starts recording. On any failure it returns false
     * with tCon set active again. On success measureMode is true and three background loops run
     * until stopMeasurement.
     */
    public boolean startMeasurement() {
        MainActivity.tCon.setActive(false);
        if (!MainActivity.tCon.isConnected()){
            Toast.makeText(context, context.getString(R.string.measurement_functions_no_contact), Toast.LENGTH_LONG).show();
            MainActivity.tCon.setActive(true);
            return false;
        }

        MainActivity.prmView.loadFromAntenna();

        MainActivity.hdr.loadFromAllSources();

        MainActivity.Server.initBuffers();

        // int_chn is a bitmask: 1 for channel 0 and 2 for channel 1, so both active gives 3. A
        // channel counts only if it is allowed and active, and a result of 0 stops the start.
        MainActivity.prmAnt.int_chn = 0;
        if(MainActivity.prmView.chnAllowed[0]) {
            if(MainActivity.prmView.chnActive[0]) MainActivity.prmAnt.int_chn ++;
        }
        if(MainActivity.prmView.chnAllowed[1]) {
            if(MainActivity.prmView.chnActive[1]) MainActivity.prmAnt.int_chn += 2;
        }
        if(MainActivity.prmAnt.int_chn==0){
            Toast.makeText(context, context.getString(R.string.measurement_functions_no_active_channel), Toast.LENGTH_LONG).show();
            MainActivity.tCon.setActive(true);
            return false;
        }


        // Закрываем все открытые файлы
        closeDataFiles();

        int cmd_grp;
        int cmd_prm;

        // Commands go in this order: active channels, trigger source, then, only for a non-manual
        // trigger, the interval, the direction and the start command (group 600, parameter 12). In
        // manual mode no start command is sent here.
        try {

            // активные каналы
            /////////////////////////////////////////////////////////////////////////////////////////////
            cmd_grp = 200;
            cmd_prm = 110;
            MainActivity.Client.sendSafeCommand(cmd_grp,cmd_prm,0,MainActivity.prmAnt.int_chn);

            //  источник триггера
            /////////////////////////////////////////////////////////////////////////////////////////////
            cmd_grp = 200;
            cmd_prm = 5;
            MainActivity.Client.sendSafeCommand(cmd_grp,cmd_prm,0,MainActivity.prmAnt.t_source);


            //  интервал триггера
            /////////////////////////////////////////////////////////////////////////////////////////////
            if(MainActivity.prmAnt.t_source!=Constants.TRIG_MANUAL){ // если не ручной режим
                cmd_grp = 200;
                cmd_prm = 6;
                MainActivity.Client.sendSafeCommand(cmd_grp,cmd_prm,0,
                        MainActivity.prmAnt.t_int_wheel,MainActivity.prmAnt.t_int_time);

                //Указание, что сбор данных происходит при движении антенны назад
                /////////////////////////////////////////////////////////////////////////////////////////////
                if(!MainActivity.prmView.autoMeasurementDirection){
                    // With automatic direction off, the user's chosen direction replaces m_dir
                    // before it is sent.
                    MainActivity.prmAnt.m_dir = MainActivity.prmView.mea_dir;
                }
                cmd_grp = 200;
                cmd_prm = 8;
                MainActivity.Client.sendSafeCommand(cmd_grp,cmd_prm,0,MainActivity.prmAnt.m_dir);

                // Each channel's lastTrace is cleared before the start command.
                int i;
                for (i = 0; i<2; i++)
                {
                    MainActivity.prmView.channel[i].lastTrace = 0;
                }

                //  старт записи
                /////////////////////////////////////////////////////////////////////////////////////////////
                cmd_grp = 600;
                cmd_prm = 12;

                MainActivity.Client.sendSafeCommand(cmd_grp,cmd_prm,0);
            }

        } catch (UDP_Client.EthException e) {
            // The toast is chosen by the command that failed; a failure of the active-channel
            // command (110) shows none. measureMode is cleared in every case.
            int errCode=e.err_code;
            int cmd = e.cmd;
            switch (cmd) {
                case 5: {
                    Toast.makeText(context, context.getString(R.string.measurement_functions_error_trig_source), Toast.LENGTH_LONG).show();
                    break;
                }
                case 6: {
                    Toast.makeText(context, context.getString(R.string.measurement_functions_error_trig_interval), Toast.LENGTH_LONG).show();
                    break;
                }
                case 8: {
                    Toast.makeText(context, context.getString(R.string.measurement_functions_error_measurement_direction), Toast.LENGTH_LONG).show();
                    break;
                }
                case 9: {
                    Toast.makeText(context, context.getString(R.string.measurement_functions_error_wheel_position), Toast.LENGTH_LONG).show();
                    break;
                }
                case 12: {
                    // нужно обработать случай, когда данные уже записываются
                    // возможно нужно послать стоп-команду?
                    Toast.makeText(context, String.format(context.getString(R.string.measurement_functions_error_start), errCode), Toast.LENGTH_LONG).show();
                    break;
                }
            }
            MainActivity.measureMode.set(false);
            MainActivity.tCon.setActive(true);
            return false;
        }

        // Non-save mode always uses profile number 1, and the plain files in the current project
        // folder are deleted here before the new files are opened.
        if (projectType == ProjectType.NON_SAVE_MODE) {
            deleteAllFilesInFolder(MainActivity.currentProjectDirectory);
        }

        // If opening the files fails after a start command was sent, the device is told to stop
        // with the same command stopMeasurement uses (3000, 13). That command is sent only for the
        // non-manual triggers that got a start command.
        if(!createDataFiles()){
            closeDataFiles();
            if(MainActivity.prmAnt.t_source != Constants.TRIG_MANUAL){
                try { MainActivity.Client.sendSafeCommand(3000,13,0);
                } catch (UDP_Client.EthException ignored) { }
            }
            MainActivity.tCon.setActive(true);
            Toast.makeText(context, context.getString(R.string.measurement_functions_error_start), Toast.LENGTH_LONG).show();
            return false;
        }

        // measureMode must be true before the header and marker threads start, because each loops
        // only while it is true and would otherwise end at once.
        MainActivity.measureMode.set(true);

        // startTime uses the default-locale formatter, while writeHeaderFile stamps stopTime with
        // an English-locale one.
        MainActivity.hdr.startTime = measurementTime.format(Calendar.getInstance().getTime());

        MainActivity.hdr.initHeader_MLPars();

        runHeaderFileWriting();

        runMarkerFileWriting();

        if (projectType == ProjectType.M_LINE) {
            ConfigMLProjectActivity.writeMLPHeader(MainActivity.currentProjectDirectory);
        }

        runFileWriting();

        filesAreClosed = false;


        return true;
    }

    public static boolean continueOnOldProfile = false;

    /**
     * Resets the per-channel trace counters and drops the file references. Any open files must
     * already be closed, because their handles are lost here; createDataFiles calls this before
     * opening new files.
     */
    private void initPointers() {
        fTraces[0] = 0;
        fTraces[1] = 0;
        lastFTrace[0] = 0;
        lastFTrace[1] = 0;
        firstFTrace[0] = 0;
        firstFTrace[1] = 0;
        backScrolling = false;
        firstRead = false;
        data_file[0] = null;
        data_file[1] = null;
        data_file[2] = null;
        data_file[3] = null;
    }

    /**
     * Marks the server as halted under PosLock, then sends command (0, 23). It returns false if
     * that command fails, and halted stays set in that case.
     */
    public boolean haltMeasurement() {
        synchronized (UDP_Server.PosLock) {
            MainActivity.Server.halted = true;
        }
        try {
            MainActivity.Client.sendSafeCommand(0,23,0);
            return true;
        } catch (UDP_Client.EthException ignored) { }
        return false;
    }

    /**
     * Clears the halt, sends the position to resume from, then sends (0, 22). It returns 0 when
     * both commands succeed, 1 when only the position command failed, and 2 whenever (0, 22)
     * failed.
     */
    public int resumeMeasurement() {
        int res = 1;
        synchronized (UDP_Server.PosLock) {
            MainActivity.Server.halted = false;
        }
        try {
            // The position is the larger last-written trace number of the two channels times the
            // trigger interval. With fTraces 120 and 118 and a wheel interval of 5, it sends 600
            // under command (0, 9); a time trigger uses (0, 11) and the time interval.
            if (MainActivity.prmAnt.t_source == Constants.TRIG_TIME) {
                MainActivity.Client.sendSafeCommand(0,11, 0,Math.max(fTraces[0], fTraces[1])*MainActivity.prmAnt.t_int_time);
            } else {
                MainActivity.Client.sendSafeCommand(0,9, 0,Math.max(fTraces[0], fTraces[1])*MainActivity.prmAnt.t_int_wheel);
            }
            res = 0;
        } catch (UDP_Client.EthException ignored) { }
        try {
            MainActivity.Client.sendSafeCommand(0,22,0);
        } catch (UDP_Client.EthException ignored) { res=2; }
        return res;
    }

    /**
     * Sets the folder and profile name, resets the counters, then opens '<profile>_<channel>.iprb'
     * for each allowed active channel. In developer mode it also opens
     * '<profile>_raw_<channel>.iprb' in slot channel + 2. Mode "rw" creates a missing file and
     * keeps an existing one, which filesWriting then extends at its end. On an IOException it
     * returns false, and files opened so far stay open for the caller to close.
     */
    public boolean createDataFiles() {
        setDataDirectoryAndPaths(true);
        initPointers();
        for(int i = 0,ii = 2;i<2;i++,ii++) {
            if(MainActivity.prmAnt.chnAllowed[i]) {
                if(MainActivity.prmView.chnActive[i]) {
                    // A multi-line project adds each channel file name to mlp_files before the
                    // file is opened.
                    if (projectType == ProjectType.M_LINE) {
                        ConfigMLProjectActivity.mlp_files.add(MainActivity.currentProfileName + "_" + i);
                    }
                    try {
                        data_file[i] = new RandomAccessFile(MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + MainActivity.currentProfileName + "_" + i + ".iprb", "rw");
                        if(continueOnOldProfile) Log.d("create_debug", "data_file[i].length(): " + data_file[i].length());
                        Log.d("create_debug", "data_file[i]: " + MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + MainActivity.currentProfileName + "_" + i + ".iprb");
                        if(MainActivity.prmView.developerMode)
                            data_file[ii] = new RandomAccessFile(MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + MainActivity.currentProfileName + "_raw_" + i + ".iprb", "rw");

                    } catch (IOException e) {
                        Log.d("create_debug","first exception (.iprb file)");
                        e.printStackTrace();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Creates the data folders for projectType and sets currentProfileName and
     * previousProfileName. If external storage is not mounted, it only shows a toast and changes
     * nothing. for_profile chooses whether a single-line project takes the next free number or the
     * last one used.
     */
    public void setDataDirectoryAndPaths(boolean for_profile) {
        Log.d("test_debug","setDataDirectoryAndPaths: ");
        boolean create_export_folders = true;
        if (!isExternalStorageWritable()) {
            Toast.makeText(context, context.getString(R.string.measurement_functions_error_save_files), Toast.LENGTH_LONG).show();
        } else {
            createDirectory(MainActivity.dataFolderPath);
            switch(projectType) {
                case S_LINE: {
                    Log.d("data_path_debug_debug", "sline");
                    createDirectory(MainActivity.dataFolderPath + "/Single Line Projects/");
                    createDirectory(MainActivity.dataFolderPath + "/Single Line Projects/" + MainActivity.currentProjectName + "/");
                    // A continued single-line profile keeps currentProfileNumber as it is. For
                    // example, number 7 in project 'Road' gives 'Road_0007'.
                    if (!continueOnOldProfile) {
                        if (for_profile) updateCurrentFileNumber(true);
                        else updateCurrentFileNumber(false);
                    }
                    MainActivity.currentProfileName = String.format("%s_%04d", MainActivity.currentProjectName, currentProfileNumber);
                    break;
                }
                case M_LINE: {
                    createDirectory(MainActivity.dataFolderPath + "/Multi Line Projects/");
                    // Multi-line projects set currentProjectDirectory here; single-line and
                    // non-save modes use the value already set, including for the export folders
                    // below.
                    String file_project_path = MainActivity.dataFolderPath + "/Multi Line Projects/" + ConfigMLProjectActivity.ml_proj_name + "/";
                    createDirectory(file_project_path);
                    MainActivity.currentProjectDirectory = new File(file_project_path);
                    // When continuing, the run number comes from updateMultilineFileNumber. Names
                    // use three digits, so run 12 of 'Field' is 'Field_012'.
                    if (continueOnOldProfile) ConfigMLProjectActivity.ml_run_number = ConfigMLProjectActivity.updateMultilineFileNumber(ConfigMLProjectActivity.ml_proj_name);
                    MainActivity.currentProfileName = String.format("%s_%03d", ConfigMLProjectActivity.ml_proj_name, ConfigMLProjectActivity.ml_run_number);
                    break;
                }
                case FILE_MODE: {
                    createDirectory(MainActivity.dataFolderPath + "/Single Line Projects/");
                    // File mode makes no project folder and only reads the number back out of the
                    // current profile name.
                    getCurrentProfileNumber();
                    break;
                }
                case NON_SAVE_MODE: {
                    createDirectory(MainActivity.dataFolderPath + "/" + context.getString(R.string.measurement_functions_non_save_mode) + "/");
                    // Non-save mode always uses number 1, giving '<resource name>_0001'.
                    currentProfileNumber = 1;
                    MainActivity.currentProfileName = String.format("%s_%04d", context.getString(R.string.measurement_functions_non_save_mode), currentProfileNumber);
                    break;
                }
                default: {
                    create_export_folders = false;
                    break;
                }
            }
            setPreviousProfileName();
            Log.d("profilename_debug", "currentProfileName: " + MainActivity.currentProfileName);
            Log.d("profilename_debug", "previousProfileName: " + MainActivity.previousProfileName);
            // Export, with AutoScreenShots and OperatorScreenShots inside it, is made under
            // currentProjectDirectory. mkdirs also returns false for a folder that already exists,
            // so the Export log line appears in that case too.
            if (create_export_folders) {
                File export_folder = new File(MainActivity.currentProjectDirectory.getAbsolutePath(), "Export");
                if (!export_folder.mkdirs()) {
                    Log.d("createDirectory", "Directory: Export is not created");
                }
                File automatic_screen_shot_folder = new File(MainActivity.currentProjectDirectory.getAbsolutePath() + "/Export/", "AutoScreenShots");
                if (!automatic_screen_shot_folder.exists() && !automatic_screen_shot_folder.mkdirs()) {
                    Log.d("createDirectory", "Directory: AutoScreenShots is not created");
                }
                File operator_screen_shot_folder = new File(MainActivity.currentProjectDirectory.getAbsolutePath() + "/Export/", "OperatorScreenShots");
                if (!operator_screen_shot_folder.exists() && !operator_screen_shot_folder.mkdirs()) {
                    Log.d("createDirectory", "Directory: OperatorScreenShots is not created");
                }
            }

        }
    }

    private boolean isExternalStorageWritable() {
        // Check if external storage is available for read and write
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns the result of mkdirs, which is false both on failure and when the folder already
     * exists; callers here ignore it.
     */
    private boolean createDirectory(String path) {
        File dir = new File(path);
        return dir.mkdirs();
    }

    /**
     * Finds the highest profile number among the .iprh files in currentProjectDirectory, ignoring
     * raw files. It sets currentProfileNumber to that number when for_profile is false, or to one
     * more when it is true. With no such files, the number is 1 either way.
     */
    public void updateCurrentFileNumber(boolean for_profile) {
        File file_name[] = MainActivity.currentProjectDirectory.listFiles();
        ArrayList<String> fileList = new ArrayList<String>();
        if(file_name != null){
            for (File aFile_name : file_name) {
                if ((aFile_name.isFile() & aFile_name.getName().contains(".iprh")) && !aFile_name.getName().contains("_raw")) {
                    fileList.add(aFile_name.getName());
                }
            }
        }
        if(!fileList.isEmpty()) {
            // A plain string sort finds the highest number because the numbers are zero-padded to
            // four digits.
            Collections.sort(fileList);
            String text = fileList.get(fileList.size() - 1);
            // The number is the four characters before a seven-character tail. 'Road_0007_0.iprh'
            // has length 16, so characters 5 to 8 give '0007', and for_profile then yields 8.
            if (for_profile)
                currentProfileNumber = Integer.parseInt(text.substring(text.length() - 11, text.length() - 7)) + 1;
            else
                currentProfileNumber = Integer.parseInt(text.substring(text.length() - 11, text.length() - 7));
        } else currentProfileNumber = 1;
        Log.d("updateFileNumberDebug", "currentProfileNumber" + currentProfileNumber);
    }

    /**
     * Reads the trailing profile number of currentProfileName into currentProfileNumber. A name
     * containing '_raw' uses the four characters before its last four ('Road_0007_raw' gives 7). A
     * name whose last four characters hold no underscore uses those four ('Road_0007' gives 7).
     * Otherwise the last three are used ('Field_012' gives 12). Non-digits in those positions make
     * Integer.parseInt throw NumberFormatException.
     */
    public int getCurrentProfileNumber() {
        if(MainActivity.currentProfileName.contains("_raw")){
            currentProfileNumber = Integer.parseInt(MainActivity.currentProfileName.substring(MainActivity.currentProfileName.length()-8, MainActivity.currentProfileName.length()-4));
        }
        else if(!MainActivity.currentProfileName.substring(MainActivity.currentProfileName.length() - 4, MainActivity.currentProfileName.length()).contains("_")){
            currentProfileNumber = Integer.parseInt(MainActivity.currentProfileName.substring(MainActivity.currentProfileName.length()-4, MainActivity.currentProfileName.length()));
        }
        else currentProfileNumber = Integer.parseInt(MainActivity.currentProfileName.substring(MainActivity.currentProfileName.length()-3, MainActivity.currentProfileName.length()));
        Log.d("updateFileNumberDebug", "currentProfileNumber" + currentProfileNumber);
        return currentProfileNumber;
    }


    /**
     * Builds the name one number lower, with currentProjectName as the prefix and the same digit
     * width as the current name. 'Road_0007' gives 'Road_0006', and a three-digit name gives three
     * digits. A number of 1 or lower sets the name to null.
     */
    public void setPreviousProfileName() {
        getCurrentProfileNumber();
        if(currentProfileNumber > 1) {
            if(!MainActivity.currentProfileName.substring(MainActivity.currentProfileName.length() - 4, MainActivity.currentProfileName.length()).contains("_"))
                MainActivity.previousProfileName = String.format("%s_%04d", MainActivity.currentProjectName, currentProfileNumber - 1);
            else MainActivity.previousProfileName = String.format("%s_%03d", MainActivity.currentProjectName, currentProfileNumber - 1);

        }
        else MainActivity.previousProfileName = null;
    }

    /**
     * Starts a thread that, once a second while measureMode is true, posts writeHeaderFile and a
     * temperature write to the Handler of the calling thread. Those writes therefore run on the
     * calling thread, not on the timer thread, so this must be called from a thread with a Looper.
     * The temperature and wifi rows are cleared first.
     */
    private void runHeaderFileWriting() {

        Log.d("test_debug","runHeaderFileWriting call");
        final Handler handler = new Handler();
        Runnable r = () -> {
            Log.d("test_debug","measureMode.get(): " + MainActivity.measureMode.get());
            MainActivity.temperatureLogger.temperatureRows.clear();
            MainActivity.temperatureLogger.wifiRows.clear();
            MainActivity.temperatureLogger.prevTemperature = -273.0f;
            while (MainActivity.measureMode.get()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(() -> {
                    // measureMode is checked again when the post runs, because the run may have
                    // stopped between the post and its turn on the queue; stopMeasurement writes
                    // the final header itself.
                    if(MainActivity.measureMode.get()) {
                        writeHeaderFile();
                        MainActivity.temperatureLogger.writeCurrentTemperature();
                    }
                });
            }
        };

        new Thread(r).start();
    }

    /**
     * Rewrites the header with the current time as stopTime and the trace counts written so far,
     * so the header on disk stays current during the run.
     */
    private void writeHeaderFile() {
        Log.d("ml_debug","writeHeaderFile call");
        DateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        String st_time = df.format(Calendar.getInstance().getTime());
        MainActivity.hdr.stopTime = st_time;
        // For a multi-line reference line, rel_dist is the line spacing times the run number less
        // one. A spacing of 2.5 on run 3 gives 5.0, which is then multiplied by FT_2_M in imperial
        // mode.
        if (projectType == ProjectType.M_LINE && ConfigMLProjectActivity.ml_project_type == ConfigMLProjectActivity.MLProjectType.REF_LINE) {
            MainActivity.hdr.rel_dist = ConfigMLProjectActivity.ml_prof_dist * (ConfigMLProjectActivity.ml_run_number - 1);
            Log.d("ml_debug", "MainActivity.hdr.rel_dist" + MainActivity.hdr.rel_dist);
            if (MainActivity.prmView.imperial) {
                Log.d("ml_imp_debug", "pre MainActivity.hdr.rel_dist: " + MainActivity.hdr.rel_dist);
                MainActivity.hdr.rel_dist *= Constants.FT_2_M;
                Log.d("ml_imp_debug", "post MainActivity.hdr.rel_dist: " + MainActivity.hdr.rel_dist);
            }
        }
        MainActivity.hdr.channel[0].lastTrace = fTraces[0];
        MainActivity.hdr.channel[1].lastTrace = fTraces[1];
        MainActivity.hdr.channel[0].zero_lev = MainActivity.prmView.channel[0].zero_lev;
        MainActivity.hdr.channel[1].zero_lev = MainActivity.prmView.channel[1].zero_lev;
        MainActivity.hdr.h_write();
    }

    /**
     * Uses the same once-a-second pattern as runHeaderFileWriting for the marker file. The posted
     * task does not recheck measureMode, so one marker write can run after the stop.
     */
    private void runMarkerFileWriting() {
        final Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                while(MainActivity.measureMode.get()){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.mrk.createMarkerfileAndWrite();
                        }
                    });
                }
            }
        };
        new Thread(r).start();
    }

    // для записи потока
    public void runFileWriting() {

        // Both flags are set before the task starts, so a stop issued right away still waits for
        // the task to finish.
        keepWriting.set(true);
        fileWriterRunning.set(true);
        fileWriterTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Priority -1 is one step more favourable than the default of 0.
                android.os.Process.setThreadPriority(-1);
                GPS.createCorFile();
                GPS.loadTimeFile(MainActivity.currentProfileName);
                GPS.createTimeFile();
                if(continueOnOldProfile){
                    GPS.continueOnCorFile();
                    GPS.continueOnTimeFile();
                }
                try {
                    // The loop does not sleep between passes; the 1 ms pause per active channel
                    // inside filesWriting is its only wait. Nothing is written while the view is
                    // back-scrolling or, with a wheel trigger, until the server has set the
                    // measurement direction.
                    while(keepWriting.get()){
                        if(!GameView.backScrolling && (MainActivity.Server.measurementDirectionHasBeenSet || MainActivity.prmAnt.t_source != Constants.TRIG_WHEEL)) {
                            filesWriting();
                            GPS.gpsFileWriting();
                            if(MainActivity.prmAnt.gps_mode == 3 || forceTimeSync) {
                                GPS.gpsTimeFileWriting();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fileWriterRunning.set(false);
                Log.d("File Thread", ">>>dead!");
                return null;
            }

        };
        // The pool executor lets this long-running task run alongside other AsyncTasks instead of
        // blocking the default serial queue.
        fileWriterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void stopFileWriting() {
        keepWriting.set(false);
        int i=0;
        // Waits, sleeping 1 ms per check, until the writer task has ended, but at most about 2 s:
        // a task that died before its loop never clears fileWriterRunning.
        while(fileWriterRunning.get() && i < 2000) {
            i++;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
        Log.d("stopFiles","after waiting; i = "+i);

    }

    // запись принятых трасс в файлы данных
    private static int filesWriting() {
        int start;
        int fin;
        int start1;
        int fin1;

        // защита от дублирования трасс

        if(MainActivity.prmAnt.t_source == Constants.TRIG_MANUAL){

            synchronized (UDP_Server.TracesLock) {
                start = MainActivity.Server.cbuf1_f[0];
                fin = MainActivity.Server.cbuf2[0];

                start1 = MainActivity.Server.cbuf1_f[1];
                fin1 = MainActivity.Server.cbuf2[1];
            }

            if((start == fin && MainActivity.prmAnt.chnAllowed[0] && MainActivity.prmView.chnActive[0])
                    || (start1 == fin1 && MainActivity.prmAnt.chnAllowed[1] && MainActivity.prmView.chnActive[1])) return -1;
            missedTraceIsOk.set(true);
        }

        int i, ii;
        for(i = 0,ii = 2;i<2;i++,ii++) {
            if(MainActivity.prmAnt.chnAllowed[i]) {
                if(MainActivity.prmView.chnActive[i]) {
                    if(!MainActivity.measureMode.get())return 0;
                    synchronized (UDP_Server.TracesLock){
                        // The span is taken and cbuf1_f is moved to its end under TracesLock, so
                        // the server treats these slots as consumed. If a write then fails, the
                        // rest of the span is not written again.
                        start = MainActivity.Server.cbuf1_f[i];
                        fin = MainActivity.Server.cbuf2[i];
                        MainActivity.Server.cbuf1_f[i] = fin;
                    }
                    try {
                        // Writing starts at the end of the file, after any traces already there
                        // from a continued profile.
                        data_file[i].seek(data_file[i].length());
                        if(MainActivity.prmView.developerMode) {
                            data_file[ii].seek(data_file[ii].length());
                        }
                        while ((start != fin) && MainActivity.measureMode.get()) {
                            float [] rawTrace,trace;
                            int trNum;
                            byte valid;
                            synchronized (UDP_Server.TracesLock){
                                rawTrace = MainActivity.Server.cData[i][start].rawTrace;
                                trace = MainActivity.Server.cData[i][start].trace;
                                trNum = MainActivity.Server.cData[i][start].trNum;
                                valid = MainActivity.Server.cData[i][start].valid;
                                // In developer mode, each invalid trace number is also added to
                                // the server's missed list.
                                if(MainActivity.prmView.developerMode && valid == 0){
                                    MainActivity.Server.missedTraceArrayList[i].add(trNum);
                                }
                            }
                            // Write data
                            if(MainActivity.prmAnt.mea_mode == 32) {
                                if(valid == 1) {
                                    // Only bytes 0 to eth_smp * 4 of the shared array are written;
                                    // the view's position and flip do not change which bytes go
                                    // out.
                                    intBuffer.clear();
                                    for (int j = 0; j < MainActivity.prmView.eth_smp; j++) {
                                        long temp = (long) (trace[j] * 65536.0f);
                                        int asInt = temp > Integer.MAX_VALUE ? Integer.MAX_VALUE : temp < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) temp;
                                        intBuffer.put(asInt);
                                    }
                                    intBuffer.flip();
                                    data_file[i].write(byteBuffer.array(), 0, MainActivity.prmView.eth_smp * 4);
                                    if (MainActivity.prmView.developerMode) {
                                        intBuffer.clear();
                                        for (int j = 0; j < MainActivity.prmView.eth_smp; j++) {
                                            long temp = (long) (rawTrace[j] * 65536.0f);
                                            int asInt = temp > Integer.MAX_VALUE ? Integer.MAX_VALUE : temp < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) temp;
                                            intBuffer.put(asInt);
                                        }
                                        intBuffer.flip();
                                        data_file[ii].write(byteBuffer.array(), 0, MainActivity.prmView.eth_smp * 4);
                                    }
                                }
                                else {
                                    // An invalid trace still takes its full size in zeros, so
                                    // every later trace lands at the same file offset as if this
                                    // one had been valid.
                                    data_file[i].write(empty_trace, 0, MainActivity.prmView.eth_smp * 4);
                                    if (MainActivity.prmView.developerMode) {
                                        data_file[ii].write(empty_trace, 0, MainActivity.prmView.eth_smp * 4);
                                    }
                                }
                            }
                            else {
                                if(valid == 1) {
                                    shortBuffer.clear();
                                    for (int j = 0; j < MainActivity.prmView.eth_smp; j++) {
                                        long temp = (long) (trace[j]);
                                        short  asShort = temp > Short.MAX_VALUE ? Short.MAX_VALUE : temp < Short.MIN_VALUE ? Short.MIN_VALUE : (short) temp;
                                        shortBuffer.put(asShort);
                                    }
                                    shortBuffer.flip();
                                    data_file[i].write(byteBuffer.array(), 0, MainActivity.prmView.eth_smp * 2);
                                    if (MainActivity.prmView.developerMode) {
                                        shortBuffer.clear();
                                        for (int j = 0; j < MainActivity.prmView.eth_smp; j++) {
                                            long temp = (long) (rawTrace[j]);
                                            short  asShort = temp > Short.MAX_VALUE ? Short.MAX_VALUE : temp < Short.MIN_VALUE ? Short.MIN_VALUE : (short) temp;
                                            shortBuffer.put(asShort);
                                        }
                                        shortBuffer.flip();
                                        data_file[ii].write(byteBuffer.array(), 0, MainActivity.prmView.eth_smp * 2);
                                    }
                                }
                                else {
                                    data_file[i].write(empty_trace, 0, MainActivity.prmView.eth_smp * 2);
                                    if (MainActivity.prmView.developerMode) {
                                        data_file[ii].write(empty_trace, 0, MainActivity.prmView.eth_smp * 2);
                                    }
                                }
                            }

                            lastFTrace[i] = fTraces[i] = trNum;
                            synchronized (UDP_Server.TracesLock) {
                                // The ring index wraps to 0 at CDATA_BUF_SIZE.
                                start++;
                                if(start >= UDP_Server.CDATA_BUF_SIZE)start=0;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                    }
                    synchronized (UDP_Server.TracesLock){
                        // This reads cbuf1, which is a different index from cbuf1_f.
                        firstFTrace[i] = MainActivity.Server.cData[i][MainActivity.Server.cbuf1[i]].trNum;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Ends a run. It tells the device to stop (3000, 13) when needToSend is set and the trigger is
     * not manual, ends the writer, writes the final header, then either restores missed traces or
     * closes the files. A failed stop command clears needToSend, which also skips restoring. It
     * always returns true.
     */
    public boolean stopMeasurement(boolean needToSend) {
        synchronized (UDP_Server.PosLock) {
            MainActivity.Server.halted = false;
        }

        if(needToSend && MainActivity.prmAnt.t_source != Constants.TRIG_MANUAL){
            try { MainActivity.Client.sendSafeCommand(3000,13,0);
            } catch (UDP_Client.EthException ex) {
                needToSend = false;
            }
        }
        // Clearing measureMode ends the header and marker threads and makes a running filesWriting
        // pass return. stopFileWriting then waits up to about 2 s for the writer to end.
        MainActivity.measureMode.set(false);
        MainActivity.hdr.stopTime = df.format(Calendar.getInstance().getTime());
        stopFileWriting();
        if (projectType == ProjectType.M_LINE) {
            if (ConfigMLProjectActivity.ml_project_type == ConfigMLProjectActivity.MLProjectType.REF_LINE) {
                MainActivity.hdr.rel_dist = ConfigMLProjectActivity.ml_prof_dist * (ConfigMLProjectActivity.ml_run_number - 1);
                if (MainActivity.prmView.imperial){
                    MainActivity.hdr.rel_dist *= Constants.FT_2_M;
                }
            }
            // The run number is raised after the reference distance has been computed from the old
            // one, so the next multi-line profile gets the next name.
            ConfigMLProjectActivity.ml_run_number++;
        }
        MainActivity.hdr.channel[0].lastTrace = fTraces[0];
        MainActivity.hdr.channel[1].lastTrace = fTraces[1];
        MainActivity.hdr.h_write();

        // Restoring uses data_file and the shared conversion buffer, so it starts only after
        // stopFileWriting returns. It closes the files and sets meaStopped itself when done.
        if(needToSend && MainActivity.prmAnt.microSD_ON){

            startRestoring();

        }
        else {
            closeDataFiles();
            MainActivity.tCon.setActive(true);
            meaStopped.set(true);
        }
        // Time-file merging runs with GPS mode 3 or forced sync, except in file mode or with
        // position-system mode 2.
        if(forceTimeSync || MainActivity.prmAnt.gps_mode == 3) {
            if(!(projectType == ProjectType.FILE_MODE || MainActivity.prmView.posSystemMode == 2)) {
                new startCombineTimeFileWithCorFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        GPS.prev_gps_trace = 0;
        return true;
    }

    /**
     * On a new thread, asks the device to resend each trace the server recorded as missed and
     * writes it at its own place in the data files. For channel i and entry j,
     * missedTraces[i][j][0] is the expected trace number and [1] is the block number to query;
     * entries with block 0 are skipped. It finishes by clearing restoring, closing the files and
     * setting meaStopped.
     */
    public void startRestoring() {
        Log.d("missed_trace_debug", "restore call: ");
        Thread newThread = new Thread(new Runnable() {
            public void run() {
                // extraStroage[i] is a block offset subtracted from each query for channel i once
                // a reply came back too far ahead. It stays set for the rest of that channel.
                int[] extraStroage = {0, 0};
                int ans=0;
                Log.d("missed_traces","HF = "+UDP_Server.mT_counter[0]+", LF = "+UDP_Server.mT_counter[1]);
                // restoring is set only when at least one trace is missed, and notRestored starts
                // at the missed counts.
                if (UDP_Server.mT_counter[0] > 0 || UDP_Server.mT_counter[1] > 0) {
                    notRestored[0] = UDP_Server.mT_counter[0];
                    notRestored[1] = UDP_Server.mT_counter[1];
                    // здесь возможно нужно завести переменную на количество восстановленных трасс (нужно сказать how many not restored)
                    MainActivity.Server.restoring = true;

                    // здесь надо отключить видимость кнопки (красный крест)
                }
                int channelNumber = 0;
                float[] rraw,rtrace;
                int rtrNum;
                stopRestoring.set(false);

                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < UDP_Server.mT_counter[i]; j++) {
                        if (UDP_Server.missedTraces[i][j][1] == 0) {
                            Log.d("missed_trace_debug", "failed: block: " + UDP_Server.missedTraces[i][j][1]);
                            continue;
                        }

                        if(stopRestoring.get()){
                            Log.d("missed_trace_debug", "STOp");
                            ans = 10;
                            break;
                        }

                        ans = 1;
                        // Results of one attempt: 0 means done or skipped, 2 means the command
                        // failed, 3 means the block number was adjusted, and 4 means no trace
                        // arrived in time. Every result except 0 repeats the request for the same
                        // trace. 10 ends restoring for both channels. stopRestoring is checked
                        // between traces and before each retry of one trace.
                        while(ans!= 0) {
                            if(stopRestoring.get()){
                                ans = 10;
                                break;
                            }
                            // Нужно в UDP_Server установить, что буфер отдельных трасс уже использован
                            synchronized (UDP_Server.TracesLock) {
                                // valid is cleared before each request so that a trace left over
                                // from an earlier reply is not taken as this request's answer.
                                MainActivity.Server.restoredTrace.valid = 0;
                            }

                            try {
                                Log.d("missed_traces","blockNumber queried = " + (UDP_Server.missedTraces[i][j][1] - extraStroage[i]));
                                MainActivity.Client.sendSafeCommand(200, 212, 0, UDP_Server.missedTraces[i][j][1] - extraStroage[i]);
                            } catch (UDP_Client.EthException ex) {
                                ans = 2;
                                Log.d("missed_traces","UDP_Client.EthException");
                                continue;
                            }
                            int[] rPars;
                            {
                                rPars = new int[]{0, 0, 0, 0, 0};

                                // The answer holds five big-endian ints, with the status in
                                // rPars[0]: 0 means a trace follows, 1 means no usable card and
                                // ends restoring, and any other value skips this trace.
                                ByteBuffer wrapped = ByteBuffer.wrap(MainActivity.eth.ans.cpacket().cm_pars);
                                wrapped.order(ByteOrder.BIG_ENDIAN);
                                rPars[0] = wrapped.getInt();
                                rPars[1] = wrapped.getInt();
                                rPars[2] = wrapped.getInt();
                                rPars[3] = wrapped.getInt();
                                rPars[4] = wrapped.getInt();
                            }
                            Log.d("missed_traces","error codes = "+Arrays.toString(rPars));
                            if (rPars[0] == 0) {
                                ans = 0;
                                try {
                                    // здесь можно ожидать ответ и тогда не надо использовать thread sleep (можно через потоки)
                                    for (int count = 0; true; count++) {
                                        synchronized (UDP_Server.TracesLock) {
                                            if (MainActivity.Server.restoredTrace.valid != 0) {
                                                break;
                                            }
                                        }
                                        try {
                                            Thread.sleep(1);
                                        } catch (Exception e) {
                                            e.getLocalizedMessage();
                                        }
                                        if (count > 10){
                                            ans = -1;
                                            Log.d("missed_traces", "ans = - 1");
                                            break;
                                        }
                                    }

                                    if(ans>=0) {
                                        synchronized (UDP_Server.TracesLock) {
                                            rraw = MainActivity.Server.restoredTrace.rawTrace;
                                            rtrace = MainActivity.Server.restoredTrace.trace;
                                            rtrNum = MainActivity.Server.restoredTrace.trNum;
                                            channelNumber = MainActivity.Server.restoredTrace.chNum;
                                            Log.d("missed_traces", "trace number received = " + rtrNum + ", channel number  = " + channelNumber);
                                        }

                                        // A trace numbered above the one expected means the
                                        // queried block was too far ahead. The block offset
                                        // becomes the excess times blPerTrace times 2, so expected
                                        // 100, received 103 and blPerTrace 4 subtract 24 blocks on
                                        // the retry.
                                        if (rtrNum > UDP_Server.missedTraces[i][j][0]) {
                                            extraStroage[i] = (rtrNum - UDP_Server.missedTraces[i][j][0]) * MainActivity.Server.blPerTrace * 2;
                                            // kontrollera hur thread sleep fungerar och var den skall positioneras.
                                            Log.d("missed_traces", "res = 3");
                                            ans = 3;
                                        } else {
                                            int temp_bytes = 2;
                                            if (MainActivity.prmAnt.mea_mode == 32) {
                                                // проверить будет ли работать корректно при запущенном серванте
                                                temp_bytes = 4;
                                            }
                                            // The file offset is (trace number - 1) times eth_smp
                                            // times the sample size, so trace 50 at 512 samples of
                                            // 2 bytes goes to 49 * 1024 = 50176. A continued
                                            // profile adds extraTraces[i] - 1 instead of
                                            // subtracting 1.
                                            if (continueOnOldProfile) {
                                                rtrNum += extraTraces[i] - 1;
                                                data_file[i].seek((long) rtrNum * MainActivity.prmAnt.eth_smp * temp_bytes);
                                            } else {
                                                rtrNum -= 1;
                                                data_file[i].seek((long) rtrNum * MainActivity.prmAnt.eth_smp * temp_bytes);
                                            }
                                            if (MainActivity.prmAnt.mea_mode == 32) {
                                                intBuffer.clear();
                                                for (int k = 0; k < MainActivity.prmView.eth_smp; k++) {
                                                    long temp = (long) (rtrace[k] * 65536.0f);
                                                    int asInt = temp > Integer.MAX_VALUE ? Integer.MAX_VALUE : temp < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) temp;
                                                    intBuffer.put(asInt);
                                                }
                                                intBuffer.flip();
                                            } else {
                                                shortBuffer.clear();
                                                for (int k = 0; k < MainActivity.prmView.eth_smp; k++) {
                                                    long temp = (long) (rtrace[k]);
                                                    short asShort = temp > Short.MAX_VALUE ? Short.MAX_VALUE : temp < Short.MIN_VALUE ? Short.MIN_VALUE : (short) temp;
                                                    shortBuffer.put(asShort);
                                                }
                                                shortBuffer.flip();
                                            }
                                            data_file[i].write(byteBuffer.array(), 0, MainActivity.prmView.eth_smp * temp_bytes);
                                            if (MainActivity.prmView.developerMode) {
                                                // The raw file gets the raw samples at the same
                                                // offset, using the already shifted rtrNum.
                                                data_file[i + 2].seek((long) rtrNum * MainActivity.prmAnt.eth_smp * temp_bytes);
                                                if (MainActivity.prmAnt.mea_mode == 32) {
                                                    intBuffer.clear();
                                                    for (int k = 0; k < MainActivity.prmView.eth_smp; k++) {
                                                        long temp = (long) (rraw[k] * 65536.0f);
                                                        int asInt = temp > Integer.MAX_VALUE ? Integer.MAX_VALUE : temp < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) temp;
                                                        intBuffer.put(asInt);
                                                    }
                                                    intBuffer.flip();
                                                } else {
                                                    shortBuffer.clear();
                                                    for (int k = 0; k < MainActivity.prmView.eth_smp; k++) {
                                                        long temp = (long) (rraw[k]);
                                                        short asShort = temp > Short.MAX_VALUE ? Short.MAX_VALUE : temp < Short.MIN_VALUE ? Short.MIN_VALUE : (short) temp;
                                                        shortBuffer.put(asShort);
                                                    }
                                                    shortBuffer.flip();
                                                }
                                                data_file[i + 2].write(byteBuffer.array(), 0, MainActivity.prmView.eth_smp * temp_bytes);
                                            }
                                            ans = 0;
                                            // notRestored counts the entries after this one: 10
                                            // missed with j = 3 leaves 6.
                                            notRestored[i] = (UDP_Server.mT_counter[i] - j) - 1;
                                        }
                                    } else {
                                        Log.d("missed_traces", "res = 4");
                                        ans = 4;
                                    }

                                } catch (IOException e) {
                                    // An IOException leaves ans at 0, so this trace is given up
                                    // and the next one is tried.
                                    Log.d("missed_traces","IOException e");
                                    e.printStackTrace();
                                }
                            } else if (rPars[0] == 1) {
                                Log.d("missed_traces","No or bad uSD card. Restoring is impossible!");
                                ans = 10; // Если нет карты, то восстановление невозможно
                                Log.d("missed_traces","res = 10");
                                break;
                            } else {
                                ans = 0;
                            }
                        }
                        // Result 10, from a stop request or a missing card, leaves both loops.
                        if(ans == 10) break;
                    }
                    if(ans == 10) break;
                }

                MainActivity.Server.restoring = false;

                closeDataFiles();
                MainActivity.tCon.setActive(true);
                meaStopped.set(true);
            }
        });
        newThread.start();
    }


    /**
     * Closes the trace files (four slots in developer mode, otherwise two) and nulls each slot,
     * then closes the marker writer and both GPS files. It returns 0, or -(i+1) for the last slot
     * that failed to close, so a failure on slot 1 alone gives -2.
     */
    private int closeDataFiles(){
        int numberOfFiles = MainActivity.prmView.developerMode? 4 : 2;
        int result = 0;
        for (int i = 0; i < numberOfFiles; i++) {
            if (data_file[i] != null) {
                try {
                    data_file[i].close();
                } catch (IOException e) {
                    Log.d("closeDataFiles()", "data file closing exception");
                    e.printStackTrace();
                    result = -(i+1);
                }
                data_file[i] = null;
            }
        }

        MainActivity.mrk.m_close_writer();    // маркеры
        GPS.closeCorFile();
        GPS.closeTimeFile();
        filesAreClosed = true;
        return result;
    }

    /**
     * When true, the GPS time file is written and merged with the cor file whatever the GPS mode;
     * the constructor sets it for one operator name.
     */
    boolean forceTimeSync = false;

    /**
     * Merges the GPS time file into the cor file on a pool thread, using the profile name that is
     * current when the task runs.
     */
    private final class startCombineTimeFileWithCorFile extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            GPS.combineTimeFileWithCorFile(MainActivity.currentProfileName);
            return null;
        }
    }

    /**
     * Posts the merge to the Handler of the calling thread, so the merge runs on the caller's
     * Looper thread even though a new thread is started.
     */
    private void combineTimeAndCorFile(String name) {
        final Handler handler = new Handler();
        Runnable r = () -> handler.post(() -> {
            GPS.combineTimeFileWithCorFile(name);
        });
        new Thread(r).start();
    }

    /**
     * Deletes only plain files directly inside the folder; subfolders such as Export and their
     * contents stay. It does nothing if the path is not a folder.
     */
    public void deleteAllFilesInFolder(File currentDirFiles) {
        if(currentDirFiles.isDirectory()){
            for (File file : currentDirFiles.listFiles()) {
                if(!file.isDirectory()){
                    if (file.delete()) {
                        Log.d("delete_save_debug","success: " + file.getName());
                    }
                }
            }
        }
    }

    /**
     * Points the app at an existing multi-line project and restores its settings from the header
     * of its latest run. With no readable project header, it starts at run 1. If either channel
     * header reads with result 0, it rejects too many samples or any changed antenna frequency,
     * then sends each setting that differs and lists the changes in one toast. It returns false on
     * a rejection or a failed command.
     */
    public static boolean resumeMultiLineProject(Context context, String ml_proj_name) {
        ConfigMLProjectActivity.ml_proj_name = ml_proj_name;
        MainActivity.currentProjectDirectory = new File(String.format(Locale.ENGLISH,"%1$s/Multi Line Projects/%2$s/", MainActivity.dataFolderPath, ConfigMLProjectActivity.ml_proj_name));
        if(ConfigMLProjectActivity.readMLPHeader(MainActivity.currentProjectDirectory) == 0) {
            ConfigMLProjectActivity.ml_run_number = ConfigMLProjectActivity.updateMultilineFileNumber(ConfigMLProjectActivity.ml_proj_name);
            // Steps the run number back by one, never below 1, to choose the header to read.
            if(ConfigMLProjectActivity.ml_run_number > 1) ConfigMLProjectActivity.ml_run_number--;
            ConfigMLProjectActivity.setType();
            String fileName = String.format(Locale.ENGLISH,"%s_%03d",ConfigMLProjectActivity.ml_proj_name, ConfigMLProjectActivity.ml_run_number);
            int res0 = MainActivity.hdr.h_read(0, fileName),
                res1 = MainActivity.hdr.h_read(1, fileName);

            if(res0 == 0 || res1 == 0) {
                if(MainActivity.hdr.samples > 1984) {
                    Toast.makeText(context, R.string.ethernet_samples_exceed_limit, Toast.LENGTH_LONG).show();
                    return false;
                }
                if((MainActivity.hdr.channel[0].ant_freq != MainActivity.prmAnt.channel[0].ant_freq) || (MainActivity.hdr.channel[1].ant_freq != MainActivity.prmAnt.channel[1].ant_freq)){
                    Toast.makeText(context,context.getString(R.string.measurement_functions_cannot_continue),Toast.LENGTH_LONG).show();
                    return false;
                }
                MainActivity.prmView.userDInt = (float) MainActivity.hdr.userDInt;
                // Header text 'time', 'manual' or 'wheel' sets the trigger constant; any other
                // text leaves t_source as it was.
                switch (MainActivity.hdr.tSource){
                    case "time": MainActivity.prmAnt.t_source = Constants.TRIG_TIME; break;
                    case "manual": MainActivity.prmAnt.t_source = Constants.TRIG_MANUAL; break;
                    case "wheel": MainActivity.prmAnt.t_source = Constants.TRIG_WHEEL; break;
                }

                String text = String.format(context.getString(R.string.measurement_functions_parameters_restored))+"\n";
                byte parameter_number;
                boolean displayToast = false;

                try {
                    // Commands go in the order trigger, samples, mode. A failure stops the rest,
                    // and values already changed stay changed.
                    if(MainActivity.prmAnt.t_source != MainActivity.prmView.t_source){
                        parameter_number = 5;
                        MainActivity.Client.sendSafeCommand(200,parameter_number, 0,MainActivity.prmAnt.t_source);
                        text += String.format(context.getString(R.string.measurement_functions_trig_source),MainActivity.hdr.tSource)+"\n";
                        displayToast = true;
                    }
                    if (MainActivity.hdr.samples != MainActivity.prmView.eth_smp) {
                        parameter_number = 1;
                        MainActivity.Client.sendSafeCommand(200,parameter_number,0,0,MainActivity.hdr.samples);
                        MainActivity.prmAnt.eth_smp = MainActivity.prmView.eth_smp = MainActivity.hdr.samples;
                        text += String.format(context.getString(R.string.measurement_functions_samples), MainActivity.hdr.samples) + "\n";
                        displayToast = true;
                    }
                    if (MainActivity.hdr.mea_mode != MainActivity.prmView.mea_mode) {
                        parameter_number = 100;
                        MainActivity.Client.sendSafeCommand(200,parameter_number,0,
                                0,MainActivity.hdr.mea_mode);
                        MainActivity.prmAnt.mea_mode = MainActivity.prmView.mea_mode = MainActivity.hdr.mea_mode;
                        text += String.format(context.getString(R.string.measurement_functions_data_mode),MainActivity.hdr.mea_mode);
                        displayToast = true;
                    }
                    if(displayToast) Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                } catch (UDP_Client.EthException ex) {
                    Toast.makeText(context, context.getString(R.string.measurement_functions_error_parameters_restored), Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        } else ConfigMLProjectActivity.ml_run_number = 1;

        // initHeader_MLPars runs on every path that returns true, including a new project at run
        // 1.
        MainActivity.hdr.initHeader_MLPars();
        return true;
    }

    /**
     * Each value picks a branch in setDataDirectoryAndPaths; S_LINE and M_LINE also set four-digit
     * and three-digit profile numbers.
     */
    public enum ProjectType {
        S_LINE,
        M_LINE,
        FILE_MODE,
        NON_SAVE_MODE
    }

}
