/*
 * Renders a bar split into a positive and a negative part with a centred white label, either as a
 * live view or, through the static helpers, as a Base64 PNG string. All children are built in
 * code: a horizontal LinearLayout holds the two coloured views, and a TextView lies over it.
 * setPercent turns the percentage into two layout weights, and updateChildViews applies them to
 * set how the width is split. The static helpers build a throwaway instance, size it explicitly
 * and capture its drawing cache.
 */
package de.mirorix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.ImageUtils;

public class PercentageView extends FrameLayout
{

   private TextView     textView;
   private LinearLayout percentBar;
   private View         positiveView;
   private View         negativeView;
   /**
    * These are the layout weights of the two bar parts; setPercent keeps their sum at 100.
    */
   private int          weightGreen;
   private int          weightRed;

   public PercentageView(final Context context)
   {
      super(context);
      initChildViews(context);
      // Every instance starts at 30 with the default label until a caller sets another value.
      setPercent(30, null);
   }

   public PercentageView(final Context context, final AttributeSet attrs)
   {
      super(context, attrs);
      initChildViews(context);
      setPercent(30, null);
   }

   public PercentageView(final Context context, final AttributeSet attrs, final int defStyle)
   {
      super(context, attrs, defStyle);
      initChildViews(context);
      setPercent(30, null);
   }

   public void initChildViews(final Context context)
   {
      percentBar = new LinearLayout(context);
      percentBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      percentBar.setOrientation(LinearLayout.HORIZONTAL);
      positiveView = new View(context);
      negativeView = new View(context);

      // The default fills are vertical gradients with the top colour first; the setters below
      // replace them.
      setNegativeBackground(getGradientDrawable(Color.rgb(240, 197, 202), Color.rgb(223, 200, 204)));
      setPositiveBackground(getGradientDrawable(Color.rgb(142, 223, 105), Color.rgb(57, 133, 19)));

      percentBar.addView(positiveView);
      percentBar.addView(negativeView);

      textView = new TextView(context);
      textView.setGravity(Gravity.CENTER);
      textView.setTextColor(Color.WHITE);
      textView.setTextSize(12);

      addView(percentBar);
      addView(textView);

      // Both weights are still 0 here; the constructors call setPercent right after, and that
      // applies the real weights.
      updateChildViews();
   }

   private void updateChildViews()
   {
      // Both parts are MATCH_PARENT wide, so LinearLayout spreads the negative leftover width by
      // weight, shrinking each part in proportion to its weight. At percent 30 the positive view
      // has weight 70 and ends up 30% of the width, and the negative view ends up 70%.
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, weightGreen);
      positiveView.setLayoutParams(layoutParams);
      layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, weightRed);
      negativeView.setLayoutParams(layoutParams);
   }

   public void setPercent(final int percent, final String customText)
   {
      weightGreen = 100 - percent;
      weightRed = percent;

      // A custom text wins. Otherwise 0 shows the Geschlossen string, and any other value shows,
      // for example, "30% " followed by the offen string.
      if( customText != null )
         textView.setText(customText);
      else
         textView.setText(percent == 0 ? getContext().getString(R.string.Geschlossen) : percent + "% " + getContext().getString(R.string.offen));

      updateChildViews();
   }

   public void setTextSize(final int textSize)
   {
      textView.setTextSize(textSize);
   }

   public void setText(final String text)
   {
      textView.setText(text);
   }

   public void setPositiveColor(final int color)
   {
      positiveView.setBackgroundColor(color);
   }

   public void setPositiveBackground(final Drawable draw)
   {

      // setBackground only exists from API 16; older systems use the deprecated
      // setBackgroundDrawable, which has the same effect.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      {
         positiveView.setBackground(draw);
      }
      else
      {
         positiveView.setBackgroundDrawable(draw);
      }
   }

   public void setNegativeBackground(final Drawable draw)
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      {
         negativeView.setBackground(draw);
      }
      else
      {
         negativeView.setBackgroundDrawable(draw);
      }
   }

   public void setNegativeColor(final int color)
   {
      negativeView.setBackgroundColor(color);
   }

   @SuppressWarnings("deprecation")
   public static String getPercentageViewAsBase64(final Context context, int width, int height, Drawable posBackground, Drawable negBackground, final int textSize, final int percent, final String customText)
   {

      // A zero width or height swaps in a 70 by 280 size and plain white drawables for both parts,
      // discarding the drawables passed in.
      if (width == 0 || height == 0)
      {
         width = 70;
         height = 280;
         // The constructor receives a color value.
         posBackground = new ColorDrawable(Color.WHITE);
         negBackground = new ColorDrawable(Color.WHITE);
      }

      final PercentageView percentageView = new PercentageView(context);
      percentageView.setTextSize(textSize);
      percentageView.setPositiveBackground(posBackground);
      percentageView.setNegativeBackground(negBackground);

      percentageView.setPercent(percent, customText);
      return createEncodedImageString(percentageView, width, height);
   }

   /**
    * Keeps the default gradient fills and uses the given size as it is.
    */
   public static String getPercentageViewAsBase64(final Context context, final int width, final int height, final int textSize, final int percent, final String customText)
   {

      final PercentageView percentageView = new PercentageView(context);
      percentageView.setTextSize(textSize);
      percentageView.setPercent(percent, customText);
      return createEncodedImageString(percentageView, width, height);
   }

   public static GradientDrawable getGradientDrawable(final int colorTop, final int colorBottom)
   {
      return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorTop, colorBottom});
   }

   private static String createEncodedImageString(final PercentageView view, final int width, final int height)
   {

      view.setDrawingCacheEnabled(true);
      // The view is never attached to a window, so this explicit measure with EXACTLY specs and
      // the layout at the origin are what give it a size before the drawing cache is built.
      view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
      view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
      view.buildDrawingCache();

      // The cached image becomes a Bitmap, and ImageUtils turns it into the returned Base64 PNG
      // string.
      final Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
      return ImageUtils.getBase64EncodedPngString(bitmap);
   }
}
