/*
 * Callback receiving the visible position range, the scroll offset and the total item count.
 */
package pl.brilevio.brilevio.view;

public interface ScrollListener {
  void onScroll(int firstVisiblePosition, int lastVisiblePosition, int scroll, int totalItemCount);
}
