// Stand-in for com.azoft.carousellayoutmanager.CarouselLayoutManager (the azoft carousel layout
// manager), which is not served here. A small working replacement: a horizontal carousel that
// lays out its items, all of the first item's size, side by side with the current one centred,
// scrolls, and reports the centre item to its listeners when it changes. In a circle layout the
// items wrap around.
package com.azoft.carousellayoutmanager;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    private final int orientation;
    private final boolean circleLayout;
    private final List<OnCenterItemSelectionListener> onCenterItemSelectionListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PostLayoutListener postLayoutListener;
    private int maxVisibleItems = 2;
    private int itemWidth;
    private int itemHeight;
    /**
     * The scroll position in items: 2.5 is half way from item 2 to item 3.
     */
    private double scrollPosition;
    private int pendingScrollPosition = RecyclerView.NO_POSITION;
    private int centerItemPosition = RecyclerView.NO_POSITION;

    public interface OnCenterItemSelectionListener {
        void onCenterItemChanged(int adapterPosition);
    }

    /**
     * Changes a child after it is laid out; itemPositionToCenterDiff is its distance from the
     * centre in items, negative on the left.
     */
    public interface PostLayoutListener {
        void transformChild(View child, float itemPositionToCenterDiff, int orientation);
    }

    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        this.orientation = orientation;
        this.circleLayout = circleLayout;
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    /**
     * How many items are laid out on each side of the centre one.
     */
    public void setMaxVisibleItems(int maxVisibleItems) {
        this.maxVisibleItems = maxVisibleItems;
        requestLayout();
    }

    public void addOnItemSelectionListener(OnCenterItemSelectionListener listener) {
        onCenterItemSelectionListeners.add(listener);
    }

    /**
     * The centre item of the last layout, RecyclerView.NO_POSITION before the first one or while
     * there are no items.
     */
    public int getCenterItemPosition() {
        return centerItemPosition;
    }

    /**
     * Pixels to scroll so that the nearest item sits in the centre.
     */
    public int getOffsetCenterView() {
        return (int) Math.round((Math.round(scrollPosition) - scrollPosition) * itemWidth);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    /**
     * Scrolls from where the next layout puts the items: a position given to scrollToPosition just
     * before is not laid out yet.
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (itemWidth == 0) {
            scrollToPosition(position);
            return;
        }
        double from = pendingScrollPosition != RecyclerView.NO_POSITION ? pendingScrollPosition : scrollPosition;
        recyclerView.smoothScrollBy((int) Math.round(distance(position, from, state.getItemCount()) * itemWidth), 0);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            selectCenterItem(RecyclerView.NO_POSITION);
            return;
        }
        // All items take the first item's size.
        detachAndScrapAttachedViews(recycler);
        View first = recycler.getViewForPosition(0);
        addView(first);
        measureChildWithMargins(first, 0, 0);
        itemWidth = getDecoratedMeasuredWidth(first);
        itemHeight = getDecoratedMeasuredHeight(first);
        detachAndScrapView(first, recycler);
        if (pendingScrollPosition != RecyclerView.NO_POSITION) {
            scrollPosition = pendingScrollPosition;
            pendingScrollPosition = RecyclerView.NO_POSITION;
        }
        fill(recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || itemWidth == 0)
            return 0;
        if (!circleLayout) {
            int current = (int) Math.round(scrollPosition * itemWidth);
            int last = (state.getItemCount() - 1) * itemWidth;
            dx = Math.max(0, Math.min(current + dx, last)) - current;
        }
        scrollPosition += (double) dx / itemWidth;
        fill(recycler, state);
        return dx;
    }

    /**
     * Lays out every item within maxVisibleItems of the centre, the farthest first, so the centre
     * item is drawn on top.
     */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (circleLayout)
            scrollPosition = ((scrollPosition % count) + count) % count;
        else
            scrollPosition = Math.max(0, Math.min(scrollPosition, count - 1));
        detachAndScrapAttachedViews(recycler);

        List<Integer> positions = new ArrayList<>();
        for (int position = 0; position < count; position++) {
            if (Math.abs(distance(position, scrollPosition, count)) <= maxVisibleItems + 0.5)
                positions.add(position);
        }
        Collections.sort(positions, (a, b) -> Double.compare(
                Math.abs(distance(b, scrollPosition, count)), Math.abs(distance(a, scrollPosition, count))));

        int centerX = getWidth() / 2;
        int top = (getHeight() - itemHeight) / 2;
        for (int position : positions) {
            double diff = distance(position, scrollPosition, count);
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int left = centerX - itemWidth / 2 + (int) Math.round(diff * itemWidth);
            layoutDecoratedWithMargins(child, left, top, left + itemWidth, top + itemHeight);
            if (postLayoutListener != null)
                postLayoutListener.transformChild(child, (float) diff, orientation);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList()))
            recycler.recycleView(holder.itemView);

        selectCenterItem((int) Math.round(scrollPosition) % count);
    }

    /**
     * Items from scrollPosition to position; in a circle layout the shorter way round.
     */
    private double distance(int position, double scrollPosition, int count) {
        double diff = position - scrollPosition;
        if (circleLayout && count > 0) {
            diff = ((diff % count) + count) % count;
            if (diff >= count / 2.0)
                diff -= count;
        }
        return diff;
    }

    /**
     * Listeners hear of a new centre item later on the main looper, not during the layout.
     */
    private void selectCenterItem(final int position) {
        if (position == centerItemPosition)
            return;
        centerItemPosition = position;
        handler.post(() -> {
            for (OnCenterItemSelectionListener listener : new ArrayList<>(onCenterItemSelectionListeners))
                listener.onCenterItemChanged(position);
        });
    }
}
