package com.cynelia.ghostsoundsuarahantuoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view whose measured size follows the drawable's aspect ratio, optionally capped by a
 * fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit mask: bit 1 adjusts width, bit 2 adjusts height, so a value of 3
        // sets both.
        adjustWidth = (a.getInt(0,
            0) & 1) == 1;
        adjustHeight = (a.getInt(0,
            0) & 2) == 2;
        // A value of -1 means no reference ancestor, and the capping step is skipped.
        referenceViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1);
        heightRatio = a.getFloat(1, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        int widthSize = MeasureSpec.getSize(widthSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);

        int padding = getPaddingLeft() + getPaddingRight();
        int padding2 = getPaddingTop() + getPaddingBottom();
        // Content space excludes padding; padding is added back when building the final specs.
        double totalW = MeasureSpec.getSize(widthSpec) - padding;
        double totalH = MeasureSpec.getSize(heightSpec) - padding2;

        // Ratios of exactly 1 on both axes skip the ancestor walk entirely.
        if ((referenceViewId != -1)
                && ((widthRatio != 1) || (heightRatio != 1))) {
            // Walk up the parents to the reference view that limits the available size
            ViewParent curr = getParent();
            // If no ancestor has the id, curr ends as null or a non-View root; sizes stay unchanged.
            while ((curr instanceof View)
                    && (((View) curr).getId() != referenceViewId)) {
                curr = curr.getParent();
            }
            View ref = (curr instanceof View) ? (View) curr : null;
            if (ref != null) {
                final ViewGroup.LayoutParams refLp = ref.getLayoutParams();
                if (refLp != null) {
                    // A fixed layout size wins over the measured one; MATCH_PARENT and
                    // WRAP_CONTENT are negative, so they fall back to the last measured size.
                    int refWidth = refLp.width > 0 ? refLp.width : ref.getMeasuredWidth();
                    int refHeight = refLp.height > 0 ? refLp.height : ref.getMeasuredHeight();
                    // For example, a 1000 px wide ancestor with ratio 0.5 and 20 px of padding
                    // caps the content width at 480.
                    double w = refWidth * widthRatio - padding;
                    double h = refHeight * heightRatio - padding2;
                    // The cap only shrinks the space, and a non-positive cap is ignored.
                    if ((w > 0)
                            && (totalW > w)) {
                        totalW = w;
                    }
                    if ((h > 0)
                            && (totalH > h)) {
                        totalH = h;
                    }
                }
            }
        }

        Drawable mDrawable = getDrawable();
        if (mDrawable != null) {

            if ((adjustWidth)
                    && (adjustHeight)) {

                double desW = mDrawable.getIntrinsicWidth();
                double desH = mDrawable.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, so scaling is skipped and the
                // incoming specs are used.
                if ((desW > 0)
                        && (desH > 0)) {
                    double ratioWidth = totalW / desW;
                    double ratioHeight = totalH / desH;

                    // Fit inside both bounds. For a 200x100 drawable in a 400x400 space, the
                    // ratios are 2 and 4, so it scales by 2 to 400x200.
                    double adjust = Math.min(Math.abs(ratioWidth),
                            Math.abs(ratioHeight));

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    widthSpec = MeasureSpec.makeMeasureSpec(
                            (int) (desW * adjust + 0.5) + padding, MeasureSpec.EXACTLY);

                    heightSpec = MeasureSpec.makeMeasureSpec(
                            (int) (desH * adjust + 0.5) + padding2, MeasureSpec.EXACTLY);
                }

            } else if (adjustWidth) {
                double desW = mDrawable.getIntrinsicWidth();
                double desH = mDrawable.getIntrinsicHeight();

                // The width is kept as given, and the height is derived from it. For example, 300
                // wide with a 200x100 drawable gives a height of 150.
                if ((desW > 0)) {
                    heightSpec = MeasureSpec.makeMeasureSpec(
                            (int) ((double) totalW * (double) desH / (double) desW + 0.5)
                                    + padding2, MeasureSpec.EXACTLY);
                }

            } else if (adjustHeight) {

                double desW = mDrawable.getIntrinsicWidth();
                double desH = mDrawable.getIntrinsicHeight();

                // The height is kept as given, and the width is derived from it using the
                // drawable's ratio.
                if ((desH > 0)) {
                    widthSpec = MeasureSpec.makeMeasureSpec(
                            (int) ((double) totalH * (double) desW / (double) desH + 0.5) + padding,
                            MeasureSpec.EXACTLY);
                }
            }
        }

        super.onMeasure(widthSpec, heightSpec);
    }

}
