/*
 * Shows the photos found by AddressUtil.listFiles in a grid and lets the user add more from the
 * camera or photo library, view and delete them in an expanded pager, and start an upload session.
 * The two lists photos and photoPaths are filled and emptied together so one index names the same
 * file in the grid and in the expanded fragment, which reads photoPaths through a provider. Each
 * change to the list goes through refreshPhotos, which reloads from disk and then updates the
 * count label, the grid and the send button in that order. Sending starts a session over the
 * network and then opens the email screen. The upload-finished broadcast sets a flag that makes
 * the return from that screen close this one.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.fogl.nenga.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.address.api.data.BaseResult;
import jp.co.pridavia.yearcard.fragment.address.SelectPhotoDialogFragment;
import jp.co.pridavia.yearcard.fragment.address.UploadPhotoExpandedFragment;
import jp.co.pridavia.yearcard.graphics.BitmapLoader;
import jp.co.pridavia.yearcard.image.ImagePicker;
import jp.co.pridavia.yearcard.image2.ImageLoadTask;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.util.AddressUtil;
import jp.co.pridavia.yearcard.util.BitmapFileUtil;
import jp.co.pridavia.yearcard.util.PermissionRequester;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DisplayUtils;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for the add button and the title bar parts, and as the grid's item
 * click listener.
 */
