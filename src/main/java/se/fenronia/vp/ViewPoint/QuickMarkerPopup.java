/*
 * Shows a draggable, non-focusable popup that lists the marker types of one standard file from
 * MainActivity.mrk, and reports item taps, the add button and closing back through
 * PopupWindowMessageInterface. The constructor inflates the layout, restores the last saved
 * position from MainActivity.prmView and calls refresh(), which fills the list for
 * standardFileIndex; setStandard() changes that index and refills the list. show() does its
 * placement, wiring and display only while the popup is hidden. Every touch on the layout writes
 * the current position back to prmView, so the next instance opens where this one was left, and
 * close() dismisses the popup and leaves quick marker mode.
 */
package se.fenronia.vp.ViewPoint;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickMarkerPopup {

    Context context;
    ImageButton closeButton;
    ImageButton addButton;
    View.OnTouchListener onTouchListener;
    public PopupWindow pop;
    private LayoutInflater inflater;
    private View popupLayout;
    private int mCurrentX = 0;
    private int mCurrentY = 0;
    TextView markersStandardTextView;
    ListView simpleList;
    Boolean clickedClose = false;
    PopupWindowMessageInterface popInterface;
    /**
     * Index into MainActivity.mrk.standardFiles; it must be a valid index there, since refresh()
     * and show() read that entry with get().
     */
    int standardFileIndex = 0;

    public QuickMarkerPopup(LayoutInflater inflater, Context context, PopupWindowMessageInterface popInterface){
        this.popInterface = popInterface;
        this.context = context;
        this.inflater = inflater;
        this.popupLayout = inflater.inflate(R.layout.popup_quick_marker, null);

        this.pop = new PopupWindow(popupLayout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        closeButton = (ImageButton) popupLayout.findViewById(R.id.quickmarker_popup_close_imgbtn);
        addButton = (ImageButton) popupLayout.findViewById(R.id.quickmarker_popup_add_imgbtn);
        markersStandardTextView = (TextView) popupLayout.findViewById(R.id.quickmarker_popup_marker_standard_text);

        mCurrentX = MainActivity.prmView.quickMarkerPopupWindowXPos;
        mCurrentY = MainActivity.prmView.quickMarkerPopupWindowYPos;
        clickedClose = MainActivity.prmView.manualControlPopupWindowClickedClose;
        refresh();

    }
    public void refresh(){
        simpleList = (ListView) popupLayout.findViewById(R.id.simpleListView);
        QuickMarkerListAdapter aAdpt=new QuickMarkerListAdapter(context, MainActivity.mrk.standardFiles.get(standardFileIndex).markerTypes);
        simpleList.setAdapter(aAdpt);
        markersStandardTextView.setText(MainActivity.mrk.standardFiles.get(standardFileIndex).standardName);
        // The add button is shown only for the standard whose name equals the custom marker
        // standard string, so custom markers can be added from that list alone.
        setVisibilityForAddButton(MainActivity.mrk.standardFiles.get(standardFileIndex).standardName.equals(context.getString(R.string.radargram_activity_custom_marker_standard)));
    }
    public void setVisibilityForAddButton(boolean e){
        if (e){
            addButton.setVisibility(View.VISIBLE);
        }else{
            addButton.setVisibility(View.GONE);
        }
    }
    public void setStandard(int i){
        standardFileIndex=i;
        refresh();
    }

    public void show(){
        if (!pop.isShowing()) {
            // A stored coordinate of -1 means there is no saved position; X then starts at the
            // full screen width and the clamping below pulls it back, e.g. a screen width of 1080
            // and a measured popup width of 400 give X = 680, the right edge.
            if (mCurrentX == -1 || mCurrentY == -1) {
                mCurrentX = context.getResources().getDisplayMetrics().widthPixels;
                mCurrentY = context.getResources().getDisplayMetrics().heightPixels - pop.getHeight() - 600;
            }
            // Reset on every show, so only a tap on the close button, and not another call to
            // close(), leaves true here to be saved in close().
            clickedClose = false;
            closeButton.setOnClickListener(view -> {
                clickedClose = true;
                close();
            });
            addButton.setOnClickListener(view->{
                popInterface.showAddCustomMarkerMenuFromPop();
            });
            // The popup is not laid out yet, so its size comes from an unconstrained measure;
            // dragging uses getWidth() and getHeight() instead, once the popup is on screen.
            popupLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int maxX = context.getResources().getDisplayMetrics().widthPixels - popupLayout.getMeasuredWidth();
            int maxY = context.getResources().getDisplayMetrics().heightPixels - popupLayout.getMeasuredHeight();
            if (mCurrentX > maxX) {
                mCurrentX = maxX;
            }
            if (mCurrentY > maxY) {
                mCurrentY = maxY;
            }
            if (mCurrentX < 0) {
                mCurrentX = 0;
            }
            if (mCurrentY < 0) {
                mCurrentY = 0;
            }
            pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pop.setFocusable(false);
            pop.showAtLocation(popupLayout, Gravity.NO_GRAVITY, mCurrentX, mCurrentY);

            // Lets the popup be dragged around the screen, kept within its bounds
            onTouchListener = new View.OnTouchListener() {
                private float mDx;
                private float mDy;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        // The offset between the popup corner and the finger is kept so the popup
                        // follows the finger without jumping: a popup at X 100 and a touch at 150
                        // give mDx -50, and a move to 300 puts the popup at 250.
                        mDx = mCurrentX - event.getRawX();
                        mDy = mCurrentY - event.getRawY();
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        mCurrentX = (int) (event.getRawX() + mDx);
                        mCurrentY = (int) (event.getRawY() + mDy);
                        int maxX = context.getResources().getDisplayMetrics().widthPixels - popupLayout.getWidth();
                        int maxY = context.getResources().getDisplayMetrics().heightPixels - popupLayout.getHeight();
                        if (mCurrentX > maxX) {
                            mCurrentX = maxX;
                        }
                        if (mCurrentY > maxY) {
                            mCurrentY = maxY;
                        }
                        if (mCurrentX < 0) {
                            mCurrentX = 0;
                        }
                        if (mCurrentY < 0) {
                            mCurrentY = 0;
                        }
                        pop.update(mCurrentX, mCurrentY, -1, -1);
                    }
                    // Saved on every event, including down and up, so a new QuickMarkerPopup built
                    // through the constructor opens at the last dragged position.
                    MainActivity.prmView.quickMarkerPopupWindowXPos = mCurrentX;
                    MainActivity.prmView.quickMarkerPopupWindowYPos= mCurrentY;
                    return true;
                }
            };

            popupLayout.setOnTouchListener(onTouchListener);

            simpleList = (ListView) popupLayout.findViewById(R.id.simpleListView);
            QuickMarkerListAdapter aAdpt=new QuickMarkerListAdapter(context, MainActivity.mrk.standardFiles.get(standardFileIndex).markerTypes);
            simpleList.setAdapter(aAdpt);
            // The tapped row position is passed unchanged, so it indexes the markerTypes list of
            // the current standard.
            simpleList.setOnItemClickListener((adapterView, view, position, id) -> {
                popInterface.setMarkerTypeFromPop(position);
            });
        }
    }


    public void close(){
        if (pop.isShowing()) {
            popInterface.hideCursorFromPop();
            this.pop.dismiss();
            // Stores whether the user closed the popup with the button; show() resets the flag, so
            // it is true only for that path.
            MainActivity.prmView.manualControlPopupWindowClickedClose = clickedClose;
            popInterface.setQuickMarkerModeFromPop(false);
        }
    }

}
