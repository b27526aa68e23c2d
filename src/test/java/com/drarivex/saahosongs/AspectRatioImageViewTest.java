/*
 * Checks how AspectRatioImageView sizes itself from a drawable of intrinsic size 200 by 100:
 * height from width, both flags at once, a width cap from a referenceView ancestor scaled by
 * widthRatio, and no cap when no ancestor carries that id.
 */
package com.drarivex.saahosongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static AspectRatioImageView view(AttributeSet attributes) {
        // Every view gets the same 2:1 drawable, so each expected height is half the content
        // width.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // The width is exact and the height AT_MOST, so the view may choose its own height up to
        // the given limit.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void sizeFollowsTheDrawablesAspectRatio() {
        AspectRatioImageView heightFromWidth = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, "heightFromWidth").build());
        measure(heightFromWidth, 300, 1000);
        assertEquals(300, heightFromWidth.getMeasuredWidth());
        // Width 300 gives 300 * 100 / 200 = 150 of height.
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        AspectRatioImageView both = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, "heightFromWidth|widthFromHeight").build());
        // Both flags with an exact 300 by 300: the result is still 300 by 150, so the height
        // follows the width here.
        both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aReferenceAncestorCapsTheContentWidth() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, "heightFromWidth")
                .addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        // Padding of 10 on each side takes 20 from the width and adds 20 to the height.
        view.setPadding(10, 10, 10, 10);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The ancestor's 1000 width times widthRatio 0.5 gives the 500 cap, above which the view's
        // own 1000 would be used.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        ancestor.addView(view);
        measure(view, 1000, 2000);
        // 1000 * 0.5 - 20 of padding leaves 480 of content width, so 240 of content height.
        assertEquals(240 + 20, view.getMeasuredHeight());
    }

    @Test
    public void aReferenceIdNoAncestorCarriesLeavesTheSpaceUncapped() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, "heightFromWidth")
                .addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        // The view sits under the window's content views, none of which has the id recycler.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // The walk passes the window's root, whose parent is no view.
        measure(view, 300, 1000);
        // No cap applies, so width 300 gives height 150, as with no reference at all.
        assertEquals(150, view.getMeasuredHeight());
    }
}
