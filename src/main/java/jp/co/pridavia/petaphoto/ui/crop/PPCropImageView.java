/*
 * GestureImageView subclass that only passes each constructor straight through, giving the crop
 * layout its own image-view type.
 */
package jp.co.pridavia.petaphoto.ui.crop;

import android.content.Context;
import android.util.AttributeSet;

import com.alexvasilkov.gestures.views.GestureImageView;

public class PPCropImageView extends GestureImageView
{
	public PPCropImageView(Context context)
	{
		super(context);
	}


	public PPCropImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public PPCropImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
