/*
 * Checks under Robolectric how AspectRatioImageView sizes itself. The inputs are its aspectAdjust
 * flags, the image's intrinsic size, 10 px of padding on each side and an optional width cap taken
 * from an ancestor with id scrollview. Each case measures the view with the given spec modes and
 * sizes and compares the result as a "widthxheight" string.
 */
package com.BrimeVio.music;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** The view with those flags (and width ratio to the ancestor scrollview), a w x h image and padding 10. */
    private static View view(String adjust, String widthRatio, int w, int h) {
        AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, adjust);
        if (widthRatio != null) {
            // The width ratio is set only together with the ancestor id, so passing null gives a
            // view with no cap.
            attributes.addAttribute(R.attr.aspectParentId, "@id/scrollview").addAttribute(R.attr.aspectWidthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(w);
        image.setIntrinsicHeight(h);
        view.setImageDrawable(image);
        // The padding makes each measured side 20 px larger than the image area, which every
        // expected size below includes.
        view.setPadding(10, 10, 10, 10);
        return view;
    }

    private static String measure(View view, int widthMode, int width, int heightMode, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void withBothFlagsTheImageFitsTheLimits() {
        // The content limits are 320x220 minus padding, 300x200. The square image scales up to
        // 200x200, and adding 20 gives 220x220.
        assertEquals("220x220", measure(view("width|height", null, 100, 100), AT_MOST, 320, AT_MOST, 220));
        // Even with exact specs the view only fills the limits: 150x200 already fits 300x200, so
        // the result is 170x220.
        assertEquals("170x220", measure(view("width|height", null, 150, 200), EXACTLY, 320, EXACTLY, 220));
    }

    @Test
    public void withBothFlagsAnUnspecifiedSideSetsNoLimit() {
        // With no limits the image keeps its size, 100x50, and padding makes it 120x70.
        assertEquals("120x70", measure(view("width|height", null, 100, 50), UNSPECIFIED, 0, UNSPECIFIED, 0));
        // A 300 px content width makes the 2:1 image 150 high, and padding gives 320x170.
        assertEquals("320x170", measure(view("width|height", null, 100, 50), EXACTLY, 320, UNSPECIFIED, 0));
    }

    @Test
    public void oneFlagDerivesTheOtherSide() {
        // Width 320 leaves 300 px of content, which sets the height to 150, so 170 with padding.
        assertEquals("320x170", measure(view("width", null, 200, 100), EXACTLY, 320, AT_MOST, 1000));
        // Height 170 leaves 150 px of content, which sets the width to 300, so 320 with padding.
        assertEquals("320x170", measure(view("height", null, 200, 100), AT_MOST, 1000, EXACTLY, 170));
    }

    @Test
    public void theNamedAncestorCapsTheLimits() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.scrollview);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        View capped = view("width|height", "0.5", 100, 100);
        View uncapped = view("width|height", "1", 100, 100);
        parent.addView(capped);
        parent.addView(uncapped);
        // A ratio of 0.5 against the ancestor's 400 px width caps the square at 200x200, while a
        // ratio of 1 leaves the 1000 px limits in force.
        assertEquals("200x200", measure(capped, AT_MOST, 1000, AT_MOST, 1000));
        assertEquals("1000x1000", measure(uncapped, AT_MOST, 1000, AT_MOST, 1000));
    }
}
