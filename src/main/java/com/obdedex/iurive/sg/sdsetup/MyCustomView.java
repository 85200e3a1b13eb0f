/*
 * A view that sizes itself to a 10dp square by default, takes the parent's size on an axis only
 * when that axis is measured exactly, and logs its measure specs, chosen size and canvas bounds.
 */
package com.obdedex.iurive.sg.sdsetup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

class MyCustomView extends View
{

	public MyCustomView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MyCustomView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public MyCustomView(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.i("WidthMeasureSpec", "" + widthMeasureSpec);
		Log.i("HeightMeasureSpec", "" + heightMeasureSpec);
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		Log.i("WidthMode", "" + widthMode);
		Log.i("HeightMode", "" + heightMode);
		
		// getDip gives a float in pixels and the cast truncates it; at a density of 1.5, 10dp
		// becomes 15.0 and so 15 px.
		int width = (int) getDip(10);
		int height = (int) getDip(10);
		Log.i("Width", "" + width);
		Log.i("Height", "" + height);
		
		switch(widthMode)
		{
			// Under AT_MOST the 10dp default is kept, even when the parent offers more room.
			case MeasureSpec.AT_MOST:
				break;
			case MeasureSpec.EXACTLY:
				width = MeasureSpec.getSize(widthMeasureSpec);
				break;
			case MeasureSpec.UNSPECIFIED:
				width = widthMeasureSpec;
				break;
		}
		
		switch(heightMode)
		{
			case MeasureSpec.AT_MOST:
				break;
			case MeasureSpec.EXACTLY:
				height = MeasureSpec.getSize(heightMeasureSpec);
				break;
			case MeasureSpec.UNSPECIFIED:
				height = heightMeasureSpec;
				break;
		}
		
		setMeasuredDimension(width, height);
		Log.i("Width  Height", width+" "+height);
	}

	/**
	 * Scales by the display metrics of this view's resources; a density of 2.0 turns 10 into 20.0.
	 */
	public float getDip(float dip)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
	}

	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		Paint paint_fill = new Paint();
		paint_fill.setColor(Color.rgb(0xff, 0x88, 0x00));

		Paint paint_fon = new Paint();
		paint_fon.setColor(Color.WHITE);

		Rect rect = new Rect();
		// The rect starts at the origin, so its right and bottom equal the canvas width and
		// height.
		rect.set(0, 0, canvas.getWidth(), canvas.getHeight());
		
		Log.i("RECT", "Left : " + rect.left);
		Log.i("RECT", "Right : " + rect.right);
		Log.i("RECT", "Top : " + rect.top);
		Log.i("RECT", "Bottom : " + rect.bottom);
	}
}
