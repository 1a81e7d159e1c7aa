/*
 * Lets the user pick an upgrade file, sends it to the antenna, asks the antenna to apply it, and
 * reports each stage in a progress dialog that cannot be cancelled. buttonOnClick opens
 * FilesActivity with request code 111. onActivityResult stores the chosen name and path and picks
 * an icon from the extension. The upgrade button then runs SendingUpgrade, either directly or
 * after askPasswordForFpgaUpgrade accepts a password. SendingUpgrade reads the battery, chooses
 * between the newUDPClient and Client transfer paths, and on every path ends by restoring the
 * default gateway, closing the dialog and reopening MainActivity. Connection, antenna and view
 * state are shared through MainActivity's static fields.
 */
package se.fenronia.vp.ViewPoint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UpgradeActivity extends AppCompatActivity {

    WifiManager wifiManager;
    ProgressBar progressBar;

    ImageButton fileIcon;

    TextView tv_file_name;
    /**
     * Starts empty, so the upgrade button only shows the "file not selected" toast until
     * onActivityResult stores a name.
     */
    String file_name = "";
    String file_path;

    /**
     * Built once in onCreate with the dialog_upgrade layout. SendingUpgrade shows alertDialog in
     * onPreExecute and dismisses it in onPostExecute; setCancelable(false) stops the user from
     * closing it in between.
     */
    private static AlertDialog.Builder builder;
    public static AlertDialog alertDialog;

    LayoutInflater inflater;
    View dialogView;

    TextView dialogTitle, dialogMessage;

    /**
     * Set in onPreExecute to "Firmware" for names containing ".elf" and to "FPGA" for anything
     * else. doInBackground compares it with "Firmware" to pick the apply step, and several
     * messages format it in.
     */
    String upgradeType;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_upgrade);

        getSupportActionBar().setTitle(getString(R.string.upgrade_activity_fw_fpga));

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        tv_file_name = (TextView) findViewById(R.id.textView_file_name);

        builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        inflater = getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_upgrade, null);
        builder.setView(dialogView);
        alertDialog = builder.create();
        // The transparent window background leaves only the inflated dialog_upgrade layout
        // visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // dialogTitle, dialogMessage and progressBar come from the dialog view, not the activity
        // layout, so SendingUpgrade updates the dialog through them.
        dialogTitle = dialogView.findViewById(R.id.dialog_title);
        dialogMessage = dialogView.findViewById(R.id.dialog_message);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.dialog_upgrade_progressbar);


        fileIcon = findViewById(R.id.find_upgrade);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("upgrade_debug", "onStart: ");
    }

    /**
     * Uses THREAD_POOL_EXECUTOR, so the task runs in parallel rather than queuing behind other
     * AsyncTasks on the default serial executor.
     */
    private void runUpgrades(){

        new SendingUpgrade().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void buttonOnClick(View view)
    {
        int id = view.getId();

        if(id == R.id.find_upgrade){
            Intent intent = new Intent(getApplicationContext(), FilesActivity.class);
            intent.putExtra("mode_key", "upgrade_fw_fpga_mode");
            // Request code 111 must match the check in onActivityResult, or the chosen file is
            // ignored.
            startActivityForResult(intent, 111);

        }else if(id == R.id.do_upgrade){


            if(file_name.isEmpty()){

                Toast.makeText(getApplicationContext(),
                        getString(R.string.upgrade_activity_file_not_selected),
                        Toast.LENGTH_LONG).show();
            }else {

                // The password step is skipped when any one of three holds: developer mode is on,
                // the operator name equals a fixed name ignoring case, or tCon exists with
                // connectionStatus 2 and prmAnt.aID is 730.
                boolean emulated_or_radar_with_good_firmware = false;
                if(MainActivity.tCon != null && MainActivity.tCon.connectionStatus == 2 && MainActivity.prmAnt.aID == 730)
                    emulated_or_radar_with_good_firmware = true;

                boolean show_enter_password_dialog = false;
                if(MainActivity.prmView.developerMode == false &&
                        MainActivity.prmView.operator_name.equalsIgnoreCase("optronic") == false &&
                        emulated_or_radar_with_good_firmware == false)
                    show_enter_password_dialog = true;

                // Only names containing ".bin" can trigger the password dialog. Every other
                // selected file goes straight to runUpgrades.
                if(file_name.contains(".bin") && show_enter_password_dialog)
                    askPasswordForFpgaUpgrade();
                else
                    runUpgrades();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // -1 is Activity.RESULT_OK. A cancelled pick, or another request code, leaves the previous
        // selection unchanged.
        if(requestCode == 111 && resultCode == -1)
        {
            file_name = data.getStringExtra("GetFileName");
            file_path = data.getStringExtra("GetPath");

            tv_file_name.setText(file_name);

            // A name with neither extension keeps the current icon but can still be upgraded;
            // onPreExecute then treats it as FPGA.
            if(file_name.contains(".elf")){

                fileIcon.setImageDrawable(getDrawable(R.drawable.firmware_icon));

            }else if(file_name.contains(".bin")){

                fileIcon.setImageDrawable(getDrawable(R.drawable.fpga_icon));
            }

        }

    }

    /**
     * Sends command (200, 177, 0) and reads the first four bytes of the answer's cm_pars as a
     * big-endian int. An EthException gives -1. doInBackground also uses this call as a
     * reachability probe after changing myGateWay. It blocks on the network and is only called
     * from doInBackground, so it runs off the UI thread.
     */
    private int checkBatteryLevel(){

        int battery_level;
        try {

            MainActivity.Client.sendSafeCommand(200, 177, 0);
            ByteBuffer buffer = ByteBuffer.wrap(MainActivity.eth.ans.cpacket().cm_pars);
            buffer.order(ByteOrder.BIG_ENDIAN);
            battery_level = buffer.getInt();
            Log.d("battery_status_debug", "status: " + battery_level);

        }catch (UDP_Client.EthException e){
            battery_level = -1;
        }

        return battery_level;
    }


    /**
     * Builds its own dialog; the local builder shadows the static field, so alertDialog is
     * untouched. The OK button compares the typed text, ignoring case, with a fixed string. A
     * match calls runUpgrades. A mismatch only shows a toast, and the dialog closes, so the user
     * must press upgrade again to retry.
     */
    public void askPasswordForFpgaUpgrade() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.enter_password_text));
        LayoutInflater inflater = getLayoutInflater();
        View passDialogView = inflater.inflate(R.layout.dialog_password, null);
        builder.setView(passDialogView);
        final TextView password = (TextView) passDialogView.findViewById(R.id.developersmode_password_input);
        // Masks the typed characters.
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());

        builder.setPositiveButton(getResources().getText(R.string.ok_button_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (password.getText().toString().equalsIgnoreCase("inveniet2023")) {
                            int toastDuration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(UpgradeActivity.this, getString(R.string.upgrade_activity_password_valid), toastDuration);
                            toast.show();
                            runUpgrades();
                        } else {
                            int toastDuration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(UpgradeActivity.this, getString(R.string.upgrade_activity_password_not_valid), toastDuration);
                            toast.show();
                        }
                    }
                });
        builder.setNegativeButton(getText(R.string.cancel_button_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.show();


    }


    /**
     * Runs the whole upgrade sequence on a worker thread. Each publishProgress string reaches
     * onProgressUpdate on the UI thread, and the Thread.sleep pauses after each message keep it on
     * screen long enough to read. Every branch of doInBackground returns null, so onPostExecute
     * always runs and reopens MainActivity.
     */
    private class SendingUpgrade extends AsyncTask<Void, String, Void>{

        @Override
        protected void onPreExecute() {
            // The progress bar stays visible until an apply step is accepted; the success paths
            // hide it through runOnUiThread.
            progressBar.setVisibility(View.VISIBLE);
            if(file_name.contains(".elf")){

                upgradeType = "Firmware";

            }else {

                upgradeType = "FPGA";
            }

            // Example: with upgradeType "FPGA" the title format string receives "FPGA".
            dialogTitle.setText(String.format(getString(R.string.upgrade_activity_type), upgradeType));


            alertDialog.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // battery level check ---------------------------------------------------------------------------
            int battery_level = checkBatteryLevel();
            // A failed query returns -1, which is below 14100, so an antenna that does not answer
            // also takes the cancelled branch and no file is sent.
            if(battery_level < 14100){

                publishProgress(getString(R.string.upgrade_activity_battery_low) + "\n\n" + String.format(getString(R.string.upgrade_activity_cancelled), upgradeType));

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }else {

                publishProgress(getString(R.string.upgrade_activity_battery_ok));

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }



                // gateway check -----------------------------------------------------------------------------------------

                boolean isNewProtocol = false;

                // The new protocol is tried only for fw_version at or above 0x49000109 and when
                // antennaIp differs from defaultGateWay. myGateWay is set to antennaIp and the
                // battery query is repeated as a probe. Any answer other than -1 selects the new
                // protocol; otherwise myGateWay goes back to the default before the old path is
                // used.
                if(MainActivity.prmAnt.fw_version >= Integer.decode("0x49000109") &&
                        !MainActivity.antennaIp.equals(MainActivity.defaultGateWay)){

                    MainActivity.myGateWay = MainActivity.antennaIp;
                    Log.d("upgrade_debug", "try ot use fixed ip: " + MainActivity.myGateWay);
                    if(checkBatteryLevel() != -1) {                                                             // if reply
                        isNewProtocol = true;
                    }else {
                        MainActivity.myGateWay = MainActivity.defaultGateWay;                                   // set back to default
                    }
                }
                // -------------------------------------------------------------------------------------------------------

                if(isNewProtocol) {
                    publishProgress(getString(R.string.upgrade_activity_protocol_2));
                }else{
                    publishProgress(getString(R.string.upgrade_activity_protocol_1));
                }

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                // tCon is set inactive for the transfer. Each later path sets it active again
                // before polling isConnected.
                MainActivity.tCon.setActive(false);


                publishProgress(getString(R.string.upgrade_activity_sending_file));

                // Joins the directory and name from FilesActivity with "/".
                String file_with_path = file_path + "/" + file_name;

                int old_fw_ver = MainActivity.prmAnt.fw_version;
                Log.d("upgrade_debug", "current firmware: " + old_fw_ver);

                // isNewProtocol can only be true when the version test at the gateway check
                // already passed, so this branch depends in practice on the probe answering.
                if (old_fw_ver >= Integer.decode("0x49000109") && isNewProtocol) {

                    Log.d("upgrade_debug", "ip: " + MainActivity.myGateWay);
                    Log.d("upgrade_debug", "new protocol: " + old_fw_ver);

                    // sendFile returns a boolean. false leads to the "failed to send" message and
                    // a 6 s pause.
                    boolean success = MainActivity.newUDPClient.sendFile(file_with_path);

                    if (success) {

                        publishProgress(getString(R.string.upgrade_activity_sent_to_antenna));

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // On the firmware path, tCon is activated and confirmFirmwareUpgrade is
                        // set before upgradeFirmware is called. The FPGA path sets its flag only
                        // after upgradeFPGA returns true.
                        if (upgradeType.equals("Firmware")) {

                            MainActivity.tCon.setActive(true);
                            MainActivity.prmView.confirmFirmwareUpgrade = true;

                            if (MainActivity.newUDPClient.upgradeFirmware()) {

                                SharedPreferences prefs = PreferenceManager.
                                        getDefaultSharedPreferences(getApplicationContext());
                                // prmView is written to the default shared preferences after the
                                // confirm flag has been set.
                                MainActivity.prmView.saveToSharedPref(prefs);


                                // Views may only be changed on the UI thread, hence runOnUiThread
                                // from doInBackground.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });




                                // Polls tCon.isConnected() in a loop with no sleep for up to 60000
                                // ms. A drop inside that window selects the "wait for upgrade"
                                // messages; otherwise the firmware timeout message is shown.
                                long count_time = System.currentTimeMillis();
                                boolean disconnected = false;

                                // wait for the antenna to drop the connection
                                while (System.currentTimeMillis() < count_time + 60000) {

                                    if (!MainActivity.tCon.isConnected()) {
                                        disconnected = true;
                                        break;
                                    }

                                }


                                if (disconnected) {
                                    publishProgress(getString(R.string.upgrade_activity_wait_upgrade1)
                                            + "\n\n" + getString(R.string.upgrade_activity_wait_upgrade2));
                                } else {

                                    publishProgress(getString(R.string.upgrade_activity_fw_timeout));
                                }


                                try {
                                    // Holds the last message for 8 s before onPostExecute closes
                                    // the dialog.
                                    Thread.sleep(8000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }


                            } else {
                                publishProgress(getString(R.string.upgrade_activity_fw_failed1) + "\n" + getString(R.string.upgrade_activity_failed2));

                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        } else {// FPGA upgrade

                            // Mirrors the firmware branch, except that tCon activation and the
                            // confirm flag happen only once upgradeFPGA succeeds.
                            if (MainActivity.newUDPClient.upgradeFPGA()) {

                                MainActivity.tCon.setActive(true);
                                MainActivity.prmView.confirmFPGAUpgrade = true;

                                SharedPreferences prefs = PreferenceManager.
                                        getDefaultSharedPreferences(getApplicationContext());
                                MainActivity.prmView.saveToSharedPref(prefs);


                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });

                                // Same busy wait of up to 60000 ms for the connection to drop,
                                // ending in the FPGA timeout message if it stays up.
                                long count_time = System.currentTimeMillis();
                                boolean disconnected = false;

                                // wait for the antenna to drop the connection
                                while (System.currentTimeMillis() < count_time + 60000) {

                                    if (!MainActivity.tCon.isConnected()) {
                                        disconnected = true;
                                        break;
                                    }
                                }

                                if (disconnected) {
                                    publishProgress(getString(R.string.upgrade_activity_wait_upgrade1)
                                            + "\n\n" + getString(R.string.upgrade_activity_wait_upgrade2));
                                } else {
                                    publishProgress(getString(R.string.upgrade_activity_fpga_timeout));
                                }

                                try {
                                    Thread.sleep(8000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                publishProgress(getString(R.string.upgrade_activity_fpga_failed1));
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                    }else {

                        publishProgress(getString(R.string.upgrade_activity_failed_sent_file));
                        try {
                            Thread.sleep(6000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } else {

                    // Old path, used when the firmware is older or the probe at antennaIp got no
                    // answer.
                    Log.d("upgrade_debug", "old protocol: " + old_fw_ver);

                    // SendFile returns an int; only 0 counts as sent. Any other value leads to the
                    // "file not sent" message.
                    int res = MainActivity.Client.SendFile(file_with_path);
                    if (res == 0) {

                        publishProgress(getString(R.string.upgrade_activity_sent_to_antenna));

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        publishProgress(getString(R.string.upgrade_activity_wait_antenna));
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // tCon is reactivated before the loop below checks isConnected.
                        MainActivity.tCon.setActive(true);
                        int count_loop = 0;

                        // Checks the connection once per second, at most 10 times. Example: if it
                        // drops after the third sleep, count_loop is 3 and the confirm flag is
                        // saved. If it is still up after 10 sleeps, count_loop reaches 10 and the
                        // "antenna did not disconnect" message is shown. If it is already down on
                        // entry, count_loop stays 0.
                        while (MainActivity.tCon.isConnected()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            count_loop++;
                            if (count_loop >= 10){
                                break;
                            }
                        }

                        if (count_loop >= 10) {

                            publishProgress(getString(R.string.upgrade_activity_antenna_not_disconnect));
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Only one confirm flag is set, chosen by upgradeType. It is saved to
                            // preferences next.
                            if (upgradeType.equals("Firmware")) {
                                MainActivity.prmView.confirmFirmwareUpgrade = true;
                            } else {
                                MainActivity.prmView.confirmFPGAUpgrade = true;
                            }

                            SharedPreferences prefs = PreferenceManager.
                                    getDefaultSharedPreferences(getApplicationContext());
                            MainActivity.prmView.saveToSharedPref(prefs);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });

                            publishProgress(getString(R.string.upgrade_activity_wait_upgrade1)
                                    + "\n\n" + getString(R.string.upgrade_activity_wait_upgrade2));
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        publishProgress(String.format(getString(R.string.upgrade_activity_file_not_sent1), upgradeType)
                                + "\n" + getString(R.string.upgrade_activity_file_not_sent2));
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the UI thread after every path: myGateWay returns to the default even if the
            // probe changed it, and androidDeviceIp is cleared before MainActivity restarts.
            MainActivity.myGateWay = MainActivity.defaultGateWay;
            MainActivity.androidDeviceIp = null;


            alertDialog.dismiss();

            // finish() closes this activity and a fresh MainActivity is started in its place.
            finish();
            startActivity(new Intent(getApplicationContext(),MainActivity.class));
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // Each publishProgress call passes exactly one string, so values[0] is the whole
            // message.
            dialogMessage.setText(values[0]);
        }
    }





}
