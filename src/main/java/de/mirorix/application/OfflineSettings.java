/*
 * Reads three offline-saving flags from boolean resources, each cached in a Boolean field that
 * stays null until its getter first runs. A missing resource is logged by
 * PropertyLoader.getBoolean and stored as false, so each resource is read at most once per
 * instance.
 */
package de.mirorix.application;

import de.mirorix.alpregio.TirolerWanderhotels.R;

public class OfflineSettings extends PropertyLoader implements IOfflineSettings {

	private Boolean mIncludeOfflineFunctionality = null;
	private Boolean mEnableSwissTopoOfflineSaving = null;
	private Boolean mSwissTopoOfflineDualDownloadMode = null;

	@Override
	public boolean offlineSavingEnabled() {
		if (mIncludeOfflineFunctionality == null) {
			mIncludeOfflineFunctionality = getBoolean(R.bool.include_offline_functionality);
		}
		return mIncludeOfflineFunctionality;
	}

	@Override
	public boolean swissTopoSavingEnabled() {
		if (mEnableSwissTopoOfflineSaving == null) {
			mEnableSwissTopoOfflineSaving = getBoolean(R.bool.EnableSwissTopoOfflineSaving);
		}
		return mEnableSwissTopoOfflineSaving;
	}

	@Override
	public boolean swissTopoDualDownloadMode() {
		if (mSwissTopoOfflineDualDownloadMode == null) {
			mSwissTopoOfflineDualDownloadMode = getBoolean(R.bool.SwissTopoOfflineDualDownloadMode);
		}
		return mSwissTopoOfflineDualDownloadMode;
	}

}
