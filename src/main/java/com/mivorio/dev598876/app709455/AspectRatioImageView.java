/*
 * Measures an image view so its drawable keeps its intrinsic proportions within the space it is
 * given. The constructor copies style attributes into final fields once. onMeasure may first cap
 * the available width and height at a fraction of a named ancestor's size. It then picks a fitting
 * rule from the ratio mode flags and hands exact sizes to the ImageView measure. With no drawable,
 * no flag set, or a non-positive intrinsic size, the incoming specs pass through unchanged.
 */
package com.mivorio.dev598876.app709455;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * AspectRatioImageView supports the ability to resize a Drawable to fit an available width and/or
 * height (without distorting the Drawable).
 */
public class AspectRatioImageView extends ImageView {
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 of ratioMode turns on width-driven sizing and bit 2 height-driven sizing; 3 sets
        // both, which fits the drawable inside the box, and 0 sets neither.
        int ratioMode = a.getInt(R.styleable.AspectRatioImageView_ratioMode, 0);
        useWidthRatio = ((ratioMode & 1) == 1);
        useHeightRatio = ((ratioMode & 2) == 2);
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int padding = getPaddingLeft() + getPaddingRight();
        int paddingVer = getPaddingTop() + getPaddingBottom();
        double availableWidth = widthSize - padding;
        double availableHeight = heightSize - paddingVer;

        // The ancestor only limits the size when an id was given and at least one ratio differs
        // from 1.0; otherwise the walk up the tree is skipped.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View)getParent();
            // Climbs from the direct parent until a view with the matching id turns up; only the
            // first match is used, and reaching the top with no match leaves the sizes as they
            // were.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double w = parent.getMeasuredWidth() * widthRatio - padding;
                        // A positive layout size, such as a fixed dp value, wins over the measured
                        // size; MATCH_PARENT and WRAP_CONTENT are negative and fall back to it.
                        // Example: layout width 400, widthRatio 0.5 and padding 20 give 400 * 0.5
                        // - 20 = 180.
                        if (lp.width > 0) {
                            w = lp.width * widthRatio - padding;
                        }
                        double h = parent.getMeasuredHeight() * heightRatio - paddingVer;
                        if (lp.height > 0) {
                            h = lp.height * heightRatio - paddingVer;
                        }

                        // The ancestor limit can only shrink the available space, never enlarge
                        // it, and a non-positive limit is ignored.
                        if (h > 0 && availableHeight > h) {
                            availableHeight = h;
                        }
                        if (w > 0 && availableWidth > w) {
                            availableWidth = w;
                        }
                    }
                    break;
                }

                parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (useWidthRatio && useHeightRatio) {
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1 and fall back to default
                // measuring.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    double widthScaleFactor = Math.abs(availableWidth / drawableWidth);
                    double heightScaleFactor = Math.abs(availableHeight / drawableHeight);
                    // The smaller factor keeps the whole drawable inside the box. Example: a
                    // 200x100 drawable in 300x300 of space gives factors 1.5 and 3.0, so it uses
                    // 1.5, giving a 300x150 view before padding is added back.
                    double scaleFactor = Math.min(widthScaleFactor, heightScaleFactor);
                    int viewWidth = (int)(drawableWidth * scaleFactor + 0.5);
                    int viewHeight = (int)(drawableHeight * scaleFactor + 0.5);

                    int w = viewWidth + padding;
                    int h = viewHeight + paddingVer;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                double drawableWidth = d.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    // Height follows the available width at the drawable's aspect; a 200x100
                    // drawable with 300 available width gives 300 * 100 / 200 = 150. The width
                    // spec is passed on unchanged.
                    int viewHeight = (int)(availableWidth * d.getIntrinsicHeight() / drawableWidth + 0.5);
                    int h = viewHeight + paddingVer;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                double drawableHeight = d.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    int viewWidth = (int)(d.getIntrinsicWidth() * availableHeight / drawableHeight + 0.5);
                    int w = viewWidth + padding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
