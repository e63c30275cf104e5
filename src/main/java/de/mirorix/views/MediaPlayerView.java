/*
 * Shows the controls of an audio player: every constructor inflates the mediaplayer layout into
 * this RelativeLayout and caches its seek bar, three buttons and two text views. The view attaches
 * no listeners of its own, so callers fetch the controls through the getters and wire them up.
 * setDuration scales the seek bar to a length in milliseconds and writes that length as minutes
 * and seconds with the static millisToMinuteString helper.
 */
package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;

import java.text.DecimalFormat;

public class MediaPlayerView extends RelativeLayout
{
   private SeekBar  seekBar;
   private Button   playButton;
   private Button   fwdButton;

   private Button   bwdButton;
   private TextView progressTextView;
   private TextView totalTextView;

   public MediaPlayerView(final Context context)
   {
      super(context);

      final LayoutInflater inflater = LayoutInflater.from(context);
      // attachToRoot is true, so the layout's children become children of this view. The
      // findViewById calls below search this view's tree, so they must come after this line to
      // find those children.
      inflater.inflate(R.layout.mediaplayer, this, true);

      seekBar = (SeekBar) findViewById(R.id.audioPlayerSeekBar);
      playButton = (Button) findViewById(R.id.audioPlayerButtonPlay);
      fwdButton = (Button) findViewById(R.id.audioPlayerButtonFwd);
      bwdButton = (Button) findViewById(R.id.audioPlayerButtonBwd);
      progressTextView = (TextView) findViewById(R.id.audioPlayerProgressTextView);
      totalTextView = (TextView) findViewById(R.id.audioPlayerTotalTextView);
   }

   /**
    * Does the same inflation and lookups as the one-argument constructor; attrs only reach the
    * superclass.
    */
   public MediaPlayerView(final Context context, final AttributeSet attrs)
   {
      super(context, attrs);

      final LayoutInflater inflater = LayoutInflater.from(context);
      inflater.inflate(R.layout.mediaplayer, this, true);

      seekBar = (SeekBar) findViewById(R.id.audioPlayerSeekBar);
      playButton = (Button) findViewById(R.id.audioPlayerButtonPlay);
      fwdButton = (Button) findViewById(R.id.audioPlayerButtonFwd);
      bwdButton = (Button) findViewById(R.id.audioPlayerButtonBwd);
      progressTextView = (TextView) findViewById(R.id.audioPlayerProgressTextView);
      totalTextView = (TextView) findViewById(R.id.audioPlayerTotalTextView);
   }

   /**
    * defStyle likewise only reaches the superclass.
    */
   public MediaPlayerView(final Context context, final AttributeSet attrs, final int defStyle)
   {
      super(context, attrs, defStyle);

      final LayoutInflater inflater = LayoutInflater.from(context);
      inflater.inflate(R.layout.mediaplayer, this, true);

      seekBar = (SeekBar) findViewById(R.id.audioPlayerSeekBar);
      playButton = (Button) findViewById(R.id.audioPlayerButtonPlay);
      fwdButton = (Button) findViewById(R.id.audioPlayerButtonFwd);
      bwdButton = (Button) findViewById(R.id.audioPlayerButtonBwd);
      progressTextView = (TextView) findViewById(R.id.audioPlayerProgressTextView);
      totalTextView = (TextView) findViewById(R.id.audioPlayerTotalTextView);
   }

   public void setDuration(final int milliseconds)
   {
      // The seek bar range is the raw millisecond count, so its progress values are millisecond
      // positions from 0 up to this duration.
      seekBar.setMax(milliseconds);

      totalTextView.setText(millisToMinuteString(milliseconds));
   }

   public SeekBar getSeekBar()
   {
      return seekBar;
   }

   public Button getPlayButton()
   {
      return playButton;
   }

   public Button getFwdButton()
   {
      return fwdButton;
   }

   public Button getBwdButton()
   {
      return bwdButton;
   }

   public TextView getProgressTextView()
   {
      return progressTextView;
   }

   public TextView getTotalTextView()
   {
      return totalTextView;
   }

   // =========================== helper ===================================

   private static DecimalFormat formatter = new DecimalFormat("00");

   /**
    * Integer division drops fractions: 125000 ms gives 125 s, which is 2 minutes and 5 seconds,
    * formatted as "02:05". The pattern pads to at least two digits but never cuts, so 6000000 ms
    * reads "100:00". Every call shares the one static formatter.
    */
   public static String millisToMinuteString(final int milliseconds)
   {
      return formatter.format(milliseconds / 1000 / 60).concat(":").concat(formatter.format((milliseconds / 1000) % 60));
   }

}
