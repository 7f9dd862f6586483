/*
 * Drives the list's multi-select action bar. It counts checked rows, rebuilds the contextual menu
 * from the current selection each time the mode is invalidated, and routes menu picks to the owner
 * fragment's file operations. onCreateActionMode refuses to start without a current directory and
 * turns the listener's loading state on, and onDestroyActionMode turns it off again. Every check
 * change invalidates the mode, which reruns onPrepareActionMode and retitles the bar with the
 * count.
 */
package com.quavofen.ndconnect.activity;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.quavofen.ndconnect.FileExplorerModes;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.ViewMode;
import com.quavofen.ndconnect.util.FileIconUtil;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.LogTrace;
import com.quavofen.ndconnect.util.NdLog;

import java.util.List;

class SelectionModeListener implements AbsListView.MultiChoiceModeListener {
    /**
     * Set by the first select-all press, so that a second press ends the mode; it is reset when
     * the mode is destroyed.
     */
    private boolean allSelected;
    final StorageBrowserFragment owner;
    /**
     * Number of checked rows, kept by onItemCheckedStateChanged; it hides rename above one and
     * becomes the bar's title.
     */
    private int selectedCount;

    SelectionModeListener(StorageBrowserFragment storageBrowserFragment) {
        this.owner = storageBrowserFragment;
    }

