package se.fenronia.vp.ViewPoint.newEngine;
import android.os.AsyncTask;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.Arrays;
import se.fenronia.vp.ViewPoint.EditMarkerPopup;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.Markers;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.UiTalkerInterface;

public class RadargramActivity extends AppCompatActivity implements UiTalkerInterface, PopupWindowMessageInterface, OnMapReadyCallback {

    /**
     * Screen offset of gameView, refreshed in onDown. The scroll and tap handlers subtract it from
     * raw event coordinates to get view-local positions, so they rely on an onDown having run
     * first in the same gesture.
     */
    public static int gameViewShiftX, gameViewShiftY;
    public static GameView gameView;

    private GoogleMap mMap;


    MultiFunctionPopupNew multiFunctionPopupWindow;
    EditMarkerPopup editMarkerPopupWindow;

    boolean quickMarkerMode;
    boolean simulationsMode;

    /**
     * This is a boxed Boolean, so it has to be assigned before quick marking or hyperbola
     * placement read it.
     */
    Boolean wasLockedToRedCursor;
    boolean allowMapView, draggingCursor;


    /* Handles the touch gestures on the radargram view */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d( "which method?", "RadargramActivity.onDown has been called." );
            //first, we obtain the position of the sim canvas on the screen
            int[] coord = new int[2];
            // The view can move on screen between gestures, so the offset is measured again on
            // every touch down.
            gameView.getLocationOnScreen( coord );
            gameViewShiftX = coord[0];
            gameViewShiftY = coord[1];

            // A touch on the crosshair starts a cursor drag. Returning true here skips the
            // radargram retargeting below, and onScroll then moves the cursor instead of
            // scrolling.
            if (gameView.crossHair.crossHairRect.contains( (int) e.getX() - gameViewShiftX,
                    (int) e.getY() - gameViewShiftY) ) {
                draggingCursor = true;
                return true;
            }
            draggingCursor = false;
            if(gameView.radargrams != null){
                // Only the first visible radargram under the finger is used, because every branch
                // below breaks.
                for (Radargram r : gameView.radargrams) {
                    if(r.isVisible) {
                        if (r.getRadargramRect().contains( (int) e.getX() - gameViewShiftX,
                                (int) e.getY() - gameViewShiftY )) {
                            gameView.crossHair.setVScroll(r.vScroll);
                            if(gameView.crossHair.isVisible){
                                if(gameView.crossHair.currentChannel != r.channel){
                                    // The crosshair is re-aimed only when the touch lands on a
                                    // different channel than the current one.
                                    setCrossHairViaFinger( e );
                                }
                            }
                            if(gameView.dualViewModeIsEnabled) {
                                if (r.isDualViewProfile) {
                                    // Previous-profile radargrams in dual view sit two slots after
                                    // their channel. For example, channel 1 uses yShift[3] and
                                    // radargram index 3, so yShift must be long enough for channel
                                    // + 2.
                                    gameView.crossHair.setCurrentChannel( r.channel, gameView.yShift[r.channel + 2] );
                                    gameView.crossHair.setRadargramIndex(r.channel + 2);
                                    gameView.crossHair.onPreviousProfile = true;
                                    break;
                                } else {
                                    gameView.crossHair.setCurrentChannel( r.channel, gameView.yShift[r.channel] );
                                    gameView.crossHair.setRadargramIndex(r.channel);
                                    gameView.crossHair.onPreviousProfile = false;
                                    break;
                                }
                            } else {
                                gameView.crossHair.setCurrentChannel( r.channel, gameView.yShift[r.channel] );
                                gameView.crossHair.setRadargramIndex(r.channel);
                                gameView.crossHair.onPreviousProfile = false;
                                break;
                            }
                        }
                    }
                }
            }
            return super.onDown( e );
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.d( "which method?","RadargramActivity.GestureListener.onScroll has been called." );

