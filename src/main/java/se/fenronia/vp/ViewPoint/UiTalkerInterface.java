package se.fenronia.vp.ViewPoint;

/**
 * Methods a UI component exposes so other classes can drive the filters and the progress alert.
 */
public interface UiTalkerInterface {

    /**
     * This enables and disables the filter popup;
     */
    void enableFilterPop(boolean enable);

    /**
     * Sets all the appropriate listeners and such for the filters.
     */
    void setFilters();

    //progress alert for spinning wheel
    void showProgressAlert();

    void showProgressAlert(String message,boolean isUnlimited);

    void setProgressAlertMessage(String message);

    void closeProgressAlert();
}
