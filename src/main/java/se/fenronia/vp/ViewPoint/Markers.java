/*
 * Keeps the marker catalogue and the markers placed on the two channels of each profile, and moves
 * both between memory and disk. Marker types come from asset files and from text files in the
 * custom marker folder. Each row of such a file gives a name, a colour and an info text, and gets
 * two tinted icons. Placed markers live in a name-sorted map of ProfileMarkerData, with one list
 * per channel. m_write fills these lists during work, and readAllMarkerFiles and readMarkerFile
 * fill them from the _0.mrk and _1.mrk files. Saving runs createEmptyMarkerFile, which opens two
 * writers held in fields, then writeAllMarkersToFiles, which writes tab-separated rows and closes
 * the writers through m_close_writer.
 */
package se.fenronia.vp.ViewPoint;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.Marker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static se.fenronia.vp.ViewPoint.GPS.loadedCorFiles;
import static se.fenronia.vp.ViewPoint.MainActivity.currentProfileName;
import static se.fenronia.vp.ViewPoint.MainActivity.measureMode;
import static se.fenronia.vp.ViewPoint.MainActivity.prmView;
import static se.fenronia.vp.ViewPoint.newEngine.MeasurementFunctions.continueOnOldProfile;
import static se.fenronia.vp.ViewPoint.newEngine.MeasurementFunctions.extraTraces;

public class Markers {

    /**
     * Reader of the .mrk file that readMarkerFile is parsing; it is set back to null when that
     * file is done or fails.
     */
    private BufferedReader reader;

    /**
     * One marker catalogue. standardName is the asset or custom file name, and markerTypes holds
     * its parsed rows in file order.
     */
    public static class StandardFilesData{
        public int index;
        public String standardName = "";
        public ArrayList<MarkerType> markerTypes = new ArrayList<>();
    }

    /**
     * One row of a catalogue file. drawable and drawableToolbarActive are mutated copies of two
     * icon resources tinted with rgbColor, so tinting one type does not change the shared resource
     * or any other type.
     */
    public static class MarkerType{
        public String markerName = "";
        public String rgbColor = "";
        public String markerInfo = "";
        /**
         * Zero-based row number after the header line, counting rows that failed to parse.
         */
        public int type; //the type code from the standard file
        public Drawable drawable = null;
        public Drawable drawableToolbarActive = null;
        public String standard = "";
    }

    /**
     * Catalogues by name, which readMarkerFile uses to turn a stored standard and type back into a
     * MarkerType. An asset catalogue is added here only once one of its rows parses.
     */
    public HashMap<String, StandardFilesData> standardFileHashMap = new HashMap<>();
    /**
     * Asset catalogues in listing order, followed by custom ones, as the two load methods append
     * them.
     */
    public ArrayList<StandardFilesData> standardFiles = new ArrayList<>();

    /**
     * Per-channel counters, reset to zero for both channels by createNewMarkerContainer.
     */
    public int[] markersInThisSession = {0,0};

    Markers() {}

