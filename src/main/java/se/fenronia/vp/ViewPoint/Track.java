/*
 * Builds and manages one GPS track shown on a Google Map as a polyline with a marker at its end.
 * initLiveTrack prepares green PolylineOptions for a live recording, and stopLiveTrack finalises
 * the polyline and adds an invisible marker carrying the profile name. createTrackFromCorFile
 * instead builds red options from rows already loaded into GPS.loadedCorFiles. This class never
 * assigns polylineTrack, yet stopLiveTrack and setVisiblityOnMap dereference it, so it must be set
 * before they are called.
 */
package se.fenronia.vp.ViewPoint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;

public class Track {
    public PolylineOptions polyTrack;
    public MarkerOptions invisibleMarkerOption;
    public Polyline polylineTrack;
    public LatLng lastCoordinate = null;
    public Marker invisibleMark;
    public String profileName;
    BufferedReader reader;
    public String tag ="";

    public Track(){

    }

    public void initLiveTrack(String profName){
        polyTrack = new PolylineOptions()
                .color(Color.GREEN)
                .clickable(false)
                .width(6);

        // The start cap uses the drawable with a reference width of 50.
        polyTrack.startCap(new CustomCap(BitmapDescriptorFactory.fromResource(R.drawable.track_start_cap), 50));

        this.profileName = profName;
        // The tag and the profile name start out equal and identify the track on the map.
        this.tag = profName;
    }

    public void stopLiveTrack(GoogleMap map){

        // Finalises the recording: the line becomes clickable, gets an end cap and carries the
        // tag.
        polylineTrack.setClickable(true);
        polylineTrack.setEndCap(new CustomCap(BitmapDescriptorFactory.fromResource(R.drawable.track_end_cap), 50));

        polylineTrack.setTag(tag);
        Canvas canvas = new Canvas();
        // The 1×1 bitmap is never drawn on, so the marker icon has no visible pixels. The marker
        // still marks the track end and carries the title.
        Bitmap tmpBitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(tmpBitmap);

        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(tmpBitmap);

        // With no points, no marker is added and lastCoordinate stays unchanged.
        if(polyTrack.getPoints().size() > 0) {
            lastCoordinate = polyTrack.getPoints().get(polyTrack.getPoints().size() - 1);
            invisibleMarkerOption = new MarkerOptions().position(lastCoordinate).title("Profile: " + profileName).icon(markerIcon).anchor(0.5f, 0.5f);
            invisibleMark = map.addMarker(invisibleMarkerOption);
            // The marker's tag is the profile name, as is the polyline's tag.
            invisibleMark.setTag(profileName);
        }
    }

    /**
     * The filename must already be a key in GPS.loadedCorFiles, and it becomes both the tag and
     * the profile name.
     */
    public void createTrackFromCorFile(String filename){
        Log.d("track_debug","createTrackFromCorFile: call : filename : + " + filename);
        tag = filename;
        profileName = filename;

        polyTrack = new PolylineOptions()
                .color(Color.RED)
                .clickable(true);

        polyTrack.width(6);
        int markerCount = 0;
        // Each row's latitude and longitude strings are converted by getCoordinateFromString and
        // appended as one point.
        for (GPS.GPS_Info info : GPS.loadedCorFiles.get(filename).loadedRows) {
            Log.d("track_debug", "createTrackFromCorFile: loading row: + i:" + markerCount);
            double lat = MainActivity.prmView.getCoordinateFromString(info.currGLat);
            double lon = MainActivity.prmView.getCoordinateFromString(info.currGLon);
            polyTrack.add(new LatLng(lat, lon));


            markerCount++;
        }

        if (markerCount > 0) {
            // Caps and marker options are built only when Play Services is enabled. Nothing is
            // added to the map here.
            if(MainActivity.isGooglePlayServicesEnabled) {

                polyTrack.endCap(new CustomCap(BitmapDescriptorFactory.fromResource(R.drawable.track_end_cap), 50));
                polyTrack.startCap(new CustomCap(BitmapDescriptorFactory.fromResource(R.drawable.track_start_cap), 50));

                // markerCount equals the number of points, so this is the last point.
                lastCoordinate = polyTrack.getPoints().get(markerCount - 1);

                Canvas canvas = new Canvas();
                Bitmap tmpBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                canvas.setBitmap(tmpBitmap);

                BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(tmpBitmap);
                invisibleMarkerOption = new MarkerOptions().position(lastCoordinate).title("Profile: " + filename).icon(markerIcon).anchor(0.5f, 0.5f);
            }

        } else {
            // A null polyTrack tells callers that the file had no rows.
            this.polyTrack = null;
        }
    }



    public void setVisiblityOnMap(boolean visible){
        polylineTrack.setVisible(visible);
    }

    public void removeTrack(){
        // Removal happens only when both the polyline and the marker exist; otherwise neither is
        // removed.
        if(polylineTrack != null && invisibleMark != null) {
            polylineTrack.remove();
            invisibleMark.remove();
        }
    }
}
