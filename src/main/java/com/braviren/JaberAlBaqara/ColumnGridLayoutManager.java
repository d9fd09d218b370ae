package com.braviren.JaberAlBaqara;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid whose column count adapts to the RecyclerView's width, aiming for the column width the base
 * count would give across the full screen.
 */
public class ColumnGridLayoutManager
	extends GridLayoutManager
{
	protected WeakReference<RecyclerView> recyclerView =
		new WeakReference<RecyclerView>(null);

	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int i)
	{
		super(context, i);
	}

	// Picks the column count whose column width comes closest to the preferred one.
	protected final int computeSpanCount(int i)
	{
		RecyclerView recyclerView2 = this.recyclerView.get();
		if (recyclerView2 == null)
		{
			return i;
		}
		// Before the first layout the width is 0, so the count is recomputed once layout finishes.
		if (recyclerView2.getWidth() == 0)
		{
			recyclerView2.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdater(recyclerView2));
			return i;
		}
		Context context = recyclerView2.getContext();
		if (!ScreenUtils.useAdaptiveColumns(context))
		{
			int width = recyclerView2.getWidth();
			return i;
		}
		int width2 = recyclerView2.getWidth();
		int i2 = Integer.MAX_VALUE;
		int i3 = ScreenUtils.getScreenWidth(context) / i;
		int i4 = i;
		int i5 = Integer.MAX_VALUE;
		for (int i6 = 0; i6 < 9; i6++)
		{
			int i7 = i + i6;
			int l = width2 / i7;
			int abs = Math.abs(l - i3);
			if (abs < i2)
			{
				i2 = abs;
				i4 = i7;
			}
			else if (abs > i5)
			{
				break;
			}
			i5 = abs;
		}
		return i4;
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
	public void setSpanCount(int i)
	{
		super.setSpanCount(i);
		this.spanCount = i;
	}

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
			// removeOnGlobalLayoutListener exists only from API 16; the listener is removed first
			// so it runs once.
			if (Build.VERSION.SDK_INT < 16)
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
