/*
 * Screen where the user picks a frame shape, pans, zooms and rotates the photo under it, and
 * confirms to save a frame-shaped PNG. onCreate binds views, takes an optional default frame from
 * the intent, loads the source bitmap, then builds the frame list and the preview. Tapping a frame
 * changes selectedFrame, refreshes the list and rebuilds the dimmed overlay in maskView.
 * Confirming crops the image view, masks it with the frame on a loader thread, then saves the file
 * and finishes through the base class.
 */
package jp.co.pridavia.petaphoto.ui.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.alexvasilkov.gestures.Settings;

import io.fogl.nenga.R;

import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.petaphoto.ui.base.PPBaseActivity;

public class PPEditCropActivity extends PPBaseActivity
{
	@BindView(R.id.image_view)
	PPCropImageView imageView;
	@BindView(R.id.mask_view)
	PPCropAreaView maskView;
	@BindView(R.id.frame_list_view)
	RecyclerView frameListView;

	private List<PPCropFrame> frames;
	/**
	 * Off and on icon drawables, index-aligned with frames; the adapter reads both lists at the
	 * same position.
	 */
	private List<Pair<Integer, Integer>> frameIcons;

	private Bitmap sourceBitmap;
	private Bitmap overlayBitmap;
	/**
	 * Set from the intent, otherwise defaulted to the first frame; createCroppedBitmap requires it
	 * to be non-null.
	 */
	private PPCropFrame selectedFrame;


	@Override
	protected void onConfirm()
	{
		loadBitmap(new BitmapCallback()
			{
				@Override
				public Bitmap produceBitmap()
				{
					// Runs on the loader thread while the progress dialog is showing.
					return createCroppedBitmap();
				}


				@Override
				public void onBitmapReady(Bitmap bitmap)
				{
					saveBitmapAndFinish(bitmap);
				}


				@Override
				public void onCancel()
				{
				}
			});
	}


	Bitmap createOverlayBitmap()
	{
		if (selectedFrame == null)
		{
			return null;
		}

		// The previous overlay is recycled before a new one is built, so only one overlay bitmap
		// is held at a time.
		if (overlayBitmap != null)
		{
			overlayBitmap.recycle();
			overlayBitmap = null;
		}

		Bitmap frameBitmap = selectedFrame.getFramePath().createBitmap(this);

		Paint paint = createPaint();

		// The overlay is the frame's native size; PPCropAreaView scales it to fit when drawing.
		Bitmap dst = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(dst);

		canvas.drawColor(PPCropAreaView.MASK_COLOR);

		// cut the frame shape out of the dimmed overlay
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		canvas.drawBitmap(frameBitmap, 0, 0, paint);

		overlayBitmap = dst;
		return overlayBitmap;
	}


	Bitmap createCroppedBitmap()
	{
		Bitmap croppedBitmap = imageView.crop();

		// An ARGB_8888 copy gives the result an alpha channel, so pixels outside the frame can
		// become transparent.
		Bitmap dst = Bitmap.createBitmap(croppedBitmap.getWidth(), croppedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dst);

		Paint paint = createPaint();
		canvas.drawBitmap(croppedBitmap, 0, 0, paint);

		Bitmap frameBitmap = selectedFrame.getFramePath().createBitmap(this);

		// keep only the pixels inside the frame shape
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// The frame is stretched over the whole crop; since setMask gave the crop area the frame's
		// aspect, this is a uniform scale.
		canvas.drawBitmap(frameBitmap,
			new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight()),
			new RectF(0, 0, dst.getWidth(), dst.getHeight()),
			paint);

