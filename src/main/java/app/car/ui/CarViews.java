/*
 * Looks up the car screen's media views once from a root view and keeps them as final fields, so
 * callers reach the tile, texts, seek bar and transport buttons without repeated findViewById
 * calls. The ids array is positional: the constructor maps each index to one view and casts it to
 * the widget type expected there.
 */
package app.car.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

public final class CarViews {
    public final TextView artistView;
    public final ImageButton nextButton;
    public final ImageButton playButton;
    public final ImageButton prevButton;
    public final TextView progressText;
    public final ImageButton repeatButton;
    public final SeekBar seekBar;
    public final ImageButton shuffleButton;
    public final ImageButton stopButton;
    public final ImageView.ScaleType tileScale;
    public final ImageView tileView;
    public final View root;
    public final TextView timeText;
    public final TextView titleView;

    /**
     * ids must hold at least 12 entries in this order: tile, title, artist, seek bar, progress
     * text and time text, then the previous, next, play, stop, repeat and shuffle buttons. A view
     * that is not found fails the not-null check with a NullPointerException. A view of the wrong
     * widget type fails the cast with a ClassCastException, and a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public CarViews(View root, int[] ids) {
        Intrinsics.checkNotNullParameter(root, "root");
        this.root = root;
        View tile = root.findViewById(ids[0]);
        Intrinsics.checkNotNullExpressionValue(tile, "findViewById(...)");
        ImageView imageView = (ImageView) tile;
        this.tileView = imageView;
        // Records the scale type the tile had when it was bound here, so that value stays
        // available after later code changes the tile.
        ImageView.ScaleType scaleType = imageView.getScaleType();
        Intrinsics.checkNotNullExpressionValue(scaleType, "getScaleType(...)");
        this.tileScale = scaleType;
        View title = root.findViewById(ids[1]);
        Intrinsics.checkNotNullExpressionValue(title, "findViewById(...)");
        this.titleView = (TextView) title;
        View artist = root.findViewById(ids[2]);
        Intrinsics.checkNotNullExpressionValue(artist, "findViewById(...)");
        this.artistView = (TextView) artist;
        View seek = root.findViewById(ids[3]);
        Intrinsics.checkNotNullExpressionValue(seek, "findViewById(...)");
        this.seekBar = (SeekBar) seek;
        View progress = root.findViewById(ids[4]);
        Intrinsics.checkNotNullExpressionValue(progress, "findViewById(...)");
        this.progressText = (TextView) progress;
        View time = root.findViewById(ids[5]);
        Intrinsics.checkNotNullExpressionValue(time, "findViewById(...)");
        this.timeText = (TextView) time;
        View prev = root.findViewById(ids[6]);
        Intrinsics.checkNotNullExpressionValue(prev, "findViewById(...)");
        this.prevButton = (ImageButton) prev;
        View next = root.findViewById(ids[7]);
        Intrinsics.checkNotNullExpressionValue(next, "findViewById(...)");
        this.nextButton = (ImageButton) next;
        View play = root.findViewById(ids[8]);
        Intrinsics.checkNotNullExpressionValue(play, "findViewById(...)");
        this.playButton = (ImageButton) play;
        View stop = root.findViewById(ids[9]);
        Intrinsics.checkNotNullExpressionValue(stop, "findViewById(...)");
        this.stopButton = (ImageButton) stop;
        View repeat = root.findViewById(ids[10]);
        Intrinsics.checkNotNullExpressionValue(repeat, "findViewById(...)");
        this.repeatButton = (ImageButton) repeat;
        View shuffle = root.findViewById(ids[11]);
        Intrinsics.checkNotNullExpressionValue(shuffle, "findViewById(...)");
        this.shuffleButton = (ImageButton) shuffle;
    }
}
