package com.jalrora.nurseryrhymes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView sized to its drawable's aspect ratio, optionally capped by an ancestor's size times
 * the ratios.
 */
public class AspectRatioImageView extends ImageView {

	// are we matching width, height or both (fit inside the available space)?
	private final boolean matchWidth;
	private final boolean matchHeight;
	// resource ID of reference view
	private final int referenceViewId;
	// how to adjust image size related to reference view
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		// get the custom attributes set on the view in XML
		final TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defaultStyle, 0);
		// Matching width and height are not mutually exclusive.
		// With both set the image is scaled to fit inside the available space.
		this.matchWidth = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;		// bit 0 for width
		// A value of 3 sets both flags; 0, the default, leaves measuring to ImageView.
		this.matchHeight = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;		// bit 1 for height
		this.referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		// Ratios default to 1; at 1 and 1 the reference view is ignored even when set.
		this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// get padding
		final int widthPadding = getPaddingLeft() + getPaddingRight();
		final int heightPadding = getPaddingTop() + getPaddingBottom();
		//
		// Need the available width and height.
		// The available space is taken from the size requested by our specs.
		// If a reference view is set, it is restricted to that view's size
		// scaled by the ratios.
		//
		double width = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
		if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// The walk ends at the window root, whose parent is no View.
			View parent = getParent() instanceof View ? (View)getParent() : null;
			while (parent != null) {
				if (parent.getId() == referenceViewId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// match_parent and wrap_content are negative, so then the measured size is
						// used. Example: width 400, ratio 0.5 and padding 20 cap the width at 180.
						double maxWidth = (params.width > 0 ?
								params.width : parent.getMeasuredWidth())
									* widthRatio - widthPadding;
						double maxHeight = (params.height > 0 ?
								params.height : parent.getMeasuredHeight())
									* heightRatio - heightPadding;
						// A non-positive cap, as from an unmeasured ancestor, is ignored.
						if (maxWidth > 0 && width > maxWidth)
							width = maxWidth;
						if (maxHeight > 0 && height > maxHeight)
							height = maxHeight;
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}
		//
		// Deal with simple cases - no image, or nothing to do.
		// Pass in our specs because other classes will do the work of interpreting them.
		//
		final Drawable d = getDrawable();
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		//
		// What aspect ratio shall we use?
		//
		if (matchWidth && matchHeight) {
			// fit within both dimensions
			final double imageWidth = d.getIntrinsicWidth();
			final double imageHeight = d.getIntrinsicHeight();
			// Drawables with no intrinsic size report -1.
			if (imageWidth <= 0 || imageHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;									// sanity/divide by zero check
			}
			// abs keeps the scale non-negative when padding exceeds the spec. Example: 300x300
			// free and a 100x200 image give min(3, 1.5) = 1.5, so 150x300.
			double ratio = Math.min(Math.abs(width / imageWidth), Math.abs(height / imageHeight));
			// Adding 0.5 before the cast rounds to nearest; padding is added back because specs
			// include it.
			int widthSpec = MeasureSpec.makeMeasureSpec((int)((imageWidth * ratio) + 0.5) +
					widthPadding, MeasureSpec.EXACTLY);
			int heightSpec= MeasureSpec.makeMeasureSpec((int)((imageHeight * ratio) + 0.5) +
					heightPadding, MeasureSpec.EXACTLY);
			// Set the size. The effect is to scale the image. We're not doing the scaling.
			// We're just setting the dimensions for it.
			super.onMeasure(widthSpec, heightSpec);
		} else if (matchWidth) {
			final double imageWidth = d.getIntrinsicWidth();
			if (imageWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;									// sanity/divide by zero check
			}
			// Example: width 300 and a 200x100 image give ratio 1.5, so height 150 plus padding.
			double ratio = width / imageWidth;
			int heightSpec= MeasureSpec.makeMeasureSpec((int)(d.getIntrinsicHeight() * ratio + 0.5) +
					heightPadding, MeasureSpec.EXACTLY);
			// The width spec carries the capped width, so the width matches the height; the height
			// branch below does the same for the capped height.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int)Math.round(width) + widthPadding,
					MeasureSpec.getMode(widthMeasureSpec)), heightSpec);
		} else if (matchHeight) {
			final double imageHeight = d.getIntrinsicHeight();
			if (imageHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;									// sanity/divide by zero check
			}
			double ratio = height / imageHeight;
			int widthSpec = MeasureSpec.makeMeasureSpec((int)(d.getIntrinsicWidth() * ratio + 0.5) +
					widthPadding, MeasureSpec.EXACTLY);
			super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec((int)Math.round(height) + heightPadding,
					MeasureSpec.getMode(heightMeasureSpec)));
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
