/*
 * Binds app entries into checkable list rows for choosing apps, showing the icon, an
 * install-location marker, the name and, for AppEntry items, the latest backup info. Icons load
 * through AppIconHelper with a default drawable, and a callback refreshes the row when the real
 * icon arrives. Checkbox changes reach the parent adapter's checked state through one shared
 * listener.
 */
package com.fenmeria.easebackup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.data.InstallLocation;
import com.fenmeria.easebackup.storage.AppIconHelper;
import com.fenmeria.easebackup.storage.AppIconKey;

public class BackupAppAdapter extends RecordListAdapter<AppInfo> {
	private Context context;
	private Drawable defaultIcon;
    private CompoundButton.OnCheckedChangeListener checkedListener = new RecordListCheckedChangeListener(this);

    public BackupAppAdapter(Context context) {
        super(context);
		this.context = context;
		defaultIcon = AppIconHelper.getDefaultIcon(context);
	}

    @Override
    public void bindView(int i, View view) {
        AppInfo entry = getItem(i);
        // A null item leaves the recycled row as it was.
        if (entry == null) {
             return;
        }
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        iconView.setImageDrawable(loadIcon(i, entry));
        ImageView locationView = (ImageView) view.findViewById(R.id.marker);
        locationView.setImageResource(entry.getAppInstallLocation() == InstallLocation.INTERNAL ? R.drawable.install_location_internal : R.drawable.install_location_external);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(entry.getAppName());
        TextView subInfoView = (TextView) view.findViewById(R.id.subInfo);
        if (entry instanceof AppEntry) {
            subInfoView.setText(((AppEntry) entry).getLatestBackupRecordInfo());
        } else {
            subInfoView.setText(null);
        }
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        // The position tag tells the shared listener which item changed. The listener is detached
        // while the stored state is restored, so setChecked on a recycled row cannot write into
        // another item's state.
        checkBox.setTag(i);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isItemChecked(i));
        checkBox.setOnCheckedChangeListener(checkedListener);
    }
	
	protected Drawable loadIcon(int position, AppInfo entry) {
		AppIconKey iconKey = AppIconHelper.keyFor(entry.getPackageName());
		// The callback carries the position so that row can be redrawn once the icon is ready.
		return AppIconHelper.getInstance().loadIcon(context, iconKey, defaultIcon, new IconLoadCallback(this, position));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.app_backup_entry;
	}
}
