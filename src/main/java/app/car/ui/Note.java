package app.car.ui;

/**
 * The refresh callback the OBD dialogs run after a choice is saved (DialogClickListener actions 1
 * and 2). CarPaneAction is the one that callers pass (its code 2 refreshes the car screen).
 */
public interface Note {
    void refresh();
}
