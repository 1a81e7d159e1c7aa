package se.fenronia.vp.ViewPoint;

// 0:EGNOS. 1:SDCM. 2:GAGAN. 3:ASECNA. 4:WAAS. 5:ASAL. 6:SACCSA. 7:SPAN. 8:MSAS. 9:BDSBAS. 10:KASS.
// 11:AUTO
enum SBAS {
    /**
     * Ordinals match the numbering above, so keep this order.
     */
    EGNOS,
    SDCM,
    GAGAN,
    ASECNA,
    WAAS,
    ASAL,
    SACCSA,
    SPAN,
    MSAS,
    BDSBAS,
    KASS,
    AUTO
}
