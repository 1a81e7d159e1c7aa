/*
 * Wraps a dialog that cannot be cancelled, with a transparent background and a progress layout
 * whose title is hidden. show sets the message and opens the dialog only if it is not already
 * showing, so repeated calls just update the text. close dismisses the dialog.
 */
package se.fenronia.vp.ViewPoint;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ProgressBarDialog {

    AlertDialog alertDialog;
    Context context;
    LayoutInflater inflater;
    View layout;
    TextView titleTv;
    TextView messageTv;

    public ProgressBarDialog(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.dialog_progress, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
        // The back button and outside taps cannot dismiss the dialog, so close() must be called to
        // remove it.
        alert.setCancelable(false);
        alert.setView(layout);
        alertDialog = alert.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        titleTv = (TextView) layout.findViewById(R.id.dialog_title);
        titleTv.setVisibility(View.GONE);
        messageTv = (TextView) layout.findViewById(R.id.dialog_message);
    }

    public void show(String message){
        messageTv.setText(message);

        // Avoids calling show on a dialog that is already open, so show() works as a message
        // update while progress continues.
        if (!alertDialog.isShowing()){
            alertDialog.show();
        }
    }

    public void close(){
        alertDialog.dismiss();
    }
}
