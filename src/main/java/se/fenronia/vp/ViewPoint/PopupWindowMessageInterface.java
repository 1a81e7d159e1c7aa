/*
 * Callbacks through which a popup window asks its host to act on the radiogram view. These cover
 * zooming, cursor and crosshair moves, reference lines, markers, soil velocity, starting, stopping
 * and triggering measurement, screenshots and exit. The host implements these methods and the
 * popup calls them in response to user actions.
 */
package se.fenronia.vp.ViewPoint;

public interface PopupWindowMessageInterface {

    void startCommandActivityFromPop();
    void updateRadiogramToolbarFromPop();
    void zoomInFromPop();
    void zoomOutFromPop();

    void setLeftReferenceLine();
    void setRightReferenceLine();
    void setCursorFromPop(int cursorPos);
    void takeProjectScreenShot();
    void setHyperbolaSoilVelocityFromPop(float soilVelocity);

    void deleteSelectedMarkerFromPop(int index);
    void moveTraceCursorUp();
    void moveTraceCursorDown();
    void setMarkerFromPop();
    void hideCursorFromPop();
    void deleteReferenceLineMarkerFromPop();
    void saveSoilVelocityFromPop(float soilVelocity);
    void exitFromPop();
    void stopRestoringMissedTraces();
    void addCustomMarkerFromPop(String markerName, String markerDescription);

    void moveCrossHair(int dx, int dy);

    void trigFromPop();
    void startMeasurementFromPop();
    void stopMeasurementFromPop(boolean needToSend);
    void showMultiLinePopUp();
    void setMarkerTypeFromPop(int pos);
    void setQuickMarkerModeFromPop(boolean isChecked);
    void showAddCustomMarkerMenuFromPop();
    void setFunctionMode(int position);



    void test();
}
