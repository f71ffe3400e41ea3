package com.fenmeria.easebackup.schedules;

import android.view.View;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.fenmeria.easebackup.cloud.CloudProvider;
import com.fenmeria.easebackup.storage.CloudServiceManager;

/**
 * Maps the cloud spinner position to a provider and stores the matching service on the owner.
 * Positions 0, 1 and 2 select Dropbox, Google Drive and Box.
 */
class CloudServiceSelectionListener  implements IcsAdapterView.OnItemSelectedListener {

	final EditBackupPlanFragment owner;
	
	CloudServiceSelectionListener(EditBackupPlanFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
		CloudProvider providerId = null;
        switch(position) {
        case 0:
            providerId = CloudProvider.DROPBOX;
            break;
        case 1:
            providerId = CloudProvider.GOOGLE_DRIVE;
            break;
        case 2:
            providerId = CloudProvider.BOX;
            break;
        }

        // Any other position keeps the previous cloudProvider, but refreshView still runs in every
        // case.
        if(providerId != null) {
        	owner.cloudProvider = CloudServiceManager.getInstance(owner.getActivity()).getService(providerId);
        }
        owner.refreshView();
	}

	@Override
	public void onNothingSelected(IcsAdapterView<?> parent) {
		// Do nothing.
	}
}
