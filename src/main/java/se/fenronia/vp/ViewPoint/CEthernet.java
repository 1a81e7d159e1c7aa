/*
 * Building an instance allocates 300000 missed-block slots, which stay null until filled, and
 * 1000000 trace flags, which start false; Init does nothing.
 */
package se.fenronia.vp.ViewPoint;

public class CEthernet {
    CMissedBlocks[] mb_buf;
    boolean[] taken_trace;
    public EthRingBuffer ans = new EthRingBuffer();
    public static final int MAX_TRACES_NUM = 1000000;
    public static final int MBLOCKS_BUF_SIZE = 300000;
    CEthernet()
    {

        mb_buf = new CMissedBlocks[MBLOCKS_BUF_SIZE];
        taken_trace = new boolean[MAX_TRACES_NUM];
        Init();
    }
    void Init()
    {
    }
    class CMissedBlocks
    {
        int trace_num;
        int buf_ad;
        int file_ad;
        int bl_ad_from;
        int bl_ad_to;
        byte frame_num;

    }
}
