/*
 * Click handler for the cloud indicator toggle that starts sign-in for the chosen, not yet
 * logged-in service. A login left pending sets cloudAuthPending, which makes onResume reopen the
 * setup dialog.
 */
package com.fenmeria.easebackup.schedules;

import android.view.View;

class CloudIndicatorClickListener implements View.OnClickListener {

    final EditBackupPlanFragment fragment;

    CloudIndicatorClickListener(EditBackupPlanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (this.fragment.cloudProvider != null && !this.fragment.cloudProvider.isLoggedIn()) {
            fragment.cloudProvider.login(fragment.getActivity());
            if (this.fragment.cloudProvider.isLoginPending()) {
                this.fragment.cloudAuthPending = true;
            }
        }
    }
}
