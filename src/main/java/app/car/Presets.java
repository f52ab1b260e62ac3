/*
 * Choice lists of the OBD dashboard, read from their one source: items are the analogue gauge
 * styles of AnalogDial.STYLES as (id, label) entries (the style picker lists the labels and stores
 * the id as dialStyle), dialPids the ids of the tiles drawn as analogue dials (the speed and rpm
 * dials of ObdParams) and defaults the tile ids shown before the user picks any.
 */
package app.car;

import com.obtevan.myandroidauto.AnalogDial;
import com.obtevan.myandroidauto.obd.ObdParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.core.SettingChoice;
import kotlin.Pair;

public final class Presets {
    public static final List<SettingChoice> items;
    public static final Set<String> dialPids;
    public static final List<String> defaults;

    static {
        List<SettingChoice> styles = new ArrayList<>();
        for (Pair<String, String> style : AnalogDial.Companion.getSTYLES()) {
            styles.add(new SettingChoice(style.getFirst(), style.getSecond()));
        }
        items = Collections.unmodifiableList(styles);
        Set<String> dials = new LinkedHashSet<>();
        dials.add(ObdParams.INSTANCE.getSPEED_DIAL().getId());
        dials.add(ObdParams.INSTANCE.getRPM_DIAL().getId());
        dialPids = Collections.unmodifiableSet(dials);
        defaults = ObdParams.INSTANCE.getDEFAULT_MONITOR();
    }

    private Presets() {
    }
}
