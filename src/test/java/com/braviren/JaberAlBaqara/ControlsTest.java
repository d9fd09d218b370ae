/*
 * Measures the custom views against their inputs and checks each case in one assertion. The
 * aspect-ratio image view is measured under each mode, with padding, without a drawable, and
 * capped by a named ancestor. The column grid manager's span count is checked across orientation
 * and a preference. The custom checkbox preference is checked for whether its title wraps.
 */
package com.braviren.JaberAlBaqara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Sets aspectRatioMode from a flag string, either one mode or two joined with a bar, as a
	 * layout file would.
	 */
	private static AttributeSetBuilder mode(String mode) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, mode);
	}

	/**
	 * The drawable reports 200 by 100, a 2:1 ratio that every expected size below follows.
	 */
	private AspectRatioImageView image(boolean withDrawable, AttributeSetBuilder attrs) {
		AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
		if (withDrawable) {
			ShapeDrawable drawable = new ShapeDrawable();
			drawable.setIntrinsicWidth(200);
			drawable.setIntrinsicHeight(100);
			view.setImageDrawable(drawable);
		}
		return view;
	}

	private static String measure(AspectRatioImageView view, int width, int height) {
		// Both specs are EXACTLY, so any size other than the one offered comes from the view's own
		// measuring.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void aspectRatioImageViewMeasuresFromItsDrawable() {
		AspectRatioImageView padded = image(true, mode("heightFromWidth"));
		padded.setPadding(5, 5, 5, 5);
		// Padding of 5 on each side leaves 300 inside, giving 300 * 100 / 200 = 150 of content
		// height, plus 10 of padding: 160.
		assertEquals("310x160", measure(padded, 310, 1000));
		// With both modes in a 300 square, height from width gives 150, which fits, so the width
		// stays 300.
		assertEquals("300x150", measure(image(true, mode("heightFromWidth|widthFromHeight")), 300, 300));
		// A height of 50 gives a width of 50 * 200 / 100 = 100.
		assertEquals("100x50", measure(image(true, mode("widthFromHeight")), 1000, 50));
		// Without a drawable there is no ratio, so the exact spec is kept.
		assertEquals("300x300", measure(image(false, mode("heightFromWidth|widthFromHeight")), 300, 300));

		// the ancestor named by parentId caps the inner size at its size times the ratios
		AspectRatioImageView capped = image(true, mode("heightFromWidth")
				.addAttribute(R.attr.parentId, "@android:id/content").addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "2"));
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
		FrameLayout parent = new FrameLayout(context);
		ancestor.addView(parent);
		parent.addView(capped);
		// The ancestor is 200 by 400, and width ratio 0.5 caps the inner width at 100. Height
		// becomes 100 * 100 / 200 = 50, while the measured width stays at the exact 300.
		assertEquals("300x50", measure(capped, 300, 1000));
	}

	private int laidOutSpanCount() {
		// Each call builds a new activity and a manager asking for 2 spans, so the results differ
		// only by qualifiers and the preference.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		recyclerView.setLayoutManager(manager);
		activity.setContentView(recyclerView);
		shadowOf(Looper.getMainLooper()).idle();
		// attached again, as when the screen comes back
		activity.setContentView(new FrameLayout(activity));
		activity.setContentView(recyclerView);
		return manager.getSpanCount();
	}

	@Test
	public void columnGridGainsColumnsInLandscapeUnlessTurnedOff() {
		assertEquals(2, laidOutSpanCount());
		// The qualifier stays for the rest of the method, so the last call is also in landscape
		// and its 2 comes from the preference.
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(3, laidOutSpanCount());
		// commit writes synchronously, so the next layout already sees adaptive_columns off.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("adaptive_columns", false).commit();
		assertEquals(2, laidOutSpanCount());
	}

	@Test
	public void customCheckboxPreferenceTitleWraps() {
		// as a preference fragment themes its screen
		Context themed = new ContextThemeWrapper(context, R.style.PreferenceThemeOverlay);
		PreferenceScreen screen = new android.support.v7.preference.PreferenceManager(themed).createPreferenceScreen(themed);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(themed);
		preference.setTitle("Download recitations over mobile data as well as over Wi-Fi");
		screen.addPreference(preference);
		PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);

		// Creating and binding through the adapter runs the preference's own binding on the
		// inflated layout before the title is read.
		PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(themed), adapter.getItemViewType(0));
		adapter.onBindViewHolder(holder, 0);

		// Integer.MAX_VALUE is the TextView value for no line limit, so a long title wraps instead
		// of being cut.
		assertEquals(Integer.MAX_VALUE, ((TextView) holder.itemView.findViewById(android.R.id.title)).getMaxLines());
	}
}
