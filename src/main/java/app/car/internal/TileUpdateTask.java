/*
 * Runs one of two jobs chosen by mode. Mode 1 fetches a browse listing through the screen
 * service's client, parses it as a JSON array and posts a mode 2 task to the activity's UI thread.
 * Mode 2 rebuilds a row of tiles from that array and hides parts of the screen when no tile was
 * added. Any throwable, checked ones included, leaves run unchanged.
 */
package app.car.internal;

import android.app.Activity;
import android.content.ContextWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obtevan.kalaamscar.R;
import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;

import org.json.JSONArray;
import org.json.JSONObject;

import app.match.StringUtils;
import app.match.TextUtil;
import runtime.NullChecks;

public final class TileUpdateTask implements Runnable {
    /**
     * Selects the branch in run; the types of context, payload and extra change with it, as the
     * casts in run show.
     */
    public final int mode;
    public final Object context;
    public final int position;
    public final Object payload;
    public final Object extra;

    /**
     * For mode 1 the payload is the activity and extra the tile row; for mode 2 the payload is the
     * tile row and extra the parsed array (or null). The mode number comes last.
     */
    public TileUpdateTask(ContextWrapper activity, KeyEvent.Callback payload, Object extra, int position, int mode) {
        this.mode = mode;
        this.context = activity;
        this.payload = payload;
        this.extra = extra;
        this.position = position;
    }

    @Override
    public final void run() {
        try {
            switch (this.mode) {
                case 1: {
                    final ScreenService service = (ScreenService) this.context;
                    final CarActivity activity = (CarActivity) this.payload;
                    JSONArray browseResponse = null;
                    try {
                        // This request blocks for up to the 5000 timeout, so this branch belongs
                        // on a worker thread.
                        final String body = service.getPhoneLink().request("GET", "/browse?parent=youtube", null, 5000);
                        browseResponse = new JSONArray(body);
                    } catch (Exception e) {
                        // a failed request leaves the tile list empty
                    }
                    // View work moves to the UI thread; the same row and position, plus the array
                    // (null after a failed request), go to the mode 2 task.
                    activity.runOnUiThread(new TileUpdateTask((Activity) activity, (LinearLayout) this.extra, browseResponse, this.position, 2));
                    return;
                }
                default: {
                    final CarActivity activity = (CarActivity) this.context;
                    // If the panel was hidden while the request ran, the row is left untouched.
                    if (activity.tilesPanel.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    final LinearLayout row = (LinearLayout) this.payload;
                    // Old tiles are cleared first so repeated runs do not stack duplicate tiles.
                    row.removeAllViews();
                    final JSONArray items = (JSONArray) this.extra;
                    int added = 0;
                    if (items != null) {
                        final int length = items.length();
                        for (int i = 0; i < length; ++i) {
                            final JSONObject item = items.getJSONObject(i);
                            final String itemId = item.optString("id");
                            NullChecks.checkNotNull(itemId);
                            // Only ids with the yt| prefix become tiles; all others are skipped
                            // and not counted.
                            if (StringUtils.startsWith(itemId, "yt|")) {
                                // The video id is the part between the prefix and the next '|':
                                // for "yt|abc|x" this gives "abc", so url becomes "youtu.be/abc".
                                final String videoId = TextUtil.substringBefore(TextUtil.substringAfter(itemId, "yt|"), '|');
                                String url = "youtu.be/" + videoId;
                                String title = item.optString("title");
                                NullChecks.checkNotNull(title);
                                // A blank title or the bare word YouTube counts as no title.
                                if (StringUtils.isBlank(title) || title.equals("YouTube")) {
                                    title = null;
                                }
                                final String display = (title != null) ? title : url;
                                // without a usable title the link is shown as the title and no subtitle is set
                                if (title == null) {
                                    url = "";
                                }
                                final View tile = activity.createListEntry(display, url, itemId);
                                row.addView(tile);
                                ++added;
                            }
                        }
                    }
                    // With no tiles, position 0 hides the whole panel and shows a
                    // long toast; any other position hides only the channel and library tiles.
                    if (added == 0) {
                        if (this.position == 0) {
                            activity.tilesPanel.setVisibility(View.GONE);
                            Toast.makeText(activity, R.string.no_throwback_today, Toast.LENGTH_LONG).show();
                        } else {
                            activity.findViewById(R.id.tile_channels).setVisibility(View.GONE);
                            activity.findViewById(R.id.tile_library).setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw only satisfies the compiler's flow
            // analysis.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
