/*
 * Hosts the screen for writing a new comment. On first creation it builds a Comment stamped with
 * the current time and the category and related object ids from the intent, adds a
 * CommentBackendFragment and hands the comment to a NewCommentFragment shown first; after
 * recreation the comment comes back from saved state instead. Users who are not logged in are sent
 * to CommunityActivity, and any result other than RESULT_OK closes this screen. Send requests go
 * to the backend fragment, whose callbacks either show a toast and finish or show a message
 * dialog, while back and home ask before discarding entered content.
 */
package de.mirorix.community;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.ApiRequestTask;
import de.mirorix.utils.Log;

import java.util.Date;

/**
 * Activity representing creation of new comments.
 */
public class CommentActivity extends ActionBarActivity implements ICommentActionListener {
	
	public static final String CATEGORY_KEY = "CATEGORY";
	public static final String RELATED_OBJECT_KEY = "RELATED_OBJECT";
	
	/**
	 * Identifies the login result in onActivityResult.
	 */
	private static final int REQUEST_CODE_LOGIN = 17;	
	
	private Comment mComment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);		
		
		setActionBarTitle(R.string.Bewerten_Kommentieren_Foto);
		
		// Runs on every creation, including recreation, whenever no user is logged in.
		if(!UserData.userLoggedIn()) {
			startActivityForResult(new Intent(this, CommunityActivity.class), REQUEST_CODE_LOGIN);					
		}
		
		if (savedInstanceState != null) {
			mComment = savedInstanceState.getParcelable("comment");
		} else {
			mComment = new Comment();
			// Creation time in milliseconds since the epoch.
			mComment.setDate(new Date().getTime());
			
			if(getIntent() != null) {
				String categoryId = getIntent().getStringExtra(CATEGORY_KEY);
				// Only non-empty extras replace the defaults, so missing ids stay "".
				if(categoryId != null && !categoryId.equals("")) {					
				    mComment.setCategoryId(categoryId);
				}			
				
				String relatedObjectId = getIntent().getStringExtra(RELATED_OBJECT_KEY);
				if(relatedObjectId != null && !relatedObjectId.equals("")) {					
				    mComment.setRelatedObjectId(relatedObjectId);
				}		
			}	
			
			// The backend fragment is added before the form so getBackend can find it by class
			// when a send is requested.
			addFragment(new CommentBackendFragment());
			
			Bundle args = new Bundle();
			args.putParcelable("newcomment", mComment);
			
			NewCommentFragment fragment = new NewCommentFragment(); 
			fragment.setArguments(args);
			setAsFirstFragment(fragment); 			
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("comment", mComment);
		super.onSaveInstanceState(outState);
	}	

	/**
	 * Handle key events.  We catch back key and check with the user
	 * if data may be discarded.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){    
	    // Only the key-up of back is intercepted, and only when no fragment is on the back stack
	    // and the comment has content; every other case keeps the default behaviour.
	    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
	    		&& getSupportFragmentManager().getBackStackEntryCount() == 0 && getComment().hasContent()) {
	    	handleCanceling();
	    	return true;
	    } 
	    return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Same rule as the back key, applied to the home button.
		if(isHomeMenu(item) && getSupportFragmentManager().getBackStackEntryCount() == 0 && getComment().hasContent()) {
			handleCanceling();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}	

	@Override
	public void onCommentCreationRequested(Comment comment) {		
		// The backend fragment checks hasContent itself and reports missing data through
		// onMessageOccurred.
		getBackend().createNewComment(comment);		
	}
	
	@Override
    public void onCommentCreationSucceeded() {
		Toast.makeText(this, R.string.Die_Daten_wurden_erfolgreich_gesendet_, Toast.LENGTH_LONG).show();		
		
		// If some activity called comment activity, the result is set to ok.
		if(this.getCallingActivity() != null) {
			// A result is set only when this activity was started for a result.
			this.setResult(RESULT_OK, null);
		}
		
		this.finish();
    }

	@Override	
	public void onMessageOccurred(ApiRequestTask.IMessage message) {
		createAndShowDialog(message.getResourceIdentifier());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any other login outcome, for example the user backing out with RESULT_CANCELED, leaves
		// no way to send, so the activity closes.
		if(requestCode == REQUEST_CODE_LOGIN && resultCode != RESULT_OK) {
			Log.d(getClass(), "No community access -> close comment activity");
			finish();
		}
	}
	
	private Comment getComment() {
		// The fragment's comment reflects what is currently entered, so it is preferred while the
		// fragment is resumed; otherwise the stored comment is used.
		NewCommentFragment fragment = getFragment(NewCommentFragment.class); 		
		if(fragment != null && fragment.isResumed()) {
			return fragment.getComment();
		} else {
			return mComment;
		}
	}
	
	private void handleCanceling() {
		// ask if new comment shall be discarded
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must choose: Ja closes the activity and drops the input,
		// Nein only closes the dialog.
		builder.setTitle(R.string.Eingabe_abbrechen).setMessage(R.string.Sollen_die_eingegebenen_Daten_wirklich_verworfen_werden_)
			   .setCancelable(false)
			   .setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						CommentActivity.this.finish();
					}
				})
			   .setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		
		AlertDialog deleteDialog = builder.create();
		deleteDialog.show();
	}
	
	private CommentBackendFragment getBackend() {
		return getFragment(CommentBackendFragment.class);
	}		
}
