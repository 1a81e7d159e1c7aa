/*
 * Shows the wheel profiles stored in the shared MainActivity.prmAnt table as a single-choice list
 * and lets the user add, edit or delete them. Names are read from fixed-size zero-terminated byte
 * arrays, shown in French or Chinese for four built-in names, and written back in English form.
 * The list is rebuilt in onStart and emptied in onStop. prmAnt.cur_wheel holds the selected slot
 * and drives the row highlight and the edit screen. On back, every slot and the selected index are
 * sent as commands through MainActivity.Client before the screen closes.
 */
package se.fenronia.vp.ViewPoint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class WheelsActivity extends AppCompatActivity {
    private ListView listview;
    private ArrayList<String> list = new ArrayList<String>();
    private Menu menu;
    private StableArrayAdapter adapter = null;

    /////////////////////////////////////////////////////////////////
    public static int ByteStringLength(byte []str){
        int length = 0;
        for(int i = 0; i < ParametersAntenna.W_NAME_SIZE; i++){
            if(str[i] != 0){
                length++;
            }else{
                break;
            }
        }
        return length;
    }
    /////////////////////////////////////////////////////////////////
    int LoadTheList(){
        for(int i = 0; i < ParametersAntenna.WHEELS_NUM; i++){
            if(MainActivity.prmAnt.wheel[i].name[0] != 0){
                int length = ByteStringLength(MainActivity.prmAnt.wheel[i].name);
                String str = new String(MainActivity.prmAnt.wheel[i].name, 0, length);
                str = interceptWheelTranslation(str, MainActivity.prmView.userLanguageIndex);
                Log.d("wheel_debug", "len = " + str.length() + " value: " + str);
                list.add(str);
            }else {
                break;
            }
        }
        return 0;
    }

    /**
     * Maps the four built-in English wheel names to French (index 2) or Chinese (index 3); any
     * other name or language index comes back unchanged.
     */
    private String interceptWheelTranslation(String inputStr, int localIndex){
        String retStr = inputStr;
        if(localIndex == 2){//french
            if(Objects.equals(retStr, "Wheel 250mm")){
                retStr = "Roue 250mm";
            }else if(Objects.equals(retStr, "Belt Drive Cart")){
                retStr = "Charriot à entraînement par courroie";
            }else if(Objects.equals(retStr, "Direct Drive Cart")){
                retStr = "Charriot à entraînement direct";
            }else if(Objects.equals(retStr, "Wheel 150mm")){
                retStr = "Roue 150mm";
            }else{
                retStr = inputStr;
            }
        }else if(localIndex == 3){//chinese
            if(Objects.equals(retStr, "Wheel 250mm")){
                retStr = "测距轮250mm";
            }else if(Objects.equals(retStr, "Belt Drive Cart")){
                retStr = "绳拖推车";
            }else if(Objects.equals(retStr, "Direct Drive Cart")){
                retStr = "直推推车";
            }else if(Objects.equals(retStr, "Wheel 150mm")){
                retStr = "测距轮150mm";
            }else{
                retStr = inputStr;
            }
        }else{
            retStr = inputStr;
        }
        return retStr;
    }

    /**
     * Inverse of interceptWheelTranslation, so translated built-in names are stored in English.
     * For example, with index 3, "绳拖推车" becomes "Belt Drive Cart".
     */
    private String reverseWheelTranslation(String inputStr, int localIndex){
        String retStr = inputStr;
        if(localIndex == 2){//french
            if(Objects.equals(retStr, "Roue 250mm")){
                retStr = "Wheel 250mm";
            }else if(Objects.equals(retStr, "Charriot à entraînement par courroie")){
                retStr = "Belt Drive Cart";
            }else if(Objects.equals(retStr, "Charriot à entraînement direct")){
                retStr = "Direct Drive Cart";
            }else if(Objects.equals(retStr, "Roue 150mm")){
                retStr = "Wheel 150mm";
            }else{
                retStr = inputStr;
            }
        }else if(localIndex == 3){//chinese
            if(Objects.equals(retStr, "测距轮250mm")){
                retStr = "Wheel 250mm";
            }else if(Objects.equals(retStr, "绳拖推车")){
                retStr = "Belt Drive Cart";
            }else if(Objects.equals(retStr, "直推推车")){
                retStr = "Direct Drive Cart";
            }else if(Objects.equals(retStr, "测距轮150mm")){
                retStr = "Wheel 150mm";
            }else{
                retStr = inputStr;
            }
        }else{
            retStr = inputStr;
        }
        return retStr;
    }
    /////////////////////////////////////////////////////////////////
    int SaveTheList(){
        for(int i = 0; i < ParametersAntenna.WHEELS_NUM; i++){
            if(i < list.size()){
                String name = list.get(i);
                name = reverseWheelTranslation(name, MainActivity.prmView.userLanguageIndex);
                // The list entry itself is replaced by the English form, so the list now holds
                // what is stored.
                list.set(i, name);
                name = list.get(i);
                int str_len = name.length();
                for(int j = 0; j <= str_len; j++){
                    if(j == 19){
                        MainActivity.prmAnt.wheel[i].name[j] = 0;
                        break;
                    }else{
                        if(j < str_len){
                            MainActivity.prmAnt.wheel[i].name[j] = (byte) name.charAt(j);
                        }else{
                            MainActivity.prmAnt.wheel[i].name[j] = 0;
                        }
                    }
                }
            }else{
                MainActivity.prmAnt.wheel[i].name[0] = 0;
            }
        }
        return 0;
    }
    /////////////////////////////////////////////////////////////////
    int CreateAdapter(){
// создание адаптера и определение его типа
        adapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, list);
// установка адаптера
        listview.setAdapter(adapter);
// установка режима выбора пунктов
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
// установка цвета выделения
        listview.setSelector(android.R.color.darker_gray);

// обработчик нажатий пунктов списка
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Records the tapped row as the selected wheel and repaints, so getView moves the
                // grey highlight to it.
                MainActivity.prmAnt.cur_wheel = (byte) position;
                adapter.notifyDataSetChanged();
            }
        });

        return 0;
    }

    /////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only sets up the window and view. The list is filled in onStart so that it is reloaded
        // each time the screen returns, for example from WheelEditActivity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_wheels);
