/*
 * Builds SlidingPanel, TintableImageView and AspectRatioImageView from Robolectric attribute sets,
 * as an inflater would, and checks what each attribute does. It covers the panel's fade length and
 * saved visibility, the tint filter, and sizes measured from the drawable's ratio. The helpers
 * aspect and tintable give each view a drawable first, and field reads private ints by reflection.
 */
package com.mivorio.dev598876.app709455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The three layout views, built from attribute sets as a layout inflater builds them. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh activity as the views'
     * context.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private static int field(Object view, String name) throws Exception {
        // getDeclaredField searches only the runtime class, so the field must be declared on the
        // view class itself, not inherited.
        Field f = view.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(view);
    }

    @Test
    public void slidingPanelTakesDurationAndCarriesVisibilityThroughParcel() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "450").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        assertEquals(450, field(panel, "duration"));
        // Without the attribute the duration falls back to 300.
        assertEquals(300, field(new SlidingPanel(activity, Robolectric.buildAttributeSet().build()), "duration"));

        // Hierarchy state is saved and restored under the view's id, so the panel needs one.
        panel.setId(7);
        panel.setVisibility(View.GONE);
        SparseArray<Parcelable> saved = new SparseArray<Parcelable>();
        panel.saveHierarchyState(saved);
        Parcel parcel = Parcel.obtain();
        // The Parcel round trip checks that SavedState writes and reads the visibility, not just
        // keeps it in memory.
        saved.get(7).writeToParcel(parcel, 0);
        // Rewinds so CREATOR reads from the start of what was written.
        parcel.setDataPosition(0);
        SparseArray<Parcelable> restored = new SparseArray<Parcelable>();
        restored.put(7, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        SlidingPanel recreated = new SlidingPanel(activity, attrs);
        recreated.setId(7);
        recreated.restoreHierarchyState(restored);
        assertEquals(View.GONE, recreated.getVisibility());
    }

    @Test
    public void slidingPanelHideFadesOverItsDurationAndEndsGone() {
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "400").build());
        // A child and attachment to the activity give the panel a layout before it hides.
        panel.addView(aspect("width", null));
        activity.setContentView(panel);
        shadowOf(Looper.getMainLooper()).idle();

        // The fade that hide() starts takes the attribute's length; Robolectric runs a view
        // animation by frames rather than by the clock, so the test idles it to its end.
        panel.hide();
        assertEquals(400, panel.getAnimation().getDuration());
        // The panel stays visible while the fade runs and turns GONE only once the looper has run
        // the animation to its end.
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintableImageViewTintsFromColourAndStateListAndNotWithout() {
        TintableImageView green = tintable("#ff00ff00");
        // A plain colour becomes a SRC_IN filter of that colour.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), green.getColorFilter());

        TintableImageView stateful = tintable("@color/abc_search_url_text");
        // A colour state list gives its default colour, and pressing the view switches the filter
        // to the pressed colour.
        assertEquals(new PorterDuffColorFilter(0xff7fa87f, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
        stateful.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());

        assertNull(tintable(null).getColorFilter());
    }

    private TintableImageView tintable(String tint) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (tint != null)
            builder.addAttribute(R.attr.tint, tint);
        TintableImageView view = new TintableImageView(activity, builder.build());
        // The white drawable gives the tint something to apply to.
        view.setImageDrawable(new ColorDrawable(Color.WHITE));
        return view;
    }

    @Test
    public void aspectRatioImageViewMeasuresFromDrawableRatio() {
        // Width mode: 200x100 in 300 px of width is 150 high.
        AspectRatioImageView width = aspect("width", null);
        width.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, width.getMeasuredHeight());

        // Both modes: fits inside 300x120, so the height bounds it.
        AspectRatioImageView both = aspect("width|height", null);
        // Fitting 200x100 to the width would need 300x150, over the 120 limit; fitting the height
        // gives 240x120 instead.
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(120, MeasureSpec.AT_MOST));
        assertEquals(240, both.getMeasuredWidth());
        assertEquals(120, both.getMeasuredHeight());

        // Capping ancestor 400 wide, widthRatio 0.5, padding 10+10: 180 px of width give 90 high.
        AspectRatioImageView capped = aspect("width", "0.5");
        // The cap is 400 times 0.5, which is 200, less 20 of padding; it wins over the exact 300
        // spec.
        capped.setPadding(10, 0, 10, 0);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.list);
        // The ancestor is never measured, so its 400 reaches the view only through these layout
        // params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(capped);
        capped.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(90, capped.getMeasuredHeight());

        // No intrinsic size: measured as a plain ImageView.
        AspectRatioImageView plain = aspect("width", null);
        // A ColorDrawable has no intrinsic size, so no ratio exists and the view must measure as a
        // plain ImageView with the same drawable.
        plain.setImageDrawable(new ColorDrawable(Color.RED));
        ImageView reference = new ImageView(activity);
        reference.setImageDrawable(new ColorDrawable(Color.RED));
        plain.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        reference.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(reference.getMeasuredHeight(), plain.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewOnScreenWithNonAncestorParentIdIsNotCapped() {
        LinearLayout layout = new LinearLayout(activity);
        View other = new View(activity);
        other.setId(android.R.id.list);
        // The view holding the parent id is a sibling, not an ancestor, so it places no cap on the
        // image.
        layout.addView(other, new ViewGroup.LayoutParams(100, 100));
        AspectRatioImageView image = aspect("width", "0.5");
        layout.addView(image, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();

        // No ancestor has the id: 300 px of width give 150 high, as off-screen.
        assertEquals(150, image.getMeasuredHeight());
    }

    private AspectRatioImageView aspect(String mode, String widthRatio) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioMode, mode);
        if (widthRatio != null)
            builder.addAttribute(R.attr.parentId, "@android:id/list").addAttribute(R.attr.widthRatio, widthRatio);
        AspectRatioImageView view = new AspectRatioImageView(activity, builder.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // A 200x100 intrinsic size gives the 2:1 ratio behind every aspect case.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }
}
