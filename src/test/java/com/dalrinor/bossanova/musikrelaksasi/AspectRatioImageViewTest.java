/*
 * Checks how AspectRatioImageView sizes itself during measure when it is built from an attribute
 * set, the same path the layout inflater takes. Each test builds a view with a 200x100 drawable
 * through the view helper, gives the fit mode and any ratios as string attributes, measures it
 * directly or through a parent tree, and compares the measured size with what the 2:1 ratio gives.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** The view as the layout inflater builds it: its XML attributes through the (Context, AttributeSet) constructor. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The application context from Robolectric; every view and parent frame in these tests is
     * created with it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A view with a 200x100 drawable and the given attributes (attr id, value pairs). */
    private AspectRatioImageView view(Object... attrs) {
        AttributeSetBuilder set = Robolectric.buildAttributeSet();
        // The attributes come as id, value pairs, so the loop steps by two and expects an even
        // number of arguments.
        for (int i = 0; i < attrs.length; i += 2) set.addAttribute((Integer) attrs[i], (String) attrs[i + 1]);
        AspectRatioImageView v = new AspectRatioImageView(context, set.build());
        // A ShapeDrawable has no size of its own, so an intrinsic 200x100 is set; every expected
        // size below follows from this 2:1 ratio.
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        v.setImageDrawable(d);
        return v;
    }

    @Test
    public void fitWidthTakesTheHeightFromTheDrawablesRatio() {
        AspectRatioImageView v = view(R.attr.arivFit, "width");
        // Width fixed at 300 and height left open: with fit "width" the ratio gives a height of
        // 300 / 2 = 150.
        v.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void fitHeightTakesTheWidthFromTheDrawablesRatio() {
        AspectRatioImageView v = view(R.attr.arivFit, "height");
        // Height fixed at 150 and width left open: with fit "height" the ratio gives a width of
        // 150 * 2 = 300.
        v.measure(makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(150, EXACTLY));
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void ratiosLimitItToAShareOfTheAncestorWithTheId() {
        // Both fit flags, limited to half the ancestor's width and a quarter of its height; the
        // ancestor is named by id and sits above the inner frame, so it is not the view's direct
        // parent.
        AspectRatioImageView v = view(R.attr.arivFit, "width|height", R.attr.arivWidthRatio, "0.5",
                R.attr.arivHeightRatio, "0.25", R.attr.arivParentId, "@android:id/content");
        FrameLayout ancestor = new FrameLayout(context), inner = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
        ancestor.addView(inner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        inner.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Measuring the outer frame at 1000x800 passes the size down through the inner frame,
        // which gives the limits 1000 * 0.5 = 500 and 800 * 0.25 = 200.
        ancestor.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(800, EXACTLY));
        // limited to 500x200, the 2:1 drawable scales to 400x200 (unlimited it would be 1000x500)
        assertEquals(400, v.getMeasuredWidth());
        assertEquals(200, v.getMeasuredHeight());
    }
}