    /**
     * Overwrites the CUSTOM file with only the version 100 header line, leaving an empty custom
     * catalogue. It returns true whether or not the write worked; errors are only logged.
     */
    public boolean createEmptyMarkerCustomFile(){

        String filename = MainActivity.customMarkerFilesFolderPath + "/" + "CUSTOM";
        OutputStreamWriter userMarkersStandardWriter = null;

        try {
            userMarkersStandardWriter = new OutputStreamWriter(new FileOutputStream(filename), "utf-8");
            userMarkersStandardWriter.write("HEADER VERSION:100\r\n");

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("writeMarkerCustomFiles", "File creating error");
            userMarkersStandardWriter = null;
        }

        if(userMarkersStandardWriter != null){
            try {
                userMarkersStandardWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

         return true;
    }

    /**
     * Overwrites the CUSTOM file with the types of the catalogue at standardFiles position
     * stadardFilesIndex, which must be a valid position. Each type becomes one row: name, colour
     * and info joined by two spaces, the separator loadMarkerCustomFiles splits on. For example,
     * name Water pipe with #0000ff and info Main line gives Water pipe  #0000ff  Main line, and
     * the single space inside the name survives reading. A failed row write returns false; a
     * failed open is logged and still returns true.
     */
    public boolean writeMarkerCustomFiles(int stadardFilesIndex){

        String filename = MainActivity.customMarkerFilesFolderPath + "/" + "CUSTOM";
        OutputStreamWriter userMarkersStandardWriter = null;

        try {
            userMarkersStandardWriter = new OutputStreamWriter(new FileOutputStream(filename), "utf-8");
            userMarkersStandardWriter.write("HEADER VERSION:100\r\n");

            for (MarkerType markerType:standardFiles.get(stadardFilesIndex).markerTypes) {

                try {

                    Log.d("writeMarkerCustomFiles", "Writing");

                    // Rows end in a bare newline while the header ends in CRLF; readLine accepts
                    // both on reading.
                    userMarkersStandardWriter.write(markerType.markerName + "  " + markerType.rgbColor + "  " + markerType.markerInfo + "\n");
                    Log.d("writeMarkerCustomFiles", markerType.markerName + "  " + markerType.rgbColor + "  " + markerType.markerInfo);

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("writeMarkerCustomFiles", "Error when writing custom markers file");
                    return false;
                }

            }

            Log.d("writeMarkerCustomFiles", "File created");



        } catch (IOException e) {
            e.printStackTrace();
            Log.d("writeMarkerCustomFiles", "File creating error");
            userMarkersStandardWriter = null;
        }

        if(userMarkersStandardWriter != null){
            try {
                userMarkersStandardWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Builds one catalogue per file in the marker_standards asset folder, in two passes. The first
     * pass lists the names and sets index to the listing position. The second pass opens and
     * parses each file. The first line of each file is a header and is not checked. The method
     * returns true in every case.
     */
    public boolean loadMarkerStandardFiles(Context context){

        Log.d("loadMarkerStandardFiles", "call: ");

        // Find standard files
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("marker_standards");
            // Loop over files
            for (int m = 0; m < files.length; m++) {
                Log.d("MARKERSTANDRADDEBUG",  "file: " + files[m]);
                StandardFilesData tmpStandardFile = new StandardFilesData();
                tmpStandardFile.standardName = files[m];
                tmpStandardFile.index = m;
                standardFiles.add(tmpStandardFile);
            }
        } catch (IOException e) {
            // No dir
            Log.d("MARKERSTANDRADDEBUG",  "no files: ");
        }


        // Read standard files
        BufferedReader bufferedReader = null;
        // Loop over files
        for (StandardFilesData file: standardFiles) {
            try{
                bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open( "marker_standards/" + file.standardName ), "UTF-8"));
                String line = bufferedReader.readLine();

                if (line != null) {
                    Log.d("MARKERSTANDRADDEBUG",  "header: " + line);
                }
                String[] strs;
                // Loop over rows
                int markerCounter = 0;
                // Each turn reads the next row at its top, so the header line read above is never
                // parsed as a type.
                while(line != null){
                    line = bufferedReader.readLine();
                    if (line != null) {
                        Log.d("MARKERSTANDRADDEBUG",  "line: " + line);
                    }else{
                        break;
                    }

                    // String line read handling
                    try {
                        // Fields are split on runs of two or more whitespace characters, so single
                        // spaces may appear inside a name or an info text. strs[0], strs[1] and
                        // strs[2] are the name, the colour and the info.
                        strs = line.trim().split("\\s\\s+");
                        MarkerType markerType = new MarkerType();
                        markerType.markerName = strs[0];
                        markerType.rgbColor = strs[1];
                        markerType.markerInfo = strs[2];
                        markerType.standard = file.standardName;
                        // markerCounter advances after every data row, parsed or not, so type is
                        // the zero-based row number. With rows A, a row with a malformed hex
                        // colour, and C, A gets type 0 and C gets type 2.
                        markerType.type = markerCounter;

                        // Create icons
                        int color = Color.parseColor(strs[1]);
                        // mutate() gives this type its own drawable state. The SRC_IN filter keeps
                        // the icon's shape and replaces its colour, and it applies to this type
                        // only.
                        Drawable disabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_action_marker_white).mutate();
                        disabledDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                        Drawable iconXml = ContextCompat.getDrawable(context, R.drawable.ic_action_markwithfinger_white).mutate();
                        iconXml.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                        markerType.drawable = disabledDrawable;
                        markerType.drawableToolbarActive = iconXml;

                        file.markerTypes.add(markerType);
                        // The same key and object are put again on every parsed row, so the map
                        // gets the catalogue as soon as its first row parses.
                        standardFileHashMap.put(file.standardName, file);

                        Log.d("MARKERSTANDRADDEBUG",  "Parsed: " + markerType.markerName + " " + markerType.rgbColor + " " + markerType.markerInfo + " Standard: "+ markerType.standard + " color: " + color);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Log.d("MARKERSTANDRADDEBUG","Number Format Error: " + line);
                    }
                    markerCounter++;


                }
            }catch (IOException e) {
                Log.d("MARKERSTANDRADDEBUG",  "no file: ");
            }
            finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }


        return true;
    }

    /**
     * Adds one catalogue per file in the custom marker folder and uses the file name as the
     * standard name, so the file written by writeMarkerCustomFiles becomes the standard CUSTOM.
     * Indices continue from the current size of standardFiles, so calling this after
     * loadMarkerStandardFiles numbers the custom catalogues after the asset ones. Returns true.
     */
    public boolean loadMarkerCustomFiles(Context context){
        Log.d("loadMarkerCustomFiles", "call: ");

        int index = standardFiles.size();

        File directory = new File(MainActivity.customMarkerFilesFolderPath);
        File[] files = directory.listFiles();


        for(int i = 0; i < files.length; i++)
        {

            Log.d("loadMarkerCustomFiles", "FileName:" + files[i].getName());

            StandardFilesData standardFilesData;
            standardFilesData = new StandardFilesData();
            standardFilesData.standardName = files[i].getName();
            standardFilesData.index = index;
            // index advances even when this file later fails to read, so a failed file leaves its
            // number unused.
            index++;

            BufferedReader bufferedReader = null;

            try{
                bufferedReader = new BufferedReader(new FileReader(files[i]));

                String line = bufferedReader.readLine();
                if (line != null) {
                    Log.d("loadMarkerCustomFiles", "header: " + line);
                }
                String[] strs;
                int j = 0;
                while(line != null){
                    line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }else{
                        Log.d("loadMarkerCustomFiles", "line: " + line);
                    }
                    try {
                        // Uses the same two-space split as the asset reader. Here a row with fewer
                        // than two fields is also caught and skipped.
                        strs = line.trim().split("\\s\\s+");
                        MarkerType markerType = new MarkerType();
                        markerType.markerName = strs[0];
                        markerType.rgbColor = strs[1];
                        // A row written with an empty info text has only two fields.
                        markerType.markerInfo = strs.length > 2 ? strs[2] : "";
                        markerType.standard = files[i].getName();
                        // j counts every data row, parsed or skipped, so type is the zero-based
                        // row position after the header.
                        markerType.type = j;

                        // Create icons
                        int color = Color.parseColor(strs[1]);
                        Drawable disabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_action_marker_white).mutate();
                        disabledDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                        Drawable iconXml = ContextCompat.getDrawable(context, R.drawable.ic_action_markwithfinger_white).mutate();
                        iconXml.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                        markerType.drawable = disabledDrawable;
                        markerType.drawableToolbarActive = iconXml;

                        standardFilesData.markerTypes.add(markerType);
                        Log.d("loadMarkerCustomFiles", "Parsed: " + markerType.markerName + " " + markerType.rgbColor + " " + markerType.markerInfo + " Standard: "+ markerType.standard + " color: " + color);
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                        Log.d("loadMarkerCustomFiles","Number Format Error: " + line);
                    }
                    j++;
                }

                bufferedReader.close();


                // The catalogue goes into both collections only after the whole file is read. A
                // read error drops it together with any types already parsed.
                standardFiles.add(standardFilesData);
                standardFileHashMap.put(standardFilesData.standardName, standardFilesData);



            }catch (IOException e) {
                Log.d("loadMarkerCustomFiles",  "File reading error: ");
            }

        }


