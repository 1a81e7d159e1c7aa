package se.fenronia.vp.ViewPoint;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 *
 *  This class is responsible for generating KML (Keyhole Markup Language) files based on the current project data.
 *  It creates a KML file that contains georeferenced information about project markers and tracks.
 *  The class utilizes XML serialization to write KML data.
 *
 * @purpose The purpose of this code is to export project data (markers and their tracks) into a KML format, allowing for visualization in geographic information system (GIS) applications like Google Earth.
 *
 *
 */

public class KmlReportGenerator {
    /**
     * This serializer is shared by every export, so only one export may run at a time.
     */
    static XmlSerializer xmlSerializer;
    /**
     * This is the number of feet in one metre.
     */
    static double M_2_FT = 3.280839895;

    public static void generateKMLFile(Context context) throws FileNotFoundException {

        /* Transfer the logo file to the directory where kml is stored */
        try {
            // The logo is copied into the project directory so the image referenced from each
            // Placemark description can be found next to the KML file. If the copy fails, the
            // error is only printed and the export carries on without it.
            File outfile = new File(MainActivity.currentProjectDirectory.getAbsolutePath() + context.getString(R.string.kml_report_export_logo));
            FileOutputStream out = new FileOutputStream(outfile);
            InputStream in = context.getResources().openRawResource(R.raw.impulse_radar_logo);
            byte[] buff = new byte[1024]; // buffer for streaming
            int read = 0;
            try {
                // read returns -1 at the end of the stream, which ends the loop.
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String filePath = MainActivity.currentProjectDirectory.getAbsolutePath() + context.getString(R.string.kml_report_export) + MainActivity.currentProjectName + ".kml";

        File kmlFile = new File(filePath);
        // This replaces any existing file of the same name. A FileNotFoundException here reaches
        // the caller, unlike failures while copying the logo.
        FileOutputStream fOut = new FileOutputStream(kmlFile);

        // Creates a XML file.
        try {
            xmlSerializer = XmlPullParserFactory.newInstance().newSerializer();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        try {
            xmlSerializer.setOutput(fOut, "UTF-8");
            xmlSerializer.startDocument(null, null);
            // Indented output is easier to read (but uses up more disk space).
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            // These tags are always needed at the start of a kml file.
            xmlSerializer.startTag(null, "kml");
            xmlSerializer.startTag(null, "Document");

            // Write marker styles (for all marker types in the loaded standard files) to the XML file.
            for (Markers.StandardFilesData standardFilesData : MainActivity.mrk.standardFiles) {
                for (Markers.MarkerType markerType : standardFilesData.markerTypes) {
                    // The style id "standard:type" must match the styleUrl that each Placemark
                    // builds in the same way. A marker whose type has no style here refers to a
                    // style that does not exist.
                    addMarkerStyleToKml(xmlSerializer, markerType.rgbColor, markerType.standard + ":" + markerType.type);
                }
            }

            // Add style for the tracks. The default track color is green.
            addPathStyleToKml(xmlSerializer, "#00ff00", 4, "greenTrack");

            for (Map.Entry<String, GPS.LoadedCorFile> entry : GPS.loadedCorFiles.entrySet()) {
                String corFileName = entry.getKey();

                // Each cor file gets its own Folder, even when it has no track and no markers. Its
                // endTag must stay after the nested marker Folder is closed.
                xmlSerializer.startTag(null, "Folder");
                xmlSerializer.startTag(null, "name");
                xmlSerializer.text(corFileName);
                xmlSerializer.endTag(null, "name");

                // Creates a track which can be added to the kml file as a path.
                Track trackGoogleMap = new Track();
                trackGoogleMap.createTrackFromCorFile(corFileName);
                // A path is written only when the track has at least one point.
                if (trackGoogleMap.polyTrack != null && !trackGoogleMap.polyTrack.getPoints().isEmpty()) {
                    Log.d("track_debug", "track.polylineTrack: is not null and empty");
                    addPathToKml(xmlSerializer, "greenTrack", corFileName, trackGoogleMap.polyTrack.getPoints());
                }

                // Marker data is looked up by the cor file name. A profile without markers gets no
                // Markers folder.
                Markers.ProfileMarkerData profileMarkerData = MainActivity.mrk.profileMarkerDataHashMap.get(corFileName);
                if (profileMarkerData != null) {
                    // Add markers.
                    xmlSerializer.startTag(null, "Folder");
                    xmlSerializer.startTag(null, "name");
                    xmlSerializer.text("Markers: " + corFileName);
                    xmlSerializer.endTag(null, "name");
                    // Only add markers to first channel data.
                    for (Markers.MarkerEntry markerEntry : profileMarkerData.markers[0]) {
                        // Markers are skipped if either coordinate parses to exactly 0, if the id
                        // is empty, or if there is no type information. A marker lying exactly on
                        // the equator or the prime meridian is therefore left out.
                        if (MainActivity.prmView.getCoordinateFromString(markerEntry.gpsLat) != 0 && MainActivity.prmView.getCoordinateFromString(markerEntry.gpsLon) != 0 && !markerEntry.id.equals("") && markerEntry.typeInfo != null) {
                            // The depth is in metres unless the view is set to imperial, in which
                            // case it is converted to feet. The rounding below keeps two decimals,
                            // so 1.23456 becomes 123.456, then 123, then 1.23.
                            double depth = (MainActivity.prmView.calculateDepth(MainActivity.prmView.soilVelocity, markerEntry.sample, 0) * (MainActivity.prmView.imperial ? M_2_FT : 1)); //Round to two digits
                            depth = Math.round(depth * 100.00) / 100.00;
                            addPlaceMarkToKml(xmlSerializer, markerEntry.typeInfo.standard + ":" + markerEntry.typeInfo.type, markerEntry.id, markerEntry.typeInfo, "" + MainActivity.prmView.getCoordinateFromString(markerEntry.gpsLat), "" + MainActivity.prmView.getCoordinateFromString(markerEntry.gpsLon), "" + MainActivity.prmView.getCoordinateFromString(markerEntry.gpsAlt), markerEntry.gpsStatus, String.valueOf(depth));
                        }
                    }
                    // This closes the Markers folder before its parent cor-file Folder is closed,
                    // so the tags stay balanced.
                    xmlSerializer.endTag(null, "Folder");
                }

                xmlSerializer.endTag(null, "Folder");
            }

            // These tags are always needed at the end of a kml file.
            xmlSerializer.endTag(null, "Document");
            xmlSerializer.endTag(null, "kml");
            xmlSerializer.endDocument();
            // Flushing before closing makes sure buffered output reaches the file.
            xmlSerializer.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *  addPathStyleToKml adds styling information for a path in the XML file being written. It is used for the style of the tracks of the profiles.
     *
     * @param xmlSerializer - The XmlSerializer instance used to write XML data to the file.
     * @param colour - The colour of the path in the format "#RRGGBB", which is used to set the path's line and fill colour.
     * @param width - The width of the path's line in the KML file. Larger values result in a thicker line displayed in the KML file.
     * @param name - The unique identifier name for the path style. This name can be used to refer to the path style elsewhere in the KML file.
     *
     * @purpose The purpose of this code is to define the appearance of a track in the KML file, including its colour, line width, and a unique style ID.
     */

    private static void addPathStyleToKml(XmlSerializer xmlSerializer, String colour, int width, String name) {
        try {
            xmlSerializer.startTag(null, "Style");
            xmlSerializer.attribute(null, "id", name);
            xmlSerializer.startTag(null, "LineStyle");
            xmlSerializer.startTag(null, "color");
            // The colour must be a '#' followed by at least six characters. Otherwise the split or
            // the index throws an unchecked exception, which the IOException handler does not
            // catch. For example, "#1a2b3c" becomes "FF3c2b1a".
            char[] pathColour = colour.split("\\#")[1].toCharArray();
            // The colour is given as RRGGBB but KML expects AABBGGRR,
            // so the order of the characters is changed and a full alpha is added.
            xmlSerializer.text("FF" + pathColour[4] + pathColour[5] + pathColour[2] + pathColour[3] + pathColour[0] + pathColour[1]);
            xmlSerializer.endTag(null, "color");
            xmlSerializer.startTag(null, "width");
            xmlSerializer.text("" + width);
            xmlSerializer.endTag(null, "width");
            xmlSerializer.endTag(null, "LineStyle");
            xmlSerializer.startTag(null, "PolyStyle");
            xmlSerializer.startTag(null, "color");
            // The colour is given as RRGGBB but KML expects AABBGGRR,
            // so the order of the characters is changed and a full alpha is added.
            xmlSerializer.text("FF" + pathColour[4] + pathColour[5] + pathColour[2] + pathColour[3] + pathColour[0] + pathColour[1]);
            xmlSerializer.endTag(null, "color");
            xmlSerializer.endTag(null, "PolyStyle");
            xmlSerializer.endTag(null, "Style");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     *  addMarkerStyleToKml adds styling information for a marker type in the XML file being written.
     *
     * @param xmlSerializer - The XmlSerializer instance used to write XML data to the file.
     * @param colour - The colour of the marker in the format "#RRGGBB", which is used to set the marker's colour.
     * @param name - The unique identifier name for the marker style. This name can be used to refer to the marker style elsewhere in the KML file.
     *
     * @purpose The purpose of this code is to define the appearance of a marker in the KML file, including its colour, icon and a unique style ID.
     */

    private static void addMarkerStyleToKml(XmlSerializer xmlSerializer, String colour, String name) {
        try {
            xmlSerializer.startTag(null, "Style");
            xmlSerializer.attribute(null, "id", name);
            xmlSerializer.startTag(null, "IconStyle");
            // A type without a colour gets no color element, so the icon keeps its default.
            if (!colour.isEmpty()) {
                xmlSerializer.startTag(null, "color");
                char[] pathColour = colour.split("\\#")[1].toCharArray();
                // The conversion from RRGGBB to AABBGGRR is the same as for tracks, with full alpha.
                xmlSerializer.text("FF" + pathColour[4] + pathColour[5] + pathColour[2] + pathColour[3] + pathColour[0] + pathColour[1]);
                xmlSerializer.endTag(null, "color");
            }
            xmlSerializer.startTag(null, "scale");
            // The marker icon is drawn at three quarters of its normal size.
            xmlSerializer.text("0.75");
            xmlSerializer.endTag(null, "scale");
            xmlSerializer.startTag(null, "Icon");
            xmlSerializer.startTag(null, "href");
            xmlSerializer.text("http://maps.google.com/mapfiles/kml/pal2/icon18.png");
            xmlSerializer.endTag(null, "href");
            xmlSerializer.endTag(null, "Icon");
            xmlSerializer.endTag(null, "IconStyle");
            xmlSerializer.startTag(null, "LabelStyle");
            xmlSerializer.startTag(null, "scale");
            // A label scale of 0 hides the name label on the map, so the name is seen only in the
            // balloon.
            xmlSerializer.text("0");
            xmlSerializer.endTag(null, "scale");
            xmlSerializer.endTag(null, "LabelStyle");
            xmlSerializer.startTag(null, "BalloonStyle");
            xmlSerializer.startTag(null, "text");
            // This makes the balloon show the Placemark's description.
            xmlSerializer.text("$[description]");
            xmlSerializer.endTag(null, "text");
            xmlSerializer.endTag(null, "BalloonStyle");
            xmlSerializer.endTag(null, "Style");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     *  addPlaceMarkToKml adds a Placemark for a marker in the XML file being written.
     *
     * @param xmlSerializer - The XmlSerializer instance used to write XML data to the file.
     * @param style - The id of the marker style used by the Placemark.
     * @param description - The id of the marker, used in the Placemark name, the description and the screenshot file name.
     * @param pt - The marker type, whose name, information and standard are shown in the description.
     * @param lat - The latitude of the marker.
     * @param lon - The longitude of the marker.
     * @param alt - The altitude of the marker.
     * @param taskMarkerPos - The GPS status shown in the description.
     * @param depth - The target depth of the marker.
     *
     * @purpose The purpose of this code is to generate metadata for each Placemark marker in the KML file.
     */

    private static void addPlaceMarkToKml(XmlSerializer xmlSerializer, String style, String description, Markers.MarkerType pt, String lat, String lon, String alt, String taskMarkerPos, String depth) {
        try {
            xmlSerializer.startTag(null, "Placemark");
            xmlSerializer.startTag(null, "name");
            xmlSerializer.text("Mark: " + description);
            xmlSerializer.endTag(null, "name");
            xmlSerializer.startTag(null, "description");
            // A CDATA section keeps the HTML markup unescaped. The marker id and type texts go in
            // as they are, so any text containing "]]>" would end the section early. The
            // screenshot and logo paths are relative to the KML file.
            xmlSerializer.cdsect("<h1 style=\"text-align:center\">Mark: " + description
                    + "</h1><h3>Type: " + pt.markerName
                    + "</h3><h3>Information: " + pt.markerInfo
                    + "</h3><h3>Standard: " + pt.standard
                    + "</h3><h3>Lat: " + lat + " Lon: " + lon + " Alt: " + alt
                    + "</h3><h3>Target Depth (" + MainActivity.prmView.getDepthUnit() + "): " + depth
                    + "</h3><h3>Status: " + taskMarkerPos
                    + "</h3><img src='AutoScreenShots/"  + description + ".jpg' width='500'/>"
                    + "<p style=\"text-align:center;\"><img src='logo.png' width='100'/></p>");
            xmlSerializer.endTag(null, "description");
            xmlSerializer.startTag(null, "styleUrl");
            xmlSerializer.text("#" + style);
            xmlSerializer.endTag(null, "styleUrl");
            xmlSerializer.startTag(null, "Point");
            xmlSerializer.startTag(null, "coordinates");
            // KML lists a coordinate as longitude, latitude, altitude. The Placemark is always
            // placed at altitude 0, and the measured altitude appears only in the description.
            xmlSerializer.text(lon + "," + lat + "," + 0);
            xmlSerializer.endTag(null, "coordinates");
            xmlSerializer.endTag(null, "Point");
            xmlSerializer.endTag(null, "Placemark");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     *  addPathToKml adds the GPS track of a profile in the XML file being written.
     *
     * @param xmlSerializer - The XmlSerializer instance used to write XML data to the file.
     * @param style - The id of the style of the path (track).
     * @param description - The name of the profile, used in the name and description of the path (track).
     * @param pathCoordinates - The coordinates of the points on the path (track).
     *
     * @purpose The purpose of this code is to generate metadata for the path (track) in the KML file.
     */

    private static void addPathToKml(XmlSerializer xmlSerializer, String style, String description,
                                     List<LatLng> pathCoordinates) {
        try {
            xmlSerializer.startTag(null, "Placemark");
            xmlSerializer.startTag(null, "name");
            xmlSerializer.text(description);
            xmlSerializer.endTag(null, "name");
            xmlSerializer.startTag(null, "description");
            xmlSerializer.text("Track for profile: " + description);
            xmlSerializer.endTag(null, "description");
            xmlSerializer.startTag(null, "styleUrl");
            xmlSerializer.text("#" + style);
            xmlSerializer.endTag(null, "styleUrl");
            xmlSerializer.startTag(null, "LineString");
            xmlSerializer.startTag(null, "extrude");
            xmlSerializer.text("1");
            xmlSerializer.endTag(null, "extrude");
            // Tessellation lets the line follow the terrain. Together with clampToGround, the
            // altitude of 0 is ignored.
            xmlSerializer.startTag(null, "tessellate");
            xmlSerializer.text("1");
            xmlSerializer.endTag(null, "tessellate");
            xmlSerializer.startTag(null, "altitudeMode");
            xmlSerializer.text("clampToGround");
            xmlSerializer.endTag(null, "altitudeMode");
            xmlSerializer.startTag(null, "coordinates");
            for (LatLng coordinates : pathCoordinates) {
                // Each point is written as longitude,latitude,0, with points separated by
                // newlines.
                xmlSerializer.text(coordinates.longitude + "," + coordinates.latitude + ",0\n");
            }
            xmlSerializer.endTag(null, "coordinates");
            xmlSerializer.endTag(null, "LineString");
            xmlSerializer.endTag(null, "Placemark");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
