package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * <b>AspectRatioImageView</b>
 * <p>An ImageView that sizes itself from the intrinsic aspect ratio of its drawable.
 * <ul>
 * <li>Axis flag 1: use the available width to scale the height.
 * <li>Axis flag 2: use the available height to scale the width.
 * <li>Both flags: fit the drawable inside the available width and height, keeping its
 * aspect ratio.
 * </ul>
 * <p>Optionally the available size is limited by the size of an ancestor view with a given id,
 * multiplied by a width factor and a height factor.
 */
public class AspectRatioImageView extends ImageView
{
	/**
	 * Set from bit 1 of the axis attribute.
	 */
	private final boolean useWidthForHeight;
	/**
	 * Set from bit 2 of the axis attribute.
	 */
	private final boolean useHeightForWidth;
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * -1 means no ancestor limit is applied.
	 */
	private final int parentViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// Both axis values default to 0, which leaves both flags off and falls through to plain
		// ImageView measuring.
		int iaxis = array.getInt(0, 0);
		int oaxis = array.getInt(0, 0);
		this.useWidthForHeight = (iaxis&1)==1;
		this.useHeightForWidth = (oaxis&2)==2;
		this.parentViewId = array.getResourceId(2, -1);
		this.widthRatio = array.getFloat(3, 1);
		this.heightRatio = array.getFloat(1, 1);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int wmode = MeasureSpec.getMode(widthMeasureSpec);
		int hmode = MeasureSpec.getMode(heightMeasureSpec);
		int wsize = MeasureSpec.getSize(widthMeasureSpec);
		int hsize = MeasureSpec.getSize(heightMeasureSpec);
		int pxw = getPaddingLeft()+getPaddingRight();
		int pxh = getPaddingTop()+getPaddingBottom();
		double w = MeasureSpec.getSize(widthMeasureSpec)-pxw;
		double h = MeasureSpec.getSize(heightMeasureSpec)-pxh;
		// The ancestor search runs only when an id is set and at least one factor differs from 1.
		if (parentViewId != -1 && (widthRatio != 1D || heightRatio != 1D))
		{
			// limit the dimensions by the size of the ancestor view with the given id,
			// scaled by the width and height factors
			ViewParent v = getParent();
			while (v instanceof View)
			{
				if (((View)v).getId() == parentViewId)
				{
					ViewGroup.LayoutParams lp = ((View)v).getLayoutParams();
					if (lp != null)
					{
						double lpw, lph;
						// A positive layout size is a fixed size and wins. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the measured size is used instead.
						// Example: lp.width 400, factor 0.5, padding 20 gives 180.
						lpw = (lp.width>0?lp.width *widthRatio-pxw:
								((View)v).getMeasuredWidth()*widthRatio-pxw);
						lph = (lp.height>0?lp.height*heightRatio-pxh:
								((View)v).getMeasuredHeight()*heightRatio-pxh);
						// Limits only shrink the available size. A non-positive limit is ignored.
						if (lph>0 && h>lph) h = lph;
						if (lpw>0 && w>lpw) w = lpw;
					}
					break;
				}
				v = ((View)v).getParent();
			}
		}
		Drawable d = getDrawable();
		if
			(
				d == null
			)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else if
		(
			// fit the drawable inside the available width and height keeping its aspect ratio
			useWidthForHeight && useHeightForWidth
		)
		{
			double vw = d.getIntrinsicWidth();
			double vh = d.getIntrinsicHeight();
			// Drawables without an intrinsic size report -1, so measuring falls back to the
			// default.
			if
				(
					vw <= 0D || vh <= 0D
				)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
			{
				// The smaller factor keeps both sides inside the available box. Example: box
				// 300x300 and drawable 200x100 give min(1.5, 3) = 1.5, so 300x150 plus padding.
				// Adding 0.5 rounds to the nearest pixel.
				double xf = Math.min(Math.abs(w/vw), Math.abs(h/vh));
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(vw*xf+0.5)+pxw, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int)(vh*xf+0.5)+pxh, MeasureSpec.EXACTLY));
			}
		}
		else if
		(
			// scale the view to its width keeping its aspect ratio (take height from width)
			useWidthForHeight
		)
		{
			double vw = d.getIntrinsicWidth();
			if
				(
					vw <= 0D
				)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
			{
				// The width spec passes through unchanged. Height = w * intrinsicHeight /
				// intrinsicWidth, so w 300 on a 200x100 drawable gives 150.
				super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)(w*d.getIntrinsicHeight()/vw+0.5)+pxh,
															MeasureSpec.EXACTLY));
			}
		}
		else if
		(
			// scale the view to its height keeping its aspect ratio (take width from height)
			useHeightForWidth
		)
		{
			double vh = d.getIntrinsicHeight();
			if
				(
					vh <= 0D
				)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
			{
				// Width = h * intrinsicWidth / intrinsicHeight, and the height spec is kept.
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(h*d.getIntrinsicWidth()/vh+0.5)+pxw,
													MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