        return true;
    }

    /**
     * Markers of one profile, split by channel into markers[0] and markers[1]. It is an inner
     * class with a private constructor, so only Markers creates it, through
     * createNewMarkerContainer or readAllMarkerFiles. The lists are CopyOnWriteArrayList, whose
     * iterators run over a snapshot, so the loops here do not throw if a marker is added during
     * the loop.
     */
    public class ProfileMarkerData {
        public CopyOnWriteArrayList<MarkerEntry>[] markers;
        public String profileName;
        /**
         * Parsed from the last three characters of the profile name and used as the prefix of
         * every marker id: 42 in 42.3.
         */
        int profileNumber;
        /**
         * True only for a container made by createNewMarkerContainer; containers read from disk
         * keep false.
         */
        boolean isFromCurrentSession = false;

        private ProfileMarkerData() {
            this.markers = new CopyOnWriteArrayList[2];
            for (int i = 0; i < 2; i++) {
                this.markers[i] = new CopyOnWriteArrayList<>();
            }
        }

        /**
         * Recomputes each marker's depth text from its sample and channel with the current soil
         * velocity, so the stored labels follow a changed velocity.
         */
        public void updateDepthOnAllMarkers (){
            for (int i = 0; i < 2; i++) {
                for(MarkerEntry mark: this.markers[i]){
                    mark.depth = prmView.formatDepth(prmView.calculateDepth(prmView.soilVelocity, mark.sample, i));
                }
            }
        }


        /**
         * Clears the marker at 1-based position index on each channel that holds at least index
         * markers. The entry is blanked in place rather than removed, so later markers keep their
         * list positions and their ids, which m_write and readMarkerFile derive from position. Its
         * map pin and its screenshot, named after the id, are deleted. Returns the UUID text of
         * the last channel cleared, or null. index must be at least 1.
         */
        public String removeSpecificMarker(int index) {
            String returnId = null;
            Log.d("remove_mark_debug", "call remove: ");

            for (int i = 0; i < 2; i++) {

                // An index above a channel's size skips that channel instead of throwing.
                if (!this.markers[i].isEmpty() && index <= this.markers[i].size()) {
                    Log.d("remove_mark_debug", "index: " + index);

                    if(this.markers[i].get(index-1).mapMarker[i] != null){
                        this.markers[i].get(index-1).mapMarker[i].remove();
                    }

                    // The screenshot path is built before id is cleared below, because the file
                    // name comes from the id.
                    File file = new File(MainActivity.currentProjectDirectory.getAbsolutePath() + "/Export/AutoScreenShots/" + this.markers[i].get(index-1).id + ".jpg");

                    if(this.markers[i].get(index-1).uuid != null){
                        returnId = this.markers[i].get(index-1).uuid.toString();
                    } else {
                        returnId = null;
                    }

                    if(file.exists()){
                        boolean deleted = file.delete();
                        Log.d("delete_debug", "Delete : " + deleted);
                    }

                    Log.d("broadcast_debug","returnId: " + returnId);

                    // Blanked to trace 0 and sample 0, which readMarkerFile reads back as an entry
                    // with an empty id. Standard, colour and type are left as they were.
                    this.markers[i].get(index-1).id = "";
                    this.markers[i].get(index-1).sample = 0;
                    this.markers[i].get(index-1).tr_num = 0;
                    this.markers[i].get(index-1).depth = prmView.formatDepth(0);
                    this.markers[i].get(index-1).userComment = "";
                    this.markers[i].get(index-1).gpsLat = null;
                    this.markers[i].get(index-1).gpsLon = null;
                    this.markers[i].get(index-1).gpsAlt = null;
                    this.markers[i].get(index-1).gpsStatus = "0";
                    this.markers[i].get(index-1).isPrecisionMark = "N";
                    // Not shifted by extraTraces when written, so the blank row stays trace 0.
                    this.markers[i].get(index-1).isFromCurrentSession = false;
                    // Set to the current profile so that writeAllMarkersToFiles still writes the
                    // blank row and later rows keep their positions in the file.
                    this.markers[i].get(index-1).profileName = currentProfileName;


                }
            }

            return returnId;
        }

        /**
         * Takes every marker's pin off the map on both channels; the lists and the files are left
         * unchanged.
         */
        public void deleteAllMarkers() {
            for (int i = 0; i < 2; i++) {
                for(MarkerEntry mark: this.markers[i]){
                    if (mark.mapMarker[i] != null) {
                        mark.mapMarker[i].remove();
                    }
                }
            }
        }

        /**
         * Drops the newest entry of each non-empty channel, together with its map pin and
         * screenshot. Returns the UUID text of the last channel dropped, or null. Unlike
         * removeSpecificMarker, the list shrinks, so the next m_write reuses the freed position
         * and id.
         */
        public String removeLastAddedMarker() {
            String returnId = null;

            for (int i = 0; i < 2; i++) {

                if (!this.markers[i].isEmpty()) {
                    if(this.markers[i].get(this.markers[i].size()-1).mapMarker[i] != null){
                        this.markers[i].get(this.markers[i].size()-1).mapMarker[i].remove();
                    }

                    File file = new File(MainActivity.currentProjectDirectory.getAbsolutePath() + "/Export/AutoScreenShots/" + this.markers[i].get(this.markers[i].size()-1).id + ".jpg");

                    if(file.exists()){
                        boolean deleted = file.delete();
                        Log.d("delete_debug", "Delete : " + deleted);
                    }

                    UUID lastUuid = this.markers[i].get(this.markers[i].size()-1).uuid;
                    returnId = lastUuid != null ? lastUuid.toString() : null;

                    this.markers[i].remove(this.markers[i].size()-1);
                }
            }

            return returnId;
        }

        /**
         * Shows or hides the pins of one channel, 0 or 1, and closes their info windows in both
         * cases.
         */
        public void setVisibilityOnMap(boolean visibility, int channel){
            for(MarkerEntry mark: this.markers[channel]){
                if (mark.mapMarker[channel] != null) {
                    mark.mapMarker[channel].setVisible(visibility);
                    mark.mapMarker[channel].hideInfoWindow();
                }
            }
        }

        public void hideAllInfoWindows(int channel){
            for(MarkerEntry mark: this.markers[channel]){
                if (mark.mapMarker[channel] != null) {
                    mark.mapMarker[channel].hideInfoWindow();
                }
            }
        }
    }

    /**
     * Writers of the current profile's _0.mrk and _1.mrk files. They are open only between
     * createEmptyMarkerFile and m_close_writer.
     */
    private OutputStreamWriter mrkWriterHf = null;
    private OutputStreamWriter mrkWriterLF = null;

    /**
     * One placed marker. tr_num and sample place it on the radargram. id is profileNumber.index,
     * or empty for a blanked row. mapMarker holds its map pin per channel. The GPS fields are kept
     * as text, and a field read from a padded row holds a single tab.
     */
    public static class MarkerEntry {
        public int tr_num;
        public int sample;
        public String depth;
        public Double depthInMeters;
        public String standard;
        public String argbColor;
        public int type; //the type code from the standard file
        public int index; //the index of the marker in a files structure
        public String id;
        public String gpsLat;
        public String gpsLon;
        public String gpsAlt;
        public String gpsStatus;
        public MarkerType typeInfo;
        public boolean isFromCurrentSession = false;
        public Marker[] mapMarker = new Marker[2];
        String isPrecisionMark;
        String userComment;
        String profileName;
        public UUID uuid;
    }

    /**
     * Profile containers keyed by profile name. It is a TreeMap, so iteration runs in name order.
     */
    public java.util.Map<String, ProfileMarkerData> profileMarkerDataHashMap = new TreeMap<>();

    /**
     * Opens <project>/<profile>_0.mrk and _1.mrk for writing, which truncates them, and writes the
     * version 300 header to each. Both writers stay open in the fields for writeAllMarkersToFiles.
     * Returns false when either file cannot be opened.
     */
    private boolean createEmptyMarkerFile() {
        Log.d("MarkerDebug", "m_create");
        String filename = MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + currentProfileName;

        try { //Make HF file
            mrkWriterHf = new OutputStreamWriter(new FileOutputStream(filename + "" + "_0.mrk"), "utf-8");
            mrkWriterHf.write("HEADER VERSION:300\r\n");
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("MarkerDebug", "File creating error");
            mrkWriterHf = null;
            return false;
        }

        try { //Make LF file
            mrkWriterLF = new OutputStreamWriter(new FileOutputStream(filename + "" + "_1.mrk"), "utf-8");
            mrkWriterLF.write("HEADER VERSION:300\r\n");

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("MarkerDebug", "File creating error");
            mrkWriterLF = null;
            return false;
        }

        return true;
    }

    /**
     * Rewrites the current profile's marker files; rows are written only when both files opened.
     */
    public void createMarkerfileAndWrite() {
        if(createEmptyMarkerFile()){
            writeAllMarkersToFiles();
        }
    }

    /**
     * Writes the current profile's markers, channel 0 through mrkWriterHf and channel 1 through
     * mrkWriterLF, then closes both writers. The writers must already be open, as
     * createEmptyMarkerFile leaves them. Each row has twelve tab-separated fields: trace, sample,
     * standard, colour, type, comment, latitude, longitude, altitude, GPS status, precision flag
     * and UUID. With no container for the profile, both files keep only the header. A write error
     * returns false at once.
     */
    public boolean writeAllMarkersToFiles (){
        Log.d("MarkerDebug", "writeAllMarkersTofile()");

        if (profileMarkerDataHashMap.get(currentProfileName) != null) {

            for (MarkerEntry mark : profileMarkerDataHashMap.get(currentProfileName).markers[0]) {
                // Only entries tagged with the current profile are written. Blanked rows keep that
                // tag, so they still hold their place in the file.
                if (mark.profileName.equals(currentProfileName)) {
                    try {
                        int traceNr = 0;
                        // In measure mode with continueOnOldProfile, a marker from the current
                        // session is written with extraTraces[0] added: tr_num 40 with
                        // extraTraces[0] 1000 is written as 1040. All other markers keep tr_num.
                        if ((measureMode.get() && continueOnOldProfile && mark.isFromCurrentSession)) {
                            traceNr = mark.tr_num + extraTraces[0];
                        } else {
                            traceNr = mark.tr_num;
                        }


                        Log.d("MarkerDebug", "mark.gpsLat:" + mark.gpsLat);
                        // Full GPS needs all four values non-null and non-empty. Otherwise the
                        // three position fields are written as single tabs and the status as 0.
                        if (mark.gpsLat != null && mark.gpsLon != null && mark.gpsAlt != null && mark.gpsStatus != null && !mark.gpsLat.equals("") && !mark.gpsLon.equals("") && !mark.gpsAlt.equals("") && !mark.gpsStatus.equals("")) {
                            // %s prints a null uuid or comment as the text null; readMarkerFile
                            // skips a UUID that reads null.
                            mrkWriterHf.write(String.format("%d\t%d\t%s\t%s\t%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s\r\n", traceNr, mark.sample, mark.standard, mark.argbColor, mark.type, mark.userComment, mark.gpsLat, mark.gpsLon, mark.gpsAlt, mark.gpsStatus, mark.isPrecisionMark, mark.uuid));

                        } else {
                            // Each padding tab sits between two separators and adds one empty
                            // field, so the row splits into fifteen fields: comment at 5, empty
                            // fields at 6 to 11, status 0 at 12, precision at 13 and UUID at 14.
                            // This is the layout the fifteen-field case of readMarkerFile expects.
                            mrkWriterHf.write(String.format("%d\t%d\t%s\t%s\t%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s\r\n", traceNr, mark.sample, mark.standard, mark.argbColor, mark.type, mark.userComment,
                                    "\t",
                                    "\t",
                                    "\t",
                                    "0",
                                    mark.isPrecisionMark,
                                    mark.uuid));
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("MarkerDebug", "Error when writer HF markers. Marker number: ");
                        return false;
                    }
                }


            }

            // Channel 1 follows the same rules, with the offset taken from extraTraces[1].
            for (MarkerEntry mark : profileMarkerDataHashMap.get(currentProfileName).markers[1]) {
                if (mark.profileName.equals(currentProfileName)) {
                    int traceNr = 0;

                    if ((measureMode.get() && continueOnOldProfile && mark.isFromCurrentSession)) {
                        traceNr = mark.tr_num + extraTraces[1];
                    } else {
                        traceNr = mark.tr_num;
                    }

                    Log.d("UUID_debug", "write to file uuid: " + mark.uuid);

                    try {
                        // A marker read back from a padded row has gpsLat equal to a tab, which
                        // passes this check. The full format then writes the same fifteen-field
                        // row again, so the padding stays stable when saved again.
                        if (mark.gpsLat != null && mark.gpsLon != null && mark.gpsAlt != null && mark.gpsStatus != null && !mark.gpsLat.equals("") && !mark.gpsLon.equals("") && !mark.gpsAlt.equals("") && !mark.gpsStatus.equals("")) {
                            mrkWriterLF.write(String.format("%d\t%d\t%s\t%s\t%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s\r\n", traceNr, mark.sample, mark.standard, mark.argbColor, mark.type, mark.userComment, mark.gpsLat, mark.gpsLon, mark.gpsAlt, mark.gpsStatus, mark.isPrecisionMark, mark.uuid));
                        } else {
                            mrkWriterLF.write(String.format("%d\t%d\t%s\t%s\t%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s\r\n", traceNr, mark.sample, mark.standard, mark.argbColor, mark.type, mark.userComment,
                                    "\t",
                                    "\t",
                                    "\t",
                                    "0",
                                    mark.isPrecisionMark,
                                    mark.uuid));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("MarkerDebug", "Error when writer LF markers. Marker number: ");
                        return false;
                    }
                }
            }
        }

        // Closing flushes the buffered rows to disk and sets both writer fields to null.
        m_close_writer();
        return true;
    }

    /**
     * Writes only the first six fields of each row, with a trailing tab, and uses tr_num without
     * the session offset. It needs the writers opened by createEmptyMarkerFile and closes them at
     * the end. readMarkerFile trims the trailing tab, reads such rows as six fields and takes GPS
     * from a loaded cor file when there is one.
     */
    public boolean writeAllMarkersToFilesOld (){
        Log.d("MarkerDebug", "writeAllMarkersTofile()");

        if (profileMarkerDataHashMap.get(currentProfileName) != null) {
            for (MarkerEntry mark : profileMarkerDataHashMap.get(currentProfileName).markers[0]) {
                if (mark.profileName.equals(currentProfileName)) {
                    try {

                        mrkWriterHf.write(String.format("%d\t%d\t%s\t%s\t%d\t%s\t\r\n", mark.tr_num, mark.sample, mark.standard, mark.argbColor, mark.type, mark.userComment));

                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("MarkerDebug", "Error when writer HF markers. Marker number: ");
                        return false;
                    }
                }
            }

            for (MarkerEntry mark : profileMarkerDataHashMap.get(currentProfileName).markers[1]) {
                if (mark.profileName.equals(currentProfileName)) {
                    try {
                        mrkWriterLF.write(String.format("%d\t%d\t%s\t%s\t%d\t%s\t\r\n", mark.tr_num, mark.sample, mark.standard, mark.argbColor, mark.type, mark.userComment));
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("MarkerDebug", "Error when writer LF markers. Marker number: ");
                        return false;
                    }
                }
            }
        }

        m_close_writer();
        return true;
    }

    /**
     * Starts an empty container for the current profile, replacing any container already stored
     * under that name, and zeroes the session counters of MainActivity.mrk. The profile name must
     * end in three digits: a name ending in 042 gives profileNumber 42.
     */
    public void createNewMarkerContainer(){
        ProfileMarkerData profileMarkerData = new ProfileMarkerData();
        profileMarkerData.profileName = currentProfileName;
        profileMarkerData.profileNumber = Integer.parseInt(currentProfileName.substring(currentProfileName.length() -3));
        profileMarkerData.isFromCurrentSession = true;
        profileMarkerDataHashMap.put(currentProfileName, profileMarkerData);
        MainActivity.mrk.markersInThisSession[0] = 0;
        MainActivity.mrk.markersInThisSession[1] = 0;

    }

    /**
     * Records a new marker on channel and returns it; the current profile's container must exist,
     * or requireNonNull throws. index is the channel's size plus one and id is
     * profileNumber.index, so the fourth marker of profile 42 gets index 4 and id 42.4. The UUID
     * is name-based, made from the profile name and the current time in milliseconds, and the
     * mirrored copy shares it. Nothing is written to disk here.
     */
    public MarkerEntry m_write(int tr_nr, int sample, double depth, String standard, String color, int type, String userComment, int channel, String gpsLat, String gpsLon, String gpsAlt, String gpsStatus, MarkerType typeIn, String isPrecisionMark) {

        UUID uuid = UUID.nameUUIDFromBytes((currentProfileName + Calendar.getInstance().getTimeInMillis()).getBytes());

        Log.d("UUID_debug", "uuid: " + uuid);

        // Update the markers array for the screen
        MarkerEntry mark = new MarkerEntry();
        mark.uuid = uuid;
        mark.tr_num = tr_nr;
        mark.sample = sample;
        mark.depth = prmView.formatDepth(depth);
        // Formatting with Locale.US keeps a decimal point that parseDouble accepts, so 1.2345
        // becomes 1.23 whatever the device locale is.
        mark.depthInMeters = Double.parseDouble(String.format(Locale.US, "%.2f", depth ));
        mark.standard = standard;
        mark.argbColor = color;
        mark.type = type;
        mark.userComment = userComment;
        mark.gpsLat = gpsLat;
        mark.gpsLon = gpsLon;
        mark.gpsAlt = gpsAlt;
        mark.gpsStatus = gpsStatus;
        mark.isPrecisionMark = isPrecisionMark;
        mark.typeInfo = typeIn;
        mark.profileName = currentProfileName;
        // Only markers placed while measuring are tagged as current-session, and that tag makes
        // them take the extraTraces offset when written.
        mark.isFromCurrentSession = measureMode.get();
        mark.index = Objects.requireNonNull(profileMarkerDataHashMap.get(currentProfileName)).markers[channel].size() + 1;
        mark.id = Objects.requireNonNull(profileMarkerDataHashMap.get(currentProfileName)).profileNumber + "." + (Objects.requireNonNull(profileMarkerDataHashMap.get(currentProfileName)).markers[channel].size() + 1);
        Objects.requireNonNull(profileMarkerDataHashMap.get(currentProfileName)).markers[channel].add(mark);

        int mirrorChannel = 0;
        // With mirroring on, a copy goes on the other channel at the sample prmView gives for that
        // channel, numbered by that channel's own size. Its depth is copied from the original
        // value, not recomputed. mark now points to the copy, so the method returns the copy
        // rather than the original.
        if (prmView.mirrorMarkers) {

                mark = new MarkerEntry();

            // Mirror the marker onto the other channel
            if (channel == 0) {
                mirrorChannel = 1;
                mark.sample = prmView.getSampleEquivalent(1);
            } else if (channel == 1) {
                mirrorChannel = 0;
                mark.sample = prmView.getSampleEquivalent(0);
            }

            mark.uuid = uuid;
            mark.tr_num = tr_nr;
            mark.depth = prmView.formatDepth(depth);
            mark.depthInMeters = Double.parseDouble(String.format(Locale.US, "%.2f", depth ));
            mark.standard = standard;
            mark.argbColor = color;
            mark.type = type;
            mark.userComment = userComment;
            mark.gpsLat = gpsLat;
            mark.gpsLon = gpsLon;
            mark.gpsAlt = gpsAlt;
            mark.gpsStatus = gpsStatus;
            mark.isPrecisionMark = isPrecisionMark;
            mark.typeInfo = typeIn;
            mark.profileName = currentProfileName;
            mark.isFromCurrentSession = measureMode.get();
            mark.index = Objects.requireNonNull(profileMarkerDataHashMap.get(currentProfileName)).markers[mirrorChannel].size() + 1;
            mark.id = Objects.requireNonNull(profileMarkerDataHashMap.get(currentProfileName)).profileNumber + "." + (Objects.requireNonNull(profileMarkerDataHashMap.get(currentProfileName)).markers[mirrorChannel].size() + 1);
            Objects.requireNonNull(profileMarkerDataHashMap.get(currentProfileName)).markers[mirrorChannel].add(mark);
        }
        return mark;
    }


    /**
     * Closes both writers and sets the fields to null. Returns 0, or -1 if a close throws.
     */
    public int m_close_writer() {
        if (mrkWriterHf != null) {
            try {
                mrkWriterHf.close();
                mrkWriterHf = null;

            } catch (IOException e) {
                e.printStackTrace();
                mrkWriterHf = null;
                return -1;
            }
        }

        if (mrkWriterLF != null) {
            try {
                mrkWriterLF.close();
                mrkWriterLF = null;

            } catch (IOException e) {
                e.printStackTrace();
                mrkWriterLF = null;
                return -1;
            }
        }

        return 0;
    }


    /**
     * Rebuilds profileMarkerDataHashMap from the .mrk files in container. The first pass gives
     * every .iprh file without raw in its name an empty version 300 .mrk file when none exists
     * under its base name. The second pass loads every file whose name contains path and _0.mrk or
     * _1.mrk. It makes one container per profile and fills channel 0 or 1 from each file.
     */
    public void readAllMarkerFiles(String path, File container) {
        //read each files and store it in the list based on the profile number and each folders.

        profileMarkerDataHashMap.clear();

        final String[] lookup = {"_0.mrk", "_1.mrk"};
        File[] pathes = container.listFiles();


        // Test if .mrk file is missing and create it if it is
        for (File file : pathes) {

            if(file.getName().contains(".iprh") && !file.getName().contains("raw")){

                // The base name is the part before the first dot, so P001_0.iprh gives P001_0. The
                // check then looks for P001_0.mrk, a name the second pass matches through _0.mrk.
                String fileNumber = file.getName().split("\\.")[0];

                boolean missing = true;

                for(File compareFile: pathes){
                    // equalsIgnoreCase lets an existing P001_0.MRK count as present.
                    if(compareFile.getName().equalsIgnoreCase(fileNumber + ".mrk")){
                        missing = false;
                        break;
                    }
                }

                if(missing){
                    //to create the .mrk file if missing
                    OutputStreamWriter userMarkersStandardWriter = null;
                    // The file is created in the current project directory, which need not be
                    // container, and holds only the header, which readMarkerFile reads as zero
                    // markers.
                    String filename = MainActivity.currentProjectDirectory.getAbsolutePath() + "/" + fileNumber + ".mrk";
                    try {
                        userMarkersStandardWriter = new OutputStreamWriter(new FileOutputStream(filename), "utf-8");
                        userMarkersStandardWriter.write("HEADER VERSION:300\r\n");
                        userMarkersStandardWriter.close();
                        Log.d("mrkFile_debug", "mkr file is missing for: " + fileNumber);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("MarkerDebug", "File creating error");
                        mrkWriterHf = null;
                    }
                }

            }


        }



        // Listed again so that files created above are included when container is the project
        // directory.
        for (File file : container.listFiles()) {

            for (int i = 0; i < 2; i++) {

                if (file.getName().contains(lookup[i]) && file.getName().contains(path) && !file.getName().contains("raw")) {

                    Log.d("new_mark_debug", "file: " + file.getName());
                    // Splitting on the suffix leaves the profile name: P001_0.mrk gives P001, and
                    // its last three characters give profileNumber 1.
                    String[] tmp = file.getName().split(lookup[i]);

                    String profileName = tmp[0];
                    int profileNumber = Integer.parseInt(profileName.substring(profileName.length() - 3));
                    Log.d("new_mark_debug", "profileName: " + profileName + "\nprofileNumber: " + profileNumber + "\nprofilenumber string: " + profileName.substring(profileName.length() - 4));

                    // Both channel files of a profile share one container, created by whichever
                    // file comes first.
                    if (!profileMarkerDataHashMap.containsKey(profileName)) {
                        ProfileMarkerData profileMarkerData = new ProfileMarkerData();
                        profileMarkerData.profileName = profileName;
                        profileMarkerData.profileNumber = profileNumber;
                        profileMarkerDataHashMap.put(profileName, profileMarkerData);
                    }
                    readMarkerFile(profileName, file.getAbsolutePath(), i, profileMarkerDataHashMap.get(profileName));

                }

            }

        }

    }




    /**
     * Appends the rows of one .mrk file to container.markers[channel] and returns 0, or -1 on a
     * read error. The first line sets the format. Version 300 rows are tab separated. Version 100
     * rows are split on whitespace and give only trace and sample. Any other header gives no
     * markers. A row whose numbers fail to parse is logged and skipped.
     */
    int readMarkerFile(String profileName, String path, int channel, ProfileMarkerData container) {
        String line;
        String[] strs;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "utf-8"));
            line = reader.readLine();
            if (line != null) {
                Log.d("m_read", "header: " + line);
            }
            if (line != null && line.equals("HEADER VERSION:300")) {
                // entryNumber counts parsed rows from 1 and becomes both index and the id suffix.
                // A row skipped on a number error does not advance it.
                int entryNumber = 1;
                while (true) {
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    try {
                        // trim removes a trailing tab, as in the six-field rows of
                        // writeAllMarkersToFilesOld. split keeps empty fields inside the row,
                        // which the padded GPS layout needs.
                        strs = line.trim().split("\\t");
                        Log.d("m_read", "line: " + line);
                        for(int i = 0; i< strs.length; i++){
                            Log.d("m_read", "strs[" + i + "]: " +strs[i]);
                        }
                        MarkerEntry mark = new MarkerEntry();
                        mark.tr_num = Integer.parseInt(strs[0]);
                        mark.sample = Integer.parseInt(strs[1]);

                        Log.d("mark_debug", "sample in reading: " + mark.sample);
                        mark.standard = strs[2];
                        mark.argbColor = strs[3];
                        mark.type = Integer.parseInt(strs[4]);
                        mark.index = entryNumber;
                        mark.isFromCurrentSession = false;

                        // typeInfo stays null when the standard is not loaded or has fewer types
                        // than the stored code.
                        if(mark.standard != null){
                            // Only look up the type info if the standard has that many types
                            if(standardFileHashMap.get(mark.standard) != null){
                                if(standardFileHashMap.get(mark.standard).markerTypes.size() > mark.type){
                                    mark.typeInfo = standardFileHashMap.get(mark.standard).markerTypes.get(mark.type);
                                }
                            }
                        }

                        mark.profileName = profileName;

                        Log.d("m_read", "depth: " + mark.depth);
                        // Trace 0 with sample 0 is the form removeSpecificMarker leaves. Such a
                        // row keeps its place but gets an empty id and no depth.
                        if(mark.tr_num == 0 && mark.sample == 0) {
                            mark.id = "";
                        }
                        else{
                            mark.id = container.profileNumber + "." + entryNumber;
                            mark.depth = prmView.formatDepth(prmView.calculateDepth(prmView.soilVelocity, mark.sample, channel));
                        }
                        Log.d("m_read", "strs.length" + strs.length);
                        // The token count gives the GPS layout. 12 is full GPS with UUID, 14 is
                        // padded GPS without UUID, and 15 is padded GPS with UUID. Any other count
                        // takes GPS from the profile's loaded cor file by trace number.
                        if(strs.length == 12 ) {
                            Log.d("m_read", "marker with xyz coord" + strs.length);
                            mark.gpsLat = strs[6];
                            mark.gpsLon = strs[7];
                            mark.gpsAlt = strs[8];
                            mark.gpsStatus = strs[9];
                            mark.isPrecisionMark = strs[10];
                            String uuid = strs[11];
                            // A UUID written from null reads as the text null and is left unset; a
                            // malformed UUID is logged and also left unset.
                            if(uuid != null && !uuid.equalsIgnoreCase("null")){
                                try{
                                    mark.uuid = UUID.fromString(strs[11]);
                                }catch (IllegalArgumentException ex){
                                    Log.d("m_read","illegal UUID: " + strs[11]);
                                }
                                Log.d("m_read"," read mark.uuid: " + mark.uuid);
                            }

                        }else if(strs.length == 14){
                            // Padded fields are joined back with a tab. In a padded row both parts
                            // are empty, so tokens 6 and 7 give gpsLat as a single tab.
                            mark.gpsLat = strs[6] + "\t" + strs[7];
                            mark.gpsLon = strs[8] + "\t" + strs[9];
                            mark.gpsAlt = strs[10] + "\t" + strs[11];
                            mark.gpsStatus = strs[12];
                            mark.isPrecisionMark = strs[13];
                        }else if(strs.length == 15){
                            mark.gpsLat = strs[6] + "\t" + strs[7];
                            mark.gpsLon = strs[8] + "\t" + strs[9];
                            mark.gpsAlt = strs[10] + "\t" + strs[11];
                            mark.gpsStatus = strs[12];
                            mark.isPrecisionMark = strs[13];
                            String uuid = strs[14];
                            if(uuid != null && !uuid.equalsIgnoreCase("null")){
                                try{
                                    mark.uuid = UUID.fromString(strs[14]);
                                }catch (IllegalArgumentException ex){
                                    Log.d("m_read","illegal UUID: " + strs[14]);
                                }
                                Log.d("m_read"," read mark.uuid: " + mark.uuid);
                            }
                        }else if(loadedCorFiles.get(profileName) != null){
                            GPS.GPS_Info currentInfo = GPS.getStoredGpsInfo(mark.tr_num, loadedCorFiles.get(profileName).loadedRows );

                            if(currentInfo != null){
                                mark.gpsLat = currentInfo.currGLat;
                                mark.gpsLon = currentInfo.currGLon;
                                mark.gpsAlt = currentInfo.currGAlt;
                                mark.gpsStatus = currentInfo.currGStatus;
                                Log.d("m_read", " lat: " + mark.gpsLat + " lon: " + mark.gpsLon + "status: " + mark.gpsStatus);
                            }else{
                                mark.gpsLat = null;
                                mark.gpsLon = null;
                                mark.gpsAlt = null;
                                mark.gpsStatus = null;
                                Log.d("m_read", "null: no info in cor file");
                            }

                        }else{
                            Log.d("m_read", "null: no cor file");
                        }
                        entryNumber++;

                        // A row with exactly five fields leaves userComment null.
                        if (strs.length > 5) {
                            mark.userComment = strs[5];
                        }


                        container.markers[channel].add(mark);
                        Log.d("m_read", "Parsed: " + mark.tr_num + " " + mark.sample + " " + mark.standard + " " + mark.argbColor + " " + mark.type + " " + mark.userComment);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Log.d("m_read", "Number Format Error: " + line);
                    }
                }
            } else if (line != null && line.equals("HEADER VERSION:100")) {
                // Version 100 rows hold only trace and sample. Standard, colour, comment and type
                // get fixed defaults.
                while (true) {
                    try {
                        line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        try {
                            // Splits on any whitespace run, unlike version 300; only the first two
                            // tokens are used.
                            strs = line.trim().split("\\s+");
                            Log.d("Markers reading", "line: " + line);
                            MarkerEntry mark = new MarkerEntry();
                            mark.tr_num = Integer.parseInt(strs[0]);
                            mark.sample = Integer.parseInt(strs[1]);
                            mark.standard = "none";
                            mark.argbColor = "#ff0000";
                            mark.userComment ="none";
                            mark.type = 1;
                            mark.isFromCurrentSession = false;
                            mark.profileName = profileName;
                            // Numbered by list position as in version 300, which the radargram's
                            // marker label and the marker removal need.
                            mark.index = container.markers[channel].size() + 1;
                            mark.id = container.profileNumber + "." + mark.index;
                            // Depth is computed for every version 100 row, and a row with trace 0
                            // and sample 0 still gets a normal id here.
                            mark.depth = prmView.formatDepth(prmView.calculateDepth(prmView.soilVelocity, mark.sample, channel));

                            container.markers[channel].add(mark);
                            Log.d("Markers reading", "Parsed: " + mark.tr_num + " " + mark.sample + " " + mark.standard + " " + mark.argbColor + " " + mark.userComment);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Log.d("Markers reading", "Number Format Error: " + line);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("Markers reading", "File reading error");
                        reader = null;
                        return -1;
                    }
                }
            }

            reader.close();
            reader = null;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("Markers reading", "File reading error");
            reader = null;
            return -1;
        }
        return 0;
    }
}
