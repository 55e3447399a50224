// Stand-in for com.azoft.carousellayoutmanager.DefaultChildSelectionListener (the azoft carousel
// layout manager), which is not served here. It sets a click listener on each item of the
// carousel and tells a tap on the centre item from a tap on a side item.
package com.azoft.carousellayoutmanager;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DefaultChildSelectionListener {

    public interface OnCenterItemClickListener {
        void onCenterItemClicked(RecyclerView recyclerView, CarouselLayoutManager carouselLayoutManager, View v);

        void onBackItemClicked(RecyclerView recyclerView, CarouselLayoutManager carouselLayoutManager, View v);
    }

    private DefaultChildSelectionListener(final OnCenterItemClickListener listener, final RecyclerView recyclerView, final CarouselLayoutManager carouselLayoutManager) {
        final View.OnClickListener onClick = v -> {
            int position = recyclerView.getChildViewHolder(v).getAdapterPosition();
            if (position == carouselLayoutManager.getCenterItemPosition())
                listener.onCenterItemClicked(recyclerView, carouselLayoutManager, v);
            else
                listener.onBackItemClicked(recyclerView, carouselLayoutManager, v);
        };
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(onClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
    }

    public static DefaultChildSelectionListener initCenterItemListener(OnCenterItemClickListener listener, RecyclerView recyclerView, CarouselLayoutManager carouselLayoutManager) {
        return new DefaultChildSelectionListener(listener, recyclerView, carouselLayoutManager);
    }
}