public class AddressServiceUploadListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private GridView uploadGrid;
    private TextView countText;
    private ImageButton addButton;

    private UploadPhotoExpandedFragment expandedFragment;

    /**
     * Parallel to photoPaths: both are cleared and filled in the same loop and both lose the same
     * index in deletePhoto, so their indexes must stay aligned.
     */
    private List<PhotoItem> photos = new ArrayList<>();
    private List<String> photoPaths = new ArrayList<>();

    private PhotoAdapter photoAdapter;

    /**
     * Computes the display width divided by the configured column count once and keeps it in
     * columnWidth, for example 1080 px over 3 columns gives 360. A result of 0 is not kept, so the
     * division is redone on the next call.
     */
    int getColumnWidth() {
        if (columnWidth == 0) {
            columnWidth = DisplayUtils.getDisplaySize(this).x /
                    getResources().getInteger(R.integer.upload_photo_grid_view_num_columns);
        }
        return columnWidth;
    }

    private int columnWidth = 0;

    /**
     * Only ever set to true, by uploadFinishReceiver, and read when the email screen returns under
     * request code 30.
     */
    private boolean uploadFinished = false;

    /**
     * Kept from launch until its result arrives under request code 20, then cleared, so a result
     * with no picker pending is ignored.
     */
    private ImagePicker photoPicker;

    /**
     * The requester for the last photo source choice, which onRequestPermissionsResult forwards
     * one answer to and then clears.
     */
    private PermissionRequester permissionRequest;

    // Thumbnail cache, sized by bitmap byte count (10 MB)
    private static final LruCache<String, Bitmap> thumbnailCache = new  LruCache<String, Bitmap>((int)(10 * 1024 * 1024)) {

        // Reporting each bitmap's byte count makes the 10 MB limit count bytes rather than
        // entries. The cache is static, so thumbnails keyed by file path are shared by every
        // instance of this activity.
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /**
     * Removes the same index from both lists so they stay aligned, deletes the file on disk, and
     * tells the expanded fragment. The grid itself is refreshed later, when the fragment hides and
     * its visibility listener calls refreshPhotos.
     */
    void deletePhoto(int where) {
        PhotoItem photoItem = photos.remove(where);
        photoPaths.remove(where);
        photoItem.file.delete();
        expandedFragment.removeItem(where);
    }

    /**
     * Back first closes the expanded view if it is open; only when it is closed does the activity
     * finish.
     */
    public void handleBackPressed() {
        if (expandedFragment.isShowing()) {
            expandedFragment.hide();
        } else {

           ActivityTransitions.finishWithSlideLeft(this);
        }
    }

    /**
     * Stops if the connection check fails. Off Wi-Fi it asks first and starts the session only on
     * OK, while the "no" button just dismisses. On Wi-Fi it starts at once.
     */
    public void confirmSend() {

        if (!AddressUtil.checkConnectionWithDialog(this)) {
            return;
        }

        if (!ConnectivityManagerUtil.isWifi(this)) { 
            AlertDialog.Builder builder = createDialogBuilder();
            builder.setMessage(R.string.message_do_not_connecting_wifi);
            builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startUploadSession();
                }
            });
            builder.setNegativeButton(R.string.common_no, null);
            builder.create().show();
        } else { 
            startUploadSession();
        }

    }

    /**
     * Fills the label with the current photo count and the configured maximum.
     */
    public void updateCountLabel() {
        String text = getResources().getString(R.string.upload_count_label_text, photos.size(),
                getResources().getInteger(R.integer.upload_max_count));
        countText.setText(text);
    }

    /**
     * The adapter is given no list; it overrides getItem and getCount to read photos directly, so
     * notifyDataSetChanged after changing photos is enough.
     */
    public void createPhotoAdapter() {
        photoAdapter = new PhotoAdapter(this, R.layout.grid_upload_photo);
    }

    /**
     * The position is captured when the dialog opens, and deletion happens only on the positive
     * button.
     */
    void confirmDelete(final int where) {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setTitle(R.string.upload_delete_title);
        builder.setMessage(R.string.upload_delete_message);
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.setPositiveButton(R.string.delete_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePhoto(where);
            }
        });
        builder.create().show();
    }

    /**
     * The permission is requested from the dialog fragment. Its answer comes back through
     * onRequestPermissionsResult to permissionRequest, whose listener opens the camera or the
     * library only when the permission is granted; a refusal does nothing.
     */
    void showPhotoSourceDialog() {
        final SelectPhotoDialogFragment fragment = SelectPhotoDialogFragment.newInstance();
        fragment.setSelectListener(new SelectPhotoDialogFragment.SelectListener() {
            @Override
            public void onTypeSelected(final SelectPhotoDialogFragment.Type type) {

                // Cleared first so a requester from an earlier choice cannot receive this answer.
                permissionRequest = null;
                switch (type) {
                    case Camera:
                        permissionRequest = new PermissionRequester("android.permission.CAMERA", 11,
                                getString(R.string.permission_camera_message),
                                "android.permission.CAMERA"
                        );
                        break;
                    case PhotoLibrary:
                        permissionRequest = new PermissionRequester("android.permission.WRITE_EXTERNAL_STORAGE", 10,
                                getString(R.string.permission_storage_message),
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        );
                        break;
                    default:
                        break;
                }

                permissionRequest.requestPermissionFromFragment(fragment, new PermissionRequester.PermissionResultListener() {
                    @Override
                    public void onResult(boolean permitted) {
                        if (permitted) {
                            onGranted();
                        }
                    }

                    public void onGranted() {
                        switch (type) {
                            case Camera:
                                openCamera();
                                break;
                            case PhotoLibrary:
                                openPhotoLibrary();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });
        fragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Rebuilds both lists from disk in the order listFiles returns; a null result leaves both
     * empty. It does not notify the adapter, which refreshPhotos does afterwards.
     */
    public void reloadPhotos() {
        photos.clear();
        photoPaths.clear();
        File[] files = AddressUtil.listFiles(this, true);
        if (files != null) {
            for (File file : files) {
                photos.add(new PhotoItem(file));
                photoPaths.add(file.getAbsolutePath());
            }
        }
    }

    /**
     * While the expanded view shows, the back area becomes a close image without text, and the
     * send area is made INVISIBLE so it keeps its space; otherwise the back text, default image
     * and send area are restored.
     */
    void updateTitleBar() {
        View root = getWindow().getDecorView();


        LinearLayout backLayout = TitleBarHelper.getBackLayout(root);
        ImageView backArrow = TitleBarHelper.getBackArrow(root);
        TextView backText = TitleBarHelper.getBackText(root);

        LinearLayout centerLayout = TitleBarHelper.getCenterLayout(root);
        TextView titleText = TitleBarHelper.getTitleText(root);

        LinearLayout rightLayout = TitleBarHelper.getRightLayout(root);
        ImageView logoForSend = TitleBarHelper.getRightImage(root);
        TextView sendText = TitleBarHelper.getRightText(root);

        if (expandedFragment.isShowing()) {
            backText.setVisibility(View.GONE);
            Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.comm_btn_close);
            TitleBarHelper.setBackImage(this, root, img);
            rightLayout.setVisibility(View.INVISIBLE);
        } else {
            backText.setVisibility(View.VISIBLE);
            backText.setText(R.string.common_back);
            TitleBarHelper.setBackImage(this, root, null);
            rightLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sending is enabled only when at least one photo exists; with none, the send area is disabled
     * and dimmed to half opacity.
     */
    public void updateSendEnabled() {

        View root = getWindow().getDecorView();
        LinearLayout rightLayout = TitleBarHelper.getRightLayout(root);
        ImageView logoForSend = TitleBarHelper.getRightImage(root);
        TextView sendText = TitleBarHelper.getRightText(root);

        if (photos.size() > 0) {
            rightLayout.setEnabled(true);
            logoForSend.setEnabled(true);
            sendText.setEnabled(true);
            rightLayout.setAlpha(1.0f);
        } else {
            rightLayout.setEnabled(false);
            logoForSend.setEnabled(false);
            sendText.setEnabled(false);
            rightLayout.setAlpha(0.5f);
        }
    }

    /**
     * The lists must be reloaded before the label, grid and send button read their size.
     */
    public void refreshPhotos() {
        reloadPhotos();
        updateCountLabel();
        photoAdapter.notifyDataSetChanged();
        updateSendEnabled();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request codes match the launches below: 10 for the camera screen, 20 for the photo
        // picker and 30 for the email screen.
        switch (requestCode) {
            case 10:
                if (resultCode == RESULT_OK) {

                    refreshPhotos();
                }
                break;
            case 20:
                if (resultCode == RESULT_OK) {
                    // The picker handles the result first, then the list is reloaded from disk and
                    // the picker is dropped.
                    if (photoPicker != null) {
                        photoPicker.onActivityResult(this, requestCode, resultCode, data);
                        refreshPhotos();
                        photoPicker = null;
                    }
                }
                break;
            case 30:
                // Closes this screen, or the expanded view if it is open, when the upload-finished
                // broadcast arrived or the email screen returned OK.
                if (uploadFinished || resultCode == RESULT_OK) {
                    handleBackPressed();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The three views of the back area share one action, as do the three of the send area, so
        // a tap anywhere in either area works.
        switch (v.getId()) {
            case R.id.add_button:
                showPhotoSourceDialog();
                break;
            case R.id.text_title_back:
            case R.id.image_title_back_arrow:
            case R.id.layout_title_back:
                handleBackPressed();
                break;
            case R.id.text_title_right:
            case R.id.image_title_right:
            case R.id.layout_title_right:
                confirmSend();
                break;
            default:
                break;
        }
    }

    private void openCamera() {
        Intent intent = new Intent(this, AddressServiceCameraActivity.class);
        ActivityTransitions.startWithSlideBottom(this, intent, 10);
    }

    /**
     * Every picked Uri is accepted. Each bitmap is scaled to fit the postcard size and saved as a
     * JPEG at quality 80 to a new path from buildFilePath.
     */
    private void openPhotoLibrary() {

        ImagePicker pickerMaker = new ImagePicker("com.google.android.apps.photos");
        pickerMaker.setRequestCode(20);
        pickerMaker.setCallback(new ImagePicker.PickCallback() {
            @Override
            public boolean accept(Uri uri) {
                return true;
            }

            @Override
            public void onPicked(Uri uri, Bitmap bitmap) {

                String path = AddressUtil.buildFilePath(AddressServiceUploadListActivity.this, "jpg", true);

                bitmap = BitmapFileUtil.scaleToFit(bitmap, AddressUtil.POSTCARD_SIZE);
                BitmapFileUtil.saveBitmapWithQuality(bitmap, path, Bitmap.CompressFormat.JPEG, 80);
            }
        });
        this.photoPicker = pickerMaker;
        pickerMaker.launchForActivity(this, true);

    }

    /**
     * Passes the session id under PARAM_ENTRY_ID, and uses request code 30 so onActivityResult can
     * react when that screen returns.
     */
    private void openEmailInput(String recipientId) {
        String extra = "PARAM_ENTRY_ID";
        Intent intent = new Intent(this, AddressServiceInputEmailActivity.class);
        intent.putExtra(extra, recipientId);
        ActivityTransitions.startWithSlideRight(this, intent, 30);
    }

    private void showResultError(BaseResult body) {
        AddressUtil.showApiError(this, body);
    }

    /**
     * The call runs asynchronously. A network failure shows the error with no body, any status
     * other than 200 or 201 shows the error with the response body, and a 201, for example, opens
     * the email screen with the session id from the body.
     */
    private void startUploadSession() {

        Call<BaseResult> resultCall = AddressUtil.createAddressApi()
                .startSession(AddressUtil.getAuthToken(this));
        resultCall.enqueue(new Callback<BaseResult>() {

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                AddressServiceUploadListActivity.this.showResultError(null);
            }

            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {

                int statusCode = response.code();
                if (statusCode != 200 && statusCode != 201) {
                    AddressServiceUploadListActivity.this.showResultError(response.body());
                } else {

                    AddressServiceUploadListActivity.this.openEmailInput(response.body().id);
                }
            }
        });

    }

    /**
     * The start_action extra defaults to 0: 1 opens the camera, 2 opens the library, and any other
     * value does nothing.
     */
    private void handleStartAction() {
        int startAction = getIntent().getIntExtra("start_action", 0);
        switch (startAction) {
            case 1:
                openCamera();
                break;
            case 2:
                openPhotoLibrary();
                break;
        }
    }

    /**
     * Wires the expanded fragment: choosing a page closes it and scrolls the grid to that
     * position, deleting asks for confirmation, and every visibility change updates the title bar.
     * Closing it also reloads the photos.
     */
    private void registerPickerCallbacks() {

        expandedFragment.setPageListener(new UploadPhotoExpandedFragment.PageListener() {
            @Override
            public void onPageSelected(int position) {
                expandedFragment.hide();
                PhotoAdapter adapter = (PhotoAdapter) uploadGrid.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    uploadGrid.smoothScrollToPosition(position);
                }
            }

            @Override
            public void onPageDeleted(int position) {
                confirmDelete(position);
            }
        });

        expandedFragment.setPathProvider(new UploadPhotoExpandedFragment.PhotoPathProvider() {
            @Override
            public List<String> getPhotoPaths() {
                // Returns the live list rather than a snapshot, so the fragment sees every reload
                // and deletion.
                return photoPaths;
            }
        });

        expandedFragment.setVisibilityListener(new UploadPhotoExpandedFragment.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean show) {
                if (!show) {
                    AddressServiceUploadListActivity.this.refreshPhotos();
                }
                updateTitleBar();
            }
        });
    }

    public class PhotoItem {
        File file;
        PhotoItem(File file) {
            this.file = file;
        }
    }

    /**
     * Views must be found before reloadPhotos and the adapter created after it, so the first
     * layout already has the photos. The receiver is registered last and unregistered in
     * onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_address_service_upload_list);

        View root = getWindow().getDecorView();

        TitleBarHelper.layoutTitleBar(getApplicationContext(), root);

        LinearLayout backLayout = TitleBarHelper.getBackLayout(root);
        ImageView backArrow = TitleBarHelper.getBackArrow(root);
        TextView backText = TitleBarHelper.getBackText(root);

        LinearLayout centerLayout = TitleBarHelper.getCenterLayout(root);
        TextView titleText = TitleBarHelper.getTitleText(root);

        LinearLayout rightLayout = TitleBarHelper.getRightLayout(root);
        ImageView logoForSend = TitleBarHelper.getRightImage(root);
        TextView sendText = TitleBarHelper.getRightText(root);

        uploadGrid = (GridView) findViewById(R.id.grid_upload_photo);
        countText = (TextView) findViewById(R.id.upload_count_text);
        addButton = (ImageButton) findViewById(R.id.add_button);
        expandedFragment = (UploadPhotoExpandedFragment) getSupportFragmentManager()
                .findFragmentById(R.id.expanded_fragment);

        titleText.setText(R.string.address_photo_upload_confirm_title);
        sendText.setText(R.string.send_button);
        rightLayout.setVisibility(View.VISIBLE);

        addButton.setOnClickListener(this);

        backLayout.setOnClickListener(this);
        backArrow.setOnClickListener(this);
        backText.setOnClickListener(this);

        TitleBarHelper.setRightClickListener(root, this);

        ColorFilterTouchListener colorFilterTouchListener = new ColorFilterTouchListener(this);
        addButton.setOnTouchListener(colorFilterTouchListener);

        reloadPhotos();
        createPhotoAdapter();
        uploadGrid.setAdapter(photoAdapter);
        uploadGrid.setOnItemClickListener(this);
        updateCountLabel();

        handleStartAction();

        registerPickerCallbacks();
        updateSendEnabled();

        updateTitleBar();

        LocalBroadcastManager.getInstance(this).registerReceiver(uploadFinishReceiver, AddressUtil.createUploadActionFilter());
    }

    /**
     * Only the ACTION_UPLOAD_FINISH action sets the flag; other actions from the filter are
     * ignored.
     */
    private BroadcastReceiver uploadFinishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("ACTION_UPLOAD_FINISH")) {
                AddressServiceUploadListActivity.this.uploadFinished = true;
            }
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadFinishReceiver);
        super.onDestroy();
    }

    /**
     * Opens the expanded view at the tapped position; the fragment takes its paths from
     * photoPaths, which shares the grid's indexes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        expandedFragment.show();
        expandedFragment.reloadPages(position);
    }

    private class PhotoAdapter extends ArrayAdapter<PhotoItem> {

        public PhotoAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public PhotoItem getItem(int position) {
            return photos.get(position);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.grid_upload_photo, null);
            }

            final PhotoItem photoItem = getItem(position);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.image_upload_photo_item);
            // Cleared before the asynchronous load so a recycled cell does not briefly show the
            // previous photo.
            imageView.setImageBitmap(null);

            ImageLoadTask imageLoadTask = new ImageLoadTask(imageView,
                    new ImageLoadTask.BitmapSource() {
                @Override
                public Bitmap load() {
                    String key = photoItem.file.getAbsolutePath();
                    Bitmap cached_bmp = thumbnailCache.get(key);

                    if (cached_bmp == null) {
                        BitmapLoader bitmapLoader = new BitmapLoader();
                        bitmapLoader.setPath(photoItem.file.getAbsolutePath());
                        bitmapLoader.setRotation(270);
                        bitmapLoader.setOffsetX(0);
                        bitmapLoader.setOffsetY(0);
                        bitmapLoader.setScale(0.5f);
                        bitmapLoader.load();
                        cached_bmp = bitmapLoader.getBitmap();
                        thumbnailCache.put(key, cached_bmp);
                    }

                    return cached_bmp;
                }

            });

            imageLoadTask.setViewTag(position);
            imageLoadTask.startLoading();

            ViewGroup.LayoutParams params = imageView.getLayoutParams();

            // Each cell's height is set to one column's width.
            params.height = getColumnWidth();
            return convertView;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The photo-source dialog asked for the permission, so its answer reaches it through super
        // and comes back here from the dialog.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the answer once and clears the requester, so a later permission result cannot
        // reach the same listener twice.
        if (permissionRequest != null) {
            permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
            permissionRequest = null;
        }
    }
}
