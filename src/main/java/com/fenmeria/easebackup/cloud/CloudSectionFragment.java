/*
 * Hosts one of two child screens in a FrameLayout and switches between them from the action bar's
 * list navigation. onActivityCreated installs the two-item spinner and shows the item it has
 * selected; later selections replace the child only when they differ from the one shown. Children
 * report their pager page through setCurrentPage, and each replacement screen is created on that
 * page. Options menu creation and item selection are forwarded to whichever child is in the
 * container.
 */
package com.fenmeria.easebackup.cloud;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenmeria.easebackup.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

/**
 * The parent of the cloud screens: list navigation item 0 backs up (CloudBackupFragment), item 1
 * shows the backups on the provider (ViewCloudBackupFragment). The page shown in one screen's pager
 * is the one the other opens on. Menu calls go to the screen shown.
 */
public class CloudSectionFragment extends Fragment implements CloudBackupHost, ActionBar.OnNavigationListener {

    /**
     * Read from the arguments in onCreate and handed to every child screen built by reload().
     */
    private CloudProvider provider;

    /**
     * -1 until a child reports its page; passed unchanged to the child's newInstance.
     */
    private int currentPage = -1;

    /**
     * Starts at -1 so the first navigation call always differs from it and builds a screen.
     */
    private int shownItem = -1;

    public static CloudSectionFragment newInstance(CloudProvider provider) {
        CloudSectionFragment fragment = new CloudSectionFragment();
        Bundle args = new Bundle();
        // Stored as a Serializable under the key that onCreate reads back.
        args.putSerializable("service_type", provider);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        provider = (CloudProvider) getArguments().getSerializable("service_type");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout content = new FrameLayout(getActivity());
        // This id is the container that reload() replaces into and getScreen() looks up.
        content.setId(R.id.cloud_section);
        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ArrayAdapter<String> screens = new ArrayAdapter<String>(actionBar.getThemedContext(),
                R.layout.sherlock_spinner_item, new String[] {
                        getString(R.string.backup), getString(R.string.action_view_backup_history) });
        screens.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        actionBar.setListNavigationCallbacks(screens, this);
        // Called directly so the screen for the spinner's current index is built; with shownItem
        // still -1, this first call always reloads.
        onNavigationItemSelected(actionBar.getSelectedNavigationIndex(), 0);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (itemPosition != shownItem) {
            shownItem = itemPosition;
            reload();
        }
        return true;
    }

    /**
     * Builds the screen shown anew, on the page last shown.
     */
    void reload() {
        // Any position other than 1 gets the backup screen. commitAllowingStateLoss lets the swap
        // run even after the state has been saved, at the cost of that change being lost if the
        // state is later restored.
        getChildFragmentManager().beginTransaction().replace(R.id.cloud_section, shownItem == 1
                ? ViewCloudBackupFragment.newInstance(currentPage, provider)
                : CloudBackupFragment.newInstance(currentPage, provider)).commitAllowingStateLoss();
    }

    @Override
    public void setCurrentPage(int page) {
        currentPage = page;
    }

    private Fragment getScreen() {
        // Null while no screen has been placed in the container.
        return (Fragment) getChildFragmentManager().findFragmentById(R.id.cloud_section);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Fragment screen = getScreen();
        if (screen != null) {
            screen.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment screen = getScreen();
        // A MenuItemHandler hears of the item first, whatever item it is; the screen's own
        // onOptionsItemSelected then decides whether it counts as handled.
        if (screen instanceof MenuItemHandler) {
            ((MenuItemHandler) screen).onMenuItemSelected(item);
        }
        return screen != null && screen.onOptionsItemSelected(item);
    }
}
