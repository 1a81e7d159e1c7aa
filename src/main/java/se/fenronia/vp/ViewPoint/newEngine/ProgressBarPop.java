/*
 * Shows a progress dialog that can carry a message and a cancel button and a stop button, and it
 * stays on screen until code or one of the buttons dismisses it. The layout is hosted by an
 * AlertDialog that cannot be cancelled and has a transparent background, and a PopupWindow is also
 * built around the same layout. Cancel stops the restoring of missed traces, stop ends the
 * measurement, and both dismiss the PopupWindow and the dialog.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.R;

public class ProgressBarPop {
    Context context;
    public PopupWindow pop;
    private View layout;
    private LayoutInflater inflater;
    PopupWindowMessageInterface popupWindowMessageInterface;
    TextView messageTv;
    Button cancelBtn;
    Button stopBtn;
    AlertDialog alertDialog;


    public ProgressBarPop(LayoutInflater inflater, Context context, PopupWindowMessageInterface popupWindowMessageInterface){
        this.context = context;
        this.inflater = inflater;
        this.popupWindowMessageInterface = popupWindowMessageInterface;
        this.layout = inflater.inflate(R.layout.dialog_general_progress, null);
        messageTv = layout.findViewById(R.id.dialog_general_message_tv);
        pop = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.setFocusable(false);
        cancelBtn = layout.findViewById(R.id.dialog_general_cancel_btn);
        // The listener uses alertDialog, which is only assigned further down, but a click can only
        // happen after the dialog is shown, by which time the constructor has finished.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowMessageInterface.stopRestoringMissedTraces();
                pop.dismiss();
                alertDialog.dismiss();
            }
        });
        stopBtn = layout.findViewById(R.id.dialog_general_stop_btn);
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowMessageInterface.stopMeasurementFromPop(false);
                pop.dismiss();
                alertDialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Back presses and taps outside do not close the dialog, so it closes only through the
        // buttons, hide() or update().
        builder.setCancelable(false);
        builder.setView(layout);
        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setMessage(String message){
        messageTv.setText(message);
    }

    public void show(){
        // Shows only the progress part, with the message hidden; the cancel button keeps whatever
        // visibility an earlier call gave it.
        messageTv.setVisibility(View.GONE);
        alertDialog.show();
    }

    public void show(String message, boolean showCancelBtn){
        messageTv.setVisibility(View.VISIBLE);
        messageTv.setText(message);
        // GONE removes the cancel button from the layout, so the remaining controls close the gap.
        if (showCancelBtn){
            cancelBtn.setVisibility(View.VISIBLE);
        }
        else{
            cancelBtn.setVisibility(View.GONE);
        }

        alertDialog.show();
    }

    public void showStopBtn(boolean b){
        if (b){
            stopBtn.setVisibility(View.VISIBLE);
        }
        else{
            stopBtn.setVisibility(View.GONE);
        }
    }

    public void update(){
        // Closing and reopening the dialog shows it again with the current layout state; when it
        // was not showing, this simply opens it.
        alertDialog.dismiss();
        alertDialog.show();
    }

    public void hide(){
        alertDialog.dismiss();
    }
}
