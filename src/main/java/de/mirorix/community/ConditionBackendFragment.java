/*
 * Retained fragment that checks a Condition and sends it through a CommunityRequestTask, so an
 * upload in progress survives activity recreation. onAttach binds the new activity as listener and
 * rebinds a pending task, showing its progress again or applying a finished result. onDetach hides
 * progress and unbinds, so no callback reaches a detached activity.
 */
package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.ApiRequestTask;

public class ConditionBackendFragment extends SherlockFragment
{
	private CommunityApi mApi;
	private CommunityRequestTask mRequestTask;
	private IConditionActionListener mListener;
	private ApiRequestTask.IMessageListener mMessageListener;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining keeps mRequestTask and mMessageListener across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			mListener = (IConditionActionListener) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement IConditionActionListener");
		}

		mApi = new CommunityApi(activity);

		if (mRequestTask != null)
		{
			// A fresh CommunityApi is built for each attached activity and handed to the surviving
			// task together with the existing listener.
			mRequestTask.attach(mApi, mMessageListener);

			switch (mRequestTask.getStatus())
			{
				case RUNNING:
					mRequestTask.showProgress();
					break;
				case FINISHED:
					// A result that arrived while detached is applied now, and the task is dropped
					// so it is not applied twice.
					mRequestTask.applyResult();
					mRequestTask = null;
					break;
			}
		}
	}

	@Override
	public void onDetach()
	{
		mListener = null;
		if (mRequestTask != null)
		{
			mRequestTask.hideProgress();
			mRequestTask.detach();
		}
		super.onDetach();
	}

	public void createNewCondition(Condition condition)
	{
		// Location is checked before title, so a report missing both only gets the
		// missing-location message.
		if (!condition.hasLocation())
		{
			if (mListener != null)
				mListener.onMessageOccurred(CommunityMessage.CONDITION_NO_LOCATION);
		} else if (!condition.hasTitle())
		{
			if (mListener != null)
				mListener.onMessageOccurred(CommunityMessage.CONDITION_NO_TITLE);
		} else
		{
			mMessageListener = new ApiRequestTask.IMessageListener()
			{
				@Override
				public void onMessageOccurred(ApiRequestTask.IMessage message)
				{
					if (message.equals(CommunityMessage.CONDITION_SUCCESS))
					{
						// The user's condition count is increased only when user data has already
						// been loaded.
						if (UserData.userDataLoaded())
							UserData.getUser().increaseConditionCount();

						if (mListener != null)
							mListener.onConditionCreationSucceeded();
					} else
					{
						if (mListener != null)
							mListener.onMessageOccurred(message);
					}
				}
			};

			mRequestTask = new CommunityRequestTask(mApi, mMessageListener);
			mRequestTask.enableProgressDialog(R.string.Wird_gesendet____);
			mRequestTask.sendCondition(condition);
		}
	}
}
