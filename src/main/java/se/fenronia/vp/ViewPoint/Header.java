/*
 * Holds the metadata of one radar measurement profile and moves it between the live app settings
 * and per-channel ".iprh" text files made of "KEY: value" lines. loadFromAllSources copies antenna
 * and view settings into the fields. h_write turns those fields into one file per allowed and
 * active channel, plus a raw copy in developer mode. h_read parses one channel's file back into
 * the same fields. The constructor must create both channel records before initHeader writes into
 * them. All fields are shared mutable state: h_write writes whatever loadFromAllSources or h_read
 * last stored, and it also overwrites hDate, soilVelocity and stopPos.
 */
package se.fenronia.vp.ViewPoint;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import se.fenronia.vp.ViewPoint.newEngine.MeasurementFunctions;

public class Header implements Constants
{
	public String hDate;				// Measurement date
	public String startTime;			// Start time
	public String stopTime;				// Stop time

	// Channel header
	public short samples;				// Samples per trace
	/**
	 * Per-channel values. Index 0 and 1 of channel[] hold the two antenna channels, and the same
	 * index appears in the file name that h_read opens and h_write creates.
	 */
	public static class HeaderChannel
	{
		public short ant_freq;			// Antenna frequency in MHz
		public String aName;			// Antenna name
		public float ant_sep;			// Antenna separation
		public short sig_pos;			// Signal position (as sample #)
		public short clip_smp;			// Clipped samples at sig_pos+1..samples
		public int smpFrequency;		// Measurements/s
		public int runs;				// Runs per sample
		public int lastTrace;			// Last measured trace (counting from 0)
		public short zero_lev;			// Ground level in samples (i.e. in ps)
	}

	/**
	 * Always two entries, created by the constructor, so channel numbers passed to h_read must be
	 * 0 or 1.
	 */
	public HeaderChannel channel[] = new HeaderChannel[2];

	public byte mea_mode;				// Radar configuration
	public String tSource;				// Trigging source
	/**
	 * Only h_read sets this, from the TRIG SOURCE text. Text it does not recognise leaves the
	 * previous value in place.
	 */
	public short t_source;				// Dto: T,W,M or 'E' in binary
	public double tInterval;			// Time increment [s]
	/**
	 * loadFromAllSources fills this from realDInt and fills userDInt separately. In wheel mode
	 * h_write multiplies this one, not userDInt, by the trace count to get the stop position.
	 */
	double dInterval;					// Distance increment [m]
	public double userDInt;				// User selected distance increment [m]
	double startPos;					// Position at scan start [m]= 0
	/**
	 * Recomputed by h_write on every write from the last trace count, so any earlier value is
	 * discarded.
	 */
	double stopPos;						// Position at scan end [m]
	String wheel_name;					// Wheel description
	double wheel_calibration;			// Wheel calibration factor (default=1.00)

	int delAdjustment;					// Delay adjustment in ns.

	String preProcessing;				// Preprocessing string

	float bluetoothPoleHeight;			// Height of antenna over ground in m.

	String oComment;					// Operator comment

	float soilVelocity;					// Soil velocity.

	int aFW;
	int aHW;
	int aFPGA;
	int aSerial;
	String sSerial;

	int hVersion;
	int prodLine;
	int model;
	public byte mea_dir;

	String mVersion;		// Measurement app version

	byte positioning;		// 0= none, 2= auto (GPS)

	/**
	 * Set by loadFromAllSources to 2 when int_chn is above 2, otherwise 1; for example, int_chn 3
	 * gives 2.
	 */
	short channels;			// No. of channels used

	// Multi-Line parameters:
	public short rel_dir;
	public float rel_dist;
	public float rel_start;

	/**
	 * Written as CH_X_OFFSET and CH_Y_OFFSET. This class never assigns them, so they hold 0.0
	 * unless other package code sets them.
	 */
	float x_shift;
	float y_shift;

	int stacks;

	int autoStacks;			// Autostacking factor if value > 1.

