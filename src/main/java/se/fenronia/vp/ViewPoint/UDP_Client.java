/*
 * Sends command and firmware packets by UDP to MainActivity.myGateWay. sendCommand and SendData
 * fill the shared message buffer with a header, packet number and payload. SendPacket then starts
 * an AsyncTask that sends the first len bytes from a new socket bound through
 * MainActivity.network. sendCommand polls MainActivity.eth.ans for an answer carrying the current
 * packetNumber. sendSafeCommand retries it up to three times before throwing EthException.
 * SendFile streams a file in DATA_SIZE chunks through SendData, which spins until sendPacketIsDone
 * is set.
 */
package se.fenronia.vp.ViewPoint;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public class UDP_Client
{
    /**
     * A data packet has 26 header bytes plus 774 payload bytes, which is exactly PACKET_SIZE
     * (800); commands send only the first COMMAND_SIZE bytes.
     */
    public static final int PACKET_SIZE = 800;
    public static final int COMMAND_SIZE = 200;
    public static final int DATA_SIZE = 774;

    /**
     * Shared by every sender; the background task reads it when it runs, so refilling it before
     * then changes what is sent.
     */
    public byte[] message = new byte[PACKET_SIZE];
    /**
     * Static, so it is shared by all instances; it is written big-endian at bytes 12-13, and as a
     * char it wraps from 65535 to 0.
     */
    static char packetNumber = 1;

    private AsyncTask<Void, Void, Void> async_client;
    /**
     * volatile so SendData's loop sees the worker thread's write; onPreExecute clears it inside
     * executeOnExecutor, before SendData starts waiting.
     */
    volatile boolean sendPacketIsDone = false;

    int instance = 0;
    public synchronized void SendPacket(final int len)
    {
        async_client = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                sendPacketIsDone = false;
                super.onPreExecute();
                instance++;
            }

            @Override
            protected Void doInBackground(Void... params) {

                DatagramSocket ds = null;
                try
                {
                    //init socket
                    ds = new DatagramSocket();
                    DatagramPacket dp;

                    // The packet wraps message directly, with no copy, sending bytes 0..len-1.
                    dp = new DatagramPacket(message, len, MainActivity.myGateWay, NewUDPClient.DESTINATION_PORT);
                    Log.d("commandLearning", "port = " +String.valueOf(NewUDPClient.DESTINATION_PORT)+", ip = "+MainActivity.myGateWay.toString() );
                    ds.setBroadcast(true); //for sending broadcast
                    MainActivity.network.bindSocket(ds);
                    // sending dp
                    ds.send(dp);
                }

                catch (Exception e)
                {
                    // Failures are only printed; the finally block still sets sendPacketIsDone, so
                    // waiters are released.
                    e.printStackTrace();
                }
                finally
                {
                    if (ds != null)
                    {
                        ds.close();
                    }
                    sendPacketIsDone = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        };

        async_client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns 0 once the current answer carries this packetNumber, or 600 on timeout. Each data
     * int is written big-endian from byte 22, e.g. 0x01020304 becomes 01 02 03 04 at bytes 22-25.
     * Only 200 bytes go out, so at most 44 ints fit.
     */
    int sendCommand(int timeout, int cmd, int par0, int[] data)
    {


        message[0] = (byte)0x55;
        message[1] = (byte)0x55;
        message[2] = (byte)0x55;
        message[3] = (byte)0x01;

        message[4] = 0x00; //source MAC
        message[5] = 0x00;
        message[6] = 0x00;
        message[7] = (byte)0x01;
        message[8] = 0x00; //source IP
        message[9] = 0x00;
        message[10] = 0x00;
        message[11] = (byte)0x01;
        message[12] = (byte)((packetNumber>>8)&0xff);
        message[13] = (byte)(packetNumber&0xff);

        message[14] = (byte)0x80;
        message[15] = (byte)0x01;
        // Only the low 16 bits of cmd and par0 are sent, high byte first.
        message[16] = (byte)((cmd>>8)&0xff);
        message[17] = (byte)(cmd&0xff);
        message[18] = (byte)((par0>>8)&0xff);
        message[19] = (byte)(par0&0xff);

        int tmp;

        for(int i = 22, k = 0; k<data.length; k++){
            tmp = data[k];
            message[i++] = (byte)(((tmp>>24)&0xff));
            message[i++] = (byte)(((tmp>>16)&0xff));
            message[i++] = (byte)(((tmp>>8)&0xff));
            message[i++] = (byte)((tmp&0xff));
        }

        if(cmd == 0x5e) //get wheel name command
        {
            Log.d("wheel name","sending: "+Arrays.toString(message));
        }
        SendPacket(COMMAND_SIZE);

        int count = 0;
        // skip answers until the one for this packet number arrives
        while(true)
        {
            // The timeout counts 1 ms sleeps, only while the queue is empty. With timeout 0 it
            // returns 600 after the first sleep.
            while(MainActivity.eth.ans.empty())
            {
                SystemClock.sleep(1);
                if(count++ == timeout) return 600; //timeout
            }

            // Answers with other numbers are dropped with next_packet; the matching one stays in
            // the queue for the caller.
            if(MainActivity.eth.ans.cpacket().pk_num == packetNumber) return 0;
            else
            {
                MainActivity.eth.ans.next_packet();
            }
        }
    }

    public class EthException extends Exception
    {
        public int cmd;
        public int err_code;
        int par0;

        EthException(int cmd_, int par0_, int err)
        {
            cmd = cmd_;
            par0 = par0_;
            err_code = err;
        }
    }

    /**
     * Makes up to three attempts with 10 ms pauses, reusing the same packetNumber for each retry.
     * The number advances on success and on final failure alike. The exception's par0 holds
     * data[0], or 0 when no data is given, not the par0 argument.
     */
    public synchronized void sendSafeCommand(int timeout, int cmd, int par0, int... data) throws EthException
    {
        int error;

        error = sendCommand(timeout, cmd, par0, data);
        if( error != 0 )
        {

            SystemClock.sleep(10);  //ms
            error = sendCommand(timeout, cmd, par0, data);
            if( error != 0 )
            {
                SystemClock.sleep(10);
                error = sendCommand(timeout, cmd, par0, data);

                if( error != 0 )
                {
                    Log.d("sendSafeCommand()", "Error: command = " + cmd+"; error = "+error );
                    //собираем данные об ошибке


                    packetNumber++;

                    int z = data.length>0?data[0]:0;
                    EthException eth = new EthException(cmd, z, error);
                    throw eth;
                }
            }

            //success
        }

        packetNumber++;
        SystemClock.sleep(1);
    }

    /**
     * Header as in sendCommand, but bytes 14-15 hold the chunk number, with the top bit marking
     * the last chunk (chunk 3, last, gives 0x8003). Bytes 22-25 give the payload length. The full
     * 800 bytes are always sent, so bytes past the length may hold data from an earlier chunk.
     * Always returns 0.
     */
    private int SendData(int cmd, int par0, byte[] data, int num_first, int num_bytes, boolean is_last_pack, int pack_num)
    {
        message[0] = (byte)0x55;
        message[1] = (byte)0x55;
        message[2] = (byte)0x55;
        message[3] = (byte)0x01;

        message[4] = 0x00; //source MAC
        message[5] = 0x00;
        message[6] = 0x00;
        message[7] = (byte)0x01;

        message[8] = 0x00;
        message[9] = 0x00;
        message[10] = 0x00;
        message[11] = (byte)0x01;

        message[12] = (byte)((packetNumber>>8)&0xff);
        message[13] = (byte)(packetNumber&0xff);

        if(is_last_pack) pack_num |= 0x8000;
        message[14] = (byte)((pack_num>>8)&0xff);
        message[15] = (byte)(pack_num&0xff);
        message[16] = (byte)((cmd>>8)&0xff);
        message[17] = (byte)(cmd&0xff);
        message[18] = (byte)((par0>>8)&0xff);
        message[19] = (byte)(par0&0xff);

        message[22] = (byte)((num_bytes>>24)&0xff); //отдельно посылается размер данных в пакете
        message[23] = (byte)((num_bytes>>16)&0xff);
        message[24] = (byte)((num_bytes>>8)&0xff);
        message[25] = (byte)((num_bytes)&0xff);

        for(int i = 26, k = num_first ; k<num_first+num_bytes; k++)
        {
            message[i++] = data[k];
        }

        SendPacket(PACKET_SIZE);

        // Spins, logging on each pass, until the worker's finally block sets the flag.
        while(!sendPacketIsDone)
        {
            Log.d("SendFile()", "wait for send packet");
        }

        return 0;
    }


    /**
     * par0 is 1 for .elf, 2 for .bin, otherwise 0. Returns 0, or -1 if the file will not open, -8
     * on a read error, -9 on a zero-byte read, or -10 if closing fails; a close error overwrites
     * any earlier code. A 2000-byte file goes as 774, 774 and 452 bytes, the last flagged 0x8003.
     * An empty file returns -9.
     */
    public int SendFile(String nameFile)
    {
        int result = 0;
        byte[] data_buf = new byte[DATA_SIZE];
        int file_type = 0;

        if(nameFile.contains(".elf")) file_type = 1;
        else if(nameFile.contains(".bin")) file_type = 2;

        RandomAccessFile data_file = null;
        long file_size = 0;
        long bytesRead = 0;
        int bytesToRead = 0;
        try {
            data_file = new RandomAccessFile(nameFile, "r");
            file_size = data_file.length();
        } catch (IOException e) {
            result = -1; //не удалось открыть файл
            Log.d("SendFile()", "open file exception");
            e.printStackTrace();
            return result;
        };

        boolean is_last_pack = false;
        int pack_num = 0;
        while(true) {
            pack_num++;
            try {
                bytesToRead = data_file.read(data_buf, 0, DATA_SIZE); //читаем очередную порцию данных из файла
                bytesRead = data_file.getFilePointer();
            } catch (IOException e) {
                result = -8;
                Log.d("SendFile()", "read file exception");
                e.printStackTrace();
                break;
            } catch (NullPointerException n) {
                Log.d("SendFile()", "null");
            } catch (IndexOutOfBoundsException o) {
                Log.d("SendFile()", "out");
            }

            if(bytesToRead <= 0){
                result = -9; //прочитано 0 байт
                break;
            }

            // A short read or reaching the file length marks the last chunk, so a 1548-byte file
            // ends on its second full chunk without an empty third read.
            if((bytesToRead < DATA_SIZE) || (file_size == bytesRead)){
                is_last_pack = true;
            };

            //формируем пакет с данными из посылаемого фрагмента прошивки
            SendData(0x27 /*"operator 'bootloader'"*/, file_type, data_buf, 0, bytesToRead, is_last_pack, pack_num);
            // Each chunk gets a new packetNumber and no answer is awaited; the 100 ms pause is the
            // only pacing between chunks.
            packetNumber++;

            SystemClock.sleep(100);

            if(is_last_pack) break;
        }

        try{
            data_file.close();
        }catch (IOException e){
            result = -10;
            Log.d("closeDataFiles()", "data file closing exception");
            e.printStackTrace();
        }

        return result;
    }
}
