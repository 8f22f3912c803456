package cat.rokubun.core.data.gnss.computation;

public class Constants {
    /**
     * The satellite timestamp measurement does not contain any flag.
     */
    public static final int MEAS_FLAGS_NONE         = 0;
    /**
     * Flag values are distinct powers of two so they can be ORed into one byte; a new flag must
     * take the next free bit, and values past 128 no longer fit in the byte that getFlags builds.
     */
    public static final int MEAS_FLAGS_CODE_OUTLIER = 1;    //Pseudorange
    public static final int MEAS_FLAGS_PHASE_OUTLIER= 2;
    public static final int MEAS_FLAGS_CYCLE_SLIP   = 4;
    public static final int MEAS_FLAGS_TIME_GAP     = 8;
    public static final int MEAS_FLAGS_PHASE_IN_CYCLES  = 16;   //Raw phase measurement in cycles
    public static final int MEAS_FLAGS_BUFFERED     = 32;
}
