/*
 * Shows a live camera preview with a capture button and a torch toggle, and hands each captured
 * bitmap to the hosting activity. onViewCreated builds one Fotoapparat instance and wires it to
 * three selector functions, and onResume and onPause start and stop it, so the build must happen
 * before the first onResume. The flash selector reads the toggle button's selected state, so the
 * torch changes only when the button is flipped and a configuration update is then pushed. A
 * capture disables the button until the photo has been delivered and a further one-second delay
 * has passed.
 */
package jp.co.pridavia.yearcard.fragment.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.FotoapparatBuilder;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.view.CameraView;

import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

public class TakeCameraFragment extends Fragment implements View.OnClickListener {
    private CameraView cameraView;
    private Fotoapparat fotoapparat;

    private ImageView captureButton;
    private ImageButton lightSwitchButton;

    /**
     * Returns the first offered resolution, in iteration order, whose larger of width and height is
     * at most 1280 and whose aspect ratio is at most 1.34. For example, width 1280 and height 720
     * gives 1280, which passes the size check. Returns null when nothing qualifies.
     */
    private Function1<Iterable<Resolution>, Resolution> resolutionSelector = new Function1<Iterable<Resolution>, Resolution>() {
        @Override
        public Resolution invoke(Iterable<Resolution> resolutions) {
            for (Resolution r : resolutions) {
                int size = Math.max(r.width, r.height);
                if (size <= 1280 && r.getAspectRatio() <= 1.34) {
                    return r;
                }
            }
            return null;
        }
    };

    /**
     * Ignores the modes the camera offers and picks torch or off from the light button's selected
     * state alone, so it returns the current choice whenever the library calls it, at build time
     * and on each configuration update.
     */
    private Function1<Iterable<Flash>, Flash> flashModeSelector = new Function1<Iterable<Flash>, Flash>() {
        @Override
        public Flash invoke(Iterable<Flash> flashModes) {
            return lightSwitchButton.isSelected() ? Flash.Torch.INSTANCE : Flash.Off.INSTANCE;
        }
    };

    /**
     * Ignores the given range and always returns 70; the builder passes it to jpegQuality, and
     * applyConfiguration passes it in the third slot.
     */
    private Function1<IntRange, Integer> fpsRangeSelector = new Function1<IntRange, Integer>() {
        @Override
        public Integer invoke(IntRange range) {
            return 70;
        }
    };

    /**
     * Implemented by the hosting activity to receive captured photos; takePicture checks for it
     * when the photo arrives, so an activity that does not implement it gets nothing.
     */
    public interface PhotoCapturedListener {
        void onPhotoCaptured(Bitmap photo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(io.fogl.nenga.R.layout.fragment_take_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cameraView = (CameraView) view.findViewById(io.fogl.nenga.R.id.camera_view);
        captureButton = (ImageView) view.findViewById(io.fogl.nenga.R.id.capture_button);
        lightSwitchButton = (ImageButton) view.findViewById(io.fogl.nenga.R.id.light_switch_button);

        captureButton.setOnClickListener(this);
        lightSwitchButton.setOnClickListener(this);

        ColorFilterTouchListener touchListener = new ColorFilterTouchListener(getActivity());
        captureButton.setOnTouchListener(touchListener);
        lightSwitchButton.setOnTouchListener(touchListener);

        // Built here rather than in onCreate because the builder needs the CameraView that exists
        // only once the layout is inflated.
        FotoapparatBuilder builder = new FotoapparatBuilder(getActivity());
        builder.into(cameraView);
        builder.previewScaleType(ScaleType.CenterCrop);
        // The same selector goes to both photo and preview resolution, and again to both trailing
        // slots in applyConfiguration.
        builder.photoResolution(resolutionSelector);
        builder.previewResolution(resolutionSelector);
        builder.flash(flashModeSelector);
        builder.jpegQuality(fpsRangeSelector);
        fotoapparat = builder.build();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the camera and starts the preview; this depends on fotoapparat having been built
        // in onViewCreated, which runs before onResume.
        fotoapparat.start();
    }

    @Override
    public void onPause() {
        // Stopped before super.onPause so the camera is released each time the fragment leaves the
        // foreground; onResume starts it again.
        fotoapparat.stop();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case io.fogl.nenga.R.id.capture_button:
                takePicture();
                break;
            case io.fogl.nenga.R.id.light_switch_button:
                toggleLightSwitch();
                break;
        }
    }

    public void takePicture() {
        // Disabled first so that repeated taps cannot start a second capture while the first is
        // still being processed.
        captureButton.setEnabled(false);
        // The identity function keeps the bitmap at the resolution the photo was taken at, with no
        // scaling.
        fotoapparat.takePicture().toBitmap(new Function1<Resolution, Resolution>() {
            @Override
            public Resolution invoke(Resolution resolution) {
                return resolution;
            }
        }).whenAvailable(new Function1<BitmapPhoto, Unit>() {
            @Override
            public Unit invoke(BitmapPhoto photoResult) {
                FragmentActivity act = getActivity();
                // The activity is looked up when the asynchronous result arrives, and the
                // instanceof test is also false when getActivity returns null.
                if (act != null && act instanceof PhotoCapturedListener) {
                    PhotoCapturedListener listener = (PhotoCapturedListener)act;
                    listener.onPhotoCaptured(photoResult.bitmap);
                }
                // Re-enables the button one second later. postDelayed returns false when the
                // message cannot be queued, and in that case the button is re-enabled at once
                // instead of staying disabled.
                if (!captureButton.postDelayed(reenableCaptureRunnable, 1000)) {
                    reenableCaptureRunnable.run();
                }
                return null;
            }
        });
    }

    private Runnable reenableCaptureRunnable = new Runnable() {
        @Override
        public void run() {
            captureButton.setEnabled(true);
        }
    };

    public void toggleLightSwitch() {
        // The new state is stored on the button before applyConfiguration runs, because
        // flashModeSelector reads it; reversing the order would push the previous flash mode.
        boolean selected = !lightSwitchButton.isSelected();
        lightSwitchButton.setSelected(selected);
        applyConfiguration();
    }

    /**
     * Sends the flash selector, the selector that returns 70 and the resolution selector to the
     * running camera; Fotoapparat leaves the settings in the null slots unchanged.
     */
    public void applyConfiguration() {
        fotoapparat.updateConfiguration(new UpdateConfiguration(
                flashModeSelector,
                null,
                fpsRangeSelector,
                null, null, null, null,
                resolutionSelector, resolutionSelector));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }
}
