package com.callavio.com;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This class emulates a columnWidth behaviour for
 * a {@link RecyclerView} by dynamically adapting the used {@link GridLayoutManager}'s {@link GridLayoutManager#setSpanCount(int) spanCount}
 * based on the available width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * Holds the last value set, including computed ones, so each recomputation starts from the
   * previous result.
   */
  protected int spanCount;
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

  /**
   * Constructor
   *
   * @param context   context to use
   * @param spanCount desired span count
   */
  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  /**
   * Computes the span count that will give a grid layout approximately the requested size.
   *
   * @param initialSpanCount initial / desired span count
   * @return span count to use
   */
  protected final int computeSpanCount(int initialSpanCount) {
    final RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return initialSpanCount;
    }
    // Width is 0 before the first layout. The listener recomputes once the width is known.
    if (recyclerView.getWidth() == 0) {
      // too early, not laid out yet
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
      return initialSpanCount;
    }
    final Context context = recyclerView.getContext();
    if (ScreenUtils.isTablet(context)) {
      final int availableWidth = recyclerView.getWidth();
      // Screen width 1200, initial 3 gives a desired width of 400. With 1000 available, 3 columns
      // give 333 (diff 67) and 4 give 250 (diff 150), so the loop stops and 3 is used.
      // initialSpanCount must be positive.
      final int desiredItemWidth = ScreenUtils.getScreenWidth(context) / initialSpanCount;
      int actualItemWidth = 0;
      int columnDiff = Integer.MAX_VALUE;
      int lastColumnDiff = Integer.MAX_VALUE;
      int bestSpanCount = initialSpanCount;
      // Tries at most 9 counts, from initialSpanCount to initialSpanCount + 8. An equal difference
      // keeps the earlier count and goes on.
      for (int i = 0; i < 9; i++) {
        int newSpanCount = initialSpanCount + i;
        actualItemWidth = availableWidth / newSpanCount;
        columnDiff = Math.abs(actualItemWidth - desiredItemWidth);
        if (columnDiff < lastColumnDiff) {
          lastColumnDiff = columnDiff;
          bestSpanCount = newSpanCount;
        } else if (columnDiff > lastColumnDiff) {
          // getting worse
          break;
        }
      }
      return bestSpanCount;
    } else {
      return initialSpanCount;
    }
  }

  /**
   * Listener that is notified after the layout has been measured / laid out. Used to adjust
   * the GridLayoutManager's spanCount once the width is known.
   */
  protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;
    public ColumnLayoutListener(RecyclerView rv) {
      recyclerView = rv;
    }

    @Override
    public final void onGlobalLayout() {
      // the global layout listener gets unregistered from
      // the view tree observer
      // Before API 16 only the older method name exists. Removing the listener first makes it run
      // once per registration.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
    }
  }
}
