/*
 * An AdvanceTask for a thread of its own: the same kinds, run the same way, under the name the
 * engine-sound start uses (new Thread(new BackgroundTask(7, simulator), "EngineSound")).
 */
package app.worker;

public final class BackgroundTask implements Runnable {
    public final AdvanceTask task;

    public BackgroundTask(int kind, Object target) {
        this.task = new AdvanceTask(kind, target);
    }

    @Override
    public void run() {
        task.run();
    }
}
