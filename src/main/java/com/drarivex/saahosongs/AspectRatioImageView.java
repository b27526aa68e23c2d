package com.drarivex.saahosongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can size one or both sides from its drawable's intrinsic aspect ratio. The space
 * it may use can also be capped by a fraction of a chosen ancestor's size.
 */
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
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		// Both ratios default to 1. With both at 1 the ancestor cap is skipped even when a
		// reference id is set.
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int global_widthMeasureSpec,
			int global_heightMeasureSpec) {
		
		MeasureSpec.getMode(global_widthMeasureSpec);
		MeasureSpec
				.getMode(global_heightMeasureSpec);

		MeasureSpec.getSize(global_widthMeasureSpec);
		MeasureSpec.getSize(global_heightMeasureSpec);

		final int horizPadding = getPaddingLeft() + getPaddingRight();
		final int vertPadding = getPaddingTop() + getPaddingBottom();
		
		double cWidth = MeasureSpec.getSize(global_widthMeasureSpec)
				- horizPadding;
		double cHeight = MeasureSpec.getSize(global_heightMeasureSpec)
				- vertPadding;

		// limit the available size by a ratio of the referenced ancestor's size
		if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
			View parent1 = null;
			ViewParent parent2 = this.getParent();
			while ((parent1 = parent2 instanceof View ? (View)parent2 : null) != null) {
				if (parent1.getId() == this.referenceViewId) {
					ViewGroup.LayoutParams lp = parent1.getLayoutParams();
					if (lp != null) {
						// An explicit positive layout size wins. MATCH_PARENT and WRAP_CONTENT are
						// negative, so those fall back to the measured size, which may still be 0.
						double measuredWidth = lp.width > 0?
								lp.width: parent1.getMeasuredWidth();
						measuredWidth *= (this.widthRatio);
						measuredWidth -= horizPadding;
						
						double measuredHeight = lp.height > 0?
								lp.height: parent1.getMeasuredHeight();
						measuredHeight *= heightRatio;
						measuredHeight -= vertPadding;
						
						// The ancestor bound only shrinks the space and never grows it, and a
						// non-positive bound is ignored. Example: ancestor 1000 wide, widthRatio
						// 0.5, padding 20 gives a bound of 480.
						if (measuredWidth > 0 && cWidth > measuredWidth) {
							cWidth = measuredWidth;
						}
						if (measuredHeight > 0 && cHeight > measuredHeight) {
							cHeight = measuredHeight;
						}
					}
					
					// Only the nearest ancestor with the matching id is used.
					break;
				}
				parent2 = parent1.getParent();
			}
		}

		Drawable d = this.getDrawable();

		if (d != null) {
			if (heightFromWidth && widthFromHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				final
				double local_tempSpecSizeWidth = cWidth;
				final 
				double local_tempSpecSizeHeight = cHeight;
				if (w > 0 && h > 0) {
					double ar1 = local_tempSpecSizeWidth / w;
					double ar2 = local_tempSpecSizeHeight / h;
					
					// With both flags set, the smaller scale factor is used so the drawable fits
					// both ways. Example: a 200x100 drawable in 300x300 gives factors 1.5 and 3,
					// so it is measured at 300x150.
					double a = 1.0d* Math.abs(ar1) < Math.abs(ar2) ? Math.abs(ar1)
							: Math.abs(ar2);
					
					double nw = w * a;
					double nh = h * a;

					// Adding .5 rounds to the nearest pixel. Padding is added back, and EXACTLY
					// makes super take these sizes as given.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (nw+.5) + horizPadding,
							MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (nh+.5) + vertPadding,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(global_widthMeasureSpec,
							global_heightMeasureSpec);
				}
			} else if (heightFromWidth) {

				final
				double local_tempWidthSpecSize = cWidth;
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();

				// A non-positive intrinsic width leaves the original specs untouched.
				if (w > 0) {
					// Example: content width 300 and a 200x100 drawable give height 150. The width
					// spec passes through unchanged.
					double ah = (double) (local_tempWidthSpecSize * h / w);

					super.onMeasure(global_widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (ah+.5) + vertPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(global_widthMeasureSpec,
							global_heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				double h = d.getIntrinsicHeight();

				double w = d.getIntrinsicWidth();
				final
				double local_tempHeightSpecSize = cHeight;
				if (h > 0) {
					// Example: content height 150 and a 200x100 drawable give width 300.
					double aw = (double) (local_tempHeightSpecSize * w / h);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (aw+.5) + horizPadding,
									MeasureSpec.EXACTLY),
							global_heightMeasureSpec);
				} else {
					super.onMeasure(global_widthMeasureSpec,
							global_heightMeasureSpec);
				}
			} else {
				super.onMeasure(global_widthMeasureSpec,
						global_heightMeasureSpec);
			}
		} else {
			super.onMeasure(global_widthMeasureSpec, global_heightMeasureSpec);
		}

	}
	
}
