/*
 * Static helpers for community actions that any activity can start: a background login with stored
 * credentials, and deleting a condition after the user confirms. The login has no UI and only logs
 * its outcome. The deletion shows a progress dialog, then a message dialog for whatever the server
 * answers; on success it lowers the cached condition count, and once OK is pressed it finishes the
 * calling activity with a result asking for a refresh.
 */
package de.mirorix.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.ApiRequestTask;
import de.mirorix.application.AppProperties;
import de.mirorix.bundles.LoginData;
import de.mirorix.utils.Log;

public class CommunityAccess {

	/**
	 * Does nothing when the app has no community or the stored login data does not ask for
	 * automatic login.
	 */
	public static void login(final Activity activity) {
		if(AppProperties.hasCommunity()) {
			// auto login if configuration exists
			CommunityBundles bundles = new CommunityBundles(activity);
			LoginData loginData = bundles.loadLoginData();
			
			if(loginData.autoLogin()) {					
				CommunityApi api = new CommunityApi(activity);
				CommunityRequestTask task = new CommunityRequestTask(api, new ApiRequestTask.IMessageListener() {
					@Override
					public void onMessageOccurred(ApiRequestTask.IMessage message) {
						// Any message other than LOGIN_SUCCEEDED is logged as a failure under its
						// name.
						if(message == CommunityMessage.LOGIN_SUCCEEDED) {
							Log.i(getClass(), "community login succeeded");
						} else {
							Log.i(getClass(), "community login failed: " + message.getName());
						}
					}
				});
				task.login(loginData.getUser(), loginData.getPassword());							
			}
		}
	}
	
    public static void deleteCondition(final String conditionId, final Activity activity) {                     
        // Asks before deleting: Ja starts the deletion, Nein only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.Aktuelle_Bedingung).setMessage(R.string.Soll_die_aktuelle_Bedingung_wirklich_geloescht_werden_)                    
              .setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                       executeConditionDeletion(conditionId, activity);
                   }
               })
              .setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                   }
               });
        
        AlertDialog deleteDialog = builder.create();
        deleteDialog.show();
    }
    
    private static void executeConditionDeletion(final String conditionId, final Activity activity) {
        CommunityApi api = new CommunityApi(activity);
        CommunityRequestTask task = new CommunityRequestTask(api, new ApiRequestTask.IMessageListener() {
            @Override
            public void onMessageOccurred(ApiRequestTask.IMessage message) {
                // The dialog is shown for every message, while the count is lowered only on
                // success and only when user data is loaded.
                createAndShowDialogAndOptionallyFinishActivity(message, activity);
                
                if(message.equals(CommunityMessage.CONDITION_DELETION_SUCCESS)) {
                    if(UserData.userDataLoaded()) { 
                        UserData.getUser().decreaseConditionCount();
                    }
                } 
            }
        });
        task.enableProgressDialog(R.string._Wird_geloescht___);
        task.deleteCondition(conditionId);         
    }
    
    private static void createAndShowDialogAndOptionallyFinishActivity(final ApiRequestTask.IMessage message, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so the OK handler always runs; only the success message closes the
        // activity, and failures leave the user on the current screen.
        builder.setMessage(message.getResourceIdentifier())
               .setCancelable(false)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                       
                       if(message.equals(CommunityMessage.CONDITION_DELETION_SUCCESS)) {
                           Intent result = new Intent();
                           // The result tells the caller to refresh through FORCE_REFRESH set to
                           // true.
                           result.putExtra("FORCE_REFRESH", true);
                           // clear the activities above the receiving one
                           result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                           
                           // The result is set before finish so it reaches the calling activity.
                           activity.setResult(Activity.RESULT_OK, result);
                           activity.finish();
                       }
                       
                   }
               });
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }	
}