    /**
     * Builds text such as "Android SDK: 30 (11) " for SDK 30 and release 11. The trailing space
     * separates it from the device text when initHeader joins the two into oComment.
     */
    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return ("Android SDK: " + sdkVersion + " (" + release +") ");
    }

    public String getManufactureAndModelVersion() {
        String manufacturer = Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        return ("Device: " + manufacturer + " " + model);
    }

    /**
     * Maps the two filter flags to the PREPROCESSING text. Only the exact 0/0, 1/0 and 0/1 pairs
     * get their own text. Any other pair, such as dc 1 with gaus 1 or dc 2 with gaus 0, falls to
     * the last branch.
     */
    public String checkFilters() {
    	Log.d("FilterSettings","start to build string! dc: " + MainActivity.prmView.dcFilter + "Gaus: " + MainActivity.prmView.gausFilter);
    	if (MainActivity.prmView.dcFilter == 0 && MainActivity.prmView.gausFilter == 0) {
    		return "No Preprocessing";
    	} else if (MainActivity.prmView.dcFilter == 1 && MainActivity.prmView.gausFilter == 0) {
    		return "DC";
    	} else if (MainActivity.prmView.dcFilter == 0 && MainActivity.prmView.gausFilter == 1) {
    		return "Gaus, window: " + MainActivity.prmView.gausWindow + " width: " + MainActivity.prmView.gausWidth;
    	} else {
    		Log.d("FilterSettings","More than one filter used, not good at all! dc: " + MainActivity.prmView.dcFilter + " Gaus: " + MainActivity.prmView.gausFilter);
    		return "More than one filter used";
    	}
    }

 	/**
 	 * Resets the multi-line relative direction, distance and start. initHeader calls it, so a
 	 * fresh header starts with all three at zero.
 	 */
 	public void initHeader_MLPars()
	{
		rel_dir =  0;
		rel_dist =  0.0f;
		rel_start = 0.0f;
	}

    /**
     * The two HeaderChannel objects are created first because initHeader assigns their fields.
     * Skipping the loop would make initHeader throw NullPointerException.
     */
    Header()
    {
        for (int i=0; i < 2; i++)
            channel[i] = new HeaderChannel();
        initHeader();
    }

    /**
     * Fills defaults, including fixed placeholder date and times. loadFromAllSources, h_read or
     * h_write later replace the fields they set.
     */
    public void initHeader()
	{
		hVersion = 20;
		aFW = 0;
		aFPGA = 0;
		aSerial = 0;
		mVersion = "ViewPoint 1.4.21";
		hDate = "2016-03-01";
		startTime = "15:00:00";
		stopTime = "16:00:00";
		samples = 1000;
		stacks = 256;
		tSource = "wheel";
		tInterval = 0.01;
		dInterval = 0.01;
		startPos = 0.0;
		stopPos = 10.0;
		wheel_name = "Unknown Wheel Name";
		wheel_calibration = 400.0;
		preProcessing = "Unknown Preprocessing";
		bluetoothPoleHeight = 0;
		oComment = getAndroidVersion() + getManufactureAndModelVersion();

		positioning = 0;

		soilVelocity = 100.0f;

		mea_mode = 16;
		mea_dir = 1;

		initHeader_MLPars();

		// Clears both channel records, so nothing from a previous antenna remains before
		// loadFromAllSources or h_read refills them.
		for (int i=0; i < 2; i++)
		{
			channel[i].runs = 0;
			channel[i].aName = "no name";
			channel[i].smpFrequency = 0;
			channel[i].lastTrace = 0;
			channel[i].clip_smp = 0;
			channel[i].zero_lev = 0;
			channel[i].ant_sep = 0;
			channel[i].ant_freq = 0;
			channel[i].sig_pos = 0;
		}
	}

    /**
     * Copies the current antenna settings (prmAnt) and view settings (prmView) into the header. It
     * should run before h_write so the files describe the present setup. It always returns 0.
     */
    public int loadFromAllSources()
	{
		for (int i=0; i < 2; i++)
		{
			channel[i].ant_freq = MainActivity.prmAnt.channel[i].ant_freq;
			// Divides by 1000 to get metres; for example, 250 becomes 0.25 and h_write writes it
			// as "0.250".
			channel[i].ant_sep = MainActivity.prmAnt.channel[i].ant_sep / 1000.0f;		// m
			channel[i].clip_smp = MainActivity.prmAnt.channel[i].clip_smp;
			channel[i].zero_lev = MainActivity.prmAnt.channel[i].zero_lev;
			channel[i].sig_pos = MainActivity.prmAnt.channel[i].sig_pos;

			channel[i].runs = MainActivity.prmAnt.runs;
			// Channel 1's runs are divided by mode_4x*2+2 using integer division. With mode_4x 0
			// the divisor is 2, and with mode_4x 1 it is 4, so 1000 runs become 250.
			if (i == 1)
				channel[1].runs = channel[1].runs / ((MainActivity.prmAnt.mode_4x * 2) + 2);

			// Product of runs and adc_frequency, truncated to int; for example, 250 runs × 4.0
			// gives 1000. Channel 1 therefore carries the same reduction as its runs.
			channel[i].smpFrequency = (int) (channel[i].runs * MainActivity.prmAnt.adc_frequency);

			// Gives names such as "500 MHz". h_read takes the text before the first space as the
			// frequency, so this round-trips to 500.
			channel[i].aName = Integer.toString(channel[i].ant_freq) + " MHz";

			channel[i].lastTrace = 0;       // Update when measurements starts.
		}

		aFW = MainActivity.prmAnt.fw_version;
		// Uses hw_version[0] when it is nonzero. Otherwise it adds fpga_board_rev to 0xF0000, so
		// board revision 3 appears in the file as "F0003" through the %X format.
		if (MainActivity.prmAnt.hw_version[0] != 0)
			aHW = MainActivity.prmAnt.hw_version[0];
		else
			aHW = 0xF0000 + MainActivity.prmAnt.fpga_board_rev;
		aFPGA = MainActivity.prmAnt.fpga_version;
		aSerial = MainActivity.prmAnt.serial;
		prodLine = MainActivity.prmAnt.prod_line;
		model = MainActivity.prmAnt.model;

		if (MainActivity.prmAnt.int_chn > 2) channels = 2;
			else channels = 1;

		samples = MainActivity.prmAnt.eth_smp;
		stacks = MainActivity.prmAnt.stacks;
		autoStacks = MainActivity.prmAnt.auto_stacks;

		delAdjustment = MainActivity.prmAnt.delay_adjustment;

		// Turns the trigger character into the text written as TRIG SOURCE, and h_read maps that
		// text back. Any other character gives "unknown", which h_read does not map to a
		// character.
		if (MainActivity.prmAnt.t_source == 'T') tSource = "time";
		else if (MainActivity.prmAnt.t_source == 'W') tSource = "wheel";
		else if (MainActivity.prmAnt.t_source == 'M') tSource = "manual";
		else if (MainActivity.prmAnt.t_source == 'E') tSource = "external";
		else tSource = "unknown";

		tInterval = MainActivity.prmView.userTInt;
		dInterval = MainActivity.prmView.realDInt;
		userDInt = MainActivity.prmView.userDInt;

		wheel_calibration = MainActivity.prmView.wheel_calibration;
		wheel_name = MainActivity.prmView.wheel_name;
		soilVelocity = MainActivity.prmView.soilVelocity;
		mea_mode = MainActivity.prmAnt.mea_mode;

		mea_dir = MainActivity.prmView.mea_dir;

		bluetoothPoleHeight = MainActivity.prmView.bluetoothPoleHeight;

		// Stores 2 while the GPS flag is set and 0 otherwise, matching the codes described on the
		// positioning field.
		if (GPS.gps_is_alive.get())
			positioning = 2;
		else
			positioning = 0;

		preProcessing = checkFilters();

		return 0;
	}

	/**
	 * Reads <project directory>/<proj_name>_<ch>.iprh. It returns 0 after the whole file is read,
	 * or -1 on an I/O error such as a missing file. Shared fields such as samples and stacks end
	 * up holding the values of the last file read. ANTENNA NAME is stored in prmView rather than
	 * in this header.
	 */
	public int h_read(int ch, String proj_name)
	{
		int i;
		String str;
		String line;
		String path;
		BufferedReader file = null;
    	Log.d("sharedPref","h_read: ");
		Log.d("Header_debug","proj_name: "+proj_name);
		try
		{
			path = MainActivity.currentProjectDirectory.getAbsolutePath() + "/"+proj_name+"_"+ch+".iprh";

			file = new BufferedReader(new InputStreamReader(new FileInputStream(path), "utf-8"));

			while( (line = file.readLine()) != null )
			{
				// Splits at the first colon only, so "START TIME: 15:00:00" yields the key "START
				// TIME" and the value "15:00:00". The key is not trimmed, so leading spaces stop
				// it from matching.
				i = line.indexOf(':');
				if (i < 0) continue;
				str = line.substring( 0, i );
				line =  line.substring( i+1, line.length() );
				line = line.trim();

				try
				{
					// Unknown keys are ignored, including TIMEWINDOW, STOP POSITION, OPERATOR
					// COMMENT and the firmware, temperature and offset lines that h_write writes.
					switch (str)
					{
						case "HEADER VERSION":
							hVersion = Integer.valueOf(line);
							break;
						case "DATA VERSION":
							// Byte.valueOf accepts only -128 to 127. A larger value throws
							// NumberFormatException, and the catch below keeps the earlier
							// mea_mode.
							mea_mode = Byte.valueOf(line);
							break;
						case "DATE":
							hDate = line;
							break;
						case "START TIME":
							startTime = line;
							break;
						case "STOP TIME":
							stopTime = line;
							break;
						case "ANTENNA":
							channel[ch].aName = line;
							// The frequency is the text before the first space, or the whole text
							// if there is none. If that text is not a number, the frequency
							// becomes 0 while the full name is kept.
							i = line.indexOf(' ');
							str = (i < 0) ? line : line.substring( 0, i );
							try
							{
								channel[ch].ant_freq = Short.parseShort(str);
							} catch (NumberFormatException e) {
								channel[ch].ant_freq = 0;
							}
							break;
						case "ANTENNA SEPARATION":
							channel[ch].ant_sep = Float.valueOf(line);
							break;
						case "SAMPLES":
							// Short.valueOf limits this to 32767; a larger count leaves samples
							// unchanged.
							samples = Short.valueOf(line);
							break;
						case "SIGNAL POSITION":
							channel[ch].sig_pos = Short.valueOf(line);
							break;
						case "CLIPPED SAMPLES":
							channel[ch].clip_smp = Short.valueOf(line);
							break;
						case "RUNS":
							channel[ch].runs = Integer.valueOf(line);
							break;
						case "MAX STACKS":
							stacks = Integer.valueOf(line);
							break;
						case "AUTOSTACKS":
							autoStacks = Integer.valueOf(line);
							break;
						case "FREQUENCY":
							channel[ch].smpFrequency = Integer.valueOf(line);
							break;
						case "LAST TRACE":
							channel[ch].lastTrace = Integer.valueOf(line);
							break;
						case "TRIG SOURCE":
							tSource = line;
							// Maps the text back to the character codes used by
							// loadFromAllSources. Other text leaves t_source as it was, while
							// tSource still takes the new text.
							switch (line) {
								case "time":
									t_source = 'T';
									break;
								case "wheel":
									t_source = 'W';
									break;
								case "manual":
									t_source = 'M';
									break;
								case "external":
									t_source = 'E';
									break;
							}
							break;
						case "TIME INTERVAL":
							tInterval = Double.valueOf(line);
							break;
						case "DISTANCE INTERVAL":
							dInterval = Double.valueOf(line);
							break;
						case "USER DISTANCE INTERVAL":
							userDInt = Double.valueOf(line);
							break;
						case "WHEEL NAME":
							wheel_name = line;
							break;
						case "WHEEL CALIBRATION":
							wheel_calibration = Double.valueOf(line);
							break;
						case "ZERO LEVEL":
							channel[ch].zero_lev = Short.valueOf(line);
							break;
						case "SOIL VELOCITY":
							soilVelocity = Float.valueOf(line);
							break;
						case "MEASUREMENT DIRECTION":
							mea_dir = Byte.valueOf(line);
							break;
						case "RELATIVE DIRECTION":
							rel_dir = Short.valueOf(line);
							break;
						case "RELATIVE DISTANCE":
							rel_dist = Float.valueOf(line);
							break;
						case "RELATIVE START":
							rel_start = Float.valueOf(line);
							break;
						case "PREPROCESSING":
							preProcessing = line;
							break;
						// Writes into shared view settings, not into this header, so reading a
						// file changes app state outside this object.
						case "ANTENNA NAME":
							MainActivity.prmView.antennaName = line;
							break;
					}

				} catch (NumberFormatException e) {
					e.printStackTrace();
					Log.d("Number Foprmat Error", line);
				}
			}
			file.close();
			return 0;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			channel[ch].ant_freq = 0;
			return -1;
		}
		finally
		{
			closeQuietly(file);
		}
	}

	/**
	 * Writes <project directory>/<profile name>_<i>.iprh for each channel that is both allowed and
	 * active. It always returns 0, because write errors are only printed.
	 */
	public int h_write()
	{
		String sFileName;

		sFileName = MainActivity.currentProjectDirectory.getAbsolutePath() + "/"+MainActivity.currentProfileName;
		Log.d("test_debug","sFileName: " + sFileName);

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		// Today's date in yyyy-MM-dd with an English locale. When an old profile is continued, the
		// DATE line instead uses the previous start date.
		hDate = sdf.format(cal.getTime());

		soilVelocity = MainActivity.prmView.soilVelocity;

		// Misc.:
		float startTemp = MainActivity.Server.startAntennaTemperature; // ANTENNA STUFF
		float stopTemp = MainActivity.Server.antennaTemperature; // ANTENNA STUFF

		for (short i=0; i < 2; i++)
		{
		    // A channel is written only when the antenna allows it and the view has it active.
		    if (!MainActivity.prmAnt.chnAllowed[i]) continue;


			if (MainActivity.prmView.chnActive[i])
			{
				FileOutputStream sF = null;
				try
				{
					// Same name pattern that h_read opens, so a file written for channel i is read
					// back with ch equal to i.
					sF = new FileOutputStream( sFileName + "_" + i + ".iprh");
					OutputStreamWriter outputStreamWriter = new OutputStreamWriter(sF, "utf-8");
					outputStreamWriter.write("HEADER VERSION: " + hVersion + "\r\n");
					outputStreamWriter.write("DATA VERSION: " + mea_mode + "\r\n");
					// When an old profile is continued, the original date and start time are kept
					// so the profile still shows when it first began.
					if (!MeasurementFunctions.continueOnOldProfile) {
						outputStreamWriter.write(String.format(Locale.ENGLISH,"DATE: " + hDate + "\r\n"));
						outputStreamWriter.write(String.format(Locale.ENGLISH,"START TIME: " + startTime + "\r\n"));
					} else {
						outputStreamWriter.write(String.format(Locale.ENGLISH,"DATE: " + MeasurementFunctions.previousStartDate + "\r\n"));
						outputStreamWriter.write(String.format(Locale.ENGLISH,"START TIME: " + MeasurementFunctions.previousStartTime + "\r\n"));
					}
					outputStreamWriter.write(String.format(Locale.ENGLISH,"STOP TIME: " + stopTime + "\r\n"));
					outputStreamWriter.write("ANTENNA: " + channel[i].aName + "\r\n");
					// Locale.US forces a dot as the decimal separator, which Float.valueOf and
					// Double.valueOf in h_read need to parse the value back.
					outputStreamWriter.write(String.format(Locale.US,"ANTENNA SEPARATION: %5.3f\r\n",channel[i].ant_sep));
					outputStreamWriter.write("SAMPLES: " + samples + "\r\n");
					outputStreamWriter.write("SIGNAL POSITION: " + channel[i].sig_pos + "\r\n");
					outputStreamWriter.write("CLIPPED SAMPLES: " + channel[i].clip_smp + "\r\n");
					outputStreamWriter.write("RUNS: " + channel[i].runs + "\r\n");
					outputStreamWriter.write("MAX STACKS: " + stacks + "\r\n");
					outputStreamWriter.write("AUTOSTACKS: " + autoStacks + "\r\n");
					outputStreamWriter.write("FREQUENCY: " + channel[i].smpFrequency + "\r\n");
					// samples divided by smpFrequency, times 1000; for example, 1000 samples at
					// 100000 give "10.000".
					outputStreamWriter.write(String.format(Locale.US,	"TIMEWINDOW: %5.3f\r\n", (1.0/ (double)channel[i].smpFrequency) * samples *1000.0));
					int lastTrace;
					// On a continued profile the earlier traces are added, so 120 new traces plus
					// 80 earlier ones give a LAST TRACE of 200.
					if (!MeasurementFunctions.continueOnOldProfile) {
						lastTrace = channel[i].lastTrace;
					} else {
						lastTrace = channel[i].lastTrace + MeasurementFunctions.extraTraces[i];
					}
					outputStreamWriter.write("LAST TRACE: " + lastTrace + "\r\n");
					outputStreamWriter.write("TRIG SOURCE: " + tSource + "\r\n");
					outputStreamWriter.write(String.format(Locale.US,"TIME INTERVAL: %5.3f\r\n",tInterval));
					outputStreamWriter.write(String.format(Locale.US,"DISTANCE INTERVAL: %8.6f\r\n",dInterval));
					outputStreamWriter.write(String.format(Locale.US,"USER DISTANCE INTERVAL: %8.6f\r\n",userDInt));
					// Written only when nonzero, and h_read does not read it back.
					if (startPos != 0.0)
					outputStreamWriter.write(String.format(Locale.US,"START POSITION: %5.3f\r\n",startPos));
					// Time triggering uses tInterval, and wheel triggering uses dInterval; for
					// example, 200 traces × 0.01 − 0 gives "2.000".
					if (!tSource.equals("wheel")) stopPos = lastTrace * tInterval - startPos;
					else stopPos = lastTrace * dInterval - startPos;
					outputStreamWriter.write(String.format(Locale.US,"STOP POSITION: %5.3f\r\n",stopPos));
					outputStreamWriter.write("WHEEL NAME: " + wheel_name + "\r\n");
					// Any trigger other than the wheel writes a fixed calibration of 1.00 instead
					// of the stored value.
					if (!tSource.equals("wheel")) outputStreamWriter.write("WHEEL CALIBRATION: 1.00\r\n");
					else outputStreamWriter.write(String.format(Locale.US,"WHEEL CALIBRATION: %12.10f\r\n", wheel_calibration));

					outputStreamWriter.write("ZERO LEVEL: " + channel[i].zero_lev + "\r\n");
					// %3.0f rounds to a whole number, so 100.4 is written as "100" and reads back
					// as 100.0.
					outputStreamWriter.write(String.format(Locale.US, "SOIL VELOCITY: %3.0f\r\n", soilVelocity));

					outputStreamWriter.write("PREPROCESSING: " + preProcessing + "\r\n");
					outputStreamWriter.write("OPERATOR COMMENT: " + oComment + "\r\n");

					outputStreamWriter.write(String.format("ANTENNA F/W: %X\r\n", aFW));
					outputStreamWriter.write(String.format("ANTENNA H/W: %X\r\n", aHW));
					outputStreamWriter.write(String.format("ANTENNA FPGA: %X\r\n", aFPGA));
					// Taken straight from the antenna settings, not from the aSerial field.
					outputStreamWriter.write("ANTENNA SERIAL: " + MainActivity.prmAnt.serial + "\r\n");
					outputStreamWriter.write("ANTENNA NAME: " + MainActivity.prmAnt.antennaName + "\r\n");

					outputStreamWriter.write("SOFTWARE VERSION: " + mVersion + "\r\n");

					outputStreamWriter.write("POSITIONING: " + positioning + "\r\n");

					outputStreamWriter.write("CHANNELS: " + channels + "\r\n");
					// One-based, while the file suffix is zero-based, so file _0 holds
					// configuration 1.
					outputStreamWriter.write("CHANNEL CONFIGURATION: " + (i + 1) + "\r\n");

					outputStreamWriter.write(String.format(Locale.US, "CH_X_OFFSET: %5.3f\r\n", x_shift));
					outputStreamWriter.write(String.format(Locale.US, "CH_Y_OFFSET: %5.3f\r\n", y_shift));
					outputStreamWriter.write(String.format(Locale.US, "MEASUREMENT DIRECTION: %d\r\n", mea_dir));

					// Only a continued multi-line reference-line profile reuses the previous
					// relative direction and start. RELATIVE DISTANCE always comes from the
					// current rel_dist.
					if (MeasurementFunctions.continueOnOldProfile && MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.M_LINE && ((ConfigMLProjectActivity.ml_project_type == ConfigMLProjectActivity.MLProjectType.REF_LINE))){
						outputStreamWriter.write(String.format(Locale.US, "RELATIVE DIRECTION: %d\r\n", MeasurementFunctions.previousRelativeDirection));
					} else {

						outputStreamWriter.write(String.format(Locale.US, "RELATIVE DIRECTION: %d\r\n", rel_dir));
					}
					outputStreamWriter.write(String.format(Locale.US, "RELATIVE DISTANCE: %5.3f\r\n", rel_dist));
					if (MeasurementFunctions.continueOnOldProfile && MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.M_LINE && ((ConfigMLProjectActivity.ml_project_type == ConfigMLProjectActivity.MLProjectType.REF_LINE))){
						outputStreamWriter.write(String.format(Locale.US, "RELATIVE START: %5.3f\r\n", MeasurementFunctions.previousRelativeStart));
					} else {
						outputStreamWriter.write(String.format(Locale.US, "RELATIVE START: %5.3f\r\n", rel_start));
					}

					//ANTENNA TEMPERATURE BEFORE MEASUREMENT
					outputStreamWriter.write(String.format(Locale.US, "START TEMPERATURE: %.2f\r\n", startTemp));
					//ANTENNA TEMPERATURE AFTER MEASUREMENT
					outputStreamWriter.write(String.format(Locale.US, "STOP TEMPERATURE: %.2f\r\n",stopTemp ));

					// Closing the writer flushes its buffered text into the file stream.
					outputStreamWriter.close();
				}
				catch (IOException e)
				{
					// The error is printed and the loop moves on to the next channel.
					e.printStackTrace();
				}
				finally
				{
					closeQuietly(sF);
				}

				// In developer mode a second "_raw_<i>.iprh" file is built from the same fields,
				// but its PREPROCESSING always reads "No Preprocessing".
				if(MainActivity.prmView.developerMode)
				{
					try
					{
						sF = new FileOutputStream( sFileName + "_raw_" + i + ".iprh");
						OutputStreamWriter outputStreamWriter = new OutputStreamWriter(sF, "utf-8");
						outputStreamWriter.write("HEADER VERSION: " + hVersion + "\r\n");
						outputStreamWriter.write("DATA VERSION: " + mea_mode + "\r\n");
						if (!MeasurementFunctions.continueOnOldProfile) {
							outputStreamWriter.write(String.format(Locale.ENGLISH,"DATE: " + hDate + "\r\n"));
							outputStreamWriter.write(String.format(Locale.ENGLISH,"START TIME: " + startTime + "\r\n"));
						} else {
							outputStreamWriter.write(String.format(Locale.ENGLISH,"DATE: " + MeasurementFunctions.previousStartDate + "\r\n"));
							outputStreamWriter.write(String.format(Locale.ENGLISH,"START TIME: " + MeasurementFunctions.previousStartTime + "\r\n"));
						}
						outputStreamWriter.write(String.format(Locale.ENGLISH,"STOP TIME: " + stopTime + "\r\n"));
						outputStreamWriter.write("ANTENNA: " + channel[i].aName + "\r\n");
						outputStreamWriter.write(String.format(Locale.US,"ANTENNA SEPARATION: %5.3f\r\n",channel[i].ant_sep));
						outputStreamWriter.write("SAMPLES: " + samples + "\r\n");
						outputStreamWriter.write("SIGNAL POSITION: " + channel[i].sig_pos + "\r\n");
						outputStreamWriter.write("CLIPPED SAMPLES: " + channel[i].clip_smp + "\r\n");
						outputStreamWriter.write("RUNS: " + channel[i].runs + "\r\n");
						outputStreamWriter.write("MAX STACKS: " + stacks + "\r\n");
						outputStreamWriter.write("AUTOSTACKS: " + autoStacks + "\r\n");
						outputStreamWriter.write("FREQUENCY: " + channel[i].smpFrequency + "\r\n");
						outputStreamWriter.write(String.format(Locale.US,	"TIMEWINDOW: %5.3f\r\n", (1.0/ (double)channel[i].smpFrequency) * samples *1000.0));
						int lastTrace;

						if (!MeasurementFunctions.continueOnOldProfile) {
							lastTrace = channel[i].lastTrace;
						} else {
							lastTrace = channel[i].lastTrace + MeasurementFunctions.extraTraces[i];
						}
						outputStreamWriter.write("LAST TRACE: " + lastTrace + "\r\n");
						outputStreamWriter.write("TRIG SOURCE: " + tSource + "\r\n");
						outputStreamWriter.write(String.format(Locale.US,"TIME INTERVAL: %5.3f\r\n",tInterval));
						outputStreamWriter.write(String.format(Locale.US,"DISTANCE INTERVAL: %8.6f\r\n",dInterval));
						outputStreamWriter.write(String.format(Locale.US,"USER DISTANCE INTERVAL: %8.6f\r\n",userDInt));
						if (startPos != 0.0)
							outputStreamWriter.write(String.format(Locale.US,"START POSITION: %5.3f\r\n",startPos));
						if (!tSource.equals("wheel")) stopPos = lastTrace * tInterval - startPos;
						else stopPos = lastTrace * dInterval - startPos;
						outputStreamWriter.write(String.format(Locale.US,"STOP POSITION: %5.3f\r\n",stopPos));
						outputStreamWriter.write("WHEEL NAME: " + wheel_name + "\r\n");
						if (!tSource.equals("wheel")) outputStreamWriter.write("WHEEL CALIBRATION: 1.00\r\n");
						else outputStreamWriter.write(String.format(Locale.US,"WHEEL CALIBRATION: %12.10f\r\n", wheel_calibration));

						outputStreamWriter.write("ZERO LEVEL: " + channel[i].zero_lev + "\r\n");
						outputStreamWriter.write(String.format(Locale.US, "SOIL VELOCITY: %3.0f\r\n", soilVelocity));

						outputStreamWriter.write("PREPROCESSING: No Preprocessing\r\n");
						outputStreamWriter.write("OPERATOR COMMENT: " + oComment + "\r\n");

						outputStreamWriter.write(String.format("ANTENNA F/W: %X\r\n", aFW));
						outputStreamWriter.write(String.format("ANTENNA H/W: %X\r\n", aHW));
						outputStreamWriter.write(String.format("ANTENNA FPGA: %X\r\n", aFPGA));
						outputStreamWriter.write("ANTENNA SERIAL: " + MainActivity.prmAnt.serial + "\r\n");
						outputStreamWriter.write("ANTENNA NAME: " + MainActivity.prmAnt.antennaName + "\r\n");

						outputStreamWriter.write("SOFTWARE VERSION: " + mVersion + "\r\n");

						outputStreamWriter.write("POSITIONING: " + positioning + "\r\n");

						outputStreamWriter.write("CHANNELS: " + channels + "\r\n");
						outputStreamWriter.write("CHANNEL CONFIGURATION: " + (i + 1) + "\r\n");

						outputStreamWriter.write(String.format(Locale.US, "CH_X_OFFSET: %5.3f\r\n", x_shift));
						outputStreamWriter.write(String.format(Locale.US, "CH_Y_OFFSET: %5.3f\r\n", y_shift));
						outputStreamWriter.write(String.format(Locale.US, "MEASUREMENT DIRECTION: %d\r\n", mea_dir));
						outputStreamWriter.write(String.format(Locale.US, "RELATIVE DIRECTION: %d\r\n", rel_dir));
						if (MeasurementFunctions.continueOnOldProfile && MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.M_LINE && ((ConfigMLProjectActivity.ml_project_type == ConfigMLProjectActivity.MLProjectType.REF_LINE))){
							outputStreamWriter.write(String.format(Locale.US, "RELATIVE DIRECTION: %d\r\n", MeasurementFunctions.previousRelativeDirection));
						} else {

							outputStreamWriter.write(String.format(Locale.US, "RELATIVE DIRECTION: %d\r\n", rel_dir));
						}
						outputStreamWriter.write(String.format(Locale.US, "RELATIVE DISTANCE: %5.3f\r\n", rel_dist));
						if (MeasurementFunctions.continueOnOldProfile && MeasurementFunctions.projectType == MeasurementFunctions.ProjectType.M_LINE && ((ConfigMLProjectActivity.ml_project_type == ConfigMLProjectActivity.MLProjectType.REF_LINE))){
							outputStreamWriter.write(String.format(Locale.US, "RELATIVE START: %5.3f\r\n", MeasurementFunctions.previousRelativeStart));
						} else {
							outputStreamWriter.write(String.format(Locale.US, "RELATIVE START: %5.3f\r\n", rel_start));
						}

						//ANTENNA TEMPERATURE BEFORE MEASUREMENT
						outputStreamWriter.write(String.format(Locale.US, "START TEMPERATURE: %.2f\r\n", startTemp));
						//ANTENNA TEMPERATURE AFTER MEASUREMENT
						outputStreamWriter.write(String.format(Locale.US, "STOP TEMPERATURE: %.2f\r\n",stopTemp ));

						outputStreamWriter.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
						closeQuietly(sF);
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Ignores null, for when the stream was never opened. Close errors are printed rather than
	 * thrown, so the finally blocks do not replace the method's normal result.
	 */
	private static void closeQuietly(Closeable c)
	{
		if (c == null) return;
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

}
