/*
 * Shows a multi-select list of apps in a dialog that can't be cancelled and sends the chosen apps
 * back to a target fragment. newInstance packs the current selection into the arguments, and
 * onCreate unpacks it into a set. The loader started in onActivityCreated supplies the rows;
 * onLoadFinished pre-checks rows by package name, then swaps the progress bar for the list.
 * deliverResult reads the list's check states and calls the target's onActivityResult with request
 * code 1.
 */
package com.fenmeria.easebackup.schedules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.storage.NameMatcher;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class AppPickerDialog extends DialogFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<List<AppInfo>> {

    /**
     * Starts false, so the first setListShown(true) after a load does swap the progress view for
     * the list.
     */
    private boolean listShown;
    private View progressView;

    /**
     * Package-private so AppPickerItemClickListener can reach it; null until the first
     * onLoadFinished creates it.
     */
    AppPickerAdapter adapter;

    private ListView listView;

    NameMatcher dataManager;
    /**
     * Stays null when the dialog was created with a null or empty selection.
     */
    private Set<AppInfo> preselectedEntries;

    public static AppPickerDialog newInstance(Set<AppInfo> selected) {
        AppPickerDialog dialog = new AppPickerDialog();

        Bundle arguments = new Bundle();
        // A null or empty set writes no key, so onCreate reads null and leaves preselectedEntries
        // null.
        if(!SystemUtils.isCollectionEmpty(selected)) {
            ArrayList<AppEntry> entries = new ArrayList<AppEntry>();
            for(AppInfo info : selected) {
                // Each entry is cast to AppEntry so it can be stored as a parcelable, so the set
                // must hold only AppEntry instances.
                entries.add((AppEntry) info);
            }
            arguments.putParcelableArrayList("app_entries", entries);
        }
        // Arguments are set even when empty, so getArguments() in onCreate is non-null for dialogs
        // built here.
        dialog.setArguments(arguments);

        return dialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataManager = BackupManager.getInstance(getActivity());
        ArrayList<AppEntry> preSelected = getArguments().getParcelableArrayList("app_entries");
        if(!SystemUtils.isCollectionEmpty(preSelected)) {
            this.preselectedEntries = new HashSet<AppInfo>(preSelected);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.schedule_app_picker_dialog, null, false);

        progressView = view.findViewById(R.id.progressBar);

        listView = (ListView) view.findViewById(R.id.listview);
        listView.setItemsCanFocus(false);
        // Multiple-choice mode makes the ListView keep the per-row check states that
        // onLoadFinished sets and deliverResult reads.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(new AppPickerItemClickListener(this));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_app_entry)
                .setView(view)
                .setPositiveButton(R.string.ok, new AppPickerConfirmListener(this))
                .setNegativeButton(R.string.cancel, new AppPickerCancelListener(this)).create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Dialog dialog = getDialog();
        if(dialog != null) {
            // With cancelling off, back presses and outside touches don't close it, so only the
            // dialog buttons do.
            dialog.setCancelable(false);
        }

        // Loader id 0 stays the same across recreation, so initLoader reattaches to an existing
        // loader and redelivers its data instead of starting a new load.
        getLoaderManager().initLoader(0, null, this);
    }


    /**
     * No target means no result. Data is null when nothing has been checked; otherwise the list
     * holds every adapter row still marked true.
     */
    final void deliverResult() {
        final Fragment fragment = getTargetFragment();
        if(fragment != null) {
            final SparseBooleanArray checked = listView.getCheckedItemPositions();
            if(checked != null && checked.size() >= 1) {
                ArrayList<AppEntry> apps = new ArrayList<AppEntry>();

                final int count = adapter.getCount();
                // Example: with rows a, b and c and only b checked, apps holds just b's entry.
                for(int i = 0; i < count; i++) {
                    if(checked.get(i)) {
                        apps.add((AppEntry) adapter.getItem(i));
                    }
                }

                final Intent intent = new Intent();
                intent.putParcelableArrayListExtra("app_entries", apps);
                // Request code 1 is the code AppPickerOpener passes to setTargetFragment.
                fragment.onActivityResult(1, Activity.RESULT_OK, intent);
            } else {
                fragment.onActivityResult(1, Activity.RESULT_OK, null);
            }
        }
    }

    private void setListShown(boolean shown) {
        // Calls with the current value do nothing, so repeated loads don't replay the fade
        // animations.
        if (listShown != shown) {
            listShown = shown;
            if (shown) {
                progressView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
                listView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
                progressView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                progressView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
                listView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
                progressView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public android.support.v4.content.Loader<List<AppInfo>> onCreateLoader(int id, Bundle args) {
        // The loader receives the preselected set, which is null when nothing was preselected.
        return new AppEntryLoader(getActivity(), preselectedEntries);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<AppInfo>> loader, List<AppInfo> data) {
        // The adapter is built on the first result only; later loads reuse it and just replace its
        // data.
        if(adapter == null) {
            adapter = new AppPickerAdapter(getActivity(), listView);
            listView.setAdapter(adapter);
        }

        adapter.setData(data);

        // Rows are matched by package name, so entries rebuilt from the parcel still match the
        // loaded ones. Each index into data is used as the list position. Example: preselected {a,
        // b} and data [c, a] checks position 1 only.
        if(!SystemUtils.isCollectionEmpty(preselectedEntries) && !SystemUtils.isCollectionEmpty(data)) {
            Set<String> packageNames = new HashSet<String>();
            for(AppInfo entry : preselectedEntries) {
                packageNames.add(entry.getPackageName());
            }

            final int count = data.size();
            for(int i = 0; i < count; i++) {
                AppInfo entry = data.get(i);
                if(packageNames.contains(entry.getPackageName())) {
                    listView.setItemChecked(i, true);
                }
            }
        }

        setListShown(true);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<AppInfo>> loader) {
        if(adapter != null) {
            // Clears the adapter's list so it stops holding the data the loader is releasing.
            adapter.setData(null);
        }
    }

}