            //move the crosshair if it has been locked on by the user
            if (draggingCursor) {
                // The drag distance is passed unscaled here but divided by scaleFactor for move().
                // At scaleFactor 2, a 10 px finger drag moves the crosshair 5 px. The int cast
                // truncates, so a 1.5 px drag at scale 2 moves it 0 px.
                calculateCrossHairPositionOnDrag( (int) -distanceX, (int) -distanceY );
                //correct the finger position due to the application zoom factor
                gameView.crossHair.move( (int) (-distanceX / gameView.scaleFactor),
                        (int) (-distanceY / gameView.scaleFactor) );

                // With more than two radargrams on screen, the crosshair switches to whichever
                // visible radargram now holds the finger.
                if (gameView.currentChannel > 1) {
                    //figure out what radargram to move the crosshair towards
                    for (Radargram r : gameView.radargrams) {
                        if(r.isVisible) {
                            if (r.getRadargramRect()
                                    .contains( (int) gameView.crossHair.fingerX, (int) gameView.crossHair.fingerY )) {
                                if (gameView.dualViewModeIsEnabled) {
                                    if (r.isDualViewProfile) {
                                        gameView.crossHair.setCurrentChannel( r.channel, gameView.yShift[r.channel + 2] );
                                        gameView.crossHair.setRadargramIndex(r.channel + 2);
                                        gameView.crossHair.onPreviousProfile = true;
                                        break;
                                    } else {
                                        gameView.crossHair.setCurrentChannel( r.channel, gameView.yShift[r.channel] );
                                        gameView.crossHair.setRadargramIndex(r.channel);
                                        gameView.crossHair.onPreviousProfile = false;
                                        break;
                                    }
                                } else {
                                    gameView.crossHair.setCurrentChannel( r.channel, gameView.yShift[r.channel] );
                                    gameView.crossHair.setRadargramIndex(r.channel);
                                    gameView.crossHair.onPreviousProfile = false;
                                    break;
                                }
                            }
                        }
                    }
                }
                return true;
            }

            // Trace view consumes the scroll unless persistenceAll is on, in which case the normal
            // radargram scrolling below applies.
            if (gameView.traceViewMode && !gameView.traceModeHandler.persistenceAll) {
                //trace moving forwards and backwards
                gameView.traceModeHandler.scrollHorizontal( distanceX );
                gameView.traceModeHandler.scrollVertical( distanceY );

                return true;
            }
            // with normal radargram view
            editMarkerPopupWindow.close();

            // Any horizontal movement outside measure mode switches the horizontal scale into
            // scroll box mode.
            if (distanceX != 0 && !MainActivity.measureMode.get()) {
                gameView.horizontalScaleRadargram.setScrollBoxMode( true );
            }
            // A drag on the horizontal scale scrolls the scroll box only and leaves the radargrams
            // untouched.
            if (!MainActivity.measureMode.get() && !simulationsMode
                    && gameView.horizontalScaleRadargram.scrollBoxMode
                    && gameView.horizontalScaleRadargram.gethScaleRect()
                    .contains( (int) e2.getX() - gameViewShiftX, (int) e2.getY() - gameViewShiftY )) {
                gameView.horizontalScaleRadargram.setManualScrollMode( true );
                if(gameView.horizontalScaleRadargram.scrollBoxMode) {
                    gameView.horizontalScaleRadargram.setScrollBoxScroll((int) -distanceX);
                }

                return true;
            }

