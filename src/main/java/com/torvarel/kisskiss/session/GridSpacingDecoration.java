/*
 * RecyclerView item decoration that spaces the cells of a grid with spanCount columns. Every row
 * after the first gets spacing above it, and the horizontal offsets are split so that the outer
 * columns sit flush with the parent's edges.
 */
package com.torvarel.kisskiss.session;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;

    public GridSpacingDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example with width 1000, spacing 10 and 3 columns: cellWidth = (1000 - 20) / 3 = 326,
        // and cellOverflow = 333 - 326 = 7. The first column gets left 0 and right 7, and the last
        // gets left 7 and right 0. The middle column gets left 3 and right 3, since 10 - 7 = 3.
        int cellWidth = (int)(((parent.getWidth() - (float)spacing * (spanCount - 1))/spanCount));
        int cellOverflow = parent.getWidth() / spanCount - cellWidth;
        int position = ((RecyclerView.LayoutParams)view.getLayoutParams()).getViewAdapterPosition();

        // the first row has no top spacing
        if ( position < spanCount ) {
            outRect.top = 0;
        } else
            outRect.top = spacing;

        if ( position % spanCount == 0 ) {
            outRect.left = 0;
            outRect.right = cellOverflow;
        } else if ( (position + 1) % spanCount == 0) {
            outRect.right = 0;
            outRect.left = cellOverflow;
        } else if ( position % spanCount == 1 ) {
            outRect.left = spacing - cellOverflow;
            if ( (position + 2) % spanCount == 0 )
                outRect.right = spacing - cellOverflow;
            else
                outRect.right = spacing / 2;
        } else if ( (position + 2) % spanCount == 0 ) {
            outRect.left = spacing / 2;
            outRect.right = spacing - cellOverflow;
        } else {
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;
        }

        outRect.bottom = 0;
    }

}
