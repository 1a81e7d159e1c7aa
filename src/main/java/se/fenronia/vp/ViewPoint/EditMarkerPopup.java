/*
 * Shows a draggable, non-focusable popup with a selected marker's id, type, GPS position and
 * status, plus an optional delete button. The caller sets `allowDelete`, fills the views with
 * `setInfo`, then calls `show`. Delete presses go back through `PopupWindowMessageInterface`,
 * which chooses reference-line or indexed-marker deletion. The start position and the close flag
 * are read from `MainActivity.prmView` in the constructor. `close` writes the close flag back. The
 * position is kept inside the screen both when shown and while dragged.
 */
package se.fenronia.vp.ViewPoint;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

public class EditMarkerPopup {
    /**
     * Left/top of the popup in screen pixels. The value -1 in either coordinate means no position
     * is set, and `show` then computes a default.
     */
    private int mCurrentX = 0;
    private int mCurrentY = 0;

    View.OnTouchListener onTouchListener;

    TextView
            typeTv,
            idTv,
            latTv,
            lonTv,
            statusTv;

    Markers.MarkerEntry currentMarker;

    public PopupWindow pop;
    PopupWindowMessageInterface popInterface;

    Boolean clickedClose = false;

    int mode = 0;

    public boolean allowDelete = false;

    ImageButton
            closeButton,
            deleteMarkerButton;

    Context context;
    private View                popupLayout;
    private LayoutInflater      inflater;

    public EditMarkerPopup(LayoutInflater layoutInflater, Context context, PopupWindowMessageInterface attachedInterface){

        popInterface = attachedInterface;
        this.context = context;
        inflater = layoutInflater;

        // Inflate the popupWindow from a predefined .xml layout
        popupLayout = inflater.inflate(R.layout.popup_edit_marker, null);

        // The popup is sized to wrap its content and is focusable at first; `show` clears
        // focusability before displaying it.
        this.pop = new PopupWindow(popupLayout, ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, true);

        closeButton = popupLayout.findViewById(R.id.edit_marker_popup_close_imgbtn);
        deleteMarkerButton = popupLayout.findViewById(R.id.edit_marker_popup_delete_imgbtn);
        idTv = popupLayout.findViewById(R.id.edit_marker_popup_id_tv);
        typeTv = popupLayout.findViewById(R.id.edit_marker_popup_type_tv);
        latTv = popupLayout.findViewById(R.id.edit_marker_popup_lat_tv);
        lonTv = popupLayout.findViewById(R.id.edit_marker_popup_lon_tv);
        statusTv = popupLayout.findViewById(R.id.edit_marker_popup_status_tv);

        // Reuses the position and close flag stored for the manual control popup, so this popup
        // starts where that one was left.
        mCurrentX = MainActivity.prmView.manualControlPopupWindowXPos;
        mCurrentY = MainActivity.prmView.manualControlPopupWindowYPos;
        clickedClose = MainActivity.prmView.manualControlPopupWindowClickedClose;

        // The close button is hidden from the start, so the popup is normally dismissed through
        // `close()` called by the owner.
        closeButton.setVisibility(View.GONE);

        setMode(0);
        refresh();
    }

    /**
     * Fills the views from `marker` and keeps it for the delete handler. The id "RL" (any case)
     * marks a reference-line marker; it shows only a fixed type text and blanks the GPS fields.
     * Set `allowDelete` before calling this, because the delete button's visibility is decided
     * here.
     */
    public void setInfo(Markers.MarkerEntry marker) {

        this.currentMarker = marker;

        idTv.setText(String.format(context.getString(R.string.marker_popup_id), marker.id));

        if(!marker.id.equalsIgnoreCase("RL")) {
            if(marker.typeInfo == null) {
                typeTv.setText(String.format(context.getString(R.string.marker_popup_standard_unknown), marker.standard));
            }
            else {
                typeTv.setText(String.format(context.getString(R.string.marker_popup_standard), marker.standard, marker.typeInfo.markerName));
            }

            latTv.setText(String.format(context.getString(R.string.marker_popup_lat), marker.gpsLat));
            lonTv.setText(String.format(context.getString(R.string.marker_popup_lon), marker.gpsLon));

            // A null flag counts as not a precision mark; only "Y" (any case) selects the
            // precision status text.
            if(marker.isPrecisionMark == null || !marker.isPrecisionMark.equalsIgnoreCase("Y")) {
                statusTv.setText(String.format(context.getString(R.string.marker_popup_status), marker.gpsStatus));
            }
            else {
                statusTv.setText(String.format(context.getString(R.string.marker_popup_status_precision), marker.gpsStatus));
            }
        }
        else {
            typeTv.setText(context.getString(R.string.marker_popup_reference_line_marker));
            latTv.setText("");
            lonTv.setText("");
            statusTv.setText("");
        }

        if(allowDelete) {
            deleteMarkerButton.setVisibility(View.VISIBLE);
        }
        else {
            deleteMarkerButton.setVisibility(View.GONE);
        }
    }