            // Once manual scroll mode is on, zero-level dragging and radargram scrolling are both
            // skipped.
            if(!gameView.horizontalScaleRadargram.manualScrollMode) {
                /*we also play with the zero level position here*/
                boolean zeroChange = false;
                for (VerticalScaleRadargram v : gameView.verticalScaleRadargrams) {
                    if (v.isVisible) {
                        if (v.changeZeroLevelMode) {
                            // Every visible scale in change mode follows the drag. The sign is
                            // flipped so the zero level moves with the finger.
                            v.setZeroLevel( -distanceY );
                            zeroChange = true;
                        }
                    }
                }

                boolean manualZeroDrag = false;
                // A drag that lands on a vertical scale not in change mode is treated as a
                // zero-level grab and blocks scrolling.
                for (VerticalScaleRadargram v : gameView.verticalScaleRadargrams) {
                    if (v.isVisible) {
                        if (!v.changeZeroLevelMode && v.getVScaleRect()
                                .contains( (int) e2.getX() - gameViewShiftX, (int) e2.getY() - gameViewShiftY )) {
                            manualZeroDrag = true;
                            break;
                        }
                    }
                }


                /*lastly, if there was no zero level adjust in process, scrolling is alright*/
                if (!manualZeroDrag && !zeroChange) {
                    /*we will use the distance on x and y to scroll every active radargram */
                    startScrollHorizontalAll( (int) distanceX );

                    /*vertical scrolling is separate for every radargram, so we need to
                    check the position of the finger*/
                    if (gameView.currentChannel == 2) {
                        // With two channels, only the radargram under the finger scrolls
                        // vertically. Otherwise all four scroll together, so radargrams needs at
                        // least four entries on that path.
                        if (gameView.radargrams[0].getRadargramRect()
                                .contains( (int) e2.getX() - gameViewShiftX, (int) e2.getY() - gameViewShiftY )) {
                            gameView.radargrams[0].scrollVertical( (int) distanceY );
                        }
                        if (gameView.radargrams[1].getRadargramRect()
                                .contains( (int) e2.getX() - gameViewShiftX, (int) e2.getY() - gameViewShiftY )) {
                            gameView.radargrams[1].scrollVertical( (int) distanceY );
                        }
                    } else {
                        gameView.radargrams[0].scrollVertical( (int) distanceY );
                        gameView.radargrams[1].scrollVertical( (int) distanceY );
                        gameView.radargrams[2].scrollVertical( (int) distanceY );
                        gameView.radargrams[3].scrollVertical( (int) distanceY );
                    }

                    //keep the popup's aim position in line with the crosshair
                    if (multiFunctionPopupWindow.mode == 1) {
                        multiFunctionPopupWindow.setAimPosition(
                                gameView.crossHair.aimedDepth, gameView.crossHair.aimedSample,
                                gameView.crossHair.currentChannel);
                    }
                } else {
                    // Returning here also skips the zoom focus update below.
                    return true;
                }
            }
            if(MainActivity.prmView.userWantsCrossHair){
                // Scrolling shifts what is under the crosshair, so the zoom focus is recalculated
                // after every scroll.
                calculateZoomFocusWithCrossHair();
            }

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d( "which method?", "RadargramActivity.onDoubleTap has been called." );


            // zoomTotal is half of scaleFactor, so zoomTotal * 2 below gives scaleFactor back. For
            // example, scaleFactor 3 stores 1.5.
            MainActivity.prmView.zoomTotal = gameView.scaleFactor / 2;
            // otherwise just activate/deactivate the crosshair

            if(!gameView.crossHair.isVisible) {
                MainActivity.prmView.userWantsCrossHair = true;
                setCrossHairViaFinger( e );
                if (quickMarkerMode) {
                    if(!gameView.crossHair.onPreviousProfile) {
                        // In red-cursor mode the trace comes from the red cursor position rather
                        // than the finger. With redCursorX 400, gameView.y 100 and scaleFactor 3,
                        // this gives (400 - 100) / 3 = 100 traces past firsTraceOnScreen.
                        if (wasLockedToRedCursor) {
                            int aimedTrace = (int) ((gameView.crossHair.redCursorX - gameView.y)
                                    / (MainActivity.prmView.zoomTotal * 2)) + gameView.firsTraceOnScreen;
                            putMark( aimedTrace, MainActivity.prmView.crossHairPosition[3], gameView.crossHair.aimedDepth,
                                    gameView.crossHair.currentChannel, false );
                        } else {
                            putMark( MainActivity.prmView.crossHairPosition[2], MainActivity.prmView.crossHairPosition[3],
                                    gameView.crossHair.aimedDepth, gameView.crossHair.currentChannel, false );
                        }
                        Log.d( "marker_debug", "onDoubleTap, marker position = " + Arrays.toString( MainActivity.prmView.crossHairPosition ) +
                                " and the depth is " + gameView.crossHair.aimedDepth + ", total zoom = " + MainActivity.prmView.zoomTotal );
                    }
                }
            } else if(multiFunctionPopupWindow.mode != 0 && multiFunctionPopupWindow.mode != 1) {
                MainActivity.prmView.userWantsCrossHair = false;
                gameView.crossHair.setVisible( false );
            }



            if(gameView.getPreviousProfileNameRect() != null) {
                if (gameView.getPreviousProfileNameRect()
                        .contains((int) e.getX() - gameViewShiftX, (int) e.getY() - gameViewShiftY) ) {
                    // The reversal runs on the shared thread pool, so it can overlap other
                    // AsyncTasks instead of queuing behind them.
                    new ReverseProfile().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                }
            }

            return super.onDoubleTap( e );
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d( "which method?", "RadargramActivity.onSingleTapUp has been called." );


