/*
 * An ImageView that sizes itself to its drawable's aspect ratio, using a mode bit set, an optional
 * ancestor id and two scale ratios from XML attributes. onMeasure takes the inner space (spec size
 * minus padding) and may shrink it to a fraction of the named ancestor's size. Depending on the
 * mode, it then derives height from width, width from height, or fits both, and passes exact specs
 * to ImageView's own measuring.
 */
package com.braviren.JaberAlBaqara;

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
	 * Bit 1 of aspectRatioMode; when bit 2 is also set (mode 3), the drawable is scaled to fit
	 * inside both inner dimensions.
	 */
	private final boolean measureHeightFromWidth;
	private final boolean measureWidthFromHeight;
	/**
	 * Id of an ancestor whose size caps the inner space; View.NO_ID turns the cap off.
	 */
	private final int parentId;
	/**
	 * Fractions of the ancestor's width and height used as caps; if both stay at the default 1.0,
	 * the ancestor lookup is skipped entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray styleArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		measureHeightFromWidth = (styleArray.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
		measureWidthFromHeight = (styleArray.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
		parentId               = styleArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio             = styleArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio            = styleArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		styleArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode   = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode  = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize   = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize  = MeasureSpec.getSize(heightMeasureSpec);
		int widthPadding = getPaddingLeft() + getPaddingRight();
		int heightPadding = getPaddingTop() + getPaddingBottom();
		double widthInner = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		double heightInner = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;


		if ((parentId != View.NO_ID) && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent viewParent = getParent();

			// Walk up the view ancestors until the related view is found
			while (viewParent instanceof View) {
				View parent = (View) viewParent;
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used instead.
						// Example: width 400, widthRatio 0.5 and padding 20 give a cap of 180.
						double parentWidth = (params.width > 0) ? (double) params.width : (double) parent.getMeasuredWidth();
						parentWidth *= widthRatio;
						parentWidth -= widthPadding;

						double parentHeight = (params.height > 0) ? (double) params.height : (double) parent.getMeasuredHeight();
						parentHeight *= heightRatio;
						parentHeight -= heightPadding;

						// A cap of zero or less is ignored, and the cap can only shrink the space,
						// never enlarge it.
						if (parentWidth > 0.0 && widthInner > parentWidth) {
							widthInner = parentWidth;
						}

						if (parentHeight > 0.0 && heightInner > parentHeight) {
							heightInner = parentHeight;
						}
					}

					// Only the nearest ancestor with the id is used; if none matches, the inner
					// space stays as the spec gave it.
					break;
				}

				viewParent = parent.getParent();
			}
		}

		Drawable d = getDrawable();

		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if (measureHeightFromWidth && measureWidthFromHeight) {
			double dw = (double) d.getIntrinsicWidth();
			double dh = (double) d.getIntrinsicHeight();

			if (dw <= 0.0 || dh <= 0.0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			// The smaller scale keeps the whole drawable inside. Example: inner 300x300 with a
			// 200x100 drawable gives min(1.5, 3) = 1.5, so 300x150 plus padding, rounded by the
			// +0.5 and forced EXACTLY.
			double ratio = Math.min(Math.abs(widthInner / dw), Math.abs(heightInner / dh));

			super.onMeasure(
				MeasureSpec.makeMeasureSpec((int) (dw * ratio + 0.5D) + widthPadding, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int) (dh * ratio + 0.5D) + heightPadding, MeasureSpec.EXACTLY)
			);
			return;
		} else if (measureHeightFromWidth) {
			double dw = (double) d.getIntrinsicWidth();

			if (dw <= 0.0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			double dh = (double) d.getIntrinsicHeight();
			// Despite its name, this is the inner height: an inner width of 300 with a 200x100
			// drawable gives 150, and the width spec is passed through unchanged.
			double ratio = (widthInner * dh) / dw;

			super.onMeasure(
				widthMeasureSpec,
				MeasureSpec.makeMeasureSpec((int) (ratio + 0.5D) + heightPadding, MeasureSpec.EXACTLY)
			);

			return;
		} else if (measureWidthFromHeight) {
			double dh = (double) d.getIntrinsicHeight();

			if (dh <= 0.0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			double dw = (double) d.getIntrinsicWidth();
			double ratio = (heightInner * dw) / dh;

			super.onMeasure(
				MeasureSpec.makeMeasureSpec((int) (ratio + 0.5D) + widthPadding, MeasureSpec.EXACTLY),
				heightMeasureSpec
			);

			return;
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
