/*
 * Lays out a column list whose last adapter position is a loading indicator spanning the full
 * width below all columns. The LazyQponsAdapter's loading flag drives it, and setAdapter must run
 * before the loading methods because they use the cast adapter.
 */
package pl.brilevio.brilevio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.adapter.LazyQponsAdapter;

public class LazyColumnListView extends ColumnListView {
  private LazyQponsAdapter _adapter;

  public LazyColumnListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * The flag is set first, then the old loading view is dropped when loading ends, and only then
   * is the adapter notified, so the refresh sees both changes.
   */
  public void setIsLoading(boolean isLoading) {
    _adapter.setIsLoading(isLoading);

    if (!isLoading)
      removeLastViewLoading();

    _adapter.notifyDataSetChanged();
  }

  public void setAdapter(ListAdapter adapter) {
    _adapter = (LazyQponsAdapter)adapter;
    super.setAdapter(adapter);
  }

  public boolean isLoading() {
    return _adapter.isLoading();
  }

  /**
   * Checks only each column's bottom item; with loading views at positions 9 and 7 on two column
   * bottoms, the column ending with 9 is picked.
   */
  private void removeLastViewLoading() {
    // Remove the loading view with the highest position from the bottom of its column
    int lastPosition = -1;
    Column columnWithLastView = null;

    for (Column column : getColumns()) {
      if (column.items.isEmpty())
        continue;

      Item item = column.items.get(column.items.size() - 1);

      if (item.view.getId() == R.id.loadingView) {
        final int lastPositionInColumn = item.position;

        if (lastPositionInColumn > lastPosition) {
          lastPosition = lastPositionInColumn;
          columnWithLastView = column;
        }
      }
    }

    if (columnWithLastView != null)
      removeBottomItem(columnWithLastView);
  }

  /**
   * Picks the column with the largest bottom; the >= test lets a later column win ties, and null
   * is returned when there are no columns.
   */
  private Column getLowestColumn() {
    int highestBottom = Integer.MIN_VALUE;
    Column lowestColumn = null;

    for (Column column : getColumns()) {
      if (column.bottom >= highestBottom) {
        highestBottom = column.bottom;
        lowestColumn = column;
      }
    }
    return lowestColumn;
  }

  @Override
  protected Column getNextColumnDown(int position) {
    if (checkIsLoadingView(position))
      return getLowestColumn();
    else
      return super.getNextColumnDown(position);
  }

  @Override
  protected int getColumnWidthForItem(Item item) {
    if (!checkIsLoadingView(item.position))
      return super.getColumnWidthForItem(item);
    else
      return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
  }

  @Override
  protected void layoutItem(Column column, Item item, int top) {
    if (!checkIsLoadingView(item.position)) {
      super.layoutItem(column, item, top);
    } else {
      // The full-width loading view is laid out starting from the first column
      super.layoutItem(getColumns().get(0), item, top);
    }
  }

  /**
   * True for the last position and beyond: with 10 items, position 9 gives 10 >= 10.
   */
  private boolean checkIsLoadingView(int position) {
    return position + 1 >= getAdapter().getCount();
  }
}