    @Override // android.view.ActionMode.Callback
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        NdLog.logDebug("StorageFragment", "onCreateActionMode");
        if (this.owner.currentDirectory == null) {
            // Returning false stops the action mode from starting, so rows cannot be
            // multi-selected outside a directory.
            return false;
        }
        this.selectedCount = 0;
        this.owner.listener.setLoading(true);
        return true;
    }

    @Override // android.view.ActionMode.Callback
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        NdLog.logDebug("StorageFragment", "onPrepareActionMode");
        // The menu is rebuilt from scratch on each prepare, so items hidden for an earlier
        // selection come back when the selection changes.
        menu.clear();
        // inSelectionMode picks the cdda menu; otherwise visibleFlag picks the odd menu. Only when
        // both are false does the full menu with per-item filtering apply.
        if (this.owner.inSelectionMode) {
            this.owner.getActivity().getMenuInflater().inflate(R.menu.menu_contextual_cdda, menu);
        } else {
            if (!this.owner.visibleFlag) {
                this.owner.getActivity().getMenuInflater().inflate(R.menu.menu_contextual, menu);
                int i = this.owner.getArguments().getInt("fileExplorerMode", FileExplorerModes.DEFAULT_MODE);
                // A mode value with the restricted bit set hides rename, lock, unlock and zip
                // whatever the selection.
                if ((i & FileExplorerModes.RESTRICTED_FLAG) > 0) {
                    menu.findItem(R.id.menu_rename).setVisible(false);
                    menu.findItem(R.id.menu_lock).setVisible(false);
                    menu.findItem(R.id.menu_unlock).setVisible(false);
                    menu.findItem(R.id.menu_zip).setVisible(false);
                }
                if (this.selectedCount > 1) {
                    menu.findItem(R.id.menu_rename).setVisible(false);
                }
                // Each checked row can only hide items. Folders hide lock and unlock, a name with
                // extension _lf hides lock, and any other name hides unlock. For example,
                // report.txt hides unlock and then notes._lf hides lock, so both are gone and the
                // loop returns early, leaving zip as it was.
                for (Integer num : StorageBrowserFragment.getCheckedPositions(this.owner)) {
                    if (this.owner.fileList.get(num.intValue()).type == 2) {
                        menu.findItem(R.id.menu_lock).setVisible(false);
                        menu.findItem(R.id.menu_unlock).setVisible(false);
                    }
                    if (FileUtil.getExtension(this.owner.fileList.get(num.intValue()).name).equals("_lf")) {
                        menu.findItem(R.id.menu_lock).setVisible(false);
                    } else {
                        menu.findItem(R.id.menu_unlock).setVisible(false);
                    }
                    // Zip is hidden for an already zipped or locked file only while lock or unlock
                    // is still shown; once both are hidden, the remaining rows are not checked.
                    if (menu.findItem(R.id.menu_lock).isVisible() || menu.findItem(R.id.menu_unlock).isVisible()) {
                        if (FileIconUtil.isZipFile(this.owner.fileList.get(num.intValue()).name) || FileIconUtil.isLockFile(this.owner.fileList.get(num.intValue()).name)) {
                            menu.findItem(R.id.menu_zip).setVisible(false);
                        }
                    } else {
                        return true;
                    }
                }
                return true;
            }
            this.owner.getActivity().getMenuInflater().inflate(R.menu.menu_contextual_odd, menu);
        }
        return true;
    }

    @Override // android.view.ActionMode.Callback
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        LogTrace.logTrace();
        // Positions are read before finish(), because ending the mode clears the list's checked
        // items.
        List<Integer> checkedPositions = StorageBrowserFragment.getCheckedPositions(this.owner);
        int itemId = menuItem.getItemId();
        boolean handled = true;
        if (itemId == R.id.menu_select_all) {
            // Select all works as a toggle: the first press checks every unchecked row, and the
            // second closes the mode.
            if (this.allSelected) {
                actionMode.finish();
            } else {
                this.allSelected = true;
                for (int i = 0; i < this.owner.activeList.getCount(); i++) {
                    if (!this.owner.activeList.isItemChecked(i)) {
                        this.owner.activeList.setItemChecked(i, true);
                    }
                }
            }
        } else if (itemId == R.id.menu_rename) {
            actionMode.finish();
            // Rename acts on the first checked position only; onPrepareActionMode hides rename
            // when more than one row is checked.
            StorageBrowserFragment.showRenameDialog(this.owner, checkedPositions.get(0).intValue());
        } else if (itemId == R.id.menu_copy) {
            actionMode.finish();
            this.owner.copyFiles(checkedPositions);
        } else if (itemId == R.id.menu_move) {
            actionMode.finish();
            this.owner.moveFiles(checkedPositions);
        } else if (itemId == R.id.menu_delete) {
            actionMode.finish();
            StorageBrowserFragment.deleteFiles(this.owner, checkedPositions);
        } else if (itemId == R.id.menu_lock) {
            actionMode.finish();
            this.owner.showLockPasswordDialog(checkedPositions);
        } else if (itemId == R.id.menu_unlock) {
            actionMode.finish();
            this.owner.showUnlockPasswordDialog(checkedPositions, false);
        } else if (itemId == R.id.menu_zip) {
            actionMode.finish();
            this.owner.compressFiles(checkedPositions);
        } else if (itemId == R.id.menu_rip) {
            actionMode.finish();
            this.owner.encryptFiles(checkedPositions);
        } else {
            NdLog.logWarn("StorageFragment", "CAB unknown selection=" + menuItem.getItemId());
            handled = false;
        }
        return handled;
    }

    @Override // android.view.ActionMode.Callback
    public void onDestroyActionMode(ActionMode actionMode) {
        LogTrace.logTrace();
        NdLog.logDebug("StorageFragment", "onDestroyActionMode");
        this.owner.listener.setLoading(false);
        this.allSelected = false;
    }

    @Override // android.widget.AbsListView.MultiChoiceModeListener
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
        LogTrace.logTrace();
        // getChildAt indexes only on-screen views, so the child index is position minus the first
        // visible position. For example, position 12 with 10 first visible is child 2, and an
        // off-screen row gives null and is skipped.
        int firstVisiblePosition = this.owner.activeList.getFirstVisiblePosition();
        if (checked) {
            this.selectedCount++;
            if (this.owner.viewMode == ViewMode.GALLERY_VIEW && this.owner.activeList.getChildAt(position - firstVisiblePosition) != null) {
                // In gallery view a checked row's icon is dimmed to half opacity, and unchecking
                // restores full opacity.
                this.owner.activeList.getChildAt(position - firstVisiblePosition).findViewById(R.id.item_icon).setAlpha(0.5f);
            }
        } else {
            this.selectedCount--;
            if (this.owner.viewMode == ViewMode.GALLERY_VIEW && this.owner.activeList.getChildAt(position - firstVisiblePosition) != null) {
                this.owner.activeList.getChildAt(position - firstVisiblePosition).findViewById(R.id.item_icon).setAlpha(1.0f);
            }
        }
        actionMode.invalidate();
        actionMode.setTitle(String.valueOf(this.selectedCount));
    }
}