		return dst;
	}


	void loadFrames()
	{
		// Eleven frames, matched by index with the eleven icon pairs in loadFrameIcons; both lists
		// must keep the same length and order.
		frames = new java.util.ArrayList<>();
		frames.add(new PPCropFrame(PPCropFrame.createAsset("mask/petaphoto_mask_01.png"), ""));
		frames.add(new PPCropFrame(PPCropFrame.createAsset("mask/petaphoto_mask_02.png"), ""));
		frames.add(new PPCropFrame(PPCropFrame.createAsset("mask/petaphoto_mask_03.png"), ""));
		frames.add(new PPCropFrame(PPCropFrame.createAsset("mask/petaphoto_mask_04.png"), ""));
		frames.add(new PPCropFrame(PPCropFrame.createAsset("mask/petaphoto_mask_05.png"), ""));
		frames.add(new PPCropFrame(PPCropFrame.createAsset("mask/petaphoto_mask_06.png"), ""));
		frames.add(new PPCropFrame(PPCropFrame.createAsset("mask/petaphoto_mask_07.png"), ""));
		frames.add(new PPCropFrame(PPCropFrame.createAsset("mask/petaphoto_mask_08.png"), ""));
		frames.add(new PPCropFrame(PPCropFrame.createAsset("mask/petaphoto_mask_09.png"), ""));
		frames.add(new PPCropFrame(PPCropFrame.createAsset("mask/petaphoto_mask_10.png"), ""));
		frames.add(new PPCropFrame(PPCropFrame.createAsset("mask/petaphoto_mask_11.png"), ""));
	}


	void loadFrameIcons()
	{
		frameIcons = new ArrayList<>();
		frameIcons.add(new Pair<>(R.drawable.edit_photo_trim1_off, R.drawable.edit_photo_trim1_on));
		frameIcons.add(new Pair<>(R.drawable.edit_photo_trim2_off, R.drawable.edit_photo_trim2_on));
		frameIcons.add(new Pair<>(R.drawable.edit_photo_trim3_off, R.drawable.edit_photo_trim3_on));
		frameIcons.add(new Pair<>(R.drawable.edit_photo_trim4_off, R.drawable.edit_photo_trim4_on));
		frameIcons.add(new Pair<>(R.drawable.edit_photo_trim5_off, R.drawable.edit_photo_trim5_on));
		frameIcons.add(new Pair<>(R.drawable.edit_photo_trim6_off, R.drawable.edit_photo_trim6_on));
		frameIcons.add(new Pair<>(R.drawable.edit_photo_trim7_off, R.drawable.edit_photo_trim7_on));
		frameIcons.add(new Pair<>(R.drawable.edit_photo_trim8_off, R.drawable.edit_photo_trim8_on));
		frameIcons.add(new Pair<>(R.drawable.edit_photo_trim9_off, R.drawable.edit_photo_trim9_on));
		frameIcons.add(new Pair<>(R.drawable.edit_photo_trim10_off, R.drawable.edit_photo_trim10_on));
		frameIcons.add(new Pair<>(R.drawable.edit_photo_trim11_off, R.drawable.edit_photo_trim11_on));
	}


	void setupFrameList()
	{
		// Lists are loaded only once per activity instance.
		if (frames == null)
		{
			loadFrames();
			loadFrameIcons();
		}

		// Runs after the intent's default frame is read, so that choice is not overwritten.
		if (selectedFrame == null && !frames.isEmpty())
		{
			selectedFrame = frames.get(0);
		}

		LinearLayoutManager layout = new LinearLayoutManager(this);
		layout.setOrientation(LinearLayoutManager.HORIZONTAL);
		frameListView.setLayoutManager(layout);

		frameAdapter = new FrameAdapter();
		frameListView.setAdapter(frameAdapter);
	}


	FrameAdapter frameAdapter;


	void configureImageView()
	{
		Settings settings = imageView.getController().getSettings();
		// Zoom up to 6x, with double tap zooming to 3x.
		settings.setMaxZoom(6.0f);
		settings.setRotationEnabled(true);
		settings.setRestrictRotation(true);
		settings.setDoubleTapZoom(3.0f);

		// Hands the image view to the crop area view.
		maskView.setImageView(imageView);
	}


	void updatePreview()
	{
		imageView.setImageBitmap(sourceBitmap);
		if (selectedFrame != null)
		{
			// The mask is rebuilt only when a frame is selected; with none, the previous mask
			// stays on screen.
			maskView.setMask(createOverlayBitmap());
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before anything that uses the bound views; the base setContentView performs
		// the binding.
		setContentView(R.layout.pp_activity_edit_crop);
		setTitle(R.string.title_pp_crop_frame);

		Intent intent = getIntent();
		if (intent.hasExtra("PARAM_DEFAULT_CROP_FRAME"))
		{
			// A deserialized copy, not one of the objects in frames, which is why the adapter
			// compares paths.
			selectedFrame = (PPCropFrame)intent.getSerializableExtra("PARAM_DEFAULT_CROP_FRAME");
		}

		sourceBitmap = getSourceBitmap();

		configureImageView();
		setupFrameList();
		updatePreview();
	}


	/**
	 * The off icon is always shown; the on icon is made visible only for the selected frame.
	 */
	public static class FrameViewHolder extends RecyclerView.ViewHolder
	{
		ImageView offIcon;
		ImageView onIcon;

		public FrameViewHolder(View view)
		{
			super(view);

			offIcon = (ImageView)view.findViewById(R.id.view_frame_icon_off);
			onIcon = (ImageView)view.findViewById(R.id.view_frame_icon_on);
		}
	}

	private class FrameAdapter extends RecyclerView.Adapter<FrameViewHolder>
	{
		@Override
		public void onBindViewHolder(FrameViewHolder holder, final int position)
		{
			final PPCropFrame frame = frames.get(position);

			holder.offIcon.setImageResource(frameIcons.get(position).first);

			holder.onIcon.setVisibility(View.GONE);
			holder.onIcon.setImageResource(frameIcons.get(position).second);

			// A frame deserialized from the intent is a separate object, so it is matched by its
			// frame path rather than by identity.
			if (selectedFrame != null
				&& frame.getFramePath().type == selectedFrame.getFramePath().type
				&& frame.getFramePath().path.equals(selectedFrame.getFramePath().path))
			{
				holder.onIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.onIcon.setVisibility(View.GONE);
			}

			// notifyDataSetChanged rebinds every row, so only the newly chosen row shows its on
			// icon.
			holder.itemView.setOnClickListener(view -> {
				selectedFrame = frame;
				frameAdapter.notifyDataSetChanged();
				updatePreview();
			});
		}


		@Override
		public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Inflated with the parent for layout params but not attached; RecyclerView attaches
			// the view itself.
			return new FrameViewHolder(LayoutInflater.from(getBaseContext()).inflate(R.layout.pp_list_crop_frame, parent, false));
		}


		@Override
		public int getItemCount()
		{
			return frames.size();
		}
	}
}
