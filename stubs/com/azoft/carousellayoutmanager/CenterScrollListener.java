// Stand-in for com.azoft.carousellayoutmanager.CenterScrollListener (the azoft carousel layout
// manager), which is not served here. When a scroll settles, it scrolls on to the nearest item so
// that one sits in the centre.
package com.azoft.carousellayoutmanager;

import androidx.recyclerview.widget.RecyclerView;

public class CenterScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE || !(recyclerView.getLayoutManager() instanceof CarouselLayoutManager))
            return;
        int offset = ((CarouselLayoutManager) recyclerView.getLayoutManager()).getOffsetCenterView();
        if (offset != 0)
            recyclerView.smoothScrollBy(offset, 0);
    }
}
