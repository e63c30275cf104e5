/*
 * Callbacks for composing a condition report. Each selection request passes the Condition being
 * edited, onLocationSelected delivers the chosen map location, and creation has both a request
 * callback and a success callback.
 */
package de.mirorix.community;

import de.mirorix.api.ApiRequestTask;
import de.mirorix.bundles.MapLocation;

public interface IConditionActionListener extends ApiRequestTask.IMessageListener {

	void onLocationSelectionRequested(Condition condition);
	
	void onWeatherSelectionRequested(Condition condition);
	
	void onDateSelectionRequested(Condition condition);
	
	void onPhotoSelectionRequested(Condition condition);
	
	void onConditionCreationRequested(Condition condition);
	
	void onLocationSelected(MapLocation location);

	void onConditionCreationSucceeded();
}
