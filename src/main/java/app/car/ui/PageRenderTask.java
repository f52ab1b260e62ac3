/*
 * Defers the render of one page: it captures everything CarActivity.renderSlideCell needs and, when
 * run, renders that page only if its layout is still in the view tree.
 */
package app.car.ui;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obtevan.kalaamscar.screen.CarActivity;

import java.util.ArrayList;

public final class PageRenderTask implements Runnable {
    public final FrameLayout page;
    public final int pageIndex;

    public final CarActivity activity;

    public final ArrayList notes;

    public final ViewGroup root;

    public final ArrayList images;

    public final Bitmap[] thumbs;

    /**
     * The argument order differs from the field order: the page index comes first and the root
     * view second.
     */
    public PageRenderTask(int pageIndex, ViewGroup root, FrameLayout page, CarActivity activity, ArrayList notes, ArrayList images, Bitmap[] thumbs) {
        this.page = page;
        this.pageIndex = pageIndex;
        this.activity = activity;
        this.notes = notes;
        this.root = root;
        this.images = images;
        this.thumbs = thumbs;
    }

    @Override
    public final void run() {
        FrameLayout page = this.page;
        int index = this.pageIndex;
        CarActivity carActivity = this.activity;
        ArrayList notes = this.notes;
        ViewGroup root = this.root;
        ArrayList images = this.images;
        Bitmap[] thumbs = this.thumbs;
        // only render while the page is still attached
        if (page.getParent() != null) {
            CarActivity.renderSlideCell(index, root, page, carActivity, notes, images, thumbs);
        }
    }
}
