/*
 * Declares open and close callbacks and a shared NONE handler of kind 2.
 */
package app.worker;

import lambdas.CaseHandler;

public interface Listener {
    void onClose();

    void onOpen();

    public static final CaseHandler NONE = new CaseHandler(2);
}
