/*
 * Arranges its non-GONE children as tiles in a grid that fills the padded area, ordered by a list
 * the caller sets. Measure and layout both pair each ordered visible tile with a cell from
 * computeTileBounds. Each tile is sized at its cell divided by a shrink factor, then on layout it
 * is scaled back down from its top-left corner, so its content is laid out as if it had the full
 * available height. A companion TileFrame, created here, shares the panel's paints, path and box;
 * it draws the outlines and is invalidated whenever the panel lays out or redraws. Touches are
 * watched so that a quick tap on a tile's empty area is posted as a task for that tile.
 */
package app.car.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.worker.DispatchTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Lays out the visible tiles in one row, or in two rows once there are three or more.
 * A tile is scaled down when its cell is shorter than the available height, and the
 * outlines are drawn by a separate frame view.
 */
public final class TileLayout extends ViewGroup {
   /**
    * Per-tile callbacks read by TileFrame: highlight yields an accent colour or null, and plain
    * yields true to skip the outline.
    */
   public Function1 highlight;
   public Function1 plain;
   public Function1 onSection;
   /**
    * Position and time of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
    */
   public float downX;
   public float downY;
   public long downTime;
   /**
    * Tile under the current gesture, or null when the touch began on a control or outside every
    * tile.
    */
   public View pressed;
   public final float density;
   /**
    * 8 dp, used both as the view padding and as the gap between cells.
    */
   public final int padding;
   public final float cornerRadius;

   // Outline stroke and the fill for the corners outside the rounded outline.
   public final Paint strokePaint = new Paint(1);
   public final RectF bounds = new RectF();
   public int cornerColour = -16777216;
   public final Path outlinePath = new Path();
   public final Paint fillPaint = new Paint(1);

   public final TileFrame frame;

   public List order = CollectionsKt.emptyList();

   /**
    * A new order moves tiles between cells, so layout is requested and the frame redrawn to keep
    * the outlines aligned.
    */
   public final void setOrder(List<? extends View> value) {
      Intrinsics.checkNotNullParameter(value, "value");
      if (Intrinsics.areEqual(this.order, value)) return;
      this.order = value;
      requestLayout();
      this.frame.invalidate();
   }

   public TileLayout(Context context) {
      super(context);
      this.density = this.getResources().getDisplayMetrics().density;
      this.padding = (int) (8.0F * this.density);
      this.cornerRadius = 16.0F * this.density;
      this.strokePaint.setStyle(Paint.Style.STROKE);
      // EVEN_ODD lets TileFrame fill only the corners between a rectangle and the rounded
      // rectangle inside it.
      this.outlinePath.setFillType(Path.FillType.EVEN_ODD);
      this.setPadding(this.padding, this.padding, this.padding, this.padding);
      // The frame is created here but not added as a child; getFrame exposes it.
      this.frame = new TileFrame(context, this);
   }

   // True when the point lands on a visible control that handles taps itself.
   public static boolean hitsInteractive(View view, float x, float y) {
      if (view.getVisibility() != View.VISIBLE) return false;
      if ((!(view instanceof Button)) && (!(view instanceof ImageButton)) && (!(view instanceof SeekBar))) {
         if (!(view instanceof CompoundButton)) {
            if (view instanceof TextView) return ((TextView) view).isClickable();
            if (view instanceof ViewGroup) {
               ViewGroup group = (ViewGroup) view;
               // Children are searched from last to first, so the one drawn on top wins. The point
               // is shifted into each child's space by that child's left and top.
               int i = group.getChildCount() - 1;
               while (-1 < i) {
                  View child = group.getChildAt(i);
                  if (child.getVisibility() == View.VISIBLE
                     && x >= (float) child.getLeft() && x < (float) child.getRight()
                     && y >= (float) child.getTop() && y < (float) child.getBottom()
                     && hitsInteractive(child, x - (float) child.getLeft(), y - (float) child.getTop())
                  ) {
                     return true;
                  }
                  i--;
               }
               return false;
            } else return false;
         }
      }
      return true;
   }

