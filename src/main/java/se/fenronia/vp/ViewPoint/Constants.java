/*
 * Shared constants: acquisition state codes, trigger-mode codes, the zoom limit, metre/inch/foot
 * conversion factors, and the speed of light in metres per second.
 */
package se.fenronia.vp.ViewPoint;

public interface Constants {

    int STATE_STOPPED   = 1;
    int STATE_RUNNING   = 4;
    int STATE_RESTORING = 3;

    short TRIG_MANUAL     = 77;  //M
    short TRIG_TIME       = 84;  //T
    short TRIG_WHEEL      = 87;  //W
    short TRIG_EXTERNAL   = 69;  //E

    int MAX_ZOOM       =       4;
    /**
     * Equals 1 / `IN_2_M`; likewise `M_2_FT` equals 1 / `FT_2_M`.
     */
    double M_2_IN        = 39.37007874;
    double IN_2_M        =  0.0254;
    double M_2_FT        = 3.280839895;
    double FT_2_M        =  0.3048;
    double SPEED_OF_LIGHT = 2.99792458e8;
}
