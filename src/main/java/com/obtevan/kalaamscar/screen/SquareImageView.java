/*
 * An ImageView that always measures itself as a square, with a side no larger than its measured
 * height or 36% of the width spec size.
 */
package com.obtevan.kalaamscar.screen;

import intrinsics.NullChecks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public final class SquareImageView extends ImageView {
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        NullChecks.checkParameter(context, "context");
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int side;
        if (width > 0) {
            // With a width of 1000 and a measured height of 500, the side is min(500, 360) = 360.
            // A width spec size of 0 falls back to the height.
            side = Math.min(this.getMeasuredHeight(), (int)(width * 0.36F));
        } else {
            side = this.getMeasuredHeight();
        }

        this.setMeasuredDimension(side, side);
    }
}