            // When radargrams is null, the tap gets only the default handling.
            if(gameView.radargrams != null) {
                editMarkerPopupWindow.close();
                hideAllInfoWindowsForMapMarkers();
                boolean zeroLevelTapped = false; // we need to check if a zero level scale was being changed
                // A tap while a zero level is being changed ends that change and reapplies that
                // channel's filters. It does no other tap handling.
                for (VerticalScaleRadargram v : gameView.verticalScaleRadargrams) {
                    if (v.isVisible) {
                        if (v.changeZeroLevelMode) {
                            zeroLevelTapped = true;
                            v.enableChangeZeroLevelChangeMode();
                            gameView.radargrams[v.currentChannel].setFilters();
                        }
                    }
                }
                /* the rest only applies when no zero level was being changed */
                if (!zeroLevelTapped) {
                    // in this case, it was just a normal tap
                    // we also store the zoom factor at the current time for consistency
                    MainActivity.prmView.zoomTotal = gameView.scaleFactor / 2;
                    // if the user has opened the crosshair, let's move it
                    if (gameView.crossHair.isVisible) {
                        // The crosshair is moved first, so the trace, marker and hyperbola steps
                        // below read the tapped position.
                        setCrossHairViaFinger( e );
                    }

                    if (gameView.traceViewMode) {
                        // In trace view, the tap only positions the active trace cursor, using the
                        // view-local y.
                        gameView.traceModeHandler.traceCursor[gameView.traceModeHandler.currentCursor]
                                .setTraceCursorPosition((int) (e.getY()-gameViewShiftY));
                        return true;
                    }
                    // The trace is unlocked and follows the crosshair's aimed trace.
                    gameView.traceModeHandler.traceIsLocked = false;
                    gameView.traceModeHandler.setTrace(gameView.crossHair.aimedTrace);

                    /*here we only want to see the marker or the reference line */
                    int channel = gameView.crossHair.currentChannel;
                    // The radargram index can be channel + 2 in dual view. Marker rectangles and
                    // shifts use the index, while the stored marker list uses the channel.
                    int index = gameView.crossHair.radargramIndex;
                    for (RadargramMarker m : gameView.radargrams[index].markerLayer.radargramMarkers) {
                        if (m.isWithinBounds) {
                            if (m.getMarkerRect()
                                    .contains((int) e.getX() - gameViewShiftX - gameView.xShift[index],
                                            (int) e.getY() - gameViewShiftY - gameView.yShift[index])) {
                                // Marker rectangles are local to their radargram, so the shifts
                                // bring the hit test and the snapped crosshair position back into
                                // view coordinates.
                                gameView.crossHair.setPosition( m.getMarkerRect().centerX() + gameView.xShift[index],
                                        m.getMarkerRect().centerY() + gameView.yShift[index] );
                                //if we want to edit markers, let's do it here
                                if (multiFunctionPopupWindow.mode == -1) {
                                    Markers.ProfileMarkerData cm = MainActivity.mrk
                                            .profileMarkerDataHashMap.get( gameView.radargrams[index].profileName );
                                    if (cm != null) {
                                        // Marker indices start at 1, so marker 1 is list entry 0.
                                        Markers.MarkerEntry me = cm.markers[channel].get( m.index - 1 );
                                        editMarkerPopupWindow.allowDelete = true;
                                        editMarkerPopupWindow.setInfo( me );

                                        // The map is used only in map view, when allowMapView is
                                        // set, the map is ready and this channel has a map marker.
                                        if (MainActivity.prmView.mapViewMode && allowMapView) {
                                            if (MainActivity.prmView.mapIsReady) {
                                                if (me.mapMarker[channel] != null) {
                                                    me.mapMarker[channel].showInfoWindow();
                                                    mMap.animateCamera( CameraUpdateFactory
                                                            .newLatLng( me.mapMarker[channel].getPosition() ) );
                                                }
                                            }
                                        }
                                    }
                                    editMarkerPopupWindow.setPosition( (int) e.getX(), (int) e.getY() );
                                    editMarkerPopupWindow.show();
                                }
                                // A tap on an existing marker is consumed, so no quick marker or
                                // hyperbola is placed on top of it.
                                return true;
                            }
                        }
                    }
                    /*here we check if the marker is for a reference line*/
                    ReferenceLineMarker r = gameView.radargrams[index].markerLayer.referenceLineMarker;
                    if (r != null) {
                        if (r.radargramMarker.isWithinBounds) {
                            if (r.radargramMarker.getMarkerRect()
                                    .contains((int) e.getX() - gameViewShiftX - gameView.xShift[index],
                                            (int) e.getY() - gameViewShiftY - gameView.yShift[index])) {
                                gameView.crossHair.setPosition(
                                        r.radargramMarker.getMarkerRect().centerX() + gameView.xShift[index],
                                        r.radargramMarker.getMarkerRect().centerY() + gameView.yShift[index] );

                                // A reference line can be deleted only in measure mode and only on
                                // the current profile.
                                editMarkerPopupWindow.allowDelete = (!gameView.crossHair.onPreviousProfile && MainActivity.measureMode.get());
                                editMarkerPopupWindow.setInfo(r.mark);
                                editMarkerPopupWindow.setPosition( (int) e.getX(), (int) e.getY() );
                                editMarkerPopupWindow.show();
                                return true;
                            }
                        }
                    }
                    /*taps on the horizontal or vertical scales get the default handling*/
                    if (gameView.horizontalScaleRadargram.gethScaleRect()
                            .contains( (int) e.getX() - gameViewShiftX, (int) e.getY() - gameViewShiftY )
                            || gameView.verticalScaleRadargrams[0].getVScaleRect()
                            .contains( (int) e.getX() - gameViewShiftX, (int) e.getY() - gameViewShiftY )
                            || gameView.verticalScaleRadargrams[1].getVScaleRect()
                            .contains( (int) e.getX() - gameViewShiftX, (int) e.getY() - gameViewShiftY )) {
                        return super.onSingleTapUp( e );
                    }

                    /* checking for quick marking */
                    //put a marker

                    if (quickMarkerMode) {
                        // No marker is placed on the previous profile or while the crosshair is
                        // hidden.
                        if(!gameView.crossHair.onPreviousProfile && gameView.crossHair.isVisible) {
                            if (wasLockedToRedCursor) {
                                int aimedTrace = (int) ((gameView.crossHair.redCursorX - gameView.y)
                                        / (MainActivity.prmView.zoomTotal * 2)) + gameView.firsTraceOnScreen;
                                putMark( aimedTrace, MainActivity.prmView.crossHairPosition[3], gameView.crossHair.aimedDepth,
                                        gameView.crossHair.currentChannel, false );
                                Log.d( "red_debug", "aimed trace (marker) = " + aimedTrace );
                            } else {
                                putMark( MainActivity.prmView.crossHairPosition[2], MainActivity.prmView.crossHairPosition[3],
                                        gameView.crossHair.aimedDepth, gameView.crossHair.currentChannel, false );
                            }
                            Log.d( "marker_debug", "onSingleTapUp, marker position = " + Arrays.toString( MainActivity.prmView.crossHairPosition ) +
                                    " and the depth is " + gameView.crossHair.aimedDepth + ", total zoom = " + MainActivity.prmView.zoomTotal );
                        }
                    }
                    /* here we place hyperbolas */
                    if (multiFunctionPopupWindow.mode == 0) {
                        // The same hyperbola position is set on every radargram.
                        for (Radargram radargram : gameView.radargrams) {
                            if(wasLockedToRedCursor) {
                                int aimedTrace = (int) ((gameView.crossHair.redCursorX - gameView.y)
                                        / (MainActivity.prmView.zoomTotal * 2)) + gameView.firsTraceOnScreen;
                                radargram.hyperbola.setPosition( aimedTrace, gameView.crossHair.aimedDepth,
                                        gameView.crossHair.redCursorX, gameView.crossHair.fingerY );
                                Log.d( "red_debug", "aimed trace (hyperbola) = " + aimedTrace );
                            } else {
                                radargram.hyperbola.setPosition( gameView.crossHair.aimedTrace, gameView.crossHair.aimedDepth,
                                        gameView.crossHair.fingerX, gameView.crossHair.fingerY );
                            }
                        }
                    }
                    if (multiFunctionPopupWindow.mode == 1) {
                        // The crosshair is updated before aimedDepth is read, so the popup gets
                        // the position of this tap.
                        gameView.crossHair.updateCrossHair();
                        multiFunctionPopupWindow.setAimPosition(
                                gameView.crossHair.aimedDepth, MainActivity.prmView.crossHairPosition[3], gameView.crossHair.currentChannel);
                    }
                }
            }
            return super.onSingleTapUp( e );
        }
    }

}
