/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio at measure time. The constructor
 * reads the styled attributes once into final fields. onMeasure takes the room offered by the
 * measure specs minus padding and may narrow it to a fraction of a named ancestor's size. It then
 * passes EXACTLY specs worked out from the drawable to ImageView.onMeasure. With no drawable, or
 * with no adjust bit set, the specs reach ImageView unchanged.
 */
package com.BrimeVio.music;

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
         * Bit 0x02 of aspectAdjust; on its own it makes onMeasure derive the width from the
         * available height, leaving the height spec as given.
         */
        private final boolean adjustHeight;

        /**
         * Bit 0x01 of aspectAdjust; on its own it makes onMeasure derive the height from the
         * available width, leaving the width spec as given.
         */
        private final boolean adjustWidth;

        /**
         * Fraction of the named ancestor's height used as a limit; if both ratios stay at their
         * default of 1.0, the ancestor is not consulted.
         */
        private final double heightRatio;

        /**
         * Compared with getId() of each ancestor in turn; the first match supplies the size limit.
         */
        private final int parentId;

        /**
         * Fraction of the named ancestor's width used as a limit, default 1.0.
         */
        private final double widthRatio;

        public AspectRatioImageView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

            // aspectAdjust is a bit set: 0x01 turns on adjustWidth and 0x02 turns on adjustHeight,
            // so a value of 3 turns on both.
            adjustWidth  = (styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x01) == 0x01;
            adjustHeight = (styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x02) == 0x02;

            // NO_ID means no ancestor is named, and onMeasure then skips the ancestor limit.
            parentId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, View.NO_ID);

            widthRatio  = styledAttributes.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
            heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);

            styledAttributes.recycle();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthMode  = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            int widthSize  = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            int paddingX = this.getPaddingLeft() + this.getPaddingRight();
            int paddingY = this.getPaddingTop() + this.getPaddingBottom();

            // Room left for the drawable itself once padding is taken off both spec sizes; later
            // steps can only make it smaller.
            double maxWidth  = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
            double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

            // Limit the maximum size by the size of the ancestor with the given id, scaled by the ratios.
            if ((this.parentId != View.NO_ID) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
                ViewParent parent = this.getParent();

                // Walks up until an id matches or the parent is no longer a View, as at the top of
                // the tree; only the first match counts.
                while (parent instanceof View) {
                    View parentView = (View) parent;

                    if (parentView.getId() == this.parentId) {
                        ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();

                        if (layoutParams != null) {
                            // A positive layout size wins over the measured one, since
                            // MATCH_PARENT and WRAP_CONTENT are negative. Example: ancestor width
                            // 1000, widthRatio 0.5 and 20 px of padding give a limit of 480.
                            double parentWidth  = ((layoutParams.width > 0)? layoutParams.width : parentView.getMeasuredWidth()) * this.widthRatio - paddingX;
                            double parentHeight = ((layoutParams.height > 0)? layoutParams.height : parentView.getMeasuredHeight()) * this.heightRatio - paddingY;

                            // The limit can only shrink the size; a result of zero or less, as
                            // when the ancestor's measured size is still 0, is ignored.
                            if ((parentWidth > 0.0) && (maxWidth > parentWidth)) {
                                maxWidth = parentWidth;
                            }

                            if ((parentHeight > 0.0) && (maxHeight > parentHeight)) {
                                maxHeight = parentHeight;
                            }
                        }

                        // Ends the walk at the match even when it has no layout params, so a
                        // farther ancestor with the same id is never used.
                        break;
                    }

                    parent = parentView.getParent();
                }
            }

            Drawable drawable = this.getDrawable();

            if (drawable != null) {
                // Scale the drawable to fit the maximum size and keep its aspect ratio.
                if (this.adjustWidth && this.adjustHeight) {
                    double drawableWidth  = drawable.getIntrinsicWidth();
                    double drawableHeight = drawable.getIntrinsicHeight();

                    // Drawables without an intrinsic size, such as a ColorDrawable, report -1 and
                    // get ImageView's own measurement.
                    if ((drawableWidth > 0.0) && (drawableHeight > 0.0)) {
                        // An unspecified side, as in a scrolling parent, sets no limit.
                        double factorWidth  = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : maxWidth / drawableWidth;
                        double factorHeight = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : maxHeight / drawableHeight;
                        // The smaller factor makes the drawable fit both limits. Example: limits
                        // 300x200 and drawable 100x100 give factors 3 and 2, so the result is
                        // 200x200 plus padding. With no limit at all the drawable keeps its size.
                        double scaleFactor  = Math.min(Math.abs(factorWidth), Math.abs(factorHeight));
                        if (Double.isInfinite(scaleFactor)) {
                            scaleFactor = 1.0;
                        }

                        // Both sides become EXACTLY, rounded to the nearest pixel by adding 0.5
                        // before the cast, with the padding added back on.
                        super.onMeasure(MeasureSpec.makeMeasureSpec((int) (drawableWidth * scaleFactor + 0.5) + paddingX, MeasureSpec.EXACTLY),
                                        MeasureSpec.makeMeasureSpec((int) (drawableHeight * scaleFactor + 0.5) + paddingY, MeasureSpec.EXACTLY));
                    }
                    else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
                // Measure height from the width and maintain aspect ratio.
                else if (this.adjustWidth) {
                    double drawableWidth  = drawable.getIntrinsicWidth();
                    double drawableHeight = drawable.getIntrinsicHeight();

                    if (drawableWidth > 0.0) {
                        // Example: maxWidth 300 with a 200x100 drawable gives a content height of
                        // 150; only the height spec is replaced.
                        drawableHeight = maxWidth * drawableHeight / drawableWidth;

                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (drawableHeight + 0.5) + paddingY, MeasureSpec.EXACTLY));
                    }
                    else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
                // Measure width from the height and maintain aspect ratio.
                else if (this.adjustHeight) {
                    double drawableWidth  = drawable.getIntrinsicWidth();
                    double drawableHeight = drawable.getIntrinsicHeight();

                    if (drawableHeight > 0.0) {
                        // Example: maxHeight 200 with a 200x100 drawable gives a content width of
                        // 400 plus padding; only the width spec is replaced.
                        drawableWidth = maxHeight * drawableWidth / drawableHeight;

                        super.onMeasure(MeasureSpec.makeMeasureSpec((int) (drawableWidth + 0.5) + paddingX, MeasureSpec.EXACTLY), heightMeasureSpec);
                    }
                    else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
                // Do not handle measuring.
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
