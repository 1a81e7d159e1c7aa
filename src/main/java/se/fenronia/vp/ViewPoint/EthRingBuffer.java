package se.fenronia.vp.ViewPoint;

/**
 * A fixed ring of 100 preallocated packets, with rbp1 for reading and rbp2 for writing. Equal
 * indexes mean empty, so at most 99 packets are unread. A full ring drops the oldest packet and
 * counts it in pkrb_over.
 */
public class EthRingBuffer {

    public static final short PKRB_SIZE  = 100;
    public static final short MAX_PARS_NUM    = 80;

    public RPacket pkrb[] = new RPacket[PKRB_SIZE];

    short pkrb_over;
    short rbp1, rbp2;
    short rd_slot = -1;      // slot last returned by cpacket, -1 if none
    boolean rd_dropped = false; // rd_slot was popped by an overflow before next_packet

    EthRingBuffer() {
        for(int i=0; i<PKRB_SIZE; i++) {
            pkrb[i] = new RPacket();
        }
        pkrb_over = 0;
        rbp1 = rbp2 = 0;
    }

    public class RPacket {
        public byte cm_pars[] = new byte[MAX_PARS_NUM];
        short ch_num = 0;
        char  pk_num = 0;
        RPacket() {
            for(int i=0; i<MAX_PARS_NUM; i++) {
                cm_pars[i] = 0;
            }
        }
    } // RPacket



    // Add a new packet to buffer
    synchronized int addPacket(short channel_num, char packet_num, byte pars[]) {

        RPacket p = pkrb[rbp2];
        p.ch_num = channel_num;
        p.pk_num = packet_num;
        // When -1 is returned, rbp2 is not advanced, but the slot's ch_num and pk_num are already
        // overwritten. Shorter pars leave the slot's later bytes as they were.
        if(pars.length>MAX_PARS_NUM) return -1;
        for(int i=0; i<pars.length; i++) {
            p.cm_pars[i] = pars[i];
        }
        if(++rbp2>=PKRB_SIZE) rbp2 = 0;

        // Handle overflow
        if(rbp2==rbp1) {
            if(rbp1==rd_slot) {
                rd_dropped = true;
                rd_slot = -1;
            }
            if((++rbp1)>=PKRB_SIZE) rbp1 = 0;
            pkrb_over++;
        }

        return 0;

    } // addPacket

    // ------------------------------------------------------------------------

    // Check if buffer is empty
    synchronized boolean empty() {
        return (rbp1==rbp2);
    }

    // Go to next packet (pop current packet)
    synchronized void next_packet() {
        if(rd_dropped) {
            rd_dropped = false;
            return;
        }
        rd_slot = -1;
        if(rbp1!=rbp2) rbp1++;
        if(rbp1>=PKRB_SIZE) rbp1 = 0;
    }

    // Read (but do not pop) current packet
    public synchronized RPacket cpacket() {
        // Returns a copy of the slot. On an empty buffer this is a copy of the slot the next
        // addPacket writes.
        RPacket src = pkrb[rbp1];
        RPacket p = new RPacket();
        p.ch_num = src.ch_num;
        p.pk_num = src.pk_num;
        System.arraycopy(src.cm_pars, 0, p.cm_pars, 0, MAX_PARS_NUM);
        rd_slot = rbp1;
        return p;
    }

}
