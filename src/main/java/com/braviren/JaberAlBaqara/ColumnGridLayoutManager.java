/*
 * A GridLayoutManager that, once attached to a RecyclerView, swaps the requested column count for
 * one suited to the view's measured width. The requested count is kept in spanCount by the
 * overridden setSpanCount, while adapted counts go straight to super.setSpanCount, so recomputing
 * always starts from the app's value. If the view has no width yet, a one-shot layout listener
 * repeats the computation after layout. The view is held weakly and cleared on detach, and while
 * detached the base count is used unchanged.
 */
package com.braviren.JaberAlBaqara;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
	extends GridLayoutManager
{
	/**
	 * Empty until attached, so computeSpanCount returns the base count before attach and after
	 * detach.
	 */
	protected WeakReference<RecyclerView> recyclerView =
		new WeakReference<RecyclerView>(null);

	/**
	 * Base column count the app asked for; adapted counts are derived from it and never stored
	 * here.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	// Picks the column count whose column width comes closest to the preferred one.
	protected final int computeSpanCount(int baseCount)
	{
		// baseCount must be positive, since it divides the screen width below.
		RecyclerView recyclerView2 = this.recyclerView.get();
		if (recyclerView2 == null)
		{
			return baseCount;
		}
		// A width of zero means the view is not laid out yet, so the base count is kept for now
		// and a listener reruns this after layout.
		if (recyclerView2.getWidth() == 0)
		{
			recyclerView2.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdater(recyclerView2));
			return baseCount;
		}
		Context context = recyclerView2.getContext();
		if (!ScreenUtils.useAdaptiveColumns(context))
		{
			return baseCount;
		}
		int width = recyclerView2.getWidth();
		int bestDifference = Integer.MAX_VALUE;
		// Example: preferred 360 and view width 1440 try 3 columns (480, off by 120), 4 (360, off
		// by 0, best) and 5 (288, off by 72), then stop and return 4.
		int preferredWidth = ScreenUtils.getScreenWidth(context) / baseCount;
		int bestCount = baseCount;
		int lastDifference = Integer.MAX_VALUE;
		for (int added = 0; added < 9; added++)
		{
			int count = baseCount + added;
			int columnWidth = width / count;
			int difference = Math.abs(columnWidth - preferredWidth);
			if (difference < bestDifference)
			{
				bestDifference = difference;
				bestCount = count;
			}
			else if (difference > lastDifference)
			{
				break;
			}
			lastDifference = difference;
		}
		return bestCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView2)
	{
		super.onAttachedToWindow(recyclerView2);
		this.recyclerView = new WeakReference<RecyclerView>(recyclerView2);
		// Recomputes from the base count: the constructor argument or the count the app last set.
		// The adapted count is set past the override, so it never becomes the base.
		super.setSpanCount(computeSpanCount(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView2, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(recyclerView2, recycler);
		this.recyclerView = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * One-shot listener that removes itself before doing anything, so it runs once, then applies
	 * the adapted count through super, bypassing the override.
	 */
	protected final class SpanUpdater
		implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanUpdater(RecyclerView recyclerView2)
		{
			this.recyclerView = recyclerView2;
		}

		@Override
		public final void onGlobalLayout()
		{
			// Below API 16 the removal method has the older removeGlobalOnLayoutListener name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(
					ColumnGridLayoutManager.this.spanCount));
		}
	}
}
