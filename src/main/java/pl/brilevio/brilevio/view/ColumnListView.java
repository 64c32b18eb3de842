/*
 * Lays adapter items out in several vertical columns of varying height, recycles off-screen item
 * views by view type, and scrolls them with touch drags and a fling-and-snap animation. Layout
 * fills downward by giving each next position to the shortest column, and fills upward from
 * positions each column remembered when it dropped items off its top. A drag or fling frame moves
 * every column and item by one delta, prunes items that left the screen, refills the gaps and
 * notifies the scroll listener. The column tops, bottoms, item lists and touch state are shared by
 * the layout, touch and fling code. The list's top is column 0's top.
 */
package pl.brilevio.brilevio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import pl.brilevio.brilevio.R;

public class ColumnListView extends AdapterView<ListAdapter> {

  /**
   * RESTING is the only state in which a fling frame moves the list. A handled long press sets
   * LONG_PRESS, which blocks both the click on release and further drag handling.
   */
  private enum TouchState {
    RESTING, PRESSED, SCROLLING, LONG_PRESS
  }

  /**
   * height is the measured view height plus _marginCell. view is null once the item has been
   * removed.
   */
  public static class Item {
    public View view;
    public int position;
    public long id;
    int height;
  }

  /**
   * top and bottom bound the stacked items, including each item's trailing margin. previousItems
   * holds the positions of items dropped off the top, most recent first, so fillListUp restores
   * them in reverse order of removal.
   */
  public static class Column {

    final ArrayList<Item> items = new ArrayList<Item>();
    final ArrayList<Integer> previousItems = new ArrayList<Integer>();
    int top;
    int bottom;
    int left;
  }

  private final ArrayList<Column> _columns = new ArrayList<Column>();
  private ListAdapter _adapter;
  /**
   * Spare views are keyed by the adapter view type that getView stores in each view's
   * TAG_VIEW_TYPE tag.
   */
  private final HashMap<Integer, ArrayList<View>> _itemViewCache = new HashMap<Integer, ArrayList<View>>();
  private int _numberOfColumns;
  private int _marginCell;
  private float _flingDamping;
  private float _rubberbandFactor;
  private float _snapDamping;
  private float _snapSpring;
  private boolean _overscroll;
  private VelocityTracker _velocityTracker;
  private Item _touchedItem;
  private TouchState _touchState = TouchState.RESTING;
  private DataSetObserver _dataSetObserver;
  /**
   * Set by the data observer and consumed by the next onLayout.
   */
  private boolean _reloadViews;
  private int _columnWidth;

  private final int _touchSlop;
  /**
   * Shifted whenever column 0 gains or loses a top item, because that moves getListTop() while the
   * views stay put, and the drag arithmetic must stay in the same coordinates.
   */
  private int _listTopAtTouchStart;
  private int _touchDownX;
  private int _touchDownY;
  public static final int TAG_VIEW_TYPE = R.id.tag_column_list_view_type;
  private Scroll _scrollListener;
  /**
   * During a drag this holds the Y displacement since the drag began. During a fling it holds the
   * pixel delta of the last frame.
   */
  public int offset;