    /**
     * While hidden, only the stored coordinates change and take effect at the next `show`. While
     * showing, the window moves at once; -1 sizes keep its current width and height.
     */
    public void setPosition(int x, int y){
        mCurrentX = x;
        mCurrentY = y;
        if(pop.isShowing()) pop.update(mCurrentX, mCurrentY, -1, -1);
    }

    /**
     * Does nothing if already showing. Otherwise it resets the close flag, attaches the handlers,
     * clamps the stored position to the screen and shows the popup at it.
     */
    public void show(){

        if(!pop.isShowing()) {
            // Calculate default position if none has been given
            if(mCurrentX == -1 || mCurrentY == -1) {
                // The default X is the full screen width, which the clamp below pulls back to the
                // right edge. For example, width 1080 and a measured popup width 400 give a
                // maximum of 680, so X becomes 680.
                mCurrentX = context.getResources().getDisplayMetrics().widthPixels;
                mCurrentY = context.getResources().getDisplayMetrics().heightPixels - pop.getHeight() - 600;
            }

            clickedClose = false;
            MainActivity.traceArrowPopUpClickedClose = clickedClose;

            // Button click handlers
            deleteMarkerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Special case for deleting reference line markers
                    if(currentMarker.id.equalsIgnoreCase("RL")) {
                        popInterface.deleteReferenceLineMarkerFromPop();
                    }
                    else {
                        popInterface.deleteSelectedMarkerFromPop(currentMarker.index);
                    }
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clickedClose = true;
                    close();
                }
            });

            // Prevent the popup from going outside the screen
            popupLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The layout is measured unconstrained first, because before the first show its real
            // width and height are not yet known.
            int popupMaxX = context.getResources().getDisplayMetrics().widthPixels - popupLayout.getMeasuredWidth();
            int popupMaxY = context.getResources().getDisplayMetrics().heightPixels - popupLayout.getMeasuredHeight();

            if (mCurrentX > popupMaxX) mCurrentX  = popupMaxX;
            if (mCurrentY > popupMaxY) mCurrentY  = popupMaxY;
            if (mCurrentX < 0)        mCurrentX = 0;
            if (mCurrentY < 0)       mCurrentY = 0;

            pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pop.setFocusable(false);
            pop.showAtLocation(popupLayout, Gravity.NO_GRAVITY, mCurrentX, mCurrentY);
            // ACTION_DOWN stores the offset from the finger to the popup origin, and ACTION_MOVE
            // adds it to the new finger position, so the popup does not jump. For example, popup X
            // 100 touched at raw X 150 gives an offset of -50; moving to 200 puts it at 150.
            // Returning true consumes the down event so the move events keep arriving.
            onTouchListener = new View.OnTouchListener() {

                private float mDx;
                private float mDy;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mDx = mCurrentX - event.getRawX();
                            mDy = mCurrentY - event.getRawY();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            mCurrentX = (int) (event.getRawX() + mDx);
                            mCurrentY = (int) (event.getRawY() + mDy);

                            // Prevent the popup from going outside the screen
                            int popupMaxX = context.getResources().getDisplayMetrics().widthPixels - popupLayout.getWidth();
                            int popupMaxY = context.getResources().getDisplayMetrics().heightPixels - popupLayout.getHeight();

                            if (mCurrentX > popupMaxX) mCurrentX  = popupMaxX;
                            if (mCurrentY > popupMaxY) mCurrentY  = popupMaxY;
                            if (mCurrentX < 0)        mCurrentX = 0;
                            if (mCurrentY < 0)       mCurrentY = 0;

                            pop.update(mCurrentX, mCurrentY, -1, -1);
                            break;

                        default:
                            break;
                    }
                    return true;
                }
            };
            popupLayout.setOnTouchListener(onTouchListener);
        }
    }

    public void close(){
        if (pop.isShowing()) {
            pop.dismiss();
            // The close flag is saved only when a visible popup is dismissed.
            MainActivity.prmView.manualControlPopupWindowClickedClose = clickedClose;
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        refresh();
    }

    public void refresh(){
    }

    /**
     * Converts a width in dp to pixels, capped at half the screen's smaller side in dp. For
     * example, 1080×1920 px at density 2.625 gives a smaller side of about 411.4 dp and a cap of
     * about 205.7 dp. A request of 300 dp then yields 540 px, while 150 dp yields 393 px (393.75
     * truncated).
     */
    public int setPopWidth(int widthDP){
        int result = 0;
        Context c = context;
        final DisplayMetrics dm = c.getResources().getDisplayMetrics();
        float smallestWidth = Math.min(dm.widthPixels / dm.density, dm.heightPixels / dm.density);
        float limitDpWidth = widthDP <= (smallestWidth / 2) ? (float)widthDP : (smallestWidth / 2);
        result = (int)(limitDpWidth * dm.density);

        return result;

    }
}
