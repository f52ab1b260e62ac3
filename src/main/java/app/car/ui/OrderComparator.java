/*
 * Ranks tiles for sorting by their index in the panel's order list.
 */
package app.car.ui;

import android.view.View;

import java.util.Comparator;

/** Sorts tiles by their position in the panel's order; tiles not in it go last. */
public final class OrderComparator implements Comparator {

   public final TileLayout panel;

   public OrderComparator(TileLayout panel) {
      this.panel = panel;
   }

   @Override
   public final int compare(Object first, Object second) {
      View firstTile = (View) first;
      TileLayout panel = this.panel;
      // A tile missing from the order gets the list's size, one past the last index. With order
      // [A, B], tile C ranks 2 and sorts after B, and two unlisted tiles compare equal.
      int index = panel.getOrder().indexOf(firstTile);
      Integer firstRank = index;
      if (index < 0) {
         firstRank = panel.getOrder().size();
      }

      View secondTile = (View) second;
      index = panel.getOrder().indexOf(secondTile);
      Integer secondRank = index;
      if (index < 0) {
         secondRank = panel.getOrder().size();
      }

      if (firstRank == secondRank) {
         return 0;
      }
      return firstRank.compareTo(secondRank);
   }
}
