/*
 * Drives the restore screen of MainActivity under Robolectric and checks what its list shows and
 * how its menu handlers react. Each test saves backup records and installs packages first, then
 * calls start(), so the screen loads from records that already exist. Rows are read back by asking
 * the adapter for a fresh view. Menu handlers are driven with bare menu items that carry only an
 * id. Filtering and the version dialog finish later, so the test waits on them through the Backups
 * helpers before asserting.
 */
package com.fenmeria.easebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;
import com.fenmeria.easebackup.history.HistoryCursor;
import com.fenmeria.easebackup.storage.BackupManager;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppRestoreScreenTest {

    private MainActivity activity;
    private AppRestoreFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Storage must be mounted before any test saves a backup or opens the screen.
        Backups.mountStorage();
    }

    private ActivityController<MainActivity> controller;

    private void start() throws Exception {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // the last test can recreate the activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        fragment = Backups.startRestoreScreen(activity);
    }

    /** Notes is installed at version 1 and backed up at versions 2 and 1; Gone is backed up only. */
    private void saveTwoApps() throws Exception {
        BackupManager store = BackupManager.getInstance(RuntimeEnvironment.getApplication());
        Backups.install(RuntimeEnvironment.getApplication(), Backups.packageInfo("com.example.notes", 1));
        Backups.save(RuntimeEnvironment.getApplication(), store, "com.example.notes", "Notes", 1, 1000L, "notes_1.apk");
        Backups.save(RuntimeEnvironment.getApplication(), store, "com.example.notes", "Notes", 2, 2000L, "notes_2.apk");
        // Gone's record names two files, yet its row still counts one record.
        Backups.save(RuntimeEnvironment.getApplication(), store, "com.example.gone", "Gone", 1, 1000L, "gone.apk", "gone.tar");
    }

    /**
     * A menu item with only its id set, enough for handlers that act on the id without a real
     * menu.
     */
    private MenuItem item(int id) {
        return new ActionMenuItem(activity, 0, id, 0, 0, null);
    }

    private String text(int position, int id) {
        // A null convert view makes the adapter inflate and bind a new row for that position.
        View row = fragment.getListAdapter().getView(position, null, fragment.getListView());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsBackupsWithInstallStateAndRecordCount() throws Exception {
        saveTwoApps();
        start();

        // There is one row per app, with Gone before Notes. The subtitle compares the installed
        // version with the backup: Gone is not installed, while Notes has version 1 installed
        // against a version 2 backup. The right-hand text counts the app's records.
        assertEquals(2, fragment.getListAdapter().getCount());
        assertEquals("Gone", text(0, R.id.title));
        assertEquals(activity.getString(R.string.uninstalled), text(0, R.id.subtitle));
        assertEquals("1", text(0, R.id.right_text));
        assertEquals("Notes", text(1, R.id.title));
        assertEquals(activity.getString(R.string.updatable), text(1, R.id.subtitle));
        assertEquals("2", text(1, R.id.right_text));
    }

    @Test
    public void showsEmptyTextWithoutBackups() throws Exception {
        start();

        assertEquals(0, fragment.getListAdapter().getCount());
        View empty = fragment.getListView().getEmptyView();
        // With no records the list falls back to its empty view, which carries the no-backups
        // text.
        assertTrue(empty.isShown());
        assertEquals(activity.getString(R.string.none_of_backup_found), ((TextView) empty).getText().toString());
    }

    @Test
    public void searchFiltersByAppName() throws Exception {
        saveTwoApps();
        start();

        fragment.onQueryTextChange("not");
        // Filtering completes later, so the count is awaited; "not" matches Notes but not Gone.
        Backups.settleUntil(() -> fragment.getListAdapter().getCount() == 1);
        assertEquals(1, fragment.getListAdapter().getCount());
        assertEquals("Notes", text(0, R.id.title));

        fragment.onQueryTextChange("");
        Backups.settleUntil(() -> fragment.getListAdapter().getCount() == 2);
        assertEquals(2, fragment.getListAdapter().getCount());
    }

    @Test
    public void selectionRulesCheckTheQualifyingRows() throws Exception {
        saveTwoApps();
        start();

        // Each rule sets the checks afresh: the updatable rule unchecks Gone, which the
        // uninstalled rule had checked, and the recommended rule checks both rows here.
        fragment.onSelectionItemSelected(item(R.id.select_uninstalled_app));
        assertTrue(fragment.isItemChecked(0));
        assertFalse(fragment.isItemChecked(1));

        fragment.onSelectionItemSelected(item(R.id.select_updatable_items));
        assertFalse(fragment.isItemChecked(0));
        assertTrue(fragment.isItemChecked(1));

        fragment.onSelectionItemSelected(item(R.id.select_recommends));
        assertTrue(fragment.isItemChecked(0));
        assertTrue(fragment.isItemChecked(1));

        fragment.onSelectionItemSelected(item(R.id.select_all));
        assertEquals(2, fragment.getCheckedItemCount());
    }

    @Test
    public void selectionRuleWithNoQualifyingRowShowsAToast() throws Exception {
        BackupManager store = BackupManager.getInstance(RuntimeEnvironment.getApplication());
        // The installed and backed-up versions are both 3, so no row qualifies as updatable and
        // none is checked.
        Backups.install(RuntimeEnvironment.getApplication(), Backups.packageInfo("com.example.same", 3));
        Backups.save(RuntimeEnvironment.getApplication(), store, "com.example.same", "Same", 3, 1000L, "same.apk");
        start();

        fragment.onSelectionItemSelected(item(R.id.select_updatable_items));
        assertEquals(0, fragment.getCheckedItemCount());
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(activity.getString(R.string.none_of_qualified_objects_found),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void versionDialogChangesTheRowsRecord() throws Exception {
        saveTwoApps();
        start();
        // The cursor is taken before the click so the test can see the dialog move it.
        HistoryCursor notes = (HistoryCursor) fragment.getListAdapter().getItem(1);

        fragment.onListItemClick(1);
        Backups.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog lists one entry per Notes backup. Entry 1 is the version 1 backup: choosing
        // it moves the row's cursor to position 1, and the row then matches installed version 1.
        ListView versions = dialog.getListView();
        ListAdapter adapter = versions.getAdapter();
        assertEquals(2, adapter.getCount());
        versions.performItemClick(adapter.getView(1, null, versions), 1, adapter.getItemId(1));
        Backups.settle();

        assertEquals(1, notes.getPosition());
        assertEquals(activity.getString(R.string.installed), text(1, R.id.subtitle));

        // the screen made anew keeps no selection: the dialog it brings back closes
        fragment.onListItemClick(1);
        Backups.settle();
        // The activity is recreated while the dialog is open, and the new screen must still list
        // both rows.
        activity = controller.recreate().get();
        assertEquals(2, Backups.startRestoreScreen(activity).getListAdapter().getCount());
    }
}
