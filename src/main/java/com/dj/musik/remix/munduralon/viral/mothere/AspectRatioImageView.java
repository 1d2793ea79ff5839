/*
 * Sizes an ImageView so that its drawable keeps its aspect ratio. onMeasure first takes the
 * content box from the incoming measure specs. It may shrink that box to a fraction of a named
 * ancestor's size. It then scales the drawable's intrinsic size into the box along the axes chosen
 * by the fitMode flags, and rewrites those specs as EXACTLY before handing them to ImageView. All
 * configuration is read once from XML attributes in the constructor and never changes afterwards.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set from bit 0x01 of fitMode; when only this is set, the width is kept and the height
     * follows the drawable's ratio.
     */
    private final boolean fitWidth;
    /**
     * Set from bit 0x02 of fitMode; a fitMode of 3 sets both flags, which selects uniform scaling
     * into both bounds.
     */
    private final boolean fitHeight;

    private final int parentViewId;
    /**
     * Fraction of the ancestor's width or height used as a cap; the cap is only looked up when at
     * least one ratio differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int defaultFlags = 0;
        int mode = array.getInt(R.styleable.AspectRatioImageView_fitMode, defaultFlags);
        fitWidth = (mode & 0x01) == 1;
        fitHeight = (mode & 0x02) == 2;

        // A parent id of View.NO_ID means no ancestor cap; both ratios default to 1.0, which also
        // disables the cap.
        parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content width available inside the padding, for example a 500 px spec with 20 px padding
        // on each side gives 460.
        double minWidthSize = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double minHeightSize = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Constrain width or height if parent view is specified.
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the hierarchy until the first ancestor with a matching id; it stops at the
            // first parent that is not a View, such as the window's root.
            for (ViewParent ancestor = getParent(); ancestor instanceof View; ancestor = ancestor.getParent()) {
                View view = (View) ancestor;
                if (view.getId() == parentViewId) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params != null) {
                        double layoutWidth;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so those fall back to the
                        // ancestor's last measured width.
                        if (params.width > 0) {
                            layoutWidth = params.width;
                        } else {
                            layoutWidth = view.getMeasuredWidth();
                        }
                        // For example, an ancestor 1000 px wide with a ratio of 0.5 and 40 px of
                        // padding gives a cap of 460.
                        layoutWidth = layoutWidth * widthRatio - horizontalPadding;
                        double layoutHeight;
                        if (params.height > 0) {
                            layoutHeight = params.height * heightRatio - verticalPadding;
                        } else {
                            layoutHeight = view.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // A cap can only lower the bound, and a non-positive cap (such as an
                        // unmeasured ancestor with size 0) is ignored.
                        if (layoutWidth > 0 && minWidthSize > layoutWidth) {
                            minWidthSize = layoutWidth;
                        }
                        if (layoutHeight > 0 && minHeightSize > layoutHeight) {
                            minHeightSize = layoutHeight;
                        }
                    }
                    // Only the nearest ancestor with the id is used, even if it has no layout
                    // params.
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {

            // Both flags: one scale factor for both axes, the smaller of the two bound ratios, so
            // the image fits inside both bounds. A 200x100 drawable in a 460x180 box gives factors
            // 2.3 and 1.8; 1.8 is used, which yields 360x180 plus padding.
            if (fitWidth && fitHeight) {
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();

                if (width > 0 && height > 0) {
                    // Constrain to boundaries
                    double minFactor = Math.min(Math.abs(minWidthSize / width),
                            Math.abs(minHeightSize / height));
                    width *= minFactor;
                    height *= minFactor;

                    // Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
                    // back because measure specs include it.
                    int measureWidth = (int) (width + 0.5) + horizontalPadding;
                    int measureHeight = (int) (height + 0.5) + verticalPadding;

                    // EXACTLY makes ImageView take these sizes as they are instead of fitting the
                    // drawable again.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY);
                } else {
                    // no data, so do not change the width or height
                }

            } else if (fitWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Height follows width: a 460 px width bound with a 200x100 drawable gives 460
                    // * 100 / 200 = 230. The width spec is passed on unchanged.
                    double scaledHeight = minWidthSize * drawable.getIntrinsicHeight() / intrinsicWidth;

                    int measureHeight = (int) (scaledHeight + 0.5);

                    measureHeight += verticalPadding;

                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY);
                } else {
                    // no data, so do not change the width or height
                }

            } else if (fitHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Width follows height: a 180 px height bound with a 200x100 drawable gives
                    // 180 * 200 / 100 = 360. The height spec is passed on unchanged.
                    double scaledWidth = minHeightSize * drawable.getIntrinsicWidth() / intrinsicHeight;

                    int measureWidth = (int) (scaledWidth + 0.5);

                    measureWidth += horizontalPadding;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY);
                } else {
                    // no data, so do not change the width or height
                }
            }
        }

        // With no drawable, no fit flag, or a non-positive intrinsic size, the original specs
        // reach ImageView untouched.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
