/*
 * Abstract base for a file-browsing screen that shows one listing, fileList, through either a list
 * or a grid, each inside its own swipe-to-refresh container, with a storage info bar above them.
 * onActivityCreated looks up the views, picks the active list from the fragment arguments and
 * saved preferences, and creates helper machines that all share one NetworkClient, while
 * subclasses fill and change the listing through the abstract methods. Dialogs and the image
 * viewer report back to this fragment, and onActivityResult routes each request code either to a
 * subclass operation or to the matching machine. Leaving a directory can be undone through a stack
 * of saved listings and scroll positions, and the view and sort modes are kept in the default
 * shared preferences.
 */
package com.quavofen.ndconnect.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.quavofen.ndconnect.ConfirmDialogFragment;
import com.quavofen.ndconnect.DeleteConfirmDialog;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.DeviceSortComparator;
import com.quavofen.ndconnect.FileExplorerModes;
import com.quavofen.ndconnect.GrantUriDialogFragment;
import com.quavofen.ndconnect.LockCodeDialogFragment;
import com.quavofen.ndconnect.MessageDialogFragment;
import com.quavofen.ndconnect.NewFolderDialogFragment;
import com.quavofen.ndconnect.OverwriteDialogFragment;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.RenameDialogFragment;
import com.quavofen.ndconnect.UnlockCodeDialogFragment;
import com.quavofen.ndconnect.UsageMode;
import com.quavofen.ndconnect.ViewMode;
import com.quavofen.ndconnect.bitmapfun.ui.ImageDetailActivity;
import com.quavofen.ndconnect.bitmapfun.ui.ImageEntries;
import com.quavofen.ndconnect.database.AssociateDbHelper;
import com.quavofen.ndconnect.machine.CopyMachine;
import com.quavofen.ndconnect.machine.DeleteMachine;
import com.quavofen.ndconnect.machine.LockMachine;
import com.quavofen.ndconnect.machine.MoveMachine;
import com.quavofen.ndconnect.machine.RipMachine;
import com.quavofen.ndconnect.machine.UnlockManager;
import com.quavofen.ndconnect.machine.UnzipManager;
import com.quavofen.ndconnect.machine.ZipManager;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.StorageVolumes;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class StorageBrowserFragment extends Fragment {
  /**
   * A null currentDirectory makes reload load the root instead of navigating; popNavigation
   * restores this field from the stack.
   */
  public String currentDirectory;
  public String startDirectory;
  public String filterText;
  public String rootFolderName = "";
  public String previousFilterText = "";
  /**
   * The listing behind both adapters; positions from the list views index into it, as
   * showRenameDialog does, and popNavigation refills it in place so the same list object stays
   * referenced.
   */
  public List<FileEntry> fileList = new ArrayList<>();
  /**
   * Receives the activity in onResume, is paused in onPause and gets null in onDestroy, so it
   * holds an activity only between those calls.
   */
  public StorageMessageHandler storageMonitor = new StorageMessageHandler(this);
  protected UsageMode usageMode = UsageMode.NORMAL_USAGE;
  protected ViewMode viewMode = ViewMode.LIST_VIEW;
  protected String rootDirectory = File.listRoots()[0].getAbsolutePath();
  protected String defaultFolder = FileExplorerModes.DEFAULT_FOLDER;
  protected String folderName;
  StateListener listener;
  protected int operationType;           // Server operation type
  protected NetworkClient storageHelper;
  protected SwipeRefreshLayout listRefresh;
  protected SwipeRefreshLayout gridRefresh;
  /**
   * Always one of listView and gridView; onActivityCreated and applyViewMode switch it together
   * with activeRefresh, and most view methods below read it, so it must be set before they run.
   */
  protected AbsListView activeList = null;      // Listview or gridview
  protected Context context;
  protected SharedPreferences preferences;
  protected AssociateDbHelper dataStore;
  protected DeviceManager sessionManager;
  protected boolean inSelectionMode;
  protected boolean visibleFlag;
  /**
   * 3 matches the default in loadSortMode; onActivityCreated replaces it with the stored value.
   */
  protected int sortMode = 3;
  protected boolean isEmbedded;
  /**
   * Rebuilt whenever sortMode changes; popNavigation also uses it to re-sort older snapshots.
   */
  protected Comparator<FileEntry> sortComparator = new DeviceSortComparator(sortMode);
  protected boolean loadingFlag = false;
  protected TextView descriptionView = null;
  protected SwipeRefreshLayout activeRefresh = null; // The active refresher: Listview or gridview
  protected LinearLayout scanningLayout = null;
  /**
   * Snapshots added by pushNavigation and taken back last-in first-out by popNavigation.
   */
  protected List<FileSelection> navigationStack = new ArrayList<>();
  protected List<String> pathHistory = new ArrayList<>();
  protected StorageSpaceInfoLayout storageInfo; // The info bar at the top
  FrameLayout browserFrame;
  LinearLayout browserLayout;
  protected ListView listView = null;                 // Used in list view mode
  protected GridView gridView = null;                 // Used in grid view mode
  protected DeleteMachine archiveMachine;
  protected CopyMachine copyMachine;
  protected MoveMachine moveMachine;
  protected ZipManager compressMachine;
  protected UnzipManager shareMachine;
  protected LockMachine clipboardMachine;
  protected UnlockManager decryptMachine;
  protected RipMachine ripMachine;
  protected boolean storageInfoVisible = true;
  /**
   * Set by showRenameDialog and appended back to both names in request 2; it stays empty when
   * extensions are shown or the name has no usable dot.
   */
  private String fileExtension;
  private final String modeKey = "file_explorer_mode";
  private final String sortingKey = "file_explorer_sorting";
  /**
   * Slot in viewModes of the current mode; cycleViewMode increments it without resetting it and
   * relies on the modulo to stay in range.
   */
  protected int viewModeIndex = 0;
  /**
   * The modes cycleViewMode steps through in order; the gallery argument replaces them with
   * gallery and list.
   */
  protected int[] viewModes = new int[] { FileExplorerModes.MODE_LIST, FileExplorerModes.MODE_ICONS };
  /**
   * The list and the grid share this one listener and the touch listener below, so selection and
   * touch handling are the same in either mode.
   */
  private AbsListView.MultiChoiceModeListener choiceModeListener = new SelectionModeListener(this);
  private View.OnTouchListener touchListener = new PullTouchListener(this);

    /**
     * Empty hook for subclasses.
     */
    protected void onListItemChanged(final AbsListView listView, View view, final int position, final long id) {

    }

    /**
     * One adapter backs both the list and the grid, so switching view mode needs no rebinding. The
     * observer registered here only sees later data changes, so the empty view and the listener
     * are updated right after binding. listView and gridView are looked up in onActivityCreated,
     * so that must have run first.
     */
    protected void bindAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
        gridView.setAdapter(adapter);
        adapter.registerDataSetObserver(new ListDataObserver(this));
        updateEmptyView();
        notifyListenerChanged();
    }

    /**
     * The host must be a FileListActivity. A standalone host must also implement StateListener, or
     * the ClassCastException is rethrown with a clearer message; an embedded host needs no
     * listener, so listener stays null and notifyListenerChanged does nothing.
     */
    @Override
    public void onAttach(Activity activity) {
        isEmbedded = ((FileListActivity) getActivity()).isEmbedded();
        if(!isEmbedded){
            try {
                listener = (StateListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement StorageFragmentListener");
            }
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedState) {
        // setRetainInstance(true) keeps this instance and its fields, such as navigationStack and
        // fileList, across configuration changes; the views are still recreated, so
        // onActivityCreated looks them up again each time.
        super.onCreate(savedState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        // Requires fragment arguments and the layout inflated in onCreateView; both the activity
        // context and the view exist by this point.
        context = getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        dataStore = AssociateDbHelper.getInstance(context);
        sessionManager = DeviceManager.getInstance(context);
        storageHelper = new NetworkClient(context);

        // Every machine gets the same NetworkClient; the user's answers reach them through
        // onActivityResult and the perform*Action methods.
        archiveMachine = new DeleteMachine(storageHelper);
        copyMachine = new CopyMachine(context, storageHelper);
        moveMachine = new MoveMachine(context, storageHelper);
        compressMachine = new ZipManager(context, storageHelper);
        shareMachine = new UnzipManager(context, storageHelper);
        clipboardMachine = new LockMachine(context, storageHelper);
        decryptMachine = new UnlockManager(context, storageHelper);
        ripMachine = new RipMachine(context, storageHelper);

        descriptionView = (TextView) getView().findViewById(R.id.textview_desc);
        scanningLayout = (LinearLayout) getView().findViewById(R.id.ll_scanning);

        /* The explorer mode argument tells whether this fragment is used for searching */
        if ((getArguments().getInt("fileExplorerMode", FileExplorerModes.MODE_DEFAULT)
                & FileExplorerModes.MODE_SEARCH) > 0) {
            usageMode = UsageMode.SEARCH_USAGE;
        } else {
            usageMode = UsageMode.NORMAL_USAGE;
        }

        /* Initialize the view mode: gallery from the argument, otherwise from the preference */
        if ((getArguments().getInt("fileExplorerMode", FileExplorerModes.MODE_LIST)
                & FileExplorerModes.MODE_GALLERY) > 0) {
            // With the gallery argument, viewModes becomes {MODE_GALLERY, MODE_LIST}, so
            // cycleViewMode alternates between gallery and list and never offers icons, and the
            // info bar is hidden.
            viewMode = ViewMode.GALLERY_VIEW;
            viewModes = new int[] { FileExplorerModes.MODE_GALLERY, FileExplorerModes.MODE_LIST };
            storageInfoVisible = false;
        } else {
            // loadViewMode also sets viewModeIndex to the saved mode's slot. Any saved value other
            // than MODE_ICONS, including one missing from viewModes, ends up as list view.
            int savedMode = loadViewMode();

            if (FileExplorerModes.MODE_ICONS == savedMode) {
                viewMode = ViewMode.ICONS_VIEW;
            } else {
                viewMode = ViewMode.LIST_VIEW;
            }
        }

        // Reads the stored sort mode and rebuilds the comparator so that later sorts use it.
        sortMode = loadSortMode();
        sortComparator = new DeviceSortComparator(sortMode);

        /* List and view initialization */
        listView = (SwipeMenuListView) getView().findViewById(R.id.list);
        gridView = (GridView) getView().findViewById(R.id.list_grid);

        listRefresh = (SwipeRefreshLayout) getView()
                .findViewById(R.id.swipe_container);
        gridRefresh = (SwipeRefreshLayout) getView()
                .findViewById(R.id.swipe_container_grid);

        storageInfo = (StorageSpaceInfoLayout) getView()
                .findViewById(R.id.storage_info_layout);
        browserFrame = (FrameLayout) getView()
                .findViewById(R.id.file_browser_frame);
        browserLayout = (LinearLayout)getView().findViewById(R.id.browser_layout);

        listView.setOnTouchListener(touchListener);
        gridView.setOnTouchListener(touchListener);

        // Icons and gallery both use the grid. Only the inactive swipe container is set to GONE
        // here; applyViewMode later sets both containers explicitly.
        if(viewMode == ViewMode.ICONS_VIEW || viewMode == ViewMode.GALLERY_VIEW){
            activeList = gridView;
            getView().findViewById(R.id.swipe_container).setVisibility(View.GONE);
            activeRefresh = gridRefresh;
        }else{
            activeList = listView;
            getView().findViewById(R.id.swipe_container_grid).setVisibility(View.GONE);
            activeRefresh =  listRefresh;
        }

        if(!storageInfoVisible){
            storageInfo.setVisibility(View.GONE);
        }else{
            storageInfo.setVisibility(View.VISIBLE);
        }

        activeList.setVisibility(View.VISIBLE);

        // The list and the grid get different click listener classes, and the same holds for the
        // refresh listeners below, so the two modes can react differently.
        listView.setOnItemClickListener(new FileItemClickListener(this));
        gridView.setOnItemClickListener(new FolderItemClickListener(this));

        listRefresh.setOnRefreshListener(new RefreshListener(this));
        gridRefresh.setOnRefreshListener(new PullRefreshListener(this));

        // Configure the refreshing colors
        listRefresh.setColorSchemeResources(android.R.color.holo_green_dark,
                android.R.color.holo_red_dark, android.R.color.holo_blue_dark,
                android.R.color.holo_orange_dark);
        gridRefresh.setColorSchemeResources(android.R.color.holo_green_dark,
                android.R.color.holo_red_dark, android.R.color.holo_blue_dark,
                android.R.color.holo_orange_dark);

        // Multiple selection and swipe menu are only available when not embedded
        if (!isEmbedded) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(choiceModeListener);
            gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            gridView.setMultiChoiceModeListener(choiceModeListener);

            setupSwipeMenu();
        }

        super.onActivityCreated(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity is set before flushPending so that anything the monitor delivers can reach
        // the current activity.
        storageMonitor.setActivity(getActivity());
        storageMonitor.flushPending();
    }

    @Override
    public void onPause() {
        super.onPause();
        storageMonitor.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the activity here means the monitor keeps no activity once the fragment is
        // destroyed.
        storageMonitor.setActivity(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes match those given to setTargetFragment or startActivityForResult: 1 is new
        // folder, 2 rename, 3 delete, 7 overwrite, 11 lock, 13 unlock and 18 the image viewer,
        // plus the two picker codes. Codes 4, 5, 6, 12, 14 and 16 arrive through the operation
        // argument of showBatchErrorDialog. A result of -1 is Activity.RESULT_OK and 0 is
        // RESULT_CANCELED.
        switch (requestCode) {
            case 1:
                if (resultCode == -1) {
                    createFolder(intent.getStringExtra("name"));
                }
                break;
            case 2:
                if (resultCode == -1) {
                    // Example with extensions hidden: "photo.jpg" was shown as "photo". If the
                    // user enters "trip", this renames "photo" + ".jpg" to "trip" + ".jpg".
                    if (preferences.getBoolean("rename_file_ext", true)) {
                        renameFile(intent.getStringExtra("source"), intent.getStringExtra("dest"));
                        break;
                    }
                    // The extension was hidden in the dialog, append it again
                    renameFile(intent.getStringExtra("source") + fileExtension,
                            intent.getStringExtra("dest") + fileExtension);
                }
                break;
            case 3:
                if (resultCode == -1) {
                    deleteFiles(intent.getIntegerArrayListExtra("positions"));
                }
                break;
            case 4:
                // Cases 4, 5, 6, 12, 14 and 16 all follow one pattern: OK resumes the machine,
                // cancel stops it, and 1 steps back or retries. Any other result code is ignored.
                if (resultCode == -1) {
                    onArchiveConfirmed();
                    break;
                }
                if (resultCode == 0) {
                    onArchiveDismissed();
                    break;
                }
                if (resultCode == 1) {
                    onArchiveRetried();
                }
                break;
            case 5:
                if (resultCode == -1) {
                    onCopyConfirmed();
                    break;
                }
                if (resultCode == 0) {
                    onCopyDismissed();
                    break;
                }
                if (resultCode == 1) {
                    onCopyRetried();
                }
                break;
            case 6:
                if (resultCode == -1) {
                    onMoveConfirmed();
                    break;
                }
                if (resultCode == 0) {
                    onMoveDismissed();
                    break;
                }
                if (resultCode == 1) {
                    onMoveRetried();
                }
                break;
            case 7:
                // The overwrite dialog returns 1 to 4, and each value picks one of the four
                // perform*Action methods. That method then acts on whichever machine operationType
                // selects.
                if (resultCode == 1) {
                    performPrimaryAction();
                    break;
                }
                if (resultCode == 2) {
                    performSecondaryAction();
                    break;
                }
                if (resultCode == 3) {
                    performTertiaryAction();
                    break;
                }
                if (resultCode == 4) {
                    performQuaternaryAction();
                }
                break;
            case 11:
                if (resultCode == -1) {
                    lockFiles(intent.getIntegerArrayListExtra("positions"), intent.getStringExtra("password"));
                }
                break;
            case 12:
                if (resultCode == -1) {
                    onClipboardConfirmed();
                    break;
                }
                if (resultCode == 0) {
                    onClipboardDismissed();
                    break;
                }
                if (resultCode == 1) {
                    onClipboardRetried();
                }
                break;
            case 13:
                if (resultCode == -1) {
                    unlockFiles(intent.getIntegerArrayListExtra("positions"), intent.getStringExtra("password"),
                            intent.getBooleanExtra("open", false));
                }
                break;
            case 14:
                if (resultCode == -1) {
                    onDecryptConfirmed();
                    break;
                }
                if (resultCode == 0) {
                    onDecryptDismissed();
                    break;
                }
                if (resultCode == 1) {
                    onDecryptRetried();
                }
                break;
            case 16:
                if (resultCode == -1) {
                    onRipConfirmed();
                    break;
                }
                if (resultCode == 0) {
                    onRipDismissed();
                    break;
                }
                if (resultCode == 1) {
                    onRipRetried();
                }
                break;
            case 18: {
                // Result of the image viewer: find the shown file and apply the chosen action
                int position;
                if (intent != null) {
                    String encodedName = intent.getStringExtra("fileName");
                    String fileName = "";
                    try {
                        // The viewer returns the name URL-encoded, so it is decoded before it is
                        // compared with the entry names.
                        fileName = URLDecoder.decode(encodedName, "UTF-8");
                        Log.d("StorageFragment", "File Name: " + fileName);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // This is a linear search by name. When no entry matches (the listing no longer
                    // shows the file), nothing is moved, copied, deleted or highlighted.
                    position = 0;
                    while (position < fileList.size() && !fileList.get(position).name.equals(fileName)) {
                        position++;
                    }
                    if (position >= fileList.size()) {
                        break;
                    }
                    List<Integer> positions = new ArrayList<>();
                    positions.add(position);
                    // Only results 19, 20 and 21 act on the file here, each with a one-element
                    // position list; any other code goes on to the highlight check below.
                    if (resultCode == 19) {
                        moveFiles(positions);
                    } else if (resultCode == 20) {
                        copyFiles(positions);
                    } else if (resultCode == 21) {
                        deleteFiles(positions);
                    }
                } else {
                    // Without an intent there is no name to look up, so the highlight below
                    // targets position 0.
                    position = 0;
                }
                // Loading ends first. If the item is off-screen, setting the same adapter again
                // and calling setSelection jumps the list to it. After 300 ms,
                // DeferredScrollRunnable runs with the position, which gives the list time to lay
                // out first.
                if (resultCode == 22) {
                    setLoading(false);
                    if (!isPositionVisible(position, activeList)) {
                        activeList.setAdapter(activeList.getAdapter());
                        activeList.setSelection(position);
                    }
                    activeList.postDelayed(new DeferredScrollRunnable(this, position), 300L);
                }
                break;
            }
            // Second step of the storage grant: once the dialog from showGrantUriDialog is
            // accepted, the system folder picker opens, and its answer comes back as
            // REQUEST_CODE_URIPERMISSION.
            case R.string.REQUEST_CODE_OPEN_PICKER:
                if (resultCode == -1) {
                    openDocumentTreePicker();
                }
                break;
            case R.string.REQUEST_CODE_URIPERMISSION:
                if (resultCode == -1) {
                    Uri data = intent.getData();
                    // The flag value 3 combines Intent's read (1) and write (2) URI grant flags,
                    // so the chosen tree stays readable and writable across restarts.
                    context.getContentResolver().takePersistableUriPermission(data, 3);
                }
                break;
            default:
                break;
        }
        // The break statements only leave the switch, so super.onActivityResult runs for every
        // request, including the early exit in case 18.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setMenuVisibility(final boolean userVisible) {
        super.setMenuVisibility(userVisible);
    }

    /**
     * Returns the list of positions that were checked by the user.
     *
     * @return List of positions that were checked by the user
     * @see AbsListView#getCheckedItemPositions()
     */
    private List<Integer> getCheckedPositions() {
        List<Integer> positionList = new ArrayList<>();

        AbsListView listView;
        // The view is looked up again by viewMode instead of reading activeList.
        if(viewMode == ViewMode.ICONS_VIEW || viewMode == ViewMode.GALLERY_VIEW){
            listView = (GridView) getView()
                    .findViewById(R.id.list_grid);
        }else{
            listView = (SwipeMenuListView) getView()
                    .findViewById(R.id.list);
        }

    if (listView != null) {
      // SparseBooleanArray keeps entries with value false for items that were checked and later
      // unchecked, hence the valueAt test. Keys come out in ascending order, so the result is
      // sorted; for example, {2:true, 5:false, 7:true} gives [2, 7].
      SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
      for (int i = 0; i < checkedItems.size(); i++) {
        if (checkedItems.valueAt(i)) {
          positionList.add(checkedItems.keyAt(i));
        }
      }
      return positionList;
    } else {
      return positionList;
    }
  }

    protected void showNewFolderDialog() {
        final DialogFragment dialog = new NewFolderDialogFragment();
        // The entered name comes back as request 1 in the "name" extra.
        dialog.setTargetFragment(this, 1);
        dialog.show(getActivity().getFragmentManager(),
                "NewFolderDialogFragment");
    }

    private void showRenameDialog(int position) {
        final Bundle bundle = new Bundle();
        String filename = fileList.get(position).name;

        fileExtension = "";
        /* Check user preferences regarding file extensions and show or hide
         * the extension depending on that*/
        if (preferences.getBoolean("rename_file_ext", true)) {
            bundle.putString("source", filename);
        } else {
            // Requiring lastIndex > 0 keeps names without a dot, or with only a leading dot such
            // as ".profile", whole, and fileExtension stays empty. "a.tar.gz" splits into "a.tar"
            // and ".gz".
            int lastIndex = filename.lastIndexOf(".");
            if (lastIndex > 0) {
                filename = filename.substring(0, lastIndex);
                fileExtension = fileList.get(position).name.substring(lastIndex);
            }

            bundle.putString("source", filename);
        }

        /* Instantiate the fragment dialog and retrieve the answer in
         * onActivityResult*/
        final DialogFragment dialog = new RenameDialogFragment();
        dialog.setTargetFragment(this, 2);
        dialog.setArguments(bundle);
        dialog.show(getActivity().getFragmentManager(),
                "RenameDialogFragment");
    }

    /* Creates a new fragment dialog to delete the selected files */
    private void showDeleteDialog(final List<Integer> posList) {
        final Bundle bundle = new Bundle();
        // The cast requires callers to pass an ArrayList, otherwise it throws ClassCastException;
        // the lock and unlock dialogs below cast the same way.
        bundle.putIntegerArrayList("positions",
                (ArrayList<Integer>) posList);

        DialogFragment dialog = new DeleteConfirmDialog();
        dialog.setTargetFragment(this, 3);
        dialog.setArguments(bundle);
        dialog.show(getActivity().getFragmentManager(),
                "DeleteDialogFragment");
    }

    protected void showBatchErrorDialog(int operation, String title,
                                        String message) {
        final Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);

        /* Instantiate the fragment dialog and retrieve the answer in
         * onActivityResult*/
        DialogFragment dialog = new ConfirmDialogFragment();
        // The caller's operation becomes the request code, which decides the onActivityResult case
        // that handles the answer: 4, 5, 6, 12, 14 or 16.
        dialog.setTargetFragment(this, operation);
        dialog.setArguments(bundle);
        dialog.show(getActivity().getFragmentManager(),
                "BatchErrorDialogFragment");
    }

    protected void showOverwriteDialog(final String filename) {
        final Bundle bundle = new Bundle();
        bundle.putString("name", filename);

        /* Instantiate the fragment dialog and retrieve the answer in
         * onActivityResult*/
        DialogFragment dialog = new OverwriteDialogFragment();
        // Answers come back as request 7, which passes codes 1 to 4 on to the perform*Action
        // methods.
        dialog.setTargetFragment(this, 7);
        dialog.setArguments(bundle);
        dialog.show(getActivity().getFragmentManager(),
                "OverwriteDialogFragment");
    }

    protected void showLockPasswordDialog(final List<Integer> posList) {
        final Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("positions",
                (ArrayList<Integer>) posList);

        /* Instantiate the fragment dialog and retrieve the answer in
         * onActivityResult*/
        DialogFragment dialog = new LockCodeDialogFragment();
        // Request 11 receives the positions back together with the entered "password".
        dialog.setTargetFragment(this, 11);
        dialog.setArguments(bundle);
        dialog.show(getActivity().getFragmentManager(),
                "LockPasswordDialogFragment");
    }

    protected void showUnlockPasswordDialog(final List<Integer> posList,
                                       final boolean openFile) {
        final Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("positions",
                (ArrayList<Integer>) posList);
        // The open flag goes through the dialog and returns in request 13, so unlockFiles learns
        // whether to open the file afterwards.
        bundle.putBoolean("open", openFile);

        /* Instantiate the fragment dialog and retrieve the answer in
         * onActivityResult*/
        DialogFragment dialog = new UnlockCodeDialogFragment();
        dialog.setTargetFragment(this, 13);
        dialog.setArguments(bundle);
        dialog.show(getActivity().getFragmentManager(),
                "UnlockPasswordDialogFragment");
    }

    public void showSimpleDialog(String title, String message) {
        final Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putBoolean("cancelOnTouceOutside", false);
        // No target fragment is set, so no result comes back to onActivityResult.
        DialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(bundle);
        dialog.show(getActivity().getFragmentManager(), "SimpleDialogFragment");
    }

    /* Asks the user to grant access to the storage holding the given path */
    public void showGrantUriDialog(String path) {
        // First step of the grant flow: the dialog's OK comes back as REQUEST_CODE_OPEN_PICKER.
        // getStringSafe returns null when the fragment is detached.
        String storageName = StorageVolumes.getStorageName(context, path);
        String message = String.format(getStringSafe(R.string.hint_choose_grant_dir), storageName);
        final Bundle bundle = new Bundle();
        bundle.putString("title", "hint");
        bundle.putString("message", message);
        DialogFragment dialog = new GrantUriDialogFragment();
        dialog.setTargetFragment(this, R.string.REQUEST_CODE_OPEN_PICKER);
        dialog.setArguments(bundle);
        dialog.show(getActivity().getFragmentManager(), "ChooseGrantUriFragment");
    }

    /**
     * The document tree intent needs API 21. The annotation only quiets lint and does not check
     * the running version.
     */
    @TargetApi(21)
    private void openDocumentTreePicker() {
        startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"),
                R.string.REQUEST_CODE_URIPERMISSION);
    }

    public void reload() {
        // Search mode wins even when a directory is set; otherwise a null currentDirectory means
        // the root.
        if (usageMode == UsageMode.SEARCH_USAGE) {
            searchFiles();
        } else if (currentDirectory == null) {
            loadRootDirectory();
        } else {
            navigateTo(currentDirectory);
        }
    }

  public ViewMode setViewModeValue(int mode) {
    // Example with viewModes {MODE_LIST, MODE_ICONS}: MODE_ICONS sets viewModeIndex to 1 and is
    // applied. MODE_GALLERY finds no slot, so the current viewMode is returned and nothing
    // changes.
    for(int i=0;i<viewModes.length;i++){
        if(viewModes[i] == mode) {
          viewModeIndex = i;
          return applyViewMode(mode);
        }
    }
    return viewMode;
  }

  public ViewMode cycleViewMode() {
    // Example with two modes and index 0: the increment gives 1, and 1 % 2 = 1 picks the second
    // mode. The next call gives 2 % 2 = 0, back to the first mode.
    int index = ++viewModeIndex % viewModes.length;
    return applyViewMode(viewModes[index]);
  }

  public ViewMode applyViewMode(int mode) {
    final SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(context);

    // Any mode other than MODE_ICONS or MODE_GALLERY means list view. Each branch swaps activeList
    // and activeRefresh, shows one container, hides the other and then calls the subclass hook.
    // viewModeIndex is left alone; setViewModeValue and cycleViewMode set it.
    if (mode == FileExplorerModes.MODE_ICONS) {
      viewMode = ViewMode.ICONS_VIEW;
      activeList = gridView;
      activeRefresh = gridRefresh;
      listRefresh.setVisibility(View.GONE);
      gridRefresh.setVisibility(View.VISIBLE);
      onViewModeChanged(FileExplorerModes.MODE_ICONS);

      // commit() writes synchronously; loadViewMode reads this value in the next
      // onActivityCreated.
      preferences.edit().putInt(modeKey, mode).commit();
      return ViewMode.ICONS_VIEW;
    } else if (mode == FileExplorerModes.MODE_GALLERY) {
      // The gallery mode is not persisted
      viewMode = ViewMode.GALLERY_VIEW;
      activeList = gridView;
      activeRefresh = gridRefresh;
      listRefresh.setVisibility(View.GONE);
      gridRefresh.setVisibility(View.VISIBLE);
      onViewModeChanged(FileExplorerModes.MODE_GALLERY);
      return ViewMode.GALLERY_VIEW;
    } else {
      viewMode = ViewMode.LIST_VIEW;
      activeList = listView;
      activeRefresh = listRefresh;
      gridRefresh.setVisibility(View.GONE);
      listRefresh.setVisibility(View.VISIBLE);
      onViewModeChanged(FileExplorerModes.MODE_LIST);

      preferences.edit().putInt(modeKey, mode).commit();
      return ViewMode.LIST_VIEW;
    }
  }

  public ViewMode getViewMode() {
    return viewMode;
  }

  public void setSortMode(int mode) {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(context);

    // fileList is sorted in place before refreshFileList so the adapter shows the new order, and
    // the mode is stored afterwards. Snapshots on navigationStack are not sorted here;
    // popNavigation sorts each one when it comes back with a different sortMode.
    sortMode = mode;
    sortComparator = new DeviceSortComparator(mode);
    Collections.sort(fileList, sortComparator);
    refreshFileList();
    preferences.edit().putInt(sortingKey, sortMode).commit();
  }

  public int getFirstItemId() {
    // Returns 0 when the list is null or empty.
    if (fileList != null && fileList.size() > 0)
      return fileList.get(0).id;
    else
      return 0;
  }

  /* Saves the current listing, scroll position, directory and sorting on the navigation stack */
  protected void pushNavigation() {
    // The offset is the first visible child's top in pixels: negative when the child is partly
    // scrolled off, 0 when nothing is shown. Example: first visible position 12 with its top at
    // -30 saves {12, -30}.
    View firstChild = activeList.getChildAt(0);
    int top = firstChild == null ? 0 : firstChild.getTop();
    int[] scrollPosition = {activeList.getFirstVisiblePosition(), top};
    // The clone is shallow: a new list over the same FileEntry objects, so a later clear and
    // addAll on fileList leaves the snapshot intact. The cast requires fileList to be an
    // ArrayList.
    navigationStack.add(new FileSelection(this,
        (List<FileEntry>) ((ArrayList<FileEntry>) fileList).clone(), scrollPosition,
        currentDirectory, sortMode));
  }

  /* Restores the last listing saved on the navigation stack */
  protected void popNavigation() {
    // Precondition: navigationStack is not empty. The saved listing is re-sorted only when
    // sortMode changed since it was pushed, and its recorded mode is updated. fileList is refilled
    // in place, so the same list object stays referenced. The grid restores only the item index,
    // while the list restores both index and offset. The entry is removed last.
    currentDirectory = navigationStack.get(navigationStack.size() - 1).directory;
    if (sortMode != navigationStack.get(navigationStack.size() - 1).sortMode) {
      Collections.sort(navigationStack.get(navigationStack.size() - 1).entries, sortComparator);
      navigationStack.get(navigationStack.size() - 1).sortMode = sortMode;
    }
    fileList.clear();
    fileList.addAll(navigationStack.get(navigationStack.size() - 1).entries);
    refreshFileList();
    int[] scrollPosition = navigationStack.get(navigationStack.size() - 1).scrollPosition;
    // The casts assume activeList matches viewMode, which applyViewMode keeps true.
    if (viewMode == ViewMode.ICONS_VIEW || viewMode == ViewMode.GALLERY_VIEW) {
      ((GridView) activeList).setSelection(scrollPosition[0]);
    } else {
      ((SwipeMenuListView) activeList).setSelectionFromTop(scrollPosition[0], scrollPosition[1]);
    }
    navigationStack.remove(navigationStack.size() - 1);
  }

  protected void performPrimaryAction() {
    // operationType picks the machine: 1 copyMachine, 2 moveMachine, 3 clipboardMachine, 4
    // decryptMachine, 5 ripMachine; any other value does nothing. The same mapping holds in the
    // next three methods, but the action in each slot differs by machine: slot 1 is ignoreError
    // for copyMachine but retry for moveMachine.
    if (operationType == 1)
      copyMachine.ignoreError();
    else if (operationType == 2)
      moveMachine.retry();
    else if (operationType == 3)
      clipboardMachine.setStateOne();
    else if (operationType == 4)
      decryptMachine.setModeSkip();
    else if (operationType == 5)
      ripMachine.retry();
  }

  protected void performSecondaryAction() {
    // Slot 2 (overwrite result 2): overwriteFile for copyMachine, skip for moveMachine and
    // ripMachine, setStateOverwrite and setModeDelete for the other two.
    if (operationType == 1)
      copyMachine.overwriteFile();
    else if (operationType == 2)
      moveMachine.skip();
    else if (operationType == 3)
      clipboardMachine.setStateOverwrite();
    else if (operationType == 4)
      decryptMachine.setModeDelete();
    else if (operationType == 5)
      ripMachine.skip();
  }

  protected void performTertiaryAction() {
    // Slot 3: skipFile for copyMachine, overwrite for moveMachine and ripMachine, setStateSkip and
    // setModeStop for the other two.
    if (operationType == 1)
      copyMachine.skipFile();
    else if (operationType == 2)
      moveMachine.overwrite();
    else if (operationType == 3)
      clipboardMachine.setStateSkip();
    else if (operationType == 4)
      decryptMachine.setModeStop();
    else if (operationType == 5)
      ripMachine.overwrite();
  }

  protected void performQuaternaryAction() {
    // Slot 4: abortCopy for copyMachine, abort for moveMachine and ripMachine, setStateAbort and
    // setModeKeep for the other two.
    if (operationType == 1)
      copyMachine.abortCopy();
    else if (operationType == 2)
      moveMachine.abort();
    else if (operationType == 3)
      clipboardMachine.setStateAbort();
    else if (operationType == 4)
      decryptMachine.setModeKeep();
    else if (operationType == 5)
      ripMachine.abort();
  }

    /**
     * Request 4 goes to archiveMachine: OK resumes, cancel cancels and result 1 calls goBack.
     */
    protected void onArchiveConfirmed() {
        archiveMachine.resume();
    }

    protected void onArchiveDismissed() {
        archiveMachine.cancel();
    }

    protected void onArchiveRetried() {
        archiveMachine.goBack();
    }

    /**
     * Request 5 goes to copyMachine, which uses cancelTask and retryCurrent in place of cancel and
     * goBack.
     */
    protected void onCopyConfirmed() {
        copyMachine.resume();
    }

    protected void onCopyDismissed() {
        copyMachine.cancelTask();
    }

    protected void onCopyRetried() {
        copyMachine.retryCurrent();
    }

    /**
     * Request 6 goes to moveMachine, following the same resume, cancel and goBack pattern.
     */
    protected void onMoveConfirmed() {
        moveMachine.resume();
    }

    protected void onMoveDismissed() {
        moveMachine.cancel();
    }

    protected void onMoveRetried() {
        moveMachine.goBack();
    }

    /**
     * Request 12 goes to clipboardMachine, following the same resume, cancel and goBack pattern.
     */
    protected void onClipboardConfirmed() {
        clipboardMachine.resume();
    }

    protected void onClipboardDismissed() {
        clipboardMachine.cancel();
    }

    protected void onClipboardRetried() {
        clipboardMachine.goBack();
    }

    /**
     * Request 14 goes to decryptMachine, which uses cancelTask and retryPrevious.
     */
    protected void onDecryptConfirmed() {
        decryptMachine.resume();
    }

    protected void onDecryptDismissed() {
        decryptMachine.cancelTask();
    }

    protected void onDecryptRetried() {
        decryptMachine.retryPrevious();
    }

    /**
     * Request 16 goes to ripMachine, following the same resume, cancel and goBack pattern.
     */
    protected void onRipConfirmed() {
        ripMachine.resume();
    }

    protected void onRipDismissed() {
        ripMachine.cancel();
    }

    protected void onRipRetried() {
        ripMachine.goBack();
    }

    protected String getStringSafe(int resID) {
        String string;
        // Resources are read only while the fragment is attached; otherwise this logs and returns
        // null, and callers must handle that. The drawable and metrics variants below work the
        // same way.
        if (isAdded()) {
            string = getString(resID);
        } else {
            NdLog.logDebug("StorageFragment", "Fragment not attached to Activity");
            string = null;
        }
        return string;
    }

    protected Drawable getDrawableSafe(int resID) {
        Drawable drawable;
        if (isAdded()) {
            drawable = getResources().getDrawable(resID);
        } else {
            NdLog.logDebug("StorageFragment", "Fragment not attached to Activity");
            drawable = null;
        }

        return drawable;
    }

    protected int getColorSafe(int resID) {
        int color;
        // Returns 0 when detached, which as a color is fully transparent black.
        if (isAdded()) {
            color = getResources().getColor(resID);
        } else {
            NdLog.logDebug("StorageFragment", "Fragment not attached to Activity");
            color = 0;
        }
        return color;
    }

    /**
     * dpToPx passes the result straight to TypedValue.applyDimension.
     */
    protected DisplayMetrics getDisplayMetricsSafe() {
        DisplayMetrics metrics;
        if (isAdded()) {
            metrics = getResources().getDisplayMetrics();
        } else {
            NdLog.logDebug("StorageFragment", "Fragment not attached to Activity");
            metrics = null;
        }

        return metrics;
    }

  /* Create a swipe menu to be placed in listview items */
  private void setupSwipeMenu() {
    // step 1. create a MenuCreator
    StorageSwipeMenuCreator creator = new StorageSwipeMenuCreator(this);
    // set creator
    ((SwipeMenuListView) listView).setMenuCreator(creator);

    // step 2. listener item click event
    ((SwipeMenuListView) listView)
        .setOnMenuItemClickListener(new SwipeMenuItemClickListener(
            this));

    // set SwipeListener
    ((SwipeMenuListView) listView)
        .setOnSwipeListener(new SwipeStateListener(this));
  }

  private int dpToPx(int dp) {
    // Example: at density 2.0, 16 dp gives 32 px. The cast truncates, so 1 dp at density 1.5 gives
    // 1 px.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        getDisplayMetricsSafe());
  }

  /* Shows or hides an empty view, to tell the user there are no items when navigating*/
  private void updateEmptyView() {
    // getView() is null before the view exists and after it is destroyed, and then nothing is
    // done. activeList must already have an adapter, as bindAdapter ensures before calling this.
    // For a BaseAdapter, isEmpty already means getCount() == 0.
    if (getView() != null) {
      if (activeList.getAdapter().isEmpty() || activeList.getAdapter().getCount() == 0) {
        getView().findViewById(android.R.id.empty).setVisibility(
            View.VISIBLE);
      } else {
        getView().findViewById(android.R.id.empty).setVisibility(View.GONE);
      }
    }
  }

  private int loadViewMode() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(context);
    // Defaults to MODE_LIST and records the matching slot in viewModeIndex; a value missing from
    // viewModes leaves the index unchanged.
    int vMode = preferences.getInt(modeKey, FileExplorerModes.MODE_LIST);
    for(int i=0;i<viewModes.length;i++){
      if(viewModes[i] == vMode) {
        viewModeIndex = i;
        break;
      }
    }
    return vMode;
  }

  private int loadSortMode() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(context);
    // Default 3 matches the field's initial sortMode.
    return preferences.getInt(sortingKey, 3);
  }

  protected boolean isLoading() {
    return loadingFlag;
  }

  protected void setLoading(boolean isLoading) {
    // openImageViewer reads this flag. It is cleared when the viewer returns result 22 or when
    // openImageViewer declines to open.
    loadingFlag = isLoading;
  }

  /* Briefly highlights the given view by fading its color from cyan to transparent */
  private void animateHighlight(View view) {
    // Fades from opaque cyan to fully transparent over 500 ms; BackgroundColorUpdater receives
    // each interpolated color for the view.
    ValueAnimator colorAnimation = ValueAnimator.ofObject(
        new ArgbEvaluator(), 0xFF00FFFF, 0);
    colorAnimation.setDuration(500L);
    colorAnimation
        .addUpdateListener(new BackgroundColorUpdater(this, view));
    colorAnimation.start();
  }

  private View getItemViewAt(int index, AbsListView listView) {
    int firstVisibleIndex = listView.getFirstVisiblePosition();
    // Example: first visible position 10 with 5 children gives a last visible position of 14, so
    // index 12 returns child 2.
    int lastVisibleIndex = listView.getChildCount() + firstVisibleIndex - 1;

    if (index >= firstVisibleIndex && index <= lastVisibleIndex) {
      return listView.getChildAt(index - firstVisibleIndex);
    } else {
      // Get the view from the list adapter.
      return listView.getAdapter().getView(index, null, listView);
    }
  }

  private boolean isPositionVisible(int pos, AbsListView listView) {
    int firstVisibleIndex = listView.getFirstVisiblePosition();
    // Same range arithmetic as getItemViewAt: with first visible 10 and 5 children, positions 10
    // to 14 count as visible.
    int lastVisibleIndex = listView.getChildCount() + firstVisibleIndex - 1;
    return (pos >= firstVisibleIndex && pos <= lastVisibleIndex);
  }

  /* Opens the image viewer when loading and images are available */
  public void openImageViewer() {
    // Opens only while loading is set and ImageEntries.items is not empty; the answer returns as
    // request 18. Otherwise loading is simply cleared.
    if (isLoading() && ImageEntries.items.size() > 0) {
      startActivityForResult(new Intent(context, ImageDetailActivity.class), 18);
    } else {
      setLoading(false);
    }
  }

  private void animateStorageInfo(float pos, long duration) {
    // Nothing happens when the bar is already at the target. TranslationUpdater applies each
    // animated value, and the scanning layout takes the browser layout's height as it is when the
    // animation starts.
    if (storageInfo.getTranslationY() != pos) {
      ValueAnimator animator = ValueAnimator.ofFloat(storageInfo.getTranslationY(), pos).setDuration(duration);
      animator.addUpdateListener(new TranslationUpdater(this));
      animator.start();

      //adjust browser layout size
      scanningLayout.getLayoutParams().height = browserLayout.getHeight();
      scanningLayout.requestLayout();
    }
  }

  private boolean isStorageInfoShown() {
    // "Shown" means untranslated and VISIBLE. A GONE bar counts as hidden, so showStorageInfo
    // animates its translation but never changes its visibility.
    return storageInfo.getTranslationY() == 0f && storageInfo.getVisibility() == View.VISIBLE;
  }

  protected void showStorageInfo() {
    if (!isStorageInfoShown()) {
      animateStorageInfo(0f, 200L);
    }
  }

  protected void hideStorageInfo(long duration) {
    if (isStorageInfoShown()) {
      // Moves the bar up by its own height, so a 120 px bar goes to -120, fully above its place.
      // Showing always uses a fixed 200 ms.
      animateStorageInfo(-storageInfo.getHeight(), duration);
    }
  }

  protected void setPartitionName(String name){
    storageInfo.setPartionName(name);
  }

    final void notifyListenerChanged() {
        // Does nothing when listener is null, which is the embedded case; bindAdapter calls this
        // after each binding.
        if (listener != null) {
            listener.notifyFinished();
        }
    }

    /*
     * Entry points for the helper classes of this package (menus, swipe menu, list observer,
     * highlight), which reach the private members above through them.
     */
    static int dpToPx(StorageBrowserFragment owner, int dp) {
        return owner.dpToPx(dp);
    }

    static List<Integer> getCheckedPositions(StorageBrowserFragment owner) {
        return owner.getCheckedPositions();
    }

    static void showRenameDialog(StorageBrowserFragment owner, int position) {
        owner.showRenameDialog(position);
    }

    /* Deleting asks first: the answer comes back as request 3, which runs deleteFiles. */
    static void deleteFiles(StorageBrowserFragment owner, List<Integer> posList) {
        owner.showDeleteDialog(posList);
    }

    /**
     * Unlike the abstract instance onFileSystemChanged, this static helper only refreshes the
     * empty view.
     */
    static void onFileSystemChanged(StorageBrowserFragment owner) {
        owner.updateEmptyView();
    }

    static void animateHighlight(StorageBrowserFragment owner, View view) {
        owner.animateHighlight(view);
    }

    static View getItemViewAt(StorageBrowserFragment owner, int index, AbsListView listView) {
        return owner.getItemViewAt(index, listView);
    }

    /* Methods to be implemented by subclasses */
    public abstract void refreshFileList();

    /**
     * reload calls this with currentDirectory.
     */
    protected abstract void navigateTo(final String item);

    /**
     * Request 2 calls this, with the hidden extension appended again to both names when needed.
     */
    protected abstract void renameFile(final String source,
                                       final String target);

    /**
     * Called from request 3 after the delete dialog and from the viewer's result 21; the static
     * deleteFiles helper only opens the dialog.
     */
    protected abstract void deleteFiles(List<Integer> posList);

    /**
     * Called from request 11 with the positions and password returned by the lock dialog.
     */
    protected abstract void lockFiles(final List<Integer> posList,
                                      final String password);

    /**
     * Called from request 13 with the positions, password and open flag returned by the unlock
     * dialog.
     */
    protected abstract void unlockFiles(final List<Integer> posList,
                                        final String password, final boolean openFile);

    protected abstract void cancelSearch();

    /**
     * Called from request 1 with the name from the new folder dialog.
     */
    protected abstract void createFolder(final String filename);

    /**
     * Called when the image viewer returns result 20, with a single position.
     */
    protected abstract void copyFiles(final List<Integer> posList);

    /**
     * reload calls this when currentDirectory is null and the fragment is not in search mode.
     */
    protected abstract void loadRootDirectory();

    /**
     * Called when the image viewer returns result 19, with a single position.
     */
    protected abstract void moveFiles(final List<Integer> posList);

    /**
     * reload calls this whenever the fragment is in search mode.
     */
    protected abstract void searchFiles();

    protected abstract void setSearchState(int position);

    protected abstract void compressFiles(final List<Integer> posList);

    protected abstract void clearSelection();

    protected abstract void setColumnCount(int columnCount);

    protected abstract void encryptFiles(List<Integer> posList);

    protected abstract void restoreSelection();

    /**
     * applyViewMode calls this after swapping views, with MODE_LIST for any mode it does not
     * recognise.
     */
    protected abstract void onViewModeChanged(int mode);

    /** Starts the move staged in TransferMachine (after a paste, zip or unzip). */
    public abstract void onFileSystemChanged();
}