   // Cells as {left, top, width, height}, one per visible tile.
   public final List<int[]> computeTileBounds(int width, int height) {
      int count = this.getVisibleTiles().size();
      if (count == 0) {
         return CollectionsKt.emptyList();
      }
      // Three or more tiles use two rows, with the first row holding the smaller half. For
      // example, 5 tiles give rows of 2 and 3, and 3 tiles give rows of 1 and 2.
      int rows = (count >= 3) ? 2 : 1;
      int width2 = (rows == 1) ? count : count / 2;
      int contentWidth = width - this.getPaddingLeft() - this.getPaddingRight();
      int contentHeight = height - this.getPaddingTop() - this.getPaddingBottom();
      int padding = this.padding;
      // With density 2 (padding 16), a 1000×600 view gives a content area of 968×568. Each of two
      // rows is (568−16)/2 = 276 tall. A 2-tile row has cells (968−16)/2 = 476 wide, and a 3-tile
      // row has cells (968−32)/3 = 312 wide.
      int tileHeight = (contentHeight - ((rows - 1) * padding)) / rows;

      ArrayList<int[]> bounds = new ArrayList<>(count);
      for (int row = 0; row < rows; row += 1) {
         int inRow = (row == 0) ? width2 : count - width2;
         // Skips a row with no tiles, so the division below never divides by zero.
         if (inRow <= 0) continue;
         int tileWidth = (contentWidth - ((inRow - 1) * padding)) / inRow;
         for (int col = 0; col < inRow; col += 1) {
            bounds.add(new int[]{
               this.getPaddingLeft() + col * (tileWidth + padding),
               this.getPaddingTop() + row * (tileHeight + padding),
               tileWidth,
               tileHeight
            });
         }
      }
      // Cells run row by row, left to right, which matches the sorted order of getVisibleTiles
      // that measure and layout pair them with.
      return bounds;
   }

   /**
    * Prefers the parent's real height once the parent has been laid out. Before that, it falls
    * back to the larger of the given height and the screen height.
    */
   public final int resolveHeight(int height) {
      ViewParent parent = this.getParent();
      View parentView = (View) (parent instanceof View ? parent : null);
      if (parentView != null) {
         final int parentHeight = parentView.getHeight();
         Integer realHeight = (parentHeight > 0) ? parentHeight : null;
         if (realHeight != null) {
            return realHeight.intValue();
         }
      }
      return Math.max(height, this.getResources().getDisplayMetrics().heightPixels);
   }

