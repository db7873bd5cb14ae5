package jp.co.pridavia.yearcard.fragment.address;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.util.DialogUtil;

/**
 * Asks whether the photos come from the camera or the photo library, and reports the choice through
 * SelectListener. The listener requests the permission through this fragment, so the result comes
 * back here and is handed on to the target fragment, or to the activity when there is none.
 */
public class SelectPhotoDialogFragment extends DialogFragment implements View.OnClickListener {

    public enum Type {
        Camera(Manifest.permission.CAMERA),
        PhotoLibrary(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        final String permission;

        Type(String permission) {
            this.permission = permission;
        }
    }

    public interface SelectListener {
        void onTypeSelected(Type type);
    }

    private SelectListener selectListener;

    public static SelectPhotoDialogFragment newInstance() {
        Bundle args = new Bundle();

        SelectPhotoDialogFragment fragment = new SelectPhotoDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setSelectListener(SelectListener listener) {
        this.selectListener = listener;
    }

    @Override
    public void onClick(View view) {
        Type type = null;
        switch (view.getId()) {
            case R.id.btn_camera:
                type = Type.Camera;
                break;
            case R.id.btn_photo_library:
                type = Type.PhotoLibrary;
                break;
            default:
                break;
        }
        if (type != null && selectListener != null) {
            selectListener.onTypeSelected(type);
            // While the permission prompt is open the dialog stays, because the result is
            // delivered to this fragment; onRequestPermissionsResult closes it.
            if (ContextCompat.checkSelfPermission(requireActivity(), type.permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_select_photo_dialog, null);
        view.findViewById(R.id.btn_camera).setOnClickListener(this);
        view.findViewById(R.id.btn_photo_library).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        return DialogUtil.createBuilder(getActivity())
                .setTitle(R.string.select_photo_title)
                .setView(view)
                .create();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            requireActivity().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        dismiss();
    }
}
