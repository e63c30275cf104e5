/*
 * Decodes drawable resources through the application context into bitmaps and sets them on image
 * views, either at their decoded size or scaled to a target size. The fullscreen variant takes the
 * screen width from DimensionUtils and derives the height from a 720:1280 ratio.
 */
package de.mirorix.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import de.mirorix.application.MyApplication;

public class ImageLoader {
	

	public static void setImage(ImageView imageView, int id) {
		Bitmap backgroundImage = getImage(id);
		imageView.setImageBitmap(backgroundImage);
	}
	
	public static void setFullscreenImage(Activity activity, ImageView imageView, int id){
		DimensionUtils.DisplaySize displaySize = DimensionUtils.getDisplaySize(activity);
		// Example: a screen 1080 px wide gives a height of 1080 * 1280 / 720 = 1920 px.
		setScaledImage(imageView, id, displaySize.getScreenWidth(), (displaySize.getScreenWidth() * 1280f / 720f));
	}
	
	public static void setScaledImage(ImageView imageView, int id, float targetWidth, float targetHeight){
		Bitmap backgroundImage = getScaledImage(id, targetWidth, targetHeight);
		imageView.setImageBitmap(backgroundImage);
	}
	
	public static Bitmap getScaledImage(int id, float targetWidth, float targetHeight){
		Bitmap bmp = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), id);
		Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, Math.round(targetWidth), Math.round(targetHeight), true);
		// createScaledBitmap can return the source itself when the size already matches, so the
		// source is recycled only when a new bitmap was made.
		if (bmp != scaledBmp) {
			bmp.recycle();
		}
		return scaledBmp;
	}
	
	public static Bitmap getImage(int id)
	{
		return BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), id);
	}
	
}
