/*
 * Draws outlines for a TileLayout's visible tiles in a view of its own. It walks the tiles in the
 * panel's order and builds each tile's on-screen box from its position and scale. It fills the
 * corners that lie outside the rounded outline, then strokes the outline unless the panel's plain
 * check skips that tile. The paints, the path and the box all belong to the panel and are reused
 * for every tile, so a draw pass allocates none of them.
 */
package app.car.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class TileFrame extends View {

   public final TileLayout panel;

   public TileFrame(Context context, TileLayout panel) {
      super(context);
      this.panel = panel;
   }

   @Override
   public final void onDraw(Canvas canvas) {
      Intrinsics.checkNotNullParameter(canvas, "canvas");
      TileLayout panel = this.panel;
      // Nothing is drawn while the panel is hidden or gone.
      if (panel.getVisibility() == View.VISIBLE) {
         Iterator<View> tiles = panel.getVisibleTiles().iterator();

         while (tiles.hasNext()) {
            final View tile = tiles.next();
            final RectF box = panel.bounds;
            // Width and height are multiplied by scale because TileLayout shrinks tiles from a
            // top-left pivot. For example, a tile laid out 1034 px wide at scale 0.46 covers about
            // 476 px.
            box.set((float) tile.getLeft(), (float) tile.getTop(),
               (float) tile.getLeft() + (float) tile.getWidth() * tile.getScaleX(),
               (float) tile.getTop() + (float) tile.getHeight() * tile.getScaleY());
            // Fill the area between the tile's rectangle and its rounded outline.
            final Path path = panel.outlinePath;
            path.reset();
            path.addRect(box, Path.Direction.CW);
            final float r = panel.cornerRadius;
            // Both shapes wind clockwise, and the panel sets the EVEN_ODD fill type on this path,
            // so the overlap cancels and only the four corner slivers are filled.
            path.addRoundRect(box, r, r, Path.Direction.CW);
            final Paint filler = panel.fillPaint;
            filler.setColor(panel.getCornerColour());
            canvas.drawPath(path, filler);

            // Tiles marked plain get no outline.
            final Function1 plain = panel.plain;
            if (plain != null && (Boolean) plain.invoke(tile)) {
               continue;
            }

            final Function1 highlight = panel.highlight;
            final Integer accent = highlight != null ? (Integer) highlight.invoke(tile) : null;
            final Paint stroke = panel.strokePaint;
            final float d = panel.density;
            if (accent != null) {
               // A wide translucent halo first, then a thin line in the full colour.
               stroke.setStrokeWidth(3.5F * d * 2.0F);
               stroke.setColor(0x50000000 | (accent & 16777215));
               canvas.drawRoundRect(box, r, r, stroke);
               stroke.setStrokeWidth(1.0F * d * 2.0F);
               stroke.setColor(accent.intValue());
            } else {
               // Without an accent, a thin 1.5 dp line in a fixed colour is drawn instead.
               stroke.setStrokeWidth(d * 1.5F);
               stroke.setColor(-13748933);
            }
            canvas.drawRoundRect(box, r, r, stroke);
         }
      }
   }
}
