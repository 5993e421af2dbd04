/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, using the adjust,
 * referenceView, widthRatio and heightRatio attributes read once in the constructor. onMeasure
 * takes the space the parent offers minus padding and may cap it by a fraction of an ancestor
 * view's size. It then turns that space into EXACTLY specs derived from the drawable's intrinsic
 * width and height, and hands them to ImageView.onMeasure.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int referenceViewId;
    /**
     * Fractions of the reference view's width and height that bound the content area; both default
     * to 1, and when both are 1 no cap is applied.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Inflation constructor; delegates with no default style attribute.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit mask: bit 1 adjusts width, bit 2 adjusts height, so a value
        // of 3 sets both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust,
            0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust,
            0) & 2) == 2;
        // View.NO_ID means no reference ancestor, and the capping step is skipped.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // recycle hands the TypedArray back to the framework, so it must come after the last
        // attribute read.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double totalW = MeasureSpec.getSize(widthSpec) - horizontalPadding;
        double totalH = MeasureSpec.getSize(heightSpec) - verticalPadding;

        if ((referenceViewId != View.NO_ID)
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
                    // A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
                    // are negative constants, so those fall back to the ancestor's last measured
                    // size.
                    int refWidth = refLp.width > 0 ? refLp.width : ref.getMeasuredWidth();
                    int refHeight = refLp.height > 0 ? refLp.height : ref.getMeasuredHeight();
                    // Example: a reference 1000 px wide, widthRatio 0.5 and 20 px of padding give
                    // w = 480, so an offered 600 is lowered to 480; a smaller offer or a
                    // non-positive w leaves totalW as is.
                    double w = refWidth * widthRatio - horizontalPadding;
                    double h = refHeight * heightRatio - verticalPadding;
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

        Drawable drawable = getDrawable();
        if (drawable != null) {

            // Both bits set: the drawable is scaled uniformly by the smaller fit factor so it fits
            // both bounds. Example: 300x400 space and a 200x100 drawable give factors 1.5 and 4,
            // so the view becomes 300x150 plus padding.
            if ((adjustWidth)
                    && (adjustHeight)) {

                double desW = drawable.getIntrinsicWidth();
                double desH = drawable.getIntrinsicHeight();

                // A drawable that reports no intrinsic size (zero or negative) leaves both specs
                // untouched.
                if ((desW > 0)
                        && (desH > 0)) {
                    double ratioWidth = totalW / desW;
                    double ratioHeight = totalH / desH;

                    double adjust = Math.min(Math.abs(ratioWidth),
                            Math.abs(ratioHeight));

                    // Adding 0.5 before the int cast rounds to the nearest pixel; EXACTLY makes
                    // ImageView take this size.
                    widthSpec = MeasureSpec.makeMeasureSpec(
                            (int) (desW * adjust + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);

                    heightSpec = MeasureSpec.makeMeasureSpec(
                            (int) (desH * adjust + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
                }

            } else if (adjustWidth) {
                // Width bit only: the available width is kept and the height is derived from it,
                // e.g. 300 px of width and a 200x100 drawable give 150 px of height plus padding;
                // the width spec passes through unchanged.
                double desW = drawable.getIntrinsicWidth();
                double desH = drawable.getIntrinsicHeight();

                if ((desW > 0)) {
                    heightSpec = MeasureSpec.makeMeasureSpec(
                            (int) (totalW * desH / desW + 0.5)
                                    + verticalPadding, MeasureSpec.EXACTLY);
                }

            } else if (adjustHeight) {

                // Height bit only: the mirror case, deriving the width from the available height.
                double desW = drawable.getIntrinsicWidth();
                double desH = drawable.getIntrinsicHeight();

                if ((desH > 0)) {
                    widthSpec = MeasureSpec.makeMeasureSpec(
                            (int) (totalH * desW / desH + 0.5) + horizontalPadding,
                            MeasureSpec.EXACTLY);
                }
            }
        }

        // With no drawable or no adjust bits the original specs reach ImageView unchanged.
        super.onMeasure(widthSpec, heightSpec);
    }

}
