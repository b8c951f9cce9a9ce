package os.useful.trance.nou;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adjusts its number of spans to the width of the attached
 * RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Set during the super constructor through the overridden setSpanCount. It has no initializer,
     * so that value is not overwritten afterwards.
     */
    protected int spanCount;
    /**
     * Weak so the layout manager does not keep the view alive; cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    /**
     * @param spanCount The initial number of columns in the grid.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * A width of 0 means the view has not been laid out yet. The given count is returned unchanged
     * and a layout listener retries later.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            ColumnLayoutListener layoutListener = new ColumnLayoutListener(recyclerView);
            // Retry resize when view is ready
            //
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(layoutListener);
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int width = recyclerView.getWidth();

            // Ideal width of a column in the grid
            //
            int idealColumnWidth = ScreenUtils.getScreenWidth(context)
                    / spanCount;

            // Example: screen 1200 px with 3 spans gives an ideal column of 400. With a view 1000
            // px wide, 3 spans give 333 (diff 67) and 4 give 250 (diff 150), so the loop stops and
            // returns 3. The count can only grow, never shrink.
            int bestSpanCount = spanCount;
            // Holds the previous difference so the search stops at the first increase.
            int lastIdealWidthDiff = Integer.MAX_VALUE;
            int bestIdealWidthDiff = Integer.MAX_VALUE;

            // Try the span counts from spanCount up to spanCount + 8 and keep the one whose
            // column width is closest to the ideal one; stop as soon as the difference grows.
            //
            for (int i = 0; i < 9; i++) {
                int candidateSpanCount = spanCount + i;
                int columnWidth = width / candidateSpanCount;
                int idealWidthDiff = Math.abs((columnWidth - idealColumnWidth));
                if (idealWidthDiff < bestIdealWidthDiff) {
                    bestSpanCount = candidateSpanCount;
                    bestIdealWidthDiff = idealWidthDiff;
                    lastIdealWidthDiff = idealWidthDiff;
                } else if (idealWidthDiff > lastIdealWidthDiff) {
                    break;
                } else {
                    lastIdealWidthDiff = idealWidthDiff;
                }
            }
            return bestSpanCount;

        } else {
            // Screens that are not large keep the requested count.
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The view is stored before computing the count, because computeSpanCount reads it.
        this.recyclerView = new WeakReference<>(view);
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * A layout listener that recomputes the number of spans once the RecyclerView has been
     * laid out.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs once per retry. Before JELLY_BEAN only
            // the older method name exists.
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT
                    < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            // Setting the count through the view's layout manager also updates spanCount here.
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView
                    .getLayoutManager();
            layoutManager.setSpanCount(spanCount);
        }
    }
}
