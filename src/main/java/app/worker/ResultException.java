/*
 * Checked exception that carries a TaskResult alongside the wrapped cause exception.
 */
package app.worker;

import media.TaskResult;

public final class ResultException extends Exception {
    public final TaskResult result;

    public ResultException(Exception exc, TaskResult result) {
        super(exc);
        this.result = result;
    }
}