   // Children that are not GONE, sorted by the order list.
   public final List<View> getVisibleTiles() {
      IntRange range = RangesKt.until(0, getChildCount());
      ArrayList<View> children = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
      IntIterator it = range.iterator();
      while (it.hasNext()) {
         children.add(getChildAt(it.nextInt()));
      }
      ArrayList<View> visible = new ArrayList<>();
      for (View child : children) {
         if (child.getVisibility() != View.GONE) {
            visible.add(child);
         }
      }
      // Rebuilt on every measure, layout, draw and touch-down.
      return CollectionsKt.sortedWith(visible, new OrderComparator(this));
   }

   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);
      // Tiles and cells are paired by their position in the two lists.
      List<Pair<View, int[]>> pairs = CollectionsKt.zip(this.getVisibleTiles(), computeTileBounds(width, height));

      for (Pair<View, int[]> pair : pairs) {
         final View tile = pair.getFirst();
         int[] area = pair.getSecond();
         int available = this.resolveHeight(height);
         float fit = 1.0F;
         if (available > 0) {
            // The shrink factor is the cell height over the available height, kept between 0.2 and
            // 1. A 276 px cell with 600 px available gives 0.46.
            fit = RangesKt.coerceIn((float) area[3] / available, 0.2F, 1.0F);
         }
         // 1073741824 is MeasureSpec.EXACTLY. At factor 0.46, a 476×276 cell is measured as about
         // 1034×600.
         tile.measure(MeasureSpec.makeMeasureSpec((int) (area[2] / fit), 1073741824), MeasureSpec.makeMeasureSpec((int) (area[3] / fit), 1073741824));
      }

      this.setMeasuredDimension(width, height);
   }

   @Override
   public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      List<Pair<View, int[]>> pairs = CollectionsKt.zip(this.getVisibleTiles(), computeTileBounds(right - left, bottom - top));

      for (Pair<View, int[]> pair : pairs) {
         final View tile = pair.getFirst();
         int[] area = pair.getSecond();
         int available = this.resolveHeight(bottom - top);
         float fit = 1.0F;
         if (available > 0) {
            fit = RangesKt.coerceIn((float) area[3] / available, 0.2F, 1.0F);
         }
         // The tile is placed at its unscaled size. The scale below, pivoted at the top-left,
         // shrinks it back to fill exactly its cell.
         tile.layout(area[0], area[1], area[0] + (int) (area[2] / fit), area[1] + (int) (area[3] / fit));
         tile.setPivotX(0.0F);
         tile.setPivotY(0.0F);
         tile.setScaleX(fit);
         tile.setScaleY(fit);
      }

      // Tile positions may have changed, so the outlines are redrawn.
      this.frame.invalidate();
   }

   @Override
   public final boolean dispatchTouchEvent(MotionEvent e) {
      Intrinsics.checkNotNullParameter(e, "e");
      // A short, still tap on a tile outside its own controls is turned into a tile tap.
      final int action = e.getActionMasked();
      if (action != MotionEvent.ACTION_DOWN) {
         if (action != MotionEvent.ACTION_UP) {
            if (action == MotionEvent.ACTION_CANCEL) {
               // A cancelled gesture drops the pressed tile, so no tap is posted.
               this.pressed = null;
            }
         } else {
            // A tap moves less than 12 dp on each axis and lasts under 500 ms. At density 2 the
            // slop is 24 px.
            final float slop = 12.0F * this.getResources().getDisplayMetrics().density;
            View tile = this.pressed;
            if (tile != null
               && Math.abs(e.getX() - this.downX) < slop
               && Math.abs(e.getY() - this.downY) < slop
               && e.getEventTime() - this.downTime < 500L) {
               // Posted rather than run here, so it runs after this event has finished
               // dispatching.
               this.post(new DispatchTask(this, tile, 15));
            }
            this.pressed = null;
         }
      } else {
         this.downX = e.getX();
         this.downY = e.getY();
         this.downTime = e.getEventTime();
         final Iterator<View> iterator = this.getVisibleTiles().iterator();
         View tile;
         while (true) {
            if (iterator.hasNext()) {
               final View candidate = iterator.next();
               // Uses the scaled box, because layout leaves the tile at its unscaled size.
               if (e.getX() >= (float) candidate.getLeft() && e.getX() < (float) candidate.getLeft() + (float) candidate.getWidth() * candidate.getScaleX() && e.getY() >= (float) candidate.getTop() && e.getY() < (float) candidate.getTop() + (float) candidate.getHeight() * candidate.getScaleY()) {
                  tile = candidate;
                  break;
               }
            } else {
               tile = null;
               break;
            }
         }
         // Maps the point into the tile's unscaled coordinates by subtracting its position and
         // dividing by its scale. A hit on a control clears the tile, so the control keeps the
         // tap.
         if (tile != null && hitsInteractive(tile, (e.getX() - (float) tile.getLeft()) / tile.getScaleX(), (e.getY() - (float) tile.getTop()) / tile.getScaleY())) {
            tile = null;
         }
         this.pressed = tile;
         if (tile != null) {
            // Returning true even when no child consumed the down keeps the rest of the gesture
            // coming to this view, so its up can be checked.
            super.dispatchTouchEvent(e);
            return true;
         }
      }
      return super.dispatchTouchEvent(e);
   }

   public final int getCornerColour() {
      return this.cornerColour;
   }

   public final View getFrame() {
      return this.frame;
   }

   public final Function1 getHighlight() {
      return this.highlight;
   }

   public final Function1 getOnSection() {
      return this.onSection;
   }

   public final List<View> getOrder() {
      return this.order;
   }

   public final Function1 getPlain() {
      return this.plain;
   }

   @Override
   public final void invalidate() {
      // The frame draws the outlines separately, so it is redrawn along with the panel.
      super.invalidate();
      this.frame.invalidate();
   }

   @Override
   public final void onViewRemoved(View child) {
      Intrinsics.checkNotNullParameter(child, "child");
      super.onViewRemoved(child);
      // Clears the scale applied by onLayout, and any alpha, so a removed tile returns to its
      // normal look.
      child.setScaleX(1.0F);
      child.setScaleY(1.0F);
      child.setAlpha(1.0F);
   }

   public final void setCornerColour(int colour) {
      this.cornerColour = colour;
   }

   public final void setHighlight(Function1 highlight) {
      this.highlight = highlight;
   }

   public final void setOnSection(Function1 onSection) {
      this.onSection = onSection;
   }

   public final void setPlain(Function1 plain) {
      this.plain = plain;
   }
}
