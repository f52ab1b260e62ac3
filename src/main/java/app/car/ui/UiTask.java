/*
 * Small callbacks for the car screen, with kind choosing the work: kind 0 picks the photo for a
 * slide index, kind 2 stores a chosen clock design and refreshes its controls, kind 1 attaches a
 * full-size frame below an anchor's top margin, and other kinds clear an overlay image view. host,
 * child and reference hold different objects for each constructor, so each method casts them to
 * the types its own constructor stored.
 */
package app.car.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.WebPhotos;

import com.obtevan.myandroidauto.ClockView;
import gallery.PhotoSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;

public final class UiTask extends Lambda implements Function2, Function0, Function1 {

    public final int kind;
    public final Object host;
    public final Object child;
    public final Object reference;

    public UiTask(PhotoSet photoSet, List fallback, CarActivity activity) { super(2); this.kind = 0; this.host = photoSet; this.child = fallback; this.reference = activity; }

    public UiTask(SharedPreferences prefs, CarActivity activity, ClockView clockView) { super(1); this.kind = 2; this.host = prefs; this.reference = activity; this.child = clockView; }

    /**
     * invoke treats kind 1 as the frame attach and every other value as the image clear.
     */
    public UiTask(Object container, View view, Object anchor, int kind) { super(0); this.kind = kind; this.host = container; this.child = view; this.reference = anchor; }

    @Override
    public final Object invoke(Object index, Object widthArg) {
		
		int position = ((Number)index).intValue();
        int width = ((Number)widthArg).intValue();
        PhotoSet photoSet = (PhotoSet)host;
        Object groups = photoSet.groups;
        // Consecutive indices rotate through the groups, and round counts completed passes over
        // them; with 3 groups, index 7 gives group 1, round 2. floorMod and floorDiv keep negative
        // indices in range.
        int group = Math.floorMod(position, ((List)groups).size());
        List files = (List)((List)groups).get(group);
        int round = Math.floorDiv(position, ((List)groups).size());
        int size = ((List)((List)groups).get(group)).size();
        List order = CollectionsKt.toMutableList(RangesKt.until(0, size));
        long seed = photoSet.seed * 31;
        // Each group is shuffled the same way for a given round, so pages stay stable
        long mixed = size * 7919L + (Math.floorDiv(round, size) * 1000003L + seed) + group;
        Collections.shuffle(order, new Random(mixed));
        // The shuffle changes only when round crosses a multiple of size, and pick walks through that
        // fixed order, so each file in the group is shown once before any repeats; with size 5,
        // rounds 0 to 4 share one order and round 5 starts a new one.
        int pick = Math.floorMod(round, size);
        Bitmap bitmap = WebPhotos.INSTANCE.image((String)files.get(((Number)((ArrayList)order).get(pick)).intValue()), width);
        // When the chosen file gives no bitmap, the fallback list is indexed by the raw index
        // modulo its length; an empty fallback list yields null.
        if (bitmap == null) {
            List fallback = (List)child;
            if (!((Collection)fallback).isEmpty()) {
                return CarActivity.loadFallbackBitmap((CarActivity)reference, (String)((List)fallback).get(Math.floorMod(position, ((List)fallback).size())), width);
            }

            return null;
        }

        return bitmap;
    }

    @Override
    public final Object invoke(Object index) {

    CarActivity activity = (CarActivity)reference;
    SharedPreferences prefs = (SharedPreferences)host;
    ClockView clock = (ClockView)child;
    int design = ((Number)index).intValue();
    // The design index is saved before the label is updated, and DESIGN_NAMES.get(design) expects design to
    // be a valid design index.
    prefs.edit().putInt("clockDesign", design).apply();
    ((TextView)activity.findViewById(2131034170)).setText("◷ "+ ClockView.DESIGN_NAMES.get(design));
    for (int resId : new int[]{2131034175,2131034174}) {
        View control = activity.findViewById(resId);
        // Both controls are shown again every time a design is picked.
        control.setVisibility(View.VISIBLE);
    }

    // While the clock is not playing, picking a design counts as activity: the idle start time is
    // reset and the idle timer is restarted.
    if (!clock.getPlaying()) {
        activity.idleSince = SystemClock.elapsedRealtime();
        activity.restartIdleTimer();
    }

    return Unit.INSTANCE;
    }

@Override
public final Object invoke() { switch(kind){case 1: {
        // -1 is MATCH_PARENT in both directions; only the top margin is copied from the anchor,
        // and it is 0 when the anchor is null or has no margin params.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        View anchor = (View)reference;
        ViewGroup.LayoutParams layoutParams = anchor != null ? anchor.getLayoutParams() : null;
        ViewGroup.MarginLayoutParams margins = layoutParams instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams)layoutParams : null;
        params.topMargin = margins != null ? margins.topMargin : 0;
		((FrameLayout)host).addView((FrameLayout)child, 1, params);
        return Unit.INSTANCE;
    }default: {

		
		OverlayController overlayController = (OverlayController)host;
    // The placeholder is hidden and the root set to opaque black only the first time, while the
    // placeholder is still visible.
    if (overlayController.placeholder.getVisibility() == View.VISIBLE) {
        overlayController.placeholder.setVisibility(View.GONE);
        overlayController.root.setBackgroundColor(-16777216);
    }

    ImageView imageView = (ImageView)child;
    Drawable drawable = imageView.getDrawable();
    BitmapDrawable bitmapDrawable = drawable instanceof BitmapDrawable ? (BitmapDrawable)drawable : null;
    Bitmap bitmap = bitmapDrawable != null ? bitmapDrawable.getBitmap() : null;

    // The drawable is detached and the view made transparent before the bitmap is recycled, so the
    // view no longer holds a recycled bitmap.
    imageView.setImageDrawable(null);
    imageView.setAlpha(0.0f);
    
    // The bitmap held in reference is never recycled here, even when the view was still showing
    // it.
    if (bitmap != null && bitmap != (Bitmap)reference) {
        bitmap.recycle();
    }

    return Unit.INSTANCE; 

	}}}
}
