/*
 * Lets ImageView measure itself, then sets the measured height equal to the measured width, so the
 * view is always square.
 */
package com.torvarel.kisskiss;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// Example: a measurement of 300 by 180 becomes 300 by 300; the height spec from the parent
		// is not followed.
		setMeasuredDimension(width, width);
	}

}
