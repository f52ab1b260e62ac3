package app.car.ui

/**
 * A photo source for PhotoCarousel: called as (index, widthPx) on a worker thread, it returns the
 * Bitmap to show for that photo index, or null. It is the two-argument function type under the name the
 * carousel uses, so a UiTask of kind 0 (a PhotoSet with its fallback pictures) is one.
 */
typealias Callback2 = Function2<Any?, Any?, Any?>
