package de.mirorix.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.application.MyApplication;

public class DimensionUtils
{
    /**
     * Calculates ratio of blank space in an image, if hidden by activity with actionbar
     * 
     * @param context
     *            for determining actionBar dimensions
     */
    public static float getNoContentSpaceRatioWithActionBar(Activity context)
    {
        // This height is the only action bar height that getNoContentSpaceRatio subtracts.
        int actionBarSize = getActionBarHeight(context);
        return getNoContentSpaceRatio(context, actionBarSize);
    }

    /**
     * Calculates ratio of blank space in an image, if hidden by activity without actionbar
     */
    public static float getNoContentSpaceRatio(Activity context)
    {
        return getNoContentSpaceRatio(context, 0);
    }

    /**
     * Returns padding to draw in a grid image smooth and complete on display
     * 
     * @return optimal padding for without actionbar
     */
    public static int getPaddingForCorrectScaling(Activity context)
    {
        return getPaddingForCorrectScaling(context, 0);
    }

    /**
     * Returns padding to draw in a grid image smooth and complete on display
     * 
     * @return optimal padding with actionbar
     */
    public static int getPaddingForCorrectScalingWithActionBar(Activity context)
    {
        int actionBarHeight = getActionBarHeight(context);
        return getPaddingForCorrectScaling(context, actionBarHeight);
    }
    
    /**
     * returns a margin top depending on layout type and 
     * paddings (in % of screenheight)
     */
    public static float getMarginTop(MenuLayoutType menuLayoutType,float marginTop,float marginBottom,Activity mContext)
    {
        
        if((menuLayoutType == MenuLayoutType.ICONGRID || menuLayoutType == MenuLayoutType.ICONGRIDTRANSPARENT))
        {
            int displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            int intSpace = mContext.getResources().getDimensionPixelSize(R.dimen.iconnavigation_item_spacing);
            
            // height of one icon row in % of the screen height
            float gridHeight = ((float)displayWidth) / 3;
            gridHeight += (float)intSpace;
            gridHeight = gridHeight * 100;
            gridHeight = gridHeight / (float)DimensionUtils.getDisplaySize(mContext).getScreenHeight();
            
            // If the row does not fit between the margins, the top margin shrinks so the row plus
            // bottom margin fill 100%; it may become negative.
            if(gridHeight > (100f - marginTop - marginBottom))
            {                
                //adjust the margin top 
                marginTop = 100f - gridHeight - marginBottom;
            }            
        }        
        return marginTop;        
    }
    

    /**
     * Returns status bar's dimension in pixel.
     * 
     * @param context
     *            The {@link Context} to return the status bar's dimension.
     * @return The height of the status bar in pixel.
     */
    public static int getStatusBarHeight(Context context)
    {
        int result = 0;
        // Reads the platform's internal status_bar_height dimen; if it is not present, 0 is
        // returned.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns action bar's dimension in pixel.
     * 
     * @param context
     *            The {@link Context} to return the action bar's dimension.
     * @return The height of action bar in pixel.
     */
    public static int getActionBarHeight(Context context)
    {
        int result = 0;

        TypedValue tv = new TypedValue();
        // Before Honeycomb the attribute comes from ActionBarSherlock's theme instead of the
        // platform's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
                result = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
            }
        }
        else
        {
            if (context.getTheme().resolveAttribute(com.actionbarsherlock.R.attr.actionBarSize, tv, true))
            {
                result = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
            }
        }

        return result;
    }

    /**
     * Method delivers the current size of the activity's default display.
     * 
     * @param oActivity
     *            the context of the caller
     * @return {@link DisplaySize}
     */
    public static DisplaySize getDisplaySize(Activity oActivity)
    {
        return new DisplaySize(oActivity.getWindowManager().getDefaultDisplay(), oActivity.getBaseContext().getResources()
                .getDisplayMetrics());
    }
    
    
    
    private static float getNoContentSpaceRatio(Activity context, int actionBarHeight)
    {
        DisplaySize displaySize = getDisplaySize(context);
        float w = displaySize.getScreenWidth();
        float h = displaySize.getScreenHeight();

        // Only the passed actionBarHeight counts as action bar height.
        float blackSpaceHeight = getStatusBarHeight(context) + actionBarHeight;

        h = h - blackSpaceHeight;

        // assumes a background image with a width:height ratio of 1:1.5
        float fullSizeHeight = w * 1.5f;
        fullSizeHeight = fullSizeHeight - blackSpaceHeight;

        // full size minus the blank space
        float diff = h / fullSizeHeight;
        return Math.max(0, (diff - 1) * 100);

    }

    private static int getPaddingForCorrectScaling(Activity context, int actionBarHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bitmap's size is decoded, no pixel data is loaded.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                R.drawable.mainbackground, options);

        DisplaySize displaySize = getDisplaySize(context);

        final int screenHeight = displaySize.getScreenHeight() - getStatusBarHeight(context) - actionBarHeight;

        // The image scaled to screen width, minus the usable height, is the overflow in px; e.g. a
        // 480x720 image on 480 px width with 700 px usable gives 20, and never less than 0.
        return Math.max(0, (displaySize.getScreenWidth() * options.outHeight) / options.outWidth - screenHeight);
    }

    public static class DisplaySize
    {
        private int mWidth;

        private int mHeight;

        private float mDensityMultiplier;

        private float mHeightPerThousendMeters;

        public DisplaySize(Display display, DisplayMetrics displayMetrics)
        {
            mWidth = display.getWidth();
            mHeight = display.getHeight();
            mDensityMultiplier = displayMetrics.density;
            // The lower half of the screen height stands for 6000 m, so 800 px high gives 400/6 ≈
            // 66.7 px per 1000 m.
            mHeightPerThousendMeters = getZeroHeight() / 6;
        }

        public DisplaySize()
        {
            // Fixed values of 480x800 px at density 2.0 for use without a Display.
            mWidth = 480;
            mHeight = 800;
            mDensityMultiplier = 2.0f;
            mHeightPerThousendMeters = getZeroHeight() / 6;
        }

        public int getScreenWidth()
        {
            return mWidth;
        }

        public int getScreenHeight()
        {
            return mHeight;
        }

        public float getZeroHeight()
        {
            // Integer division happens before the widening to float, so odd heights lose the half
            // pixel.
            return mHeight / 2;
        }

        public int getScaleWidth()
        {
            return mWidth / 15;
        }

        public float getAltitudeHeight(long altitude)
        {
            float result = altitude * mHeightPerThousendMeters / 1000f;
            return result;
        }

        /**
         * @param textSize
         * @return multiplied textSize on densityMultiplier from current device.
         */
        public float getScaledTextSize(int textSize)
        {
            return textSize * mDensityMultiplier;
        }
    }

    /**
     * Converts dp units to pixel units according to the devices metrics
     * 
     * @param context
     *            used context to generate the metrics
     * @param dpUnits
     *            amount of Dp-units
     * @return pixel units represented by the dpUnits parameter
     */
    public static int dpToPx(Context context, int dpUnits)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Uses the density scale of the density bucket, as in the usual dp rule; e.g. density 2.0
        // gives 2 px per dp.
        int result = Math.round(dpUnits * metrics.density);
        return result;
    }
    
    /**
     * Converts px units to dp units according to the devices metrics
     * 
     * @param context
     *            used context to generate the metrics
     * @param px
     *            amount of pixel-units
     * @return amount of Dp-units represented by the px parameter
     */
    public static int pxToDp(Context context, int px)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int result = Math.round(px / metrics.density);
        return result;
    }
}
