/*
 * Handles long presses on the car screen in one of three modes chosen at construction. Mode 0
 * opens a checklist for picking which OBD tiles are shown, mode 1 opens an opacity slider, and any
 * other value opens StartActivity with show set. Every branch returns true, which consumes the
 * long press so no click follows it. The tile and opacity dialogs hand the link preferences to
 * their listeners.
 */
package app.car.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;
import com.obtevan.kalaamscar.screen.StartActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ranges.IndexIterator;
import ranges.IndexRange;
import util.IoUtils;
import util.ListUtils;

public final class DebugLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final CarActivity activity;
    public DebugLongClickListener(CarActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        CarActivity carActivity = this.activity;
        switch (this.mode) {
            case 0: {
                ScreenService service = carActivity.service;
                JSONObject obd = null;
                // The available tiles come from the service's last navigation state under
                // obd.tiles; a missing service, state or array leads to the toast.
                JSONObject navState = service != null ? service.navState : null;
                if (navState != null) {
                    obd = navState.optJSONObject("obd");
                }
                JSONArray tiles = obd != null ? obd.optJSONArray("tiles") : null;
                if (tiles == null || tiles.length() == 0) {
                    Toast.makeText(carActivity, 2131230793, Toast.LENGTH_LONG).show();
                } else {
                    // all holds every available tile object in array order. getJSONObject throws
                    // for a non-object entry, and rethrow passes that exception on unchanged.
                    IndexRange range = IoUtils.range(0, tiles.length());
                    ArrayList all = new ArrayList(ListUtils.copyOf(range));
                    IndexIterator indexIt = (IndexIterator) range.iterator();
                    try {
                        while (indexIt.hasNext) {
                            all.add(tiles.getJSONObject(indexIt.nextInt()));
                        }
                    } catch (JSONException e) {
                        throw rethrow(e);
                    }
                    SharedPreferences saved = carActivity.getSharedPreferences("link", 0);
                    ScreenService serviceNow = carActivity.service;
                    // chosen starts as the ids of the tiles that buildTiles currently displays.
                    Iterable shown = carActivity.buildTiles(serviceNow != null ? serviceNow.navState : null);
                    ArrayList shownIds = new ArrayList(ListUtils.copyOf(shown));
                    Iterator shownIt = shown.iterator();
                    while (shownIt.hasNext()) {
                        JSONObject tile = (JSONObject) shownIt.next();
                        shownIds.add(tile.optString("id"));
                    }
                    ArrayList chosen = new ArrayList(shownIds);
                    boolean[] checked = new boolean[all.size()];
                    // checked is aligned with all by index, so position z in the dialog is ticked
                    // when that tile's id is already in chosen.
                    for (int index = 0; index < checked.length; index++) {
                        checked[index] = chosen.contains(((JSONObject) all.get(index)).optString("id"));
                    }
                    ArrayList labels = new ArrayList(ListUtils.copyOf(all));
                    Iterator allIt = all.iterator();
                    while (allIt.hasNext()) {
                        JSONObject tile = (JSONObject) allIt.next();
                        labels.add(tile.optString("name"));
                    }
                    // ChoiceListener and the OK listener hold the same chosen list instance, so
                    // any change made through the checklist is what OK receives.
                    new AlertDialog.Builder(carActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(2131230794).setMultiChoiceItems((CharSequence[]) labels.toArray(new String[0]), checked, new ChoiceListener(all, chosen, checked)).setPositiveButton(android.R.string.ok, new DialogClickListener(saved, chosen, carActivity, 0)).setNegativeButton(android.R.string.cancel, null).create().show();
                }
                return true;
            }
            case 1:
                SharedPreferences saved = carActivity.getSharedPreferences("link", 0);
                float density = carActivity.getResources().getDisplayMetrics().density;
                TextView label = new TextView(carActivity);
                label.setTextColor(-1);
                label.setTextSize(18.0f);
                Object[] formatArgs = new Object[1];
                // The stored opacity defaults to 50 and is shown in the label without clamping.
                formatArgs[0] = saved.getInt("infoOpacity", 50);
                label.setText(carActivity.getString(2131230780, formatArgs));
                SeekBar seek = new SeekBar(carActivity);
                seek.setMax(8);
                // opacity 20..100 % in steps of 10
                seek.setProgress((IoUtils.clamp(saved.getInt("infoOpacity", 50), 20, 100) - 20) / 10);
                seek.setOnSeekBarChangeListener(new OpacitySeekListener(saved, label, carActivity));
                LinearLayout col = new LinearLayout(carActivity);
                // Vertical, which stacks the label above the slider.
                col.setOrientation(LinearLayout.VERTICAL);
                int pad = (int) (24 * density);
                col.setPadding(pad, (int) (20 * density), pad, (int) (8 * density));
                col.addView(label);
                // -1 is MATCH_PARENT, so the slider spans the column at 48 dp high.
                col.addView(seek, new LinearLayout.LayoutParams(-1, (int) (48 * density)));
                new AlertDialog.Builder(carActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setView(col).setPositiveButton(android.R.string.ok, null).show();
                return true;
            default:
                carActivity.startActivity(new Intent(carActivity, StartActivity.class).putExtra("show", true));
                return true;
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged. The RuntimeException return type only lets callers write throw rethrow(e) to
        // satisfy flow analysis.
        throw (T) thrown;
    }
}
