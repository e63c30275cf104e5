/*
 * Shows a download dialog that the user cannot cancel, with a progress bar, a percent label and a
 * "loaded / total" size label, all driven by the caller. The caller passes the total with
 * setBytesToLoad and then reports each new byte count through setLoadedBytes. That call formats
 * both sizes with bytesToString and recomputes the percent for either the primary or the secondary
 * bar. When built as split, three check-style part labels are shown, which the caller reaches
 * through their getters.
 */
package de.mirorix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;

import java.text.DecimalFormat;

public class DownloadProgressDialog extends AlertDialog{

	private TextView dialogMessage;
	private TextView percentTextView;
	private TextView bytesTextView;
	private ProgressBar progressBar;
	private ProgressBar progressBarSmall;
	private CheckedTextView partOneTextView;
	private CheckedTextView partTwoTextView;
	private CheckedTextView partThreeTextView;
	
	/**
	 * Selects which bar setLoadedBytes updates: PROGRESS_ONE drives the primary progress, and
	 * PROGRESS_TWO or any other value drives the secondary progress.
	 */
	public static final int PROGRESS_ONE = 1;
	public static final int PROGRESS_TWO = 2;	
	/**
	 * Shared formatter that prints exactly one decimal digit, using the decimal separator of the
	 * default locale.
	 */
	private static DecimalFormat formatter = new DecimalFormat("0.0");

	private int percentInt;
	private long bytesToLoad;
	private long loadedBytes;
	
	public DownloadProgressDialog(Context context, String message, boolean splitted) {
		super(context);
		
		percentInt = 0;
		bytesToLoad = 0;
		loadedBytes = 0;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.custom_dialog, null);
		dialogMessage = (TextView)view.findViewById(R.id.dialogMessage);
		dialogMessage.setText(message);
		progressBar = (ProgressBar)view.findViewById(R.id.dialogProgressBar);
		progressBarSmall = (ProgressBar)view.findViewById(R.id.dialogProgressBarSmall);
		percentTextView = (TextView)view.findViewById(R.id.dialogPercent);
		percentTextView.setText("0 %");
		bytesTextView = (TextView)view.findViewById(R.id.dialogBytes);
		bytesTextView.setText(MyApplication.getAppContext().getString(R.string.Initialisiere___));
		
		partOneTextView = (CheckedTextView)view.findViewById(R.id.dialogPart01);
		partTwoTextView = (CheckedTextView)view.findViewById(R.id.dialogPart02);
		partThreeTextView = (CheckedTextView)view.findViewById(R.id.dialogPart03);
		
		// The part labels are made visible only for split downloads and take the size label's
		// colours, so all labels share one colour; the first part starts bold.
		if(splitted){
			partOneTextView.setVisibility(View.VISIBLE);
			partOneTextView.setTextColor(bytesTextView.getTextColors());
			partOneTextView.setTypeface(null, Typeface.BOLD);
			partTwoTextView.setVisibility(View.VISIBLE);
			partTwoTextView.setTextColor(bytesTextView.getTextColors());
			partThreeTextView.setVisibility(View.VISIBLE);
			partThreeTextView.setTextColor(bytesTextView.getTextColors());
		}
		
		setView(view);
		// Neither the back key nor a tap outside dismisses the dialog, so the caller must dismiss
		// it.
		setCancelable(false);
	}

	public TextView getDialogMessage() {
		return dialogMessage;
	}

	public void setDialogMessage(TextView dialogMessage) {
		this.dialogMessage = dialogMessage;
	}

	public TextView getPercentTextView() {
		return percentTextView;
	}

	public TextView getBytesTextView() {
		return bytesTextView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public ProgressBar getProgressBarSmall() {
		return progressBarSmall;
	}
	
	/**
	 * Call setBytesToLoad first; otherwise the total reads "0 Byte" and the percent keeps its
	 * previous value.
	 */
	public void setLoadedBytes(long loadedBytes, int whichProgress) {
		this.loadedBytes = loadedBytes;
		bytesTextView.setText(bytesToString(loadedBytes) + " / " + bytesToString(bytesToLoad));
		calculateAndSetPercent(whichProgress);
	}
	
	private void calculateAndSetPercent(int whichProgress) {
		// avoid division by zero while the total size is unknown
		if(bytesToLoad != 0) {
			// Example: 512 of 2048 bytes gives 25.0, rounded to 25; 1 of 3 gives 33.33, rounded to
			// 33.
			double percentDouble = (loadedBytes * 100.0 / (double) bytesToLoad);
			percentInt = (int)Math.round(percentDouble);
			percentTextView.setText(Integer.toString(percentInt) + " %");
		}
		else {
			percentTextView.setText(Integer.toString(percentInt) + " %");
		}
	
	    if(whichProgress == PROGRESS_ONE) {
	    	progressBar.setProgress(percentInt);
	    } else {
	    	progressBar.setSecondaryProgress(percentInt);
	    }
	}

	/**
	 * Divides by 1024 once for each step to KB, MB and GB while the value still exceeds 1024, so
	 * exactly 1024 prints as "1024 Byte". Example: 3145728 bytes gives 3072 KB, which exceeds
	 * 1024, so the result is "3.0 MB".
	 */
	public static String bytesToString(long bytes) {
		String toReturn;
				
		if (bytes > 1024) {
			double doubleBytes = bytes / 1024;
			
			if (doubleBytes > 1024) {
				doubleBytes = doubleBytes / 1024;
				
				if( doubleBytes > 1024) {
					doubleBytes = doubleBytes / 1024;
					
					toReturn = formatter.format(doubleBytes) +" GB"; 
				}
				else {
					toReturn = formatter.format(doubleBytes) +" MB"; 
				}
			} else {
				toReturn = formatter.format(doubleBytes) +" KB";
			}
		} else {
			toReturn = bytes + " Byte";
		}
			
		return toReturn;
	}
	
	public void setBytesToLoad(long bytesToLoad) {
		this.bytesToLoad = bytesToLoad;
	}

	public CheckedTextView getPartOneTextView() {
		return partOneTextView;
	}

	public CheckedTextView getPartTwoTextView() {
		return partTwoTextView;
	}

	public CheckedTextView getPartThreeTextView() {
		return partThreeTextView;
	}
	
	/**
	 * Reports zero loaded bytes on the primary bar, so the label reads "0 Byte / total" and, once
	 * a total is set, the percent and primary bar drop to 0.
	 */
	public void resetProgressOne() {
		setLoadedBytes(0, PROGRESS_ONE);
	}
}