// находим список
        listview = (ListView) findViewById(R.id.list);
        getSupportActionBar().setTitle(R.string.wheels_activity_title);
    }
    /////////////////////////////////////////////////////////////////
    private void showSelection(final int ind) {
        // Posts the scroll to the UI thread and skips it when the list is empty.
        runOnUiThread(new Runnable() {
            public void run() {
                if (!list.isEmpty()){
                    listview.setSelection(ind);
                }
            }
        });
    }
    /////////////////////////////////////////////////////////////////
    @Override
    protected void onStart() {
        super.onStart();
        LoadTheList();
        CreateAdapter();
// Если выбор присвоен глобальной структуре
        if (!list.isEmpty() && MainActivity.prmAnt.cur_wheel >= 0 && MainActivity.prmAnt.cur_wheel < list.size()) {
            listview.setItemChecked(MainActivity.prmAnt.cur_wheel, true);
        }
    }
    /////////////////////////////////////////////////////////////////
    @Override
    protected void onStop() {
        super.onStop();
        adapter = null;
        // Clearing here keeps the next onStart from appending a second copy of every name.
        list.clear();
    }
    /////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_wheels, menu);

        // Enlarges every menu title to 1.5 times its size by wrapping it in a RelativeSizeSpan.
        for (int i=0; i<menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            SpannableString s = new SpannableString(menu.getItem(i).getTitle().toString());
            int mlen = s.length();
            s.setSpan(new RelativeSizeSpan(1.5f), 0, mlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(s);
        }

        return true;
    }
    /////////////////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        int itemId = item.getItemId();
        if (itemId == R.id.action_create) {
            final int prevWheel = MainActivity.prmAnt.cur_wheel;
            // Scans for the first slot whose name starts with zero. If slots 0 and 1 are used and
            // slot 2 is empty, cur_wheel ends at 2. If all WHEELS_NUM slots are used, the loop
            // leaves cur_wheel equal to WHEELS_NUM.
            MainActivity.prmAnt.cur_wheel = 0;
            while (MainActivity.prmAnt.wheel[MainActivity.prmAnt.cur_wheel].name[0] != 0) {
                MainActivity.prmAnt.cur_wheel++;
                if (MainActivity.prmAnt.cur_wheel >= ParametersAntenna.WHEELS_NUM) {
                    break;
                }
            }
            // A free slot gets the name "New Wheel", with its 9 chars followed by a zero at index
            // 9, and calibration 1.0. The edit screen then opens with cur_wheel pointing at that
            // slot.
            if (MainActivity.prmAnt.cur_wheel < ParametersAntenna.WHEELS_NUM) {
                final String str = "New Wheel";
                for (int j = 0; j < ParametersAntenna.W_NAME_SIZE; j++) {
                    if (j < str.length()) {
                        MainActivity.prmAnt.wheel[MainActivity.prmAnt.cur_wheel].name[j] = (byte) str.charAt(j);
                    } else if (j == str.length()) {
                        MainActivity.prmAnt.wheel[MainActivity.prmAnt.cur_wheel].name[j] = (byte) 0;
                        break;
                    }
                }
                MainActivity.prmAnt.wheel[MainActivity.prmAnt.cur_wheel].calibration = 1.0f;
                Intent intent = new Intent(this.getApplicationContext(), WheelEditActivity.class);
                startActivity(intent);
            } else {
                // When no slot is free, the earlier selection is restored before the toast.
                MainActivity.prmAnt.cur_wheel = (byte) prevWheel;
                Toast.makeText(getApplicationContext(), getText(R.string.maximum_wheels_reached_text), Toast.LENGTH_LONG).show();
            }
            return true;

        } else if (itemId == R.id.action_edit) {
            if (!list.isEmpty()) {
                // Editing takes the checked row as the current wheel before the edit screen opens.
                MainActivity.prmAnt.cur_wheel = (byte) listview.getCheckedItemPosition();
                Intent intent = new Intent(this.getApplicationContext(), WheelEditActivity.class);
                startActivity(intent);
            }
            return true;

        } else if (itemId == R.id.action_delete) {
            if (!list.isEmpty()) {
                // The index is captured now because the dialog's click runs later.
                final int w_index = listview.getCheckedItemPosition();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getText(R.string.delete_wheel_dialog_message) + " \"" + list.get(w_index) + "\"");
                builder.setPositiveButton(getText(R.string.yes_button_text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                adapter = null;
                                // The adapter is dropped and the row removed before the slots are
                                // rewritten. For example, with three wheels, deleting index 1
                                // moves calibration 2 into slot 1 and zeroes slot 2, and
                                // SaveTheList then marks slot 2 empty.
                                list.remove(w_index);
                                // The calibrations move up with the names; the freed slot is cleared.
                                for(int i = w_index; i < list.size(); i++){
                                    MainActivity.prmAnt.wheel[i].calibration = MainActivity.prmAnt.wheel[i + 1].calibration;
                                }
                                MainActivity.prmAnt.wheel[list.size()].calibration = 0;
                                SaveTheList();
                                CreateAdapter();
                                // The selection is clamped to the new last row, or reset to 0 when
                                // no wheels remain.
                                if(list.size() > 0){
                                    if(MainActivity.prmAnt.cur_wheel >= list.size()){
                                        MainActivity.prmAnt.cur_wheel = (byte) (list.size() - 1);
                                    }
                                    listview.setItemChecked(MainActivity.prmAnt.cur_wheel, true);
                                }else{
                                    MainActivity.prmAnt.cur_wheel = 0;
                                }

                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(getText(R.string.no_button_text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
            return true;
        }
        return false;
    }
    /////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed(){
        // 20-byte wheel name packed into 5 ints
        int [] int_var = new int[5];
// Расставить имена как надо, дополнив остаток нулями.
        SaveTheList();
        try{
            // One command is sent for each slot, including empty ones. It carries the slot index,
            // the calibration's raw float bits and the first 20 name bytes read as five big-endian
            // ints. Because the try wraps the whole loop, the first failure stops the remaining
            // slots and the index command from being sent.
            for(int i=0; i<ParametersAntenna.WHEELS_NUM; i++) {
                ParametersAntenna.Wheel wheel = MainActivity.prmAnt.wheel[i];
                
                ByteBuffer bb = ByteBuffer.wrap(wheel.name);
                bb.order(ByteOrder.BIG_ENDIAN);
                for(int j = 0; j < int_var.length; j++) {
                    int_var[j] = bb.getInt();
                }
                MainActivity.Client.sendSafeCommand(200, 94, 1,
                        i, Float.floatToIntBits(wheel.calibration),
                        int_var[0], int_var[1], int_var[2], int_var[3], int_var[4]);
            }

            // After all slots, the selected wheel index is sent as a separate command.
            MainActivity.Client.sendSafeCommand(200, 93, 0,
                    MainActivity.prmAnt.cur_wheel);

        }catch (UDP_Client.EthException ex){
            // ex.cmd tells which command failed. 94 is the per-slot wheel data and any other value
            // is treated as the index command. In either case the screen still closes below.
            switch (ex.cmd){
                case 94:
                    Toast.makeText(getApplicationContext(), getText(R.string.wheels_activity_sending_wheels_error), Toast.LENGTH_LONG).show();
                    break;

                default:
                    Toast.makeText(getApplicationContext(), getText(R.string.wheels_activity_sending_wheel_index_error), Toast.LENGTH_LONG).show();
                    break;
            }
        }
        // супер вызов в этом месте обязателен
        super.onBackPressed();
    }
    /////////////////////////////////////////////////////////////////
    private class StableArrayAdapter extends ArrayAdapter<String> {

        /**
         * Maps each name to its row position. Duplicate names keep the later position, because
         * each put overwrites the earlier one.
         */
        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        public StableArrayAdapter(Context context, int textViewResourceId,
                                  List<String> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            // Returns the row position recorded for this name when the adapter was built, which is
            // why a new adapter is needed whenever the list changes.
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // The highlight follows prmAnt.cur_wheel rather than the ListView's checked state, so
            // code that changes cur_wheel must also repaint the list.
            if (position == MainActivity.prmAnt.cur_wheel){
                v.setBackgroundResource(android.R.color.darker_gray);
            }else{
                v.setBackgroundResource(android.R.color.white);
            }

            return v;
        }
    }
    /////////////////////////////////////////////////////////////////
}
