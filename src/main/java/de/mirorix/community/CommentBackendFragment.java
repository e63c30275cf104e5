/*
 * Retained fragment that sends comments to the community API and reports the outcome to the
 * hosting activity through ICommentActionListener. Because the instance survives activity
 * recreation, onAttach rebinds any pending request task to a fresh API object and the stored
 * message listener, showing progress again while it runs or delivering a result that finished
 * while detached. onDetach drops the listener and detaches the task so no callback reaches a dead
 * activity.
 */
package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.ApiRequestTask;

/**
 * Fragment handling backend communication for comments.
 */
public class CommentBackendFragment extends SherlockFragment {
	
	private CommunityApi mApi;
	private CommunityRequestTask mRequestTask;
	private ApiRequestTask.IMessageListener mMessageListener;
	private ICommentActionListener mListener;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Keeps mRequestTask and mMessageListener across configuration changes.
	    setRetainInstance(true);	    
    }
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	// A host that does not implement the interface fails at attach time with a message
	    	// naming it.
	    	mListener = (ICommentActionListener) activity;
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString() + " must implement ICommentActionListener");
        }
	    
	    // A new API object is bound to each attached activity.
	    mApi = new CommunityApi(activity); 
	    if(mRequestTask != null) {
	    	mRequestTask.attach(mApi, mMessageListener);
	    	
	    	switch(mRequestTask.getStatus()) {
	    	case RUNNING:
				mRequestTask.showProgress();
				break;
	    	case FINISHED:
	    		// A result that arrived while detached is applied once, then the task is dropped
	    		// so it cannot be applied again.
	    		mRequestTask.applyResult();
	    		mRequestTask = null;
	    		break;
	    	default:
	    		break;
	    	}	    		    	
	    } 
    }
	
	@Override
	public void onDetach() {
		mListener = null;
		if(mRequestTask != null) {
			mRequestTask.hideProgress();
			mRequestTask.detach();
		}
		super.onDetach();
	}
	
	public void createNewComment(Comment comment) {		
		// Comments without content never reach the network.
		if(!comment.hasContent()) {
			if(mListener != null) {
	    		mListener.onMessageOccurred(CommunityMessage.COMMENT_MISSING_DATA);
	    	}			
		} else {
			mMessageListener = new ApiRequestTask.IMessageListener() {
				@Override
				public void onMessageOccurred(ApiRequestTask.IMessage message) {
					if(message.equals(CommunityMessage.COMMENT_SUCCESS)) {
						// The cached comment count is raised only when user data is already
						// loaded.
						if(UserData.userDataLoaded()) {
							UserData.getUser().increaseCommentsCount();
						}
						
						if(mListener != null) {
                			mListener.onCommentCreationSucceeded();
                		}
					} else {
						if(mListener != null) {
                			mListener.onMessageOccurred(message);
                		}
					}
				}
			};
			// The listener is kept in a field so onAttach can reattach it to this task after
			// recreation.
			mRequestTask = new CommunityRequestTask(mApi, mMessageListener);
			mRequestTask.enableProgressDialog(R.string.Wird_gesendet____);
			mRequestTask.sendComment(comment);				
		}		
	}
}
