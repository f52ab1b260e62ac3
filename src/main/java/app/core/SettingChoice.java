/*
 * One choice of a settings list: the id stored in the preferences and the label shown for it, as
 * in Presets.items (the analogue gauge styles, id "ring" with label "Bold Ring" and so on).
 */
package app.core;

public final class SettingChoice {
    public final Object id;
    public final Object label;

    public SettingChoice(Object id, Object label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public String toString() {
        return String.valueOf(label);
    }
}
