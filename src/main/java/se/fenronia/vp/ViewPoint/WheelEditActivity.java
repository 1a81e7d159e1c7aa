/*
 * Edits the current wheel entry in MainActivity.prmAnt (its name and calibration) and can measure
 * a new calibration from the radar. The calibrate button sends a start command, then ShowTask
 * polls a read command on a worker thread and divides each reading by the entered distance. The
 * result is shown live until the same button clears bkgThread_running. Pressing Back checks the
 * name (not empty, cut to 19 bytes, not used by another wheel) and a non-zero calibration. Only
 * then are they written into the wheel and the activity closed; any failed check shows a toast and
 * keeps the screen open.
 */
package se.fenronia.vp.ViewPoint;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WheelEditActivity extends AppCompatActivity {
    private TextView mWheelName,
            mWheelCalibration,
            mCalibrationDistance,
            mWheelCalibrationUnits,
            mCalibrationDistanceUnits;
    private Button mCalibrate;
    /**
     * volatile because the UI thread clears it while ShowTask's worker thread reads it in its loop
     * condition.
     */
    private volatile boolean bkgThread_running = false;
    private volatile boolean    bkgThread_active = false;
    /**
     * Distance parsed when calibration starts and used as the divisor in ShowTask. buttonOnClick
     * rejects 0, so it is non-zero whenever ShowTask starts.
     */
    float              cDistance;
    float              fCalibration;
    /**
     * Switches the calibrate button between start and stop. It is set in onPreExecute and cleared
     * in onPostExecute, both on the UI thread.
     */
    boolean            isCallibrating = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_wheel_edit);

        getSupportActionBar().setTitle(R.string.wheels_edit_activity_title);

        mWheelName             = (TextView)findViewById(R.id.editText);
        mWheelCalibration      = (TextView)findViewById(R.id.editText2);
        mCalibrationDistance   = (TextView)findViewById(R.id.editText3);
        mWheelCalibrationUnits = (TextView)findViewById(R.id.editTextUnits1);
        mCalibrationDistanceUnits = (TextView)findViewById(R.id.editTextUnits2);
        mCalibrate             = (Button)findViewById(R.id.button8);

        mWheelCalibrationUnits.setText("[t/m]");
        mCalibrationDistanceUnits.setText("[m]");


        // The name is stored as a byte array. Only the first ByteStringLength bytes are decoded,
        // with the platform default charset.
        int wheel_name_len = WheelsActivity.ByteStringLength(MainActivity.prmAnt.wheel[MainActivity.prmAnt.cur_wheel].name);
        String wheel_name = new String(MainActivity.prmAnt.wheel[MainActivity.prmAnt.cur_wheel].name,0,wheel_name_len);
        mWheelName.setText(wheel_name);
        mWheelCalibration.setText(Float.toString(MainActivity.prmAnt.wheel[MainActivity.prmAnt.cur_wheel].calibration));
        // The calibration distance field starts at 10.0 m on every launch.
        mCalibrationDistance.setText("10.0");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag makes a running ShowTask leave its loop after the current poll.
        bkgThread_running = false;
        super.onDestroy();
    }

    /**
     * Called from ShowTask's worker thread, so the TextView update is posted to the UI thread.
     */
    private void showCalibration(final float cal)  {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWheelCalibration.setText(Float.toString(cal));
            }
        });
    }


    public void buttonOnClick(View view)
    {
        int id = view.getId();

        if(id == R.id.button8)
        {
            // A second press while calibrating only clears the flag. The button text returns to
            // "start" in ShowTask.onPostExecute once the loop exits.
            if(isCallibrating) {
                bkgThread_running = false;
            }
            else {
                try {
                    // Unparsable text is treated as 0 and rejected below, so a division by zero
                    // cannot start.
                    cDistance = Float.parseFloat(mCalibrationDistance.getText().toString());
                } catch (NumberFormatException e) {
                    cDistance = 0.0f;
                }
                if( cDistance == 0.0f ) {
                    int toastDuration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.calibration_distance_not_zero_text), toastDuration);
                    toast.show();
                }
                else {
                    try {
                        // Start command. On EthException a toast is shown and the method returns,
                        // so no polling task is started.
                        MainActivity.Client.sendSafeCommand(200,9,0, 0); // start wheel calibration

                    } catch (UDP_Client.EthException e) {
                        int toastDuration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.wheel_edit_activity_set_wheel_error), toastDuration);
                        toast.show();
                        return;
                    }
                    mCalibrate.setText(R.string.stop_calibration_button_text);
                    new ShowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /***********************************************************
     *
     *  Event: ON BACK PRESSED
     *  This event handles what happens when you
     *  press the BACK button.
     *
     **********************************************************/
    @Override
    public void onBackPressed()
    {

        int i,j;

        String edited_wheel_name;
        Boolean nameAlreadyUsed = false;

        ParametersAntenna.Wheel cur_wheel;

        // Current wheel information
        cur_wheel = MainActivity.prmAnt.wheel[MainActivity.prmAnt.cur_wheel];

        // Read entered wheel name
        edited_wheel_name = mWheelName.getText().toString();

        // Replace old wheel name with a new one
        byte[] new_name = cur_wheel.name.clone();
        // Copies each char as a byte; the cast keeps only the low 8 bits. The terminating 0 goes
        // right after the text, or at index 19 for long names. Example: "Front" fills indices 0–4
        // and puts 0 at 5. A 25-char name copies indices 0–18 and puts 0 at 19. Bytes after the
        // terminator keep the cloned old values.
        for(i = 0; i <= edited_wheel_name.length(); i++) {
            if(i == 19) {
                new_name[i] = 0;
                break;
            }
            if (i < edited_wheel_name.length()) {
                new_name[i] = (byte) edited_wheel_name.charAt(i);
            }
            else {
                new_name[i] = 0;
            }
        }

        // Check if entered wheel name is not empty
        if(new_name[0] == 0) {
            int toastDuration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.enter_valid_name_text), toastDuration);
            toast.show();
            return;
        }

        // Check if entered wheel name is not already exists
        for(i = 0; i < ParametersAntenna.WHEELS_NUM; i++) {
            if(i != MainActivity.prmAnt.cur_wheel && MainActivity.prmAnt.wheel[i].name[0] != 0) {
                for(j = 0; j < ParametersAntenna.W_NAME_SIZE; j++) {
                    if(MainActivity.prmAnt.wheel[i].name[j] != new_name[j])
                        break;
                    if(new_name[j] == 0) {
                        nameAlreadyUsed = true;
                        break;
                    }
                }
                if(nameAlreadyUsed)
                    break;
            }
        }

        if(nameAlreadyUsed) {
            int toastDuration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.name_already_exists_text), toastDuration);
            toast.show();
            return;
        }
        // Read new calibration from text box
        float new_calibration;
        try {
            new_calibration = Float.parseFloat(mWheelCalibration.getText().toString());
        } catch (NumberFormatException e) {
            new_calibration = 0.0f;
        }
        // Unparsable text is also turned into 0 and refused, so a wheel never gets a zero
        // calibration from here.
        if(new_calibration == 0.0f) {
            int toastDuration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.wheel_calibration_zero_text), toastDuration);
            toast.show();
            return;
        }
        // The wheel is only changed after every check passes, so a rejected edit leaves prmAnt
        // untouched.
        System.arraycopy(new_name, 0, cur_wheel.name, 0, new_name.length);
        cur_wheel.calibration = new_calibration;
        super.onBackPressed();
    }

    /***********************************************************************
     * Show the New Data Task for Wheel Calibration
     **********************************************************************/
    private class ShowTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * executeOnExecutor runs onPreExecute synchronously on the calling UI thread. The flags
         * are therefore set before the worker starts and before the next button press can be
         * handled.
         */
        @Override
        protected void onPreExecute() {
            bkgThread_active = true;
            bkgThread_running = true;
            isCallibrating = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Each pass sends command (200, 109, 0, 0) and reads the first big-endian int of the
            // answer. Example: a reading of 2500 with cDistance 10.0 gives 250.0, shown in the
            // "[t/m]" field. The loop has no delay, and every EthException queues another toast.
            while (bkgThread_running) {
                try {
                    MainActivity.Client.sendSafeCommand(200,109,0, 0); // read wheel value
                    ByteBuffer byteBuffer = ByteBuffer.wrap(MainActivity.eth.ans.cpacket().cm_pars);
                    byteBuffer.order(ByteOrder.BIG_ENDIAN);
                    int ivalue = byteBuffer.getInt();
                    fCalibration = ivalue/cDistance;
                    showCalibration(fCalibration);

                } catch (UDP_Client.EthException e) {
                    // toasts must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int toastDuration = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.wheel_edit_activity_no_answer_radar), toastDuration);
                            toast.show();
                        }
                    });
                }
            }

            bkgThread_active = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread once the loop has ended, which re-enables starting a new
            // calibration.
            isCallibrating = false;
            mCalibrate.setText(getText(R.string.start_calibration_button_text));
        }
    }
}
