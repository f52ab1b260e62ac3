/*
 * Something that reports messages to the user through an ActionTask while it is enabled.
 * DispatchTask kind 16 delivers one message on the main thread: it is dropped once the announcer
 * has been disabled in the meantime. The mirror stream is one (through MirrorController): enabled
 * follows its running flag, and its sink is the output.
 */
package app.car.ui;

public abstract class TextAnnouncer {
    public volatile boolean enabled;
    public final ActionTask output;

    protected TextAnnouncer(ActionTask output) {
        this.output = output;
    }
}
