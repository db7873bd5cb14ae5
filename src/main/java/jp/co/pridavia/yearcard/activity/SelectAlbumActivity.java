/*
 * Lists the device's photo albums so the user can open one and add photos to a running selection,
 * which is shown in a footer, before confirming it. onResume starts loader 1, whose callbacks
 * query MediaStore, put a recently used album and a Google Photos entry first, swap in a new
 * adapter and then restore the saved scroll position; later resumes only restore the position.
 * Tapping an album either launches a Google Photos picker (request 3) or opens SelectPhotoActivity
 * (request 1), whose result replaces selectedItems. Lock keys in requestState block further taps
 * while a transition, confirmation or preview is under way; keys 2, 3 and 4 are released by the
 * matching result, dialog button or callback. Confirming either returns the selection to the
 * caller or saves used photos and starts loader 3 toward card editing, and loadPending lets that
 * load resume after a pause or a state restore.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.pridavia.yearcard.ImageLoader;
import jp.co.pridavia.yearcard.LoaderPool;
import jp.co.pridavia.yearcard.PhotoListUtil;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.app.CardEditLoaderCallbacks;
import jp.co.pridavia.yearcard.app.LoaderUtils;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.db.entity.DBPhotoContent;
import jp.co.pridavia.yearcard.db.entity.DBUsedPhoto;
import jp.co.pridavia.yearcard.db.model.UsedPhotoFacade;
import jp.co.pridavia.yearcard.exif.ExifHelper;
import jp.co.pridavia.yearcard.image.ImageFiles;
import jp.co.pridavia.yearcard.image.ImagePicker;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.loader.ShareIntents;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.SelectPhotoFooter;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.widget.AlbumItem;
import jp.co.pridavia.yearcard.widget.AlbumListAdapter;
import jp.co.pridavia.yearcard.widget.FooterPhotoItem;
import jp.co.pridavia.yearcard.widget.FooterPhotosAdapter;
import jp.co.pridavia.yearcard.widget.GooglePhotoAlbumItem;

public class SelectAlbumActivity extends BaseActivity implements ImagePicker.PickCallback {

    private static final String TAG = SelectAlbumActivity.class.getSimpleName();

    /**
     * Shared lock state checked by every tap handler: key 1 is taken on back, 2 on confirm, 3
     * while an album screen or the picker is open, and 4 while a footer preview loads.
     */
    private LockKeyManager requestState = null;
    /**
     * The photos chosen so far, in order; passed to and replaced by the photo screen, shown in the
     * footer and saved in the instance state.
     */
    private ArrayList<SelectPhotoImageItem> selectedItems = null;
    private LoaderPool selectionController = null;
    /**
     * Footer state returned by SelectPhotoFooter.createFooter and handed back to every later
     * footer call.
     */
    private jp.co.pridavia.yearcard.LoaderManager previewState = null;
    /**
     * True from restartLoader until the card-edit callback's onBeforeEdit runs; onResume restarts
     * that load while it is still set, since onPause cancels loader 3.
     */
    private boolean loadPending = false;
    /**
     * Scroll position captured in onPause as the first visible row plus that row's top offset, and
     * reapplied by restoreListPosition.
     */
    private int listPosition = 0;
    private int listOffsetY = 0;
    /**
     * Set once the album list has been built, so later resumes only restore the scroll position
     * instead of querying again.
     */
    private boolean albumsLoaded = false;
    /**
     * Picker awaiting its result under request code 3; cleared once that result has been passed to
     * it.
     */
    private ImagePicker pendingPicker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //TitleBar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Initialize
        setContentView(R.layout.activity_select_album);

        View root = getWindow().getDecorView();
        Context context = getApplicationContext();
        Intent intent = getIntent();
        // Mode 1 hides the back controls and makes confirm return the selection directly; mode 2
        // makes confirm return it to the previous selection screen; any other value, including the
        // default 0, leads to card editing.
        int mode = intent.getIntExtra("mode", 0);

        // タイトルバー生成
        TitleBarHelper.layoutTitleBar(context, root);

        // コンポーネント取得
        ListView listSelectAlbum = (ListView) findViewById(R.id.list_select_album);
        LinearLayout layoutTitleBack = TitleBarHelper.getBackLayout(root);
        ImageView imageTitleBackArrow = TitleBarHelper.getBackArrow(root);
        TextView textTitleBack = TitleBarHelper.getBackText(root);
        LinearLayout layoutTitleCenter = TitleBarHelper.getCenterLayout(root);
        TextView textTitleCenter = TitleBarHelper.getTitleText(root);
        LinearLayout layoutTitleRight = TitleBarHelper.getRightLayout(root);
        ImageView imageTitleRight = TitleBarHelper.getRightImage(root);
        TextView textTitleRight = TitleBarHelper.getRightText(root);

        // クリックリスナー生成
        ToolbarClickListener toolbarClickListener = new ToolbarClickListener(this);

        // リスナ設定
        if (mode != 1) {
            layoutTitleBack.setOnClickListener(toolbarClickListener);
            imageTitleBackArrow.setOnClickListener(toolbarClickListener);
            textTitleBack.setOnClickListener(toolbarClickListener);
        }
        TitleBarHelper.setRightClickListener(root, toolbarClickListener);

        this.requestState = new LockKeyManager();
        this.albumsLoaded = false;
        // Queue that serves album rows as they bind; onPause and restartLoader clear it.
        this.selectionController = new LoaderPool(this, 2, R.id.list_select_album);
        this.previewState = SelectPhotoFooter.createFooter(this);

        // A fresh start takes the selection from the caller and falls back to an empty list, so
        // later size() calls never see null; a restore takes the saved selection, pending-load
        // flag and scroll position instead.
        if (savedInstanceState == null) {
            this.selectedItems = intent.getParcelableArrayListExtra("selectImageItems");
            if (this.selectedItems == null) {
                this.selectedItems = new ArrayList<>();
            }
        } else {
            this.selectedItems = savedInstanceState.getParcelableArrayList("selectImageItems");
            this.loadPending = savedInstanceState.getBoolean("toCardEditActivityLoaderOnResume");
            this.listPosition = savedInstanceState.getInt("listViewPositionOnPause");
            this.listOffsetY = savedInstanceState.getInt("listViewYOnPause");
        }

        // needCount defaults to 0, in which case the minimum check in confirmSelection never
        // fails.
        int needCount = intent.getIntExtra("needCount", 0);
        if (mode != 1) {
            textTitleBack.setText(R.string.select_template_title_back_to);
            imageTitleBackArrow.setVisibility(View.VISIBLE);
            textTitleBack.setVisibility(View.VISIBLE);
        } else {
            imageTitleBackArrow.setVisibility(View.GONE);
            textTitleBack.setVisibility(View.GONE);
        }
        textTitleCenter.setText(R.string.select_album_title);
        textTitleRight.setText(R.string.common_done);
        layoutTitleRight.setVisibility(View.VISIBLE);
        SelectPhotoFooter.setupFooter(context, root, this.selectedItems);
        SelectPhotoFooter.setSelectedCount(context, root, this.selectedItems.size());
        SelectPhotoFooter.setTotalCount(context, root, needCount);

        // Starts with an empty adapter; AlbumLoaderCallbacks replaces it with a filled one once
        // the query finishes.
        AlbumListAdapter adapter = new AlbumListAdapter(
                getApplicationContext(),
                listSelectAlbum,
                R.layout.list_select_album,
                new ArrayList<>()
        );
        adapter.setOnItemClickListener(new AlbumClickListener(this));
        adapter.setOnBindListener(new AlbumItemCheckListener(this));
        listSelectAlbum.setAdapter(adapter);

        DensityScreenScale screenScale = new DensityScreenScale(context);
        SelectPhotoFooter.styleFooter(context, root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // ログ送信
        EventLogSender.logPlainEvent(this, "C_アルバム選択画面");
    }

    @Override
    protected void onPause() {
        ListView listSelectAlbum = (ListView) findViewById(R.id.list_select_album);

        // Loader 3 (card editing) and loader 1 (album query) are cancelled so no result arrives
        // while paused; onResume starts them again depending on albumsLoaded and loadPending.
        LoaderManager manager = LoaderManager.getInstance(this);
        LoaderUtils.cancelLoader(manager, 3); // カード編集画面へのロード
        LoaderUtils.cancelLoader(manager, 1); // アルバム一覧のロード
        if (this.selectionController != null) {
            this.selectionController.clearAll();
        }
        SelectPhotoFooter.dismiss(this.previewState);
        this.listPosition = listSelectAlbum.getFirstVisiblePosition();
        // With no rows, or no child view laid out yet, the offset falls back to 0 so the first
        // visible row is restored flush with the top.
        if (listSelectAlbum.getCount() == 0) {
            this.listOffsetY = 0;
        } else {
            View c = listSelectAlbum.getChildAt(0);
            if (c == null) {
                this.listOffsetY = 0;
            } else {
                this.listOffsetY = c.getTop();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Context context = getApplicationContext();
        View root = getWindow().getDecorView();

        // The album query runs only until one load has completed; its callback destroys the loader
        // afterwards, so later resumes reuse the adapter and only reapply the saved scroll
        // position.
        if (this.albumsLoaded) {
            restoreListPosition();
        } else {
            LoaderManager manager = LoaderManager.getInstance(this);
            manager.initLoader(1, null, new AlbumLoaderCallbacks(this));
        }
        // The footer is rebuilt on every resume because selectedItems may have been replaced in
        // onActivityResult while this screen was hidden.
        SelectPhotoFooter.showPhotos(this, this.previewState, root, this.selectedItems, false,
                new PhotoPreviewListener(this), new PhotoRemovalListener(this));
        SelectPhotoFooter.setSelectedCount(context, root, this.selectedItems.size());
        // Resumes a card-edit load that a pause interrupted or that was recorded in the saved
        // state.
        if (this.loadPending) {
            restartLoader();
        }
    }

    @Override
    protected void onDestroy() {
        // Bitmaps held by the album list and the footer photo list are released before the
        // activity goes away.
        ImageLoader.recycleBitmaps(this, R.id.list_select_album);
        ImageLoader.recycleBitmaps(this, R.id.list_select_photo_footer_photos);
        super.onDestroy();
    }

    @Override
    public void onPicked(Uri imageUri, Bitmap data) {
        // The picked image is copied to a new local file, and the item refers to that copy rather
        // than to the picker's URI.
        String tmpName = ImageFiles.copyUriToNewFile(this, imageUri);
        SelectPhotoImageItem image = new SelectPhotoImageItem(tmpName);
        // The footer is updated only when PhotoListUtil.addPhoto reports that the item was added
        // to selectedItems.
        if (PhotoListUtil.addPhoto(this.selectedItems, image)) {
            View root = getWindow().getDecorView();
            FooterPhotoItem item = FooterPhotoItem.fromPhotoSource(
                    (YearCardApplication) this.getApplication(), image);
            SelectPhotoFooter.addPhoto(this, this.previewState, root, item, this.selectedItems);
        }
    }

    /**
     * Reapplies the scroll position saved in onPause and then requeues the rows of the current
     * adapter.
     */
    private void restoreListPosition() {
        ListView listSelectAlbum = (ListView) findViewById(R.id.list_select_album);
        /* 現在のアルバムリストを取得 */
        AlbumListAdapter adapter = (AlbumListAdapter) listSelectAlbum.getAdapter();
        List<AlbumItem> albumList = adapter.getItems();

        /* スクロールの位置を再現 */
        listSelectAlbum.setSelectionFromTop(this.listPosition, this.listOffsetY);

        // 選択されているものにチェックを付け直す
        refreshSelection(albumList);
    }

    /**
     * Passes every album item together with the adapter's grouped positions to the queue in one
     * call, in contrast to AlbumItemCheckListener, which queues one row at a time as it binds.
     */
    private void refreshSelection(List<AlbumItem> albumList) {
        /* 現在のアルバムリストを取得 */
        ListView listSelectAlbum = (ListView) findViewById(R.id.list_select_album);
        AlbumListAdapter adapter = (AlbumListAdapter) listSelectAlbum.getAdapter();
        List<Integer> groupedPositions = adapter.getGroupedPositions();

        // 選択されているアルバムにチェックを付け直す
        if (this.selectionController != null) {
            this.selectionController.enqueueAll(albumList, groupedPositions);
        }
    }

    /**
     * Records the current selection through UsedPhotoFacade; these records are the source of the
     * used-photos album built in onLoadFinished.
     */
    private void loadUsedPhotos() {
        UsedPhotoFacade photoHistory = new UsedPhotoFacade(this);
        photoHistory.saveUsedPhotos(this.selectedItems);
    }

    /**
     * Sets loadPending first so that a pause before onBeforeEdit leaves the load to be restarted
     * on the next resume; the queue and footer are cleared because the screen is about to be left.
     */
    private void restartLoader() {
        this.loadPending = true;
        if (this.selectionController != null) {
            this.selectionController.clearAll();
        }
        SelectPhotoFooter.dismiss(this.previewState);
        Intent intent = getIntent();
        String templateId = intent.getStringExtra("templateId");
        String templateName = intent.getStringExtra("templateName");
        ProductList.Type productType = null;
        if (intent.hasExtra("productType")) {
            productType = (ProductList.Type) intent.getSerializableExtra("productType");
        }

        this.loadUsedPhotos();
        // Loader id 3 is the one onPause cancels; the template id and name, selection and optional
        // product type all come from this screen's own intent.
        LoaderManager.getInstance(this).initLoader(
                3, null, new CardEditLoaderCallbacks(this,
                        2,
                        this.requestState, 2,
                        templateId, templateName, this.selectedItems,
                        this.selectedItems,
                        null, null, null, null, null, null,
                        null, false, productType,
                        new CardEditLoaderCallbacks.Callback2() {
                            @Override
                            public void onBeforeEdit() {
                                // Clears the flag once editing is about to start, so a later
                                // resume does not start the load a second time.
                                loadPending = false;
                            }
                        }));
    }

    /**
     * プレビュー表示中のロックを外す
     */
    public void showLoading() {
        this.requestState.removeLockKey(4);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 選択した写真の情報
        outState.putParcelableArrayList("selectImageItems", this.selectedItems);
        // The pending card-edit flag and scroll position are saved next to the selection, so a
        // recreated activity can resume the same state in onCreate and onResume.
        outState.putBoolean("toCardEditActivityLoaderOnResume", this.loadPending);
        outState.putInt("listViewPositionOnPause", this.listPosition);
        outState.putInt("listViewYOnPause", this.listOffsetY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Kept as an Integer so that a missing result Intent (null) falls through to the
        // plain-return branch instead of matching backTo 1 or 2.
        Integer backTo;
        switch (requestCode) {
            // Result of SelectPhotoActivity, started with request code 1 from AlbumClickListener.
            case 1:
                if (data != null) {
                    backTo = data.getIntExtra("backTo", 0);
                } else {
                    backTo = null;
                }
                // backTo 1 is passed on unchanged to this screen's caller so that each screen in
                // the stack finishes in turn.
                if (backTo != null && backTo == 1) {
                    // ********** 一番初めの画面へ戻る *****************************************
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("backTo", 1);
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    ActivityTransitions.finishWithSlideLeft(this);
                } else if (backTo != null && backTo == 2) {
                    // ********** カードの種類に戻る *****************************************
                    this.selectedItems = data.getParcelableArrayListExtra("selectImageItems");
                    Intent returnIntent = new Intent();
                    returnIntent.putParcelableArrayListExtra("selectImageItems", this.selectedItems);
                    returnIntent.putExtra("backTo", 2);
                    if (data.hasExtra("productType")) {
                        returnIntent.putExtra("productType", data.getSerializableExtra("productType"));
                    }
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    finish();
                } else {
                    // ********** 写真選択画面から戻った *****************************************
                    if (data != null) {
                        // A plain return replaces the selection only when a result Intent came
                        // back; otherwise the previous list is kept. Releasing key 3 re-enables
                        // album taps.
                        this.selectedItems = data.getParcelableArrayListExtra("selectImageItems");
                    }
                    // ロックを外す
                    this.requestState.removeLockKey(3);
                }
                break;
            // Results under request code 2; anything other than backTo 1 releases the confirm
            // lock, key 2, taken in confirmSelection.
            case 2:
                if (data != null) {
                    backTo = data.getIntExtra("backTo", 0);
                } else {
                    backTo = null;
                }
                if (backTo != null && backTo == 1) {
                    // ********** 一番初めの画面へ戻る *****************************************
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("backTo", 1);
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    ActivityTransitions.finishWithSlideLeft(this);
                } else {
                    this.requestState.removeLockKey(2);
                }
                break;
            // Result of the Google Photos picker started with request code 3; it is handed to the
            // picker that launched it, which was given this activity as its PickCallback, and is
            // then dropped.
            case 3:
                this.requestState.removeLockKey(3);
                if (this.pendingPicker != null) {
                    this.pendingPicker.onActivityResult(this, requestCode, resultCode, data);
                    this.pendingPicker = null;
                }
                break;

        }

    }

    @Override
    public boolean accept(Uri fileUri) {
        return false;
    }

    private static class AlbumLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Column lists for the two query forms; only the pre-Q form has count(*), because only
         * that query groups rows.
         */
        private final String[] projectionWithCount = {"bucket_id", "bucket_display_name", "_id", "_data", "orientation", "datetaken", "count(*)"};
        private final String[] projection = {"bucket_id", "bucket_display_name", "_id", "_data", "orientation", "datetaken"};
        private final WeakReference<SelectAlbumActivity> activityRef;

        AlbumLoaderCallbacks(SelectAlbumActivity selectAlbumActivity) {
            this.activityRef = new WeakReference<>(selectAlbumActivity);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            SelectAlbumActivity activity = this.activityRef.get();
            // Newest photos come first, so within each album the first row seen is its most recent
            // photo, which becomes the cover.
            final String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";

            // Androidバージョン判定 29(Q)より読み取り方法を変更する。
            if (Build.VERSION.SDK_INT >= 29) {
                return new CursorLoader(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this.projection, null, null, orderBy) {
                    @Override
                    public void onCanceled(Cursor cursor) {
                        super.onCanceled(cursor);
                        SelectAlbumActivity activityLocal = activityRef.get();
                        if (activityLocal != null) {
                            LoaderManager.getInstance(activityLocal).destroyLoader(1);
                        }
                    }
                };
            } else {
                // bucket_idでGroup by をする
                String selection = "1) GROUP BY 1,(2";
                return new CursorLoader(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this.projectionWithCount, selection, null, orderBy) {
                    @Override
                    public void onCanceled(Cursor cursor) {
                        super.onCanceled(cursor);
                        SelectAlbumActivity activityLocal = activityRef.get();
                        if (activityLocal != null) {
                            LoaderManager.getInstance(activityLocal).destroyLoader(1);
                        }
                    }
                };
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            SelectAlbumActivity activity = this.activityRef.get();
            try {
                // The finally block still destroys loader 1 on these early returns; with
                // albumsLoaded left false, the next resume queries again.
                if (((AsyncTaskLoader<Cursor>) loader).isLoadInBackgroundCanceled()) return;
                if (cursor == null) return;

                ListView listSelectAlbum = (ListView) activity.findViewById(R.id.list_select_album);

                List<AlbumItem> listAlbum = new ArrayList<>();

                List<AlbumItem> list = new ArrayList<>();
                YearCardApplication application = (YearCardApplication) activity.getApplication();

                // 使用済みの写真のチェック
                UsedPhotoFacade facade = new UsedPhotoFacade(activity);
                // Used-photo records whose files are gone are removed before counting, so the
                // used-photos album reflects only existing files.
                facade.removeMissingUsedPhotos();
                List<DBUsedPhoto> photoList = facade.findRecentUsedPhotos();
                // The used-photos album is added first, only when there is at least one record,
                // with mediaId -2 and the first record's file and its Exif rotation as the cover.
                if (photoList.size() > 0) {
                    long innerCount = photoList.size();
                    DBPhotoContent firstPhoto = facade.findRecentUsedPhotos().get(0);
                    AlbumItem item = new AlbumItem(application);
                    item.innerCount = (int) innerCount;
                    item.mediaId = -2L;
                    item.displayName = activity.getString(R.string.album_name_used_photos);
                    //ここにデバイスパスを入れる
                    item.filePath = firstPhoto.assetIdentifier;
                    item.rotation = ExifHelper.getRotationDegrees(firstPhoto.assetIdentifier);
                    listAlbum.add(item);
                }

                // Googleフォトがインストールされているか
                if (ShareIntents.isPackageInstalled(activity, "com.google.android.apps.photos")) {
                    AlbumItem item = new GooglePhotoAlbumItem(application);
                    item.mediaId = Long.MAX_VALUE;
                    item.displayName = activity.getString(R.string.google_photo_name);
                    listAlbum.add(item);
                }

                if (cursor.moveToFirst()) {
                    do {
                        AlbumItem item = new AlbumItem(application);
                        // Columns are matched by name, so the same loop serves both projections;
                        // the count column is recognised by its "count" prefix and read as text,
                        // then parsed.
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String columnName = cursor.getColumnName(i);

                            if (columnName.startsWith("count")) {
                                String camma = cursor.getString(i);
                                item.innerCount = Integer.parseInt(camma);
                            } else if (columnName.equals("bucket_id")) {
                                // ここがバケットID
                                item.mediaId = cursor.getLong(i);
                            } else if (columnName.equals("bucket_display_name")) {
                                item.displayName = cursor.getString(i);
                            } else if (columnName.equals("_data")) {
                                item.filePath = cursor.getString(i);
                            } else if (columnName.equals("orientation")) {
                                item.rotation = cursor.getFloat(i);
                            }
                        }
                        list.add(item);
                    } while (cursor.moveToNext());
                }

                if (Build.VERSION.SDK_INT >= 29) {
                    // 29(Q)以降の場合、BucketID毎にまとめる
                    Map<Long, List<AlbumItem>> albumMap = list.stream().collect(Collectors.groupingBy(AlbumItem::getMediaId, LinkedHashMap::new, Collectors.toList()));
                    list.clear();

                    for (long bucketId : albumMap.keySet()) {
                        AlbumItem item = new AlbumItem(application);
                        item.innerCount = albumMap.get(bucketId).size();
                        item.mediaId = albumMap.get(bucketId).get(0).mediaId;
                        item.displayName = albumMap.get(bucketId).get(0).displayName;
                        item.filePath = albumMap.get(bucketId).get(0).filePath;
                        item.rotation = albumMap.get(bucketId).get(0).rotation;
                        list.add(item);
                    }
                }

                // Final order: used photos, Google Photos, then device albums.
                listAlbum.addAll(list);

                AlbumListAdapter adapter = new AlbumListAdapter(
                        activity.getApplicationContext(),
                        listSelectAlbum,
                        R.layout.list_select_album,
                        listAlbum
                );
                adapter.setOnItemClickListener(new AlbumClickListener(activity));
                adapter.setOnBindListener(new AlbumItemCheckListener(activity));
                // A destroyed activity gets no new adapter and keeps albumsLoaded false; the
                // finally block still destroys the loader.
                if (activity.isDestroyed()) {
                    return;
                }
                listSelectAlbum.setAdapter(adapter);

                activity.albumsLoaded = true;

                // Restoring is posted so it runs after this callback returns, once the list has
                // the new adapter.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().restoreListPosition();
                    }
                });
            } finally {
                // The loader is destroyed after every outcome, so its cursor is not delivered
                // again on later resumes.
                LoaderManager.getInstance(activity).destroyLoader(1);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    /*
     * アルバム行の表示時に読み込みを依頼する
     */
    private static class AlbumItemCheckListener implements AlbumListAdapter.OnBindListener {
        private final WeakReference<SelectAlbumActivity> activityRef;

        AlbumItemCheckListener(SelectAlbumActivity selectAlbumActivity) {
            this.activityRef = new WeakReference<>(selectAlbumActivity);
        }

        @Override
        public void onBind(int position) {
            SelectAlbumActivity activity = this.activityRef.get();
            ListView listSelectAlbum = (ListView) activity.findViewById(R.id.list_select_album);
            if (listSelectAlbum == null) return;

            // 現在のアルバムリストを取得
            AlbumListAdapter adapter = (AlbumListAdapter) listSelectAlbum.getAdapter();
            if (adapter == null) return;

            List<AlbumItem> albumList = adapter.getItems();

            if (activity.selectionController != null) {
                activity.selectionController.enqueue(albumList, position);
            }
        }
    }

    /**
     * 選択されたアルバムを処理する
     */
    private static class AlbumClickListener implements AlbumListAdapter.OnItemClickListener {
        private final WeakReference<SelectAlbumActivity> activityRef;

        AlbumClickListener(SelectAlbumActivity selectAlbumActivity) {
            this.activityRef = new WeakReference<>(selectAlbumActivity);
        }

        @Override
        public void onItemClick(int position, AlbumItem albumItem) {
            SelectAlbumActivity activity = this.activityRef.get();
            if (activity.requestState.isLocked()) {
                return;
            }
            // 選択画面へ遷移中ロック
            activity.requestState.addLockKey(3);

            // ログ送信
            EventLogSender.logEventWithSuffix(activity, "C_アルバム選択画面", "C_01_アルバム");

            // 選択されたアルバムを処理する
            if (albumItem instanceof GooglePhotoAlbumItem) {
                // Googleフォトを立ち上げる
                ImagePicker picker = new ImagePicker("com.google.android.apps.photos");
                picker.setRequestCode(3);
                picker.setPermissionMask(1);
                picker.setCallback(activity);
                picker.launchForActivity(activity, true);
                activity.pendingPicker = picker;
            } else {
                //********** 通常のアルバムの場合 ************************************************
                Intent intent = activity.getIntent();
                int mode = intent.getIntExtra("mode", 0);
                String templateId = intent.getStringExtra("templateId");
                String templateName = intent.getStringExtra("templateName");
                int needCount = intent.getIntExtra("needCount", 0);

                Intent selectPhotoIntent = new Intent(activity.getApplicationContext(), SelectPhotoActivity.class);
                // Mode 1 maps to state 1, mode 2 to state 2, and every other mode to state 0.
                int state = 0;
                if (mode == 1) {
                    state = 1;
                } else if (mode == 2) {
                    state = 2;
                }
                selectPhotoIntent.putExtra("state", state);
                selectPhotoIntent.putExtra("templateId", templateId);
                selectPhotoIntent.putExtra("templateName", templateName);
                // The album's bucket id tells the photo screen which album to list, and the
                // current selection is passed along so the user can keep adding to it.
                selectPhotoIntent.putExtra("bucketId", albumItem.mediaId);
                selectPhotoIntent.putExtra("bucketDisplayName", albumItem.displayName);
                selectPhotoIntent.putParcelableArrayListExtra("selectImageItems", activity.selectedItems);
                selectPhotoIntent.putExtra("needCount", needCount);

                if (intent.hasExtra("productType")) {
                    selectPhotoIntent.putExtra("productType", intent.getSerializableExtra("productType"));
                }

                ActivityTransitions.startWithSlideRight(activity, selectPhotoIntent, 1);
            }
        }
    }

    private static class ToolbarClickListener implements View.OnClickListener {
        private final WeakReference<SelectAlbumActivity> activityRef;

        ToolbarClickListener(SelectAlbumActivity selectAlbumActivity) {
            this.activityRef = new WeakReference<>(selectAlbumActivity);
        }

        @Override
        public void onClick(View view) {
            SelectAlbumActivity activity = this.activityRef.get();
            if (activity.requestState.isLocked()) {
                return;
            }

            switch (view.getId()) {
                case R.id.image_title_back_arrow:
                case R.id.layout_title_back:
                case R.id.text_title_back:
                    goBack();
                    break;
                case R.id.image_title_right:
                case R.id.layout_title_right:
                case R.id.text_title_right:
                    confirmSelection();
                    break;
            }
        }

        private void goBack() {
            SelectAlbumActivity activity = this.activityRef.get();
            // Key 1 is taken while this screen finishes, so no further taps are handled during the
            // exit.
            activity.requestState.addLockKey(1);

            // ログ送信
            EventLogSender.logEventWithSuffix(activity, "C_アルバム選択画面", "C_00_戻る");
            ActivityTransitions.finishWithSlideLeft(activity);
        }

        /**
         * Key 2 is taken first; outside mode 1, too few photos shows a dialog whose only button
         * releases it again.
         */
        private void confirmSelection() {
            SelectAlbumActivity activity = this.activityRef.get();
            activity.requestState.addLockKey(2);

            // ログ送信
            EventLogSender.logSelectContentTyped(activity, "C_アルバム選択画面", "C_02_決定", Integer.toString(activity.selectedItems.size()));
            final Intent intent = activity.getIntent();
            int mode = intent.getIntExtra("mode", 0);
            if (mode != 1) {
                int needCount = intent.getIntExtra("needCount", 0);
                // For example, with needCount 3 and two photos selected the dialog shows the count
                // error for 3 and the screen stays open; the dialog cannot be cancelled, so its
                // button is the only way to release key 2 here.
                if (activity.selectedItems.size() < needCount) {
                    Resources res = activity.getApplicationContext().getResources();
                    AlertDialog.Builder builder = activity.createDialogBuilder();
                    builder.setMessage(String.format(res.getString(R.string.select_photo_photo_count_error), needCount));
                    builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.requestState.removeLockKey(2);
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                    return;
                }
                // Mode 2 sends the selection back with backTo 2, the same result that
                // onActivityResult passes on upward for request 1.
                if (mode == 2) {
                    // もとの画像選択画面へ返す
                    Intent returnIntent = new Intent();
                    returnIntent.putParcelableArrayListExtra("selectImageItems", activity.selectedItems);
                    returnIntent.putExtra("backTo", 2);
                    if (intent.hasExtra("productType")) {
                        returnIntent.putExtra("productType", intent.getSerializableExtra("productType"));
                    }
                    activity.setResult(Activity.RESULT_CANCELED, returnIntent);
                    activity.finish();
                } else {
                    // データベース用選択写真を保存する
                    activity.restartLoader();
                }
            } else {
                // Mode 1 skips the count check and returns the selection directly, leaving with a
                // slide to the top.
                Intent returnIntent = new Intent();
                returnIntent.putParcelableArrayListExtra("selectImageItems", activity.selectedItems);
                activity.setResult(Activity.RESULT_CANCELED, returnIntent);
                ActivityTransitions.finishWithSlideTop(activity);
            }
        }
    }

    private static class PhotoRemovalListener implements FooterPhotosAdapter.PhotoActionListener {
        private final WeakReference<SelectAlbumActivity> activityRef;

        PhotoRemovalListener(SelectAlbumActivity selectAlbumActivity) {
            this.activityRef = new WeakReference<>(selectAlbumActivity);
        }

        @Override
        public void onDelete(int position, FooterPhotoItem photoItem) {
            SelectAlbumActivity activity = this.activityRef.get();
            int removed = PhotoListUtil.removePath(activity.selectedItems, photoItem.getPath());
            View root = activity.getWindow().getDecorView();
            if (removed != -1) {
                SelectPhotoFooter.removePhoto(activity, activity.previewState, root, removed, activity.selectedItems);
            }
        }

        @Override
        public void onAdd() {
        }
    }

    private static class PhotoPreviewListener implements FooterPhotosAdapter.OnItemSelectedListener {
        private final WeakReference<SelectAlbumActivity> activityRef;

        PhotoPreviewListener(SelectAlbumActivity selectAlbumActivity) {
            this.activityRef = new WeakReference<>(selectAlbumActivity);
        }

        @Override
        public void onItemSelected(int position, FooterPhotoItem photoItem) {
            SelectAlbumActivity activity = this.activityRef.get();
            if (activity.requestState.isLocked()) {
                return;
            }
            activity.requestState.addLockKey(4);
            SelectPhotoFooter.loadPhotos(
                    activity.getApplicationContext(),
                    activity.getSupportFragmentManager(),
                    LoaderManager.getInstance(activity),
                    2,
                    position,
                    photoItem,
                    activity.requestState,
                    4
            );
        }
    }
}
