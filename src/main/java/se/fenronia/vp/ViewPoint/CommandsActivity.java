/*
 * Lets the user type a command in one of two protocols, sends it, and shows the reply as a table.
 * The old form takes two ids and eight payload fields, parses them as ints and sends them through
 * MainActivity.Client, then reads the reply parameters back from MainActivity.eth. The new form
 * takes two ids and up to twelve payload bytes and sends them through MainActivity.newUDPClient,
 * which returns the reply bytes. The radio group sets base, the radix used for every field at the
 * next send. Both paths print through formatCommandAnswer, and any exception during a send ends as
 * a short toast.
 */
package se.fenronia.vp.ViewPoint;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class CommandsActivity extends AppCompatActivity {

    EditText cmd, cMod;
    /**
     * Eight payload inputs for the old protocol, in send order; the text of index i is sent as
     * pars[i].
     */
    EditText[] payloadOldProtocol = new EditText[8];
    EditText commandIdNewProtocol, groupIdNewProtocol;
    /**
     * Twelve payload inputs for the new protocol; their order decides which empty fields are
     * padded with zero and which are dropped (see sendCommandNewProtocol).
     */
    EditText[] payloadNewProtocol = new EditText[12];
    TextView incomingDataTv;
    Button sendCommandOldProtocolBtn, sendCommandNewProtocolBtn;
    RadioGroup typeRadioGroup;

    /**
     * Radix passed to Integer.parseInt for every input field: 2, 10 or 16, set by the radio group
     * and starting at decimal. The output table does not depend on it.
     */
    int base = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commands);

        getSupportActionBar().setTitle("Commands");

        cmd = (EditText) findViewById(R.id.old_protocol_command_id_input);
        cMod = (EditText) findViewById(R.id.old_protocol_command_modifier_input);
        payloadOldProtocol[0] = (EditText) findViewById(R.id.old_protocol_payload_byte0_input);
        payloadOldProtocol[1] = (EditText) findViewById(R.id.old_protocol_payload_byte1_input);
        payloadOldProtocol[2] = (EditText) findViewById(R.id.old_protocol_payload_byte2_input);
        payloadOldProtocol[3] = (EditText) findViewById(R.id.old_protocol_payload_byte3_input);
        payloadOldProtocol[4] = (EditText) findViewById(R.id.old_protocol_payload_byte4_input);
        payloadOldProtocol[5] = (EditText) findViewById(R.id.old_protocol_payload_byte5_input);
        payloadOldProtocol[6] = (EditText) findViewById(R.id.old_protocol_payload_byte6_input);
        payloadOldProtocol[7] = (EditText) findViewById(R.id.old_protocol_payload_byte7_input);

        commandIdNewProtocol = (EditText) findViewById(R.id.new_protocol_command_id_input);
        groupIdNewProtocol = (EditText) findViewById(R.id.new_protocol_group_id_input);
        payloadNewProtocol[0] = (EditText) findViewById(R.id.new_protocol_payload_byte0_input);
        payloadNewProtocol[1] = (EditText) findViewById(R.id.new_protocol_payload_byte1_input);
        payloadNewProtocol[2] = (EditText) findViewById(R.id.new_protocol_payload_byte2_input);
        payloadNewProtocol[3] = (EditText) findViewById(R.id.new_protocol_payload_byte3_input);
        payloadNewProtocol[4] = (EditText) findViewById(R.id.new_protocol_payload_byte4_input);
        payloadNewProtocol[5] = (EditText) findViewById(R.id.new_protocol_payload_byte5_input);
        payloadNewProtocol[6] = (EditText) findViewById(R.id.new_protocol_payload_byte6_input);
        payloadNewProtocol[7] = (EditText) findViewById(R.id.new_protocol_payload_byte7_input);
        payloadNewProtocol[8] = (EditText) findViewById(R.id.new_protocol_payload_byte8_input);
        payloadNewProtocol[9] = (EditText) findViewById(R.id.new_protocol_payload_byte9_input);
        payloadNewProtocol[10] = (EditText) findViewById(R.id.new_protocol_payload_byte10_input);
        payloadNewProtocol[11] = (EditText) findViewById(R.id.new_protocol_payload_byte11_input);

        incomingDataTv = (TextView) findViewById(R.id.commands_output_tv);

        sendCommandOldProtocolBtn = (Button) findViewById(R.id.commands_send_command_old_protocol_btn);
        sendCommandNewProtocolBtn = (Button) findViewById(R.id.commands_send_command_new_protocol_btn);

        typeRadioGroup = (RadioGroup) findViewById(R.id.commands_select_type_radio_group);

        sendCommandOldProtocolBtn.setOnClickListener(v -> sendCommandOldProtocol());
        sendCommandNewProtocolBtn.setOnClickListener(v -> sendCommandNewProtocol());

        // Changing the radix does not re-parse text already typed: "101" is sent as 5 in binary,
        // 101 in decimal and 257 in hex.
        typeRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // checkedId is the RadioButton selected
            if(checkedId == R.id.commands_binary_radio_button) {
                base = 2;
            } else if(checkedId == R.id.commands_decimal_radio_button) {
                base = 10;
            } else if (checkedId == R.id.commands_hex_radio_button) {
                base = 16;
            }
        });

    }

    /**
     * Empty id fields stop with a toast before any parsing, while empty payload fields become 0,
     * so only the two ids must be typed. Text that is invalid in the current base, such as "12"
     * with base 2, throws NumberFormatException before the send and ends in the catch block, so
     * nothing is sent.
     */
    private void sendCommandOldProtocol() {
        try {
            int group, id;
            int[] pars = new int[8];

            String text = cmd.getText().toString();
            if (text.length() == 0) {
                Toast.makeText(this, "Invalid group id", Toast.LENGTH_SHORT).show();
                return;
            }

            text = cMod.getText().toString();
            if (text.length() == 0) {
                Toast.makeText(this, "Invalid command id", Toast.LENGTH_SHORT).show();
                return;
            }

            // These are full ints, not limited to a byte: "1001" in hex gives 4097.
            group = Integer.parseInt(cmd.getText().toString(), base);
            id = Integer.parseInt(cMod.getText().toString(), base);

            for (int i = 0; i < 8; i++) {
                if (payloadOldProtocol[i].getText().toString().length() == 0) {
                    pars[i] = 0;
                } else {
                    pars[i] = Integer.parseInt(payloadOldProtocol[i].getText().toString(), base);
                }
            }

            MainActivity.Client.sendSafeCommand(200, group, id, pars);
            Toast.makeText(this, "Command has been sent: " + group + ", " + id + ", " + Arrays.toString(pars), Toast.LENGTH_LONG).show();
            // The reply parameters are read from the shared answer packet right after the send and
            // decoded as consecutive big-endian 32-bit ints, so bytes 00 00 10 01 become 4097; the
            // array holds limit / 4 entries.
            ByteBuffer bb = ByteBuffer.wrap(MainActivity.eth.ans.cpacket().cm_pars);
            bb.order(ByteOrder.BIG_ENDIAN);
            int[] intArray = new int[bb.limit() / Integer.BYTES];
            int count = 0;
            while(bb.hasRemaining()){
                intArray[count++] = bb.getInt();
            }
            // An empty byte array makes formatCommandAnswer print the int values.
            incomingDataTv.setText(formatCommandAnswer(new byte[0], intArray));

        } catch (Exception e) {
            Toast.makeText(this, "Invalid command (" + e.getMessage() + ")", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Each id and payload value is parsed in the current base and then cast to byte, so only the
     * low eight bits survive: decimal 300 becomes 44 and 200 becomes -56, which is how the toast
     * prints it.
     */
    private void sendCommandNewProtocol() {
        try {
            byte group, id;
            ArrayList<Byte> list = new ArrayList<>();
            byte[] pars;

            String text = groupIdNewProtocol.getText().toString();
            if (text.length() == 0) {
                Toast.makeText(this, "Invalid group id", Toast.LENGTH_SHORT).show();
                return;
            }

            text = commandIdNewProtocol.getText().toString();
            if (text.length() == 0) {
                Toast.makeText(this, "Invalid command id", Toast.LENGTH_SHORT).show();
                return;
            }

            group = (byte) Integer.parseInt(groupIdNewProtocol.getText().toString(), base);
            id = (byte) Integer.parseInt(commandIdNewProtocol.getText().toString(), base);

            // Empty payload fields before the first filled one are sent as 0, and empty fields
            // after it are dropped, so the payload length varies. Fields "", "5", "", "7" with the
            // rest empty give [0, 5, 7]; twelve empty fields give twelve zeros.
            boolean isCollectingData = false;
            for (EditText par : payloadNewProtocol) {
                if ((par.getText().toString().length() == 0) && !isCollectingData) {
                    list.add((byte) 0);
                } else if (par.getText().toString().length() != 0) {
                    isCollectingData = true;
                    list.add((byte) Integer.parseInt(par.getText().toString(), base));
                }
            }

            // sendCommand takes a primitive byte[], so the boxed list is copied element by
            // element.
            pars = new byte[list.size()];
            for (int i = 0; i < list.size(); i++) {
                pars[i] = list.get(i);
            }

            byte[] response = MainActivity.newUDPClient.sendCommand(group, id, pars);
            Toast.makeText(this, "Command has been sent: " + group + ", " + id + ", " + Arrays.toString(pars), Toast.LENGTH_LONG).show();
            // An empty int array makes formatCommandAnswer print the response bytes; an empty
            // response falls into the int branch with no ints and prints only the header row.
            incomingDataTv.setText(formatCommandAnswer(response,new int[0]));

        } catch (Exception e) {
            Toast.makeText(this, "Invalid command (" + e.getMessage() + ")", Toast.LENGTH_SHORT).show();
        }
    }

    //change sign bit to unsigned byte
    private String formatCommandAnswer(byte[] bytes, int[] ints) {
        // Builds a header row and then one row per value with index, decimal, hex and binary,
        // right-aligned to widths 1, 9, 8 and 14. Only one array is printed: the bytes when they
        // are non-empty, otherwise the ints.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format(Locale.ENGLISH,"%1s%9s%8s%14s","#","dec","hex","binary"));
        int count = 0;
        if (Arrays.equals(bytes, new byte[0])) {
            for(int c: ints) {
                // The hex and binary columns show the same full value as dec. 4097 shows as
                // dec 4097, hex 1001, binary 1000000000001.
                String bi = Integer.toBinaryString(c);
                // Negative ints print as 32-bit two's complement in hex and binary, so -1 gives
                // ffffffff and thirty-two ones; neither string has leading zeros.
                String hex = Integer.toHexString(c);
                String a = String.format(Locale.ENGLISH, "%1d%9d%8s%14s", count, c, hex, bi);
                stringBuilder.append("\n").append(a);
                count++;
            }
        }else {
            for (byte b : bytes) {
                // Masking reads each byte as unsigned 0..255: -56 becomes 200, hex c8, binary
                // 11001000, and 5 shows as binary 101 with no padding.
                int x = b & 0xFF;
                String bi = Integer.toBinaryString(x);
                String hex = Integer.toHexString(x);
                if (b < 0) {
                    x = 256 + b;
                }
                String a = String.format(Locale.ENGLISH, "%1d%9d%8s%14s", count, x, hex, bi);
                stringBuilder.append("\n").append(a);
                count++;
            }
        }
        return stringBuilder.toString();
    }
}
