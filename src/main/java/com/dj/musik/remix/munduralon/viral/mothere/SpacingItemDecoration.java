package com.dj.musik.remix.munduralon.viral.mothere;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Puts an even gap, given in dp, between the cells of a grid.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;

    public SpacingItemDecoration(final Context context, final float dp) {
        // dp to pixels for this screen, e.g. 8 dp at density 2 is 16 px, so halfSpacing is 8.
        final float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
        // Each cell takes half the gap on every side, so two neighbours are a whole gap apart.
        this.halfSpacing = Math.round(spacing / 2);
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                               final RecyclerView.State state) {
        // Edge cells also get half a gap toward the list edge, so the whole grid is inset by half
        // a gap.
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
