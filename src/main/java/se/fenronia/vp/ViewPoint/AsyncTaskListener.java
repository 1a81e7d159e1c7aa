package se.fenronia.vp.ViewPoint;

/**
 * Callback for results: implementers get a result string or a screenshot request.
 */
public interface AsyncTaskListener {

    /*     gives control to a class implementing the interface to perform an action after certain conditions are met */
    void updateResult(String string);

    /*    gives control to a class implementing the interface to perform an action after certain conditions are met */
    void takeProjectScreenShot();

}
