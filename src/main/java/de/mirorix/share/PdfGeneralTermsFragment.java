/*
 * Shows the terms step of PDF creation: three buttons to read the terms, accept them or cancel,
 * each forwarding its click to the host activity. The activity becomes the listener in onAttach
 * and is released in onDetach. Because of the null checks, clicks that arrive while the fragment
 * is detached are ignored.
 */
package de.mirorix.share;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.fragments.GeneralTermsFragment;
import de.mirorix.views.ListButton;

public class PdfGeneralTermsFragment extends SherlockFragment
{
	private ListButton mReadGeneralTermsButton;

	private ListButton mAcceptGeneralTermsButton;

	private ListButton mCancelButton;

	private IPdfGeneralTermsListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_pdf_general_terms, container, false);

		mReadGeneralTermsButton = (ListButton) view.findViewById(R.id.read_general_terms_button);
		mReadGeneralTermsButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mListener != null)
				{
					mListener.onReadGeneralTerms();
				}
			}
		});
		mAcceptGeneralTermsButton = (ListButton) view.findViewById(R.id.accept_general_terms_button);
		mAcceptGeneralTermsButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mListener != null)
				{
					mListener.onGeneralTermsAccepted();
				}
			}
		});
		mCancelButton = (ListButton) view.findViewById(R.id.cancel_general_terms_button);
		mCancelButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mListener != null)
				{
					mListener.onCancelGeneralTerms();
				}
			}
		});

		return view;
	}


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The host activity must implement the listener. Otherwise attachment fails at once
			// with a ClassCastException naming the activity, rather than on the first click.
			mListener = (IPdfGeneralTermsListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement IPdfGeneralTermsListener");
		}
	}

	@Override
	public void onDetach()
	{
		// Cleared before detaching so the fragment holds no reference to the departing activity.
		mListener = null;
		super.onDetach();
	}

	/**
	 * onGeneralTermsAccepted, which the accept button calls, is inherited from the extended
	 * interface; this interface adds the read and cancel callbacks.
	 */
	public interface IPdfGeneralTermsListener extends GeneralTermsFragment.IGeneralTermsAcceptedListener
	{
		public void onReadGeneralTerms();
		public void onCancelGeneralTerms();
	}

}
