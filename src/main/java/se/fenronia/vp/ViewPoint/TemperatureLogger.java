/*
 * Writes a developer mode log file, named after the current project, into that project's
 * directory; it holds temperature changes, Wi-Fi rows and missed trace numbers. Each call to
 * writeCurrentTemperature() reopens the file through createLogFile(), which empties it and writes
 * the header, and then writes every temperature row gathered so far. stopLog() then appends the
 * Wi-Fi section and the HF and LF missed-trace lists and closes the file, so after each completed
 * call the file holds the full history. temperatureRows and wifiRows persist between calls;
 * wifiRows is public and filled outside this class, and its entries must carry their own line
 * breaks.
 */
package se.fenronia.vp.ViewPoint;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public class TemperatureLogger {
    OutputStreamWriter writer;
    public ArrayList<String> temperatureRows = new ArrayList<>();
    public float prevTemperature = 0.0f;

    /**
     * Returns true once the file is open, even if writing the header fails, and false outside
     * developer mode or when the file cannot be opened; FileOutputStream without append empties
     * any existing file.
     */
    public boolean createLogFile(){
        if (MainActivity.prmView.developerMode){
            String logFilePath = MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + MainActivity.currentProjectName + "_" + "LOG" + ".txt";
            try {
                writer = new OutputStreamWriter(new FileOutputStream(logFilePath), StandardCharsets.UTF_8);
                try {
                    writer.write("***TEMPERATURE LOG***" + "\n" + "\n");
                    writer.write("TIME" + "\t" + "TRACE NUMBER" + "\t" + "TEMPERATURE" + "\n");
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
        else {
            return false;
        }


    }

    public ArrayList<String> wifiRows = new ArrayList<>();

    public void stopLog(){
        if (writer != null){
            try {
                writer.write("\n" + "\n");
                writer.write("***WI-FI LOG***" + "\n" + "\n");
                writer.write("TIME" + "\t" + "SSID" + "\n");
                for (String wifiRow : wifiRows) {
                    try {
                        writer.write(wifiRow);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                writer.write("\n" + "\n");
                writer.write("***Missed Traces LOG***" + "\n" + "\n");
                // Pass 0 writes the HF list from missedTraceArrayList[0], and pass 1 writes the LF
                // list from index 1.
                for(int k=0; k<2; k++){
                    if(k==0){
                        writer.write("\n" + "HF" + "\n");
                    }
                    else{
                        writer.write("\n" + "\n" + "LF" + "\n");
                    }
                    for (Integer missedtrace : MainActivity.Server.missedTraceArrayList[k]) {
                        try {
                            writer.write(missedtrace + "\n");
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                writer.close();
                // Cleared after a successful close so the finally block does not close the writer
                // again; if an exception skips this line, finally closes it.
                writer=null;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if (writer != null) {
                    try {
                        writer.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    writer=null;
                }
            }

        }
    }

    public void writeCurrentTemperature(){
        if (MainActivity.prmView.developerMode) {
            createLogFile();
            if (writer != null) {
                float currentTemperature = MainActivity.Server.antennaTemperature;
                // The row uses the higher of the two trace counters, e.g. 120 and 118 give 120.
                int latestTraceNumber = Math.max(MainActivity.Server.tracesCome[0], MainActivity.Server.tracesCome[1]);

                // A row is added only when the reading has changed; since prevTemperature starts
                // at 0.0, a first reading of exactly 0.0 adds no row.
                if (currentTemperature != prevTemperature) {
                    temperatureRows.add(MainActivity.Server.currentTime + "\t" + latestTraceNumber + "\t" + String.format(Locale.ENGLISH, "%.2f", currentTemperature) + " C" + "\n");
                    prevTemperature = currentTemperature;
                }
                for (String temperatureRow : temperatureRows) {
                    try {
                        writer.write(temperatureRow);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            stopLog();
        }
    }
}
