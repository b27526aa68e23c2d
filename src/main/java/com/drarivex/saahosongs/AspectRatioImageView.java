/*
 * An ImageView that, while being measured, sizes itself to its drawable's intrinsic aspect ratio.
 * The constructor reads the flags, an optional ancestor id and two ratios from styled attributes
 * once. onMeasure first shrinks the available content box to a fraction of that ancestor's size.
 * It then derives the missing dimension, or both, from the drawable and passes exact specs to
 * ImageView's own measuring. Without a drawable, flags or usable intrinsic sizes it measures as a
 * plain ImageView.
 */
package com.drarivex.saahosongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		TypedArray a = context.obtainStyledAttributes(attr,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFlags holds flag bits: 1 = height from width, 2 = width from height
		this.heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
		this.widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
		// NO_ID means no reference ancestor, so the ancestor cap is skipped.
		this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		// Both ratios default to 1.0, and when both are 1 the ancestor search is skipped even if a
		// reference id is set.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		
		final int horizPadding = getPaddingLeft() + getPaddingRight();
		final int vertPadding = getPaddingTop() + getPaddingBottom();
		
		// Work in content size (spec size minus padding); padding is added back when the exact
		// specs are built.
		double cWidth = MeasureSpec.getSize(widthMeasureSpec)
				- horizPadding;
		double cHeight = MeasureSpec.getSize(heightMeasureSpec)
				- vertPadding;

		// limit the available size by a ratio of the referenced ancestor's size
		if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
			View ancestor = null;
			ViewParent parent = this.getParent();
			// Walks up the parents to the nearest View with the reference id; the loop ends
			// without any limit when a parent is not a View.
			while ((ancestor = parent instanceof View ? (View)parent : null) != null) {
				if (ancestor.getId() == this.referenceViewId) {
					ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
					if (lp != null) {
						// A positive fixed layout width wins; MATCH_PARENT or WRAP_CONTENT fall
						// back to the ancestor's last measured width, which is 0 before it is
						// first measured. Example: 400 wide, ratio 0.5, padding 20 gives 180, so
						// an available width of 300 is cut to 180.
						double measuredWidth = lp.width > 0?
								lp.width: ancestor.getMeasuredWidth();
						measuredWidth *= (this.widthRatio);
						measuredWidth -= horizPadding;
						
						double measuredHeight = lp.height > 0?
								lp.height: ancestor.getMeasuredHeight();
						measuredHeight *= heightRatio;
						measuredHeight -= vertPadding;
						
						// Only a positive limit smaller than the current size narrows it, so an
						// unmeasured ancestor never forces a zero size.
						if (measuredWidth > 0 && cWidth > measuredWidth) {
							cWidth = measuredWidth;
						}
						if (measuredHeight > 0 && cHeight > measuredHeight) {
							cHeight = measuredHeight;
						}
					}
					
					break;
				}
				parent = ancestor.getParent();
			}
		}

		Drawable d = this.getDrawable();

		if (d != null) {
			if (heightFromWidth && widthFromHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					double ar1 = cWidth / w;
					double ar2 = cHeight / h;
					
					// The smaller scale makes the image fit both ways. Example: box 300x200,
					// drawable 100x50 gives scales 3 and 4, so 3 is used and the result is
					// 300x150.
					double a = Math.abs(ar1) < Math.abs(ar2) ? Math.abs(ar1)
							: Math.abs(ar2);
					
					double nw = w * a;
					double nh = h * a;

					// Adding .5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (nw+.5) + horizPadding,
							MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (nh+.5) + vertPadding,
									MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1, which lands here.
					super.onMeasure(widthMeasureSpec,
							heightMeasureSpec);
				}
			} else if (heightFromWidth) {

				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();

				if (w > 0) {
					// Height follows the width. Example: width 300 and drawable 200x100 give 150;
					// the width spec is passed through unchanged.
					double ah = cWidth * h / w;

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (ah+.5) + vertPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec,
							heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				double h = d.getIntrinsicHeight();

				double w = d.getIntrinsicWidth();
				if (h > 0) {
					// Width follows the height. Example: height 150 and drawable 200x100 give 300.
					double aw = cHeight * w / h;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (aw+.5) + horizPadding,
									MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec,
							heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec,
						heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}
	
}
