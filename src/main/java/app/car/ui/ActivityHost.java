package app.car.ui;

import obd.ObdLink;

/**
 * What the OBD adapter picker's listener (DialogClickListener, action 4) needs of its host: the
 * OBD link, restarted after an adapter is picked. ObdController is the host and sets prefs to its
 * link.
 */
public abstract class ActivityHost {
    public ObdLink prefs;
}
