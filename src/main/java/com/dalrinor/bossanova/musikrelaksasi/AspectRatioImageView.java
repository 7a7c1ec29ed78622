package com.dalrinor.bossanova.musikrelaksasi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@code ImageView} that sizes itself from the aspect ratio of its drawable.
 *
 * The available width and height can be limited to a fraction
 * ({@code widthRatio}, {@code heightRatio}) of the size of an ancestor view
 * identified by {@code parentId}. With {@code fitWidth} the height follows the
 * width, with {@code fitHeight} the width follows the height, and with both the
 * drawable is scaled uniformly to fit into the available space.
 */
public class AspectRatioImageView extends ImageView {
    private final double widthRatio;
    private final double heightRatio;
    private final boolean fitHeight;
    private final boolean fitWidth;
    private final int parentId;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the first attribute enables fit width and bit 2 enables fit height, so a value
        // of 3 turns on both and the drawable is scaled uniformly.
        fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_arivFit,0) & 1) == 1); // 1 = fit width
        fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_arivFit,0) & 2) == 2); // 2 = fit height
        // A value of -1 means no ancestor is configured, and the ancestor lookup in onMeasure is
        // skipped.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_arivParentId, -1);
        // A ratio defaults to 1, and the ancestor lookup only runs when at least one ratio differs
        // from 1.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arivWidthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arivHeightRatio, 1);
        a.recycle();
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Space available for the drawable, without the padding.
        double newWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        // Under UNSPECIFIED the spec size may be 0, so these values can be zero or negative after
        // padding is subtracted.
        double newHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;


        // The ancestor can only shrink the available space, never grow it beyond what the measure
        // spec allows.
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // find the ancestor with the configured id
            View parentView = null;
            View priorParentView = this;
            // Walks up one parent at a time and stops at the first ancestor whose id matches, or
            // at the root. If nothing matches, parentView ends up null and the limits are skipped.
            while (true) {
                final ViewParent parent = priorParentView.getParent();
                parentView = parent instanceof View ? (View) parent : null;
                if (parentView == null) break;
                if (parentView.getId() == parentId) break;
                priorParentView = parentView;
            }

            if (parentView != null) {
                final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                if (lp != null) {
                    // An explicit positive layout size is used first. MATCH_PARENT and
                    // WRAP_CONTENT are negative, so those cases fall back to the measured size,
                    // which may be stale or zero before the ancestor has been measured.
                    final double parentWidth = lp.width > 0 ? lp.width : parentView.getMeasuredWidth();
                    final double parentHeight = lp.height > 0 ? lp.height : parentView.getMeasuredHeight();


                    // Example: with a parent width of 1000, a widthRatio of 0.5 and 20 of padding,
                    // the limit is 480.
                    final double calculatedWidth = parentWidth * widthRatio - horizontalPadding;
                    final double calculatedHeight = parentHeight *heightRatio - verticalPadding;

                    // A limit of zero or less is ignored, so too much padding cannot collapse the
                    // view.
                    if (calculatedWidth > 0 && newWidth > calculatedWidth) {
                        newWidth = calculatedWidth; // allow reductions
                    }

                    if (calculatedHeight > 0 && newHeight > calculatedHeight) {
                        newHeight = calculatedHeight;
                    }
                }
            }
        }

        final Drawable d = getDrawable();
        if (d == null) { // no image, can't do anything.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (fitWidth && fitHeight) {
            // scale the drawable uniformly so that it fits into both the available width and height
            final double imageWidth = d.getIntrinsicWidth();

            final double imageHeight = d.getIntrinsicHeight();

            // Drawables without an intrinsic size, such as plain colors, report -1. Dividing by
            // that would give a negative or infinite scale.
            if (imageWidth <= 0 || imageHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // The smaller scale keeps the whole image inside both bounds. Example: a 200x100 image
            // in a 400x400 space gives min(2, 4) = 2, so the result is 400x200. The abs hides
            // negative space instead of producing a negative size.
            final double scale = Math.min(Math.abs(newWidth/imageWidth), Math.abs(newHeight/imageHeight));

            final double requiredWidth = scale * imageWidth;
            final double requiredHeight = scale * imageHeight;

            // round to the nearest pixel
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int) (requiredWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (requiredHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
            );

        } else if (fitWidth) {
            // derive the height from the width using the drawable's aspect ratio

            final double imageWidth = d.getIntrinsicWidth();
            // Only an intrinsic width of zero or less is rejected here. A negative intrinsic
            // height would still produce a negative result.
            if (imageWidth > 0) {
                // Example: a width of 300 with a 200x100 image gives a height of 150.
                double newCalculatedHeight = newWidth * d.getIntrinsicHeight() / imageWidth;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (newCalculatedHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (fitHeight) {
            // derive the width from the height using the drawable's aspect ratio

            final double imageHeight = d.getIntrinsicHeight();
            // Only an intrinsic height of zero or less is rejected here. A negative intrinsic
            // width would still produce a negative result.
            if (imageHeight > 0) {
                // Example: a height of 150 with a 200x100 image gives a width of 300.
                double newCalculatedWidth = newHeight * d.getIntrinsicWidth() / imageHeight;
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (newCalculatedWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


}