  public ColumnListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttrs(context, attrs);
    _touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    // Column count is fixed here from the attribute; nothing adds or removes columns later.
    createColumns(_numberOfColumns);

  }

  private void readAttrs(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColumnListView);
    // Defaults are 2 columns, no margin, overscroll on, fling damping 1.5, spring 100 and
    // rubber-band factor 0.4.
    _numberOfColumns = a.getInt(R.styleable.ColumnListView_numberOfColumns, 2);
    _marginCell = (int) a.getDimension(R.styleable.ColumnListView_marginCell, 0);
    _overscroll = a.getBoolean(R.styleable.ColumnListView_overscroll, true);
    _flingDamping = a.getFloat(R.styleable.ColumnListView_flingDamping, 1.5f);
    // With the default spring of 100, the damping below is 2 * sqrt(100) = 20.
    _snapSpring = a.getInt(R.styleable.ColumnListView_snapSpring, 100);
    // critically damped spring
    _snapDamping = 2.0f * (float) Math.sqrt(_snapSpring);
    _rubberbandFactor = a.getFloat(R.styleable.ColumnListView_rubberbandFactor, 0.4f);
    a.recycle();
  }

  private void createColumns(int numberOfColumns) {
    for (int i = 0; i < numberOfColumns; i++) {
      _columns.add(new Column());
    }

  }

  @Override
  public ListAdapter getAdapter() {
    return _adapter;
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    // The old adapter is unregistered before clearing, so it stops driving this view;
    // requestLayout then refills from position 0.
    if (_adapter != null) {
      _adapter.unregisterDataSetObserver(_dataSetObserver);
    }
    clearAllData();
    _adapter = adapter;
    if (_adapter != null) {
      ensureDataSetObserverIsCreated();
      _adapter.registerDataSetObserver(_dataSetObserver);
    }
    requestLayout();
  }

  public void setScrollListener(Scroll scrollListener) {
    _scrollListener = scrollListener;
  }

  /**
   * One observer is created lazily and reused for every adapter set later.
   */
  private void ensureDataSetObserverIsCreated() {
    if (_dataSetObserver == null) {
      _dataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
          // Existing items keep their positions and rebind through the adapter on the next layout;
          // those past the new count go.
          _reloadViews = true;
          requestLayout();

        }

        @Override
        public void onInvalidated() {
          // Unlike onChanged, this drops all items and cached views, so the next layout rebuilds
          // from position 0 at y 0.
          clearAllData();
          requestLayout();
        }
      };
    }
  }

  /**
   * Column left edges survive; they depend only on the width and are recomputed in measure.
   */
  private void clearAllData() {
    for (Column column : _columns) {
      column.items.clear();
      column.top = 0;
      column.bottom = 0;
      column.previousItems.clear();
    }
    _itemViewCache.clear();
    removeAllViewsInLayout();
  }

  @Override
  public View getSelectedView() {
    return null;
  }

  @Override
  public void setSelection(int position) {
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateColumnDimensions(w);
  }

  private void updateColumnDimensions(int w) {
    // Example: width 1000, padding 20 + 20, 2 columns, margin 10 gives (1000 - 40 - 10) / 2 = 475,
    // with lefts 20 and 505. Integer division drops any remainder pixel.
    int cellWidth = (w - (getPaddingLeft() + getPaddingRight()) - (_columns.size() - 1) * _marginCell)
        / _columns.size();
    _columnWidth = cellWidth;
    int left = 0;
    for (Column column : _columns) {
      column.left = getPaddingLeft() + left;
      left += cellWidth + _marginCell;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    updateColumnDimensions(getMeasuredWidth());
    // Existing item views are remeasured so their heights follow the new column width.
    for (Column column : _columns) {
      for (Item item : column.items) {
        if (item.view != null) {
          measureView(item);
        }
      }
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (_adapter != null) {
      // The reload runs before fillList, so the refill starts from the rebound heights and the
      // trimmed item count.
      if (_reloadViews) {
        _reloadViews = false;
        reloadViews();
      }
      fillList();
    }
  }

  private void reloadViews() {
    for (Column column : _columns) {
      // Items past the adapter's new count are dropped; positions rise down a column.
      while (!column.items.isEmpty() && column.items.get(column.items.size() - 1).position >= _adapter.getCount()) {
        removeBottomItem(column);
      }
      // Each column is restacked from its unchanged top using fresh heights; the old view goes to
      // the cache first so getView can reuse it for the same position.
      int top = column.top;
      for (Item item : column.items) {
        addItemViewToCache(removeItemView(item));
        item.view = getView(item.position);
        addViewToLayout(item.view);
        measureView(item);
        layoutItem(column, item, top);
        top += item.height;
      }
      column.bottom = top;
    }
  }

  private void fillList() {
    fillListDown();
    fillListUp();
  }

  private void fillListDown() {
    // Continues after the highest position shown in any column, so a new position can land in a
    // different column than before.
    int nextPosition = getLastVisiblePosition() + 1;
    Column bestColumn = getNextColumnDown(nextPosition);
    // Stops when every column bottom reaches getHeight() or the adapter runs out.
    while (bestColumn != null && nextPosition < _adapter.getCount()) {
      Item item = getItemFromAdapter(nextPosition);
      addItemToColumnDown(bestColumn, item);
      nextPosition++;
      bestColumn = getNextColumnDown(nextPosition);
    }
  }

  private void fillListUp() {
    Column bestColumn = getNextColumnUp();
    int nextPosition = -1;
    // Only the column with the largest gap above y 0 is consulted each round; the loop ends as
    // soon as that column has no remembered position.
    if (null != bestColumn && !bestColumn.previousItems.isEmpty()) {
      nextPosition = bestColumn.previousItems.remove(0);
    }
    while (bestColumn != null && nextPosition >= 0) {
      Item item = getItemFromAdapter(nextPosition);
      addItemToColumnUp(bestColumn, item);
      bestColumn = getNextColumnUp();
      if (null != bestColumn && !bestColumn.previousItems.isEmpty()) {
        nextPosition = bestColumn.previousItems.remove(0);
      }
      else {
        nextPosition = -1;
      }
      
    }
  }

  /**
   * Picks the column with the smallest bottom that is still above getHeight(); ties keep the
   * leftmost column because the comparison is strict. Example: bottoms 300 and 250 with height 800
   * choose the second column. Returns null when every bottom is at or past the height.
   */
  protected Column getNextColumnDown(int nextPosition) {
    Column bestColumn = null;
    int min = getHeight();
    for (Column column : _columns) {
      if (column.bottom < min) {
        min = column.bottom;
        bestColumn = column;
      }
    }
    return bestColumn;
  }

  /**
   * Only columns whose top is strictly below y 0 qualify, so the result is null when no column has
   * a gap above the viewport.
   */
  private Column getNextColumnUp() {
    Column bestColumn = null;
    int max = 0;
    for (Column column : _columns) {
      if (column.top > max) {
        max = column.top;
        bestColumn = column;
      }
    }
    return bestColumn;
  }

  @Override
  public int getLastVisiblePosition() {
    // Returns -1 when no items are shown, which makes fillListDown start at position 0. Each
    // column's items are in ascending position order, so its last item holds its highest position.
    int max = -1;
    for (Column column : _columns) {
      if (!column.items.isEmpty()) {
        int lastPosition = column.items.get(column.items.size() - 1).position;
        if (lastPosition > max) {
          max = lastPosition;
        }
      }
    }
    return max;
  }

  @Override
  public int getFirstVisiblePosition() {
    // Returns Integer.MAX_VALUE when no items are shown.
    int min = Integer.MAX_VALUE;
    for (Column column : _columns) {
      if (!column.items.isEmpty()) {
        int firstPosition = column.items.get(0).position;
        if (firstPosition < min) {
          min = firstPosition;
        }
      }
    }
    return min;
  }

  private Item getItemFromAdapter(int nextPosition) {
    Item item = new Item();
    item.view = getView(nextPosition);
    item.position = nextPosition;
    item.id = _adapter.getItemId(nextPosition);
    return item;
  }

  private View getView(int position) {
    // A cached view of the same type is passed to the adapter as the view to reuse; the type is
    // tagged on the returned view so addItemViewToCache can file it again on removal.
    int viewType = _adapter.getItemViewType(position);
    View cachedView = getViewFromCache(viewType);
    View view = _adapter.getView(position, cachedView, this);
    view.setTag(TAG_VIEW_TYPE, Integer.valueOf(viewType));
    if (view.getLayoutParams() == null) {
      // Views without parameters get full width and content height, which measureView turns into
      // exact column width and unspecified height.
      view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
    return view;
  }

  private void addItemToColumnDown(Column column, Item item) {
    addViewToLayout(item.view);
    measureView(item);
    column.items.add(item);
    layoutItem(column, item, column.bottom);
    column.bottom += item.height;

  }

  /**
   * The item goes in front and the column top moves up by its height; for column 0 this moves the
   * list top, so the touch-start reference moves with it.
   */
  private void addItemToColumnUp(Column column, Item item) {
    addViewToLayout(item.view);
    measureView(item);
    column.items.add(0, item);
    column.top -= item.height;
    if (column == _columns.get(0)) {
      _listTopAtTouchStart -= item.height;
    }
    layoutItem(column, item, column.top);
  }

  /**
   * The view spans height minus margin, leaving the margin as the gap below it. Example: height
   * 210 with margin 10 lays the view out over 200 px from top.
   */
  protected void layoutItem(Column column, Item item, int top) {
    if (item.position < _numberOfColumns) {
      item.view.layout(column.left, top, column.left + item.view.getMeasuredWidth(), top + item.height - _marginCell);
    }
    else {
      item.view.layout(column.left, top, column.left + item.view.getMeasuredWidth(), top + item.height - _marginCell);
    }
  }

  private void addViewToLayout(View view) {
    // Passing true keeps the addition from requesting another layout while this view is already
    // laying out or scrolling.
    addViewInLayout(view, -1, view.getLayoutParams(), true);
  }

  /**
   * Protected hook; here every item gets the same column width.
   */
  protected int getColumnWidthForItem(Item item) {
    return _columnWidth;
  }

  private void measureView(Item item) {
    LayoutParams viewLayoutParams = item.view.getLayoutParams();
    int widthSpec = MeasureSpec.makeMeasureSpec(getColumnWidthForItem(item), MeasureSpec.EXACTLY);
    int heightSpec;
    // Only a positive fixed height is forced exactly; MATCH_PARENT and WRAP_CONTENT are negative
    // constants, so both measure with an unspecified height and take their content height.
    if (viewLayoutParams.height > 0) {
      heightSpec = MeasureSpec.makeMeasureSpec(viewLayoutParams.height, MeasureSpec.EXACTLY);
    }
    else {
      heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }
    item.view.measure(widthSpec, heightSpec);
    // Example: measured 200 with margin 10 stores 210, which is what column tops and bottoms
    // advance by.
    item.height = item.view.getMeasuredHeight() + _marginCell;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    // Only the first pointer drives the gesture; events belonging to other pointers are refused.
    if (event.getActionIndex() > 0) {
      return false;
    }
    switch (action) {
    case MotionEvent.ACTION_DOWN:
      return startTouch(event);
    case MotionEvent.ACTION_MOVE:
      return handleTouchMove(event);
    case MotionEvent.ACTION_POINTER_DOWN:
    case MotionEvent.ACTION_POINTER_UP:
      return false;
    case MotionEvent.ACTION_UP:
      return handleTouchUp(event);
    case MotionEvent.ACTION_CANCEL:
    // Cancel and unrecognized actions still end the touch, so the list snaps back after
    // overscroll.
    default:
      return endTouch();
    }
  }

  private boolean startTouch(MotionEvent event) {
    _touchState = TouchState.PRESSED;
    _touchDownX = (int) event.getX();
    _touchDownY = (int) event.getY();
    // The list top is saved so each move can place the list at this top plus the finger's Y
    // displacement.
    _listTopAtTouchStart = getListTop();
    _velocityTracker = VelocityTracker.obtain();
    _velocityTracker.addMovement(event);
    _touchedItem = getTouchedItem((int) event.getX(), (int) event.getY());
    // The pressed highlight is delayed, so a quick drag past the slop cancels it before it shows.
    postDelayed(mSetPressedRunnable, ViewConfiguration.getScrollDefaultDelay());
    postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
    return true;
  }

  /**
   * Bounds are strict, so touches on a column edge or inside the margin gap between columns hit no
   * item.
   */
  private Item getTouchedItem(int x, int y) {
    for (Column column : _columns) {
      if (x > column.left && x < column.left + _columnWidth) {
        for (Item item : column.items) {
          View view = item.view;
          if (view.getTop() < y && view.getBottom() > y) {
            return item;
          }
        }
      }
    }
    return null;

  }

  private boolean handleTouchMove(MotionEvent event) {
    // A null tracker means no gesture is active, for example after endTouch.
    if (_velocityTracker == null) {
      return false;
    }
    _velocityTracker.addMovement(event);
    if (_touchState == TouchState.PRESSED && hasMovedFarEnoughForScroll(event)) {
      startScrolling(event);
    }
    else if (_touchState == TouchState.SCROLLING) {
      handleTouchScroll(event);
    }
    return true;
  }

  private boolean hasMovedFarEnoughForScroll(MotionEvent event) {
    int x = (int) event.getX();
    int y = (int) event.getY();
    // Leaving the slop square on either axis counts, inclusive at the edge. Example: slop 16 and
    // touch-down at (100, 100) start scrolling once y reaches 116 or x reaches 84.
    return _touchDownX - _touchSlop >= x || x >= _touchDownX + _touchSlop || _touchDownY - _touchSlop >= y
        || y >= _touchDownY + _touchSlop;
  }

  private void startScrolling(MotionEvent event) {
    removeCallbacks(mSetPressedRunnable);
    removeCallbacks(mLongPressRunnable);
    if (_touchedItem != null && _touchedItem.view != null) {
      _touchedItem.view.setPressed(false);
    }
    // Resetting the reference point to the current position keeps the list from jumping by the
    // slop distance when scrolling begins.
    _touchDownX = (int) event.getX();
    _touchDownY = (int) event.getY();
    _touchState = TouchState.SCROLLING;
  }

  private void handleTouchScroll(MotionEvent event) {
    // Example: list top 0 at touch start, touch-down Y 300, now 250 gives pos -50, which the
    // rubber band may then reduce.
    int pos = (int) (_listTopAtTouchStart + (event.getY() - _touchDownY));
    offset = (int) (event.getY() - _touchDownY);
    scrollListTo(applyRubberBand(pos));
  }

  // Slows the drag down once the list is pulled past its top or bottom edge
  private int applyRubberBand(int pos) {
    // With overscroll off the factor is 0, which pins the list to the snap position. Example with
    // 0.4: top snap 0 and pos 100 give 40. The top case returns early, so the bottom case never
    // reduces it further.
    float factor = _overscroll ? _rubberbandFactor : 0.0f;
    if (isFirstItemShowing()) {
      final int topSnapPos = getTopSnapPos();
      if (pos > topSnapPos) {
        pos = (int) (topSnapPos + (pos - topSnapPos) * factor);
        return pos;
      }
    }
    if (isLastItemShowing()) {
      final int bottomSnapPos = getBottomSnapPos();
      if (pos < bottomSnapPos) {
        pos = (int) (bottomSnapPos + (pos - bottomSnapPos) * factor);
      }
    }
    return pos;
  }

  private void scrollListTo(int pos) {
    offsetListTo(pos);
    // Order matters: items are moved first, then off-screen ones are pruned, then the gaps are
    // filled from the new positions.
    removeNonVisibleViews();
    fillList();
    invalidate();
    if (_scrollListener != null) {
      _scrollListener.onScroll(getFirstVisiblePosition(), getLastVisiblePosition());
    }
    
  }

  private void offsetListTo(int pos) {
    // The delta is measured against column 0's top, and every column moves by it, so columns keep
    // their relative offsets.
    int delta = pos - getListTop();
    for (Column column : _columns) {
      column.top += delta;
      column.bottom += delta;
      for (Item item : column.items) {
        item.view.offsetTopAndBottom(delta);
      }
    }
  }

  private void removeNonVisibleViews() {
    for (Column column : _columns) {
      // Each column keeps at least one item. Top pruning stops while the adapter's last item is
      // showing, and bottom pruning stops while its first item is showing.
      while (!isTopItemVisible(column) && !isLastItemShowing() && column.items.size() > 1) {
        removeTopItem(column);
      }
      while (!isBottomItemVisible(column) && !isFirstItemShowing() && column.items.size() > 1) {
        removeBottomItem(column);
      }
    }
  }

  private boolean isTopItemVisible(Column column) {
    // The check is against y 0, so items under the top padding still count as visible.
    return !column.items.isEmpty() && column.items.get(0).view.getBottom() >= 0;
  }

  private boolean isBottomItemVisible(Column column) {
    // Unlike the top check, this one allows for the bottom padding.
    return !column.items.isEmpty()
        && column.items.get(column.items.size() - 1).view.getTop() <= getHeight() - getPaddingBottom();
  }

  private void removeTopItem(Column column) {
    Item item = column.items.remove(0);
    column.top += item.height;
    if (column == _columns.get(0)) {
      _listTopAtTouchStart += item.height;
    }
    // The position goes to the front, so fillListUp restores the most recently removed item first.
    column.previousItems.add(0, Integer.valueOf(item.position));
    addItemViewToCache(removeItemView(item));
  }

  protected void removeBottomItem(Column column) {
    // No position is recorded; fillListDown reaches it again by position order.
    Item item = column.items.remove(column.items.size() - 1);
    column.bottom -= item.height;
    addItemViewToCache(removeItemView(item));

  }

  private View removeItemView(Item item) {
    View view = item.view;
    // The item's reference is cleared before the view leaves the layout, so the item cannot reach
    // a view that the cache may hand to another position.
    item.view = null;
    removeViewInLayout(view);
    return view;
  }

  private boolean isLastItemShowing() {
    for (Column column : _columns) {
      // True as soon as any column ends with the adapter's final position.
      if (!column.items.isEmpty() && column.items.get(column.items.size() - 1).position == _adapter.getCount() - 1) {
        return true;
      }
    }
    return false;
  }

  private boolean isFirstItemShowing() {
    for (Column column : _columns) {
      if (!column.items.isEmpty() && column.items.get(0).position == 0) {
        return true;
      }
    }
    return false;
  }

  private final Runnable mSetPressedRunnable = new Runnable() {
    @Override
    public void run() {
      if (_touchedItem != null && _touchedItem.view != null) {
        _touchedItem.view.setPressed(true);
      }
    };
  };
  private Runnable mLongPressRunnable = new Runnable() {
    @Override
    public void run() {
      OnItemLongClickListener longClickListener = getOnItemLongClickListener();
      // Only a listener that reports the event handled switches the state, which then blocks the
      // click on release and zeroes the fling velocity.
      if (longClickListener != null && _touchedItem != null) {
        boolean handled = longClickListener.onItemLongClick(ColumnListView.this, _touchedItem.view, _touchedItem.position, _touchedItem.id);
        if (handled) {
          _touchState = TouchState.LONG_PRESS;
        }
      }
    }
  };

  private boolean handleTouchUp(MotionEvent event) {
    // A click fires only if the touch never passed the slop and no handled long press occurred.
    // endTouch runs either way to start the fling or snap.
    if (_touchState == TouchState.PRESSED && _touchedItem != null) {
      handleItemClick(_touchedItem);
    }
    endTouch();
    return true;
  }

  private void handleItemClick(Item item) {
    OnItemClickListener clickListener = getOnItemClickListener();
    if (clickListener != null) {
      clickListener.onItemClick(ColumnListView.this, item.view, item.position, item.id);
    }
    removeCallbacks(mSetPressedRunnable);
    if (item != null && item.view != null) {
      // If the delayed highlight already showed it is cleared; otherwise the view is pressed
      // briefly for the system pressed-state duration so a quick tap still gives feedback.
      if (item.view.isPressed()) {
        item.view.setPressed(false);
      }
      else {
        item.view.setPressed(true);
        final View view = item.view;
        postDelayed(new Runnable() {
          @Override
          public void run() {
            view.setPressed(false);
          }
        }, ViewConfiguration.getPressedStateDuration());
      }
    }
  }

  private boolean endTouch() {
    removeCallbacks(mLongPressRunnable);
    removeCallbacks(mSetPressedRunnable);
    if (_velocityTracker == null) {
      return false;
    }
    // Units of 1000 give velocity in pixels per second.
    _velocityTracker.computeCurrentVelocity(1000);
    float velocityY = _velocityTracker.getYVelocity();
    if (_touchState == TouchState.LONG_PRESS) {
      velocityY = 0;
    }
    // A fling starts even with zero velocity, so an overscrolled list still springs back. It is
    // posted rather than run now, and the state is RESTING by the time it runs.
    new FlingRunnable(velocityY).start();
    _velocityTracker.recycle();
    _velocityTracker = null;
    _touchState = TouchState.RESTING;
    return true;
  }

  /**
   * Speeds under 200 px/s count as zero, frames are requested about every 10 ms with time steps
   * capped at 50 ms, and the animation ends once acceleration magnitude drops to 20 or less.
   */
  private class FlingRunnable implements Runnable {

    public static final int ACCELERATION_THRESHOLD = 20;
    public static final int SPEED_THRESHOLD = 200;
    public static final int SLOW_DOWN_ACCELERATION = 360;
    public static final int MAX_FRAME_DELAY = 50;
    public static final int WANTED_FRAME_DELAY = 10;
    private static final float FLING_DAMPING_FACTOR_INCREASE = 1.04f;
    private static final float FLING_DAMPING_FACTOR = 1.2f;
    private float _velocity;
    private long _lastTime;
    private int _snapPoint;
    private boolean _snapping;
    private float _flingDampingFactor = FLING_DAMPING_FACTOR;

    public FlingRunnable(float velocity) {
      if (Math.abs(velocity) > SPEED_THRESHOLD) {
        _velocity = velocity;
      }
      else {
        _velocity = 0;
      }
      // The start time lets the first frame measure its time step.
      _lastTime = AnimationUtils.currentAnimationTimeMillis();
    }

    public void start() {
      ColumnListView.this.removeCallbacks(this);
      scheduleNewFrame();
    }

    @Override
    public void run() {
      // A new touch leaves RESTING, so this frame does nothing and schedules no other, which ends
      // the animation.
      if (_touchState == TouchState.RESTING) {
        int listTop = getListTop();

        if (!_snapping) {
          snapIfNeeded(listTop, false);
        }

        float acceleration = getAcceleration();
        float dt = getDeltaTAndSaveCurrentTime();
        // Velocity is updated before position. Example: velocity 1000 with damping 1.5 gives
        // acceleration -1500; over dt 0.01 the velocity becomes 985 and deltaPos becomes 9 after
        // truncation.
        _velocity += acceleration * dt;
        int deltaPos = (int) (_velocity * dt);
        // While snapping, the step is nudged one pixel toward the snap point, so truncation cannot
        // leave the list stuck just short of it.
        if (_snapping && getListTop() + deltaPos != _snapPoint) {
          if (getListTop() + deltaPos < _snapPoint) {
            deltaPos++;
          }
          else {
            deltaPos--;
          }
        }

        // Without overscroll, a step that would cross an edge jumps exactly to the snap point with
        // zero acceleration, which also stops further frames.
        if (!_overscroll) {
          if (!_snapping) {
            snapIfNeeded(listTop + deltaPos, deltaPos > 0);
          }

          if (_snapping) {
            acceleration = 0.0f;
            _velocity = 0.0f;
            deltaPos = _snapPoint - listTop;
          }
        }
        scrollListTo(listTop + deltaPos);
        offset = deltaPos;
        if (Math.abs(acceleration) > ACCELERATION_THRESHOLD) {
          scheduleNewFrame();
        }
      }

    }

    private float getAcceleration() {
      float acceleration;
      if (_snapping) {
        // Spring toward the snap point with critical damping. Example: 50 px away at rest with
        // spring 100 gives 5000 px/s² toward the snap point.
        acceleration = -_snapDamping * _velocity;
        int delta = _snapPoint - getListTop();
        acceleration += _snapSpring * delta;
      }
      else {
        acceleration = -_flingDamping * _velocity;
        // Below 360 px/s² (under 240 px/s with the default damping of 1.5) the deceleration is
        // boosted by a factor starting at 1.2 that grows 4% per frame, so the slow tail dies out
        // sooner; faster motion resets the factor.
        if (acceleration < SLOW_DOWN_ACCELERATION && acceleration > -SLOW_DOWN_ACCELERATION) {
          acceleration *= _flingDampingFactor;
          _flingDampingFactor *= FLING_DAMPING_FACTOR_INCREASE;
        }
        else {
          _flingDampingFactor = FLING_DAMPING_FACTOR;
        }
      }
      return acceleration;
    }
    
    private void snapIfNeeded(int listTop, boolean skipBottomCheck) {
      if (isFirstItemShowing()) {
        _snapPoint = getTopSnapPos();
        // The top snap engages only if the list sits below its top position and is not already
        // moving up.
        if ((listTop > _snapPoint) && _velocity >= 0) {
          _snapping = true;
        }
        // Moving down, the bottom check is skipped so it cannot overwrite the top snap point when
        // a short list shows both its first and last items.
        if (skipBottomCheck) {
          return;
        }
      }
      if (isLastItemShowing()) {
        _snapPoint = getBottomSnapPos();
        if ((listTop < _snapPoint) && _velocity <= 0) {
          _snapping = true;
        }
      }

    }

    private float getDeltaTAndSaveCurrentTime() {
      long currentTime = AnimationUtils.currentAnimationTimeMillis();
      long timeDelta = currentTime - _lastTime;
      // Example: an 80 ms gap is treated as 50 ms, so a stalled frame cannot cause a large jump.
      if (timeDelta > MAX_FRAME_DELAY) {
        timeDelta = MAX_FRAME_DELAY;
      }
      _lastTime = currentTime;
      return timeDelta / 1000.0f;
    }

    private void scheduleNewFrame() {
      // From API 16 the frame is tied to the display's animation timing; older versions use a
      // plain delayed post.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        ColumnListView.this.postOnAnimationDelayed(this, WANTED_FRAME_DELAY);
      }
      else {
        ColumnListView.this.postDelayed(this, WANTED_FRAME_DELAY);
      }

    }
  }

  private int getTopSnapPos() {
    return getPaddingTop();
  }

  private int getBottomSnapPos() {
    int listHeight = getListHeight();
    // A list shorter than the visible area snaps to 0. Example: height 800 with no bottom padding
    // and a list height of 1200 gives -400.
    if (listHeight < getHeight() - getPaddingBottom()) {
      return 0;
    }
    return getHeight() - getPaddingBottom() - getListHeight();
  }

  private int getListHeight() {
    // Measured from column 0's top to each column's bottom, taking the tallest.
    int max = 0;
    int listTop = getListTop();
    for (Column column : _columns) {
      int columnHeight = column.bottom - listTop;
      if (columnHeight > max) {
        max = columnHeight;
      }
    }
    return max;
  }

  public static interface Scroll {

    /**
     * Called after every drag and fling step with the lowest and highest positions currently laid
     * out.
     */
    void onScroll(int firstVisiblePosition, int lastVisiblePosition);

  }

  public int getListTop() {
    // Column 0 stands for the whole list because offsetListTo moves all columns by the same delta.
    return _columns.get(0).top;
  }

  public int getColumnWidth() {
    return _columnWidth;
  }

  protected ArrayList<Column> getColumns() {
    return _columns;
  }

  private void addItemViewToCache(View view) {
    // Relies on the type tag set in getView, so only views created there can be cached.
    int viewType = ((Integer) view.getTag(TAG_VIEW_TYPE)).intValue();
    ArrayList<View> viewCache = _itemViewCache.get(viewType);
    if (viewCache == null) {
      viewCache = new ArrayList<View>();
      _itemViewCache.put(viewType, viewCache);
    }
    viewCache.add(view);
  }

  private View getViewFromCache(int viewType) {
    ArrayList<View> viewCache = _itemViewCache.get(viewType);
    if (viewCache == null || viewCache.isEmpty()) {
      return null;
    }
    // Hands out the oldest spare view; null tells the adapter to inflate a new one.
    return viewCache.remove(0);
  }

}
