/*
 * Base activity for the photo-editing screens: it reads the source image from the launching
 * intent, shows a custom action bar whose left button cancels and right button calls onConfirm,
 * and returns the result as a PNG file URI. Subclasses override onConfirm and usually call
 * loadBitmap, which runs produceBitmap on a loader thread behind a progress dialog, then hands the
 * bitmap to onBitmapReady. onBitmapReady typically calls saveBitmapAndFinish, which writes the
 * file and finishes with RESULT_OK. The progress dialog field is shared by showProgress,
 * dismissProgress and the loader callbacks, and loader id 10 is destroyed after each run so the
 * next loadBitmap builds a fresh loader.
 */
package jp.co.pridavia.petaphoto.ui.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.R;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import butterknife.ButterKnife;

import image.util.BitmapResizer;

import java.io.File;
import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.util.BitmapFileUtil;
import jp.co.pridavia.yearcard.view.ButtonPressFeedback;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;

public class PPBaseActivity extends AppCompatActivity
{
	/**
	 * Semi-transparent near-black tint (alpha 124 of 255) laid over an ImageView while it is
	 * pressed.
	 */
	private static final int 	dimColor = Color.argb(124, 1, 1, 1);

	/**
	 * Built once by showProgress and reused, so repeated show and dismiss calls act on one dialog.
	 */
	private AlertDialog 		progressDialog;

	private String createFileName()
	{
		// Names are unique only per millisecond; two saves in the same millisecond would produce
		// the same file name.
		return "pp_" + System.currentTimeMillis() + ".png";
	}


	private String createFilePath()
	{
		// Gives cacheDir/peta_photo/pp_<millis>.png; the peta_photo directory may not exist yet,
		// so saveBitmapAndFinish creates it first.
		return getPhotoCacheDir() + File.separator + createFileName();
	}


	private void saveBitmap(Bitmap bitmap, String path)
	{
		BitmapFileUtil.saveBitmap(bitmap, path, Bitmap.CompressFormat.PNG);
	}


	private String getPhotoCacheDir()
	{
		return getCacheDir().getAbsolutePath() + File.separator + "peta_photo";
	}


	void bindViews()
	{
		ButterKnife.bind(this);
	}


	protected void applyPressEffect(View view, MotionEvent event)
	{
		applyColorFilter(view, event, dimColor);
	}


	/**
	 * Meant to be called from a touch listener with each event: DOWN tints the view and UP or
	 * CANCEL clears the tint, so a finger that slides off still restores it. Views that are not
	 * ImageViews are ignored.
	 */
	protected void applyColorFilter(View view, MotionEvent event, int color)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if (view instanceof ImageView)
				{
					((ImageView)view).setColorFilter(color);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (view instanceof ImageView)
				{
					((ImageView)view).setColorFilter(null);
				}
				break;
			default:
				break;
		}
	}


	protected AlertDialog.Builder createDialogBuilder()
	{
		// This R is androidx.appcompat.R, so this app's own resources elsewhere in the file are
		// written as io.fogl.nenga.R.
		return new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
	}


	protected Bitmap getSourceBitmap()
	{
		Intent intent = getIntent();
		Bitmap bitmap = null;

		// The URI extra is checked second, so when both extras are present the decoded URI image
		// replaces the parcelled bitmap. The result is null when there is no intent or neither
		// extra is set.
		if (intent != null)
		{
			if (intent.hasExtra("PARAM_BITMAP"))
			{
				bitmap = intent.getParcelableExtra("PARAM_BITMAP");
			}
			if (intent.hasExtra("PARAM_URI"))
			{
				bitmap = BitmapResizer.decodeUri(this, (Uri)intent.getParcelableExtra("PARAM_URI"), 3000);
			}
		}

		return bitmap;
	}


	protected Paint createPaint()
	{
		// A new Paint per call, so a caller can set an xfermode on it without affecting other
		// drawing. Filtering and dithering smooth bitmaps drawn at a scale.
		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		return paint;
	}


	protected void dismissProgress()
	{
		// Does nothing when the dialog was never created or is already hidden, so it may be called
		// from both the finish and cancel paths.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}


	protected void loadBitmap(BitmapCallback callback)
	{
		// initLoader creates the loader through BitmapLoaderCallbacks.onCreateLoader only when id
		// 10 has no loader; both completion paths destroy it, so every call gets a new loader
		// bound to the given callback. forceLoad starts the background work.
		LoaderManager.getInstance(this)
			.initLoader(10, null, new BitmapLoaderCallbacks(callback))
			.forceLoad();
	}


	protected void saveBitmapAndFinish(Bitmap bitmap)
	{
		String path;

		// A caller-supplied PARAM_SAVE_PATH wins; otherwise a timestamped file in the app cache is
		// used.
		if (getIntent().hasExtra("PARAM_SAVE_PATH"))
		{
			path = getIntent().getStringExtra("PARAM_SAVE_PATH");
		}
		else
		{
			path = createFilePath();
		}

		File file = new File(path);
		// Missing parent directories are created so the PNG write has somewhere to go.
		if (!file.getParentFile().exists())
		{
			file.getParentFile().mkdirs();
		}

		saveBitmap(bitmap, path);
		returnResult(Uri.fromFile(new File(path)));
	}


	protected void returnResult(Uri uri)
	{
		Intent data = new Intent();
		// The result uses the same PARAM_URI key that getSourceBitmap reads, so an output URI can
		// be passed straight on as another screen's input.
		data.putExtra("PARAM_URI", uri);

		setResult(RESULT_OK, data);
		finish();
	}


	protected Uri getSourceUri()
	{
		final Intent intent = getIntent();
		// Returns null when the intent has no PARAM_URI extra.
		Uri srcUri = intent.getParcelableExtra("PARAM_URI");

		return srcUri;
	}


	/**
	 * Hook for subclasses, run by the action bar's right button and by the menu_ok item; the base
	 * version does nothing.
	 */
	protected void onConfirm()
	{
	}


	protected void cancelAndFinish()
	{
		setResult(RESULT_CANCELED);
		finish();
	}


	protected void setupActionBarButtons()
	{
		// Requires the custom action bar view to be set already; onCreate calls this right after
		// setCustomView.
		View view = getSupportActionBar().getCustomView();
		ImageButton leftButton = (ImageButton)view.findViewById(io.fogl.nenga.R.id.left_button);
		leftButton.setOnTouchListener(new ColorFilterTouchListener(this));
		leftButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					cancelAndFinish();
				}
			});

		Button rightButton = (Button)view.findViewById(io.fogl.nenga.R.id.right_button);
		rightButton.setOnTouchListener(new ButtonPressFeedback(this));
		rightButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onConfirm();
				}
			});
	}


	protected void showMessageDialog(String title, String message)
	{
		final AlertDialog.Builder alertDialogBuilder = createDialogBuilder();
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		// A null listener means the OK button only closes the dialog.
		alertDialogBuilder.setPositiveButton(io.fogl.nenga.R.string.pp_ok_button, null);

		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}


	protected void showProgress()
	{
		if (progressDialog == null)
		{
			AlertDialog.Builder builder = createDialogBuilder();
			builder.setView(LayoutInflater.from(this).inflate(io.fogl.nenga.R.layout.pp_progress_dialog, null));
			builder.setCancelable(false);
			progressDialog = builder.create();
			// Transparent window background, so only the inflated progress layout is visible;
			// setCancelable(false) keeps Back from closing it.
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			progressDialog.setInverseBackgroundForced(false);
		}

		if (!progressDialog.isShowing())
		{
			progressDialog.show();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so it applies to the window and the action bar
		// built there.
		setTheme(io.fogl.nenga.R.style.PPAppTheme);
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// Shows only the custom view, hiding the home icon and the default title.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(io.fogl.nenga.R.layout.pp_actionbar_view);

		setupActionBarButtons();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater();
		// Returning false means no options menu is shown.
		return false;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				cancelAndFinish();
				return true;
			case io.fogl.nenga.R.id.menu_ok:
				onConfirm();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		// Views are bound right after the layout is inflated, so @BindView fields can be used as
		// soon as setContentView returns; the View overload below does the same.
		bindViews();
	}


	@Override
	public void setTitle(CharSequence title)
	{
		// Writes into the custom action bar view instead of the default title; setTitle with a
		// resource id also ends up here.
		TextView textView = (TextView)getSupportActionBar().getCustomView().findViewById(io.fogl.nenga.R.id.title_view);
		textView.setText(title);
	}


	@Override
	public void setContentView(View view)
	{
		super.setContentView(view);
		bindViews();
	}


	/**
	 * produceBitmap runs on the loader's background thread; onBitmapReady and onCancel run on the
	 * main thread.
	 */
	public interface BitmapCallback
	{
		Bitmap produceBitmap();
		void onBitmapReady(Bitmap bitmap);
		void onCancel();
	}

	protected static class WeakBitmapLoader extends AsyncTaskLoader<Bitmap>
	{
		/**
		 * Held weakly so the loader does not keep the callback, and through it the activity,
		 * alive; null when no callback was given.
		 */
		WeakReference<BitmapCallback> callbackRef;

		public WeakBitmapLoader(Context context, BitmapCallback callback)
		{
			super(context);

			if (callback != null)
			{
				this.callbackRef = new WeakReference<BitmapCallback>(callback);
			}
		}


		BitmapCallback getCallback()
		{
			if (callbackRef != null)
			{
				return callbackRef.get();
			}

			return null;
		}


		@Override
		public Bitmap loadInBackground()
		{
			BitmapCallback callback = getCallback();
			if (callback != null)
			{
				// The result is null when the callback was never given or has since been
				// collected.
				return callback.produceBitmap();
			}

			return null;
		}
	}


	protected class BitmapLoaderCallbacks implements LoaderManager.LoaderCallbacks<Bitmap>
	{
		WeakReference<BitmapCallback> callbackRef;

		BitmapLoaderCallbacks(BitmapCallback callback)
		{
			if (callback != null)
			{
				this.callbackRef = new WeakReference<BitmapCallback>(callback);
			}
		}


		BitmapCallback getCallback()
		{
			if (callbackRef != null)
			{
				return callbackRef.get();
			}
			return null;
		}


		@Override
		public Loader<Bitmap> onCreateLoader(int id, Bundle args)
		{
			// The progress dialog appears as soon as a new loader is created and stays until it
			// finishes or is cancelled.
			showProgress();

			// Built on the application context, and the loader's cancel path repeats the
			// finish-path cleanup: notify the callback, hide progress, destroy loader 10.
			return new WeakBitmapLoader(getApplicationContext(), getCallback())
			{
				@Override
				public void onCanceled(Bitmap bitmap)
				{
					BitmapCallback callback = getCallback();
					if (callback != null)
					{
						callback.onCancel();
					}

					dismissProgress();
					super.onCanceled(bitmap);

					LoaderManager.getInstance(PPBaseActivity.this).destroyLoader(10);
				}
			};
		}


		@Override
		public void onLoaderReset(Loader<Bitmap> loader)
		{
		}


		@Override
		public void onLoadFinished(Loader<Bitmap> loader, final Bitmap bitmap)
		{
			PPBaseActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						BitmapCallback callback = getCallback();
						if (callback != null)
						{
							// The callback runs before the dialog is dismissed, so work such as
							// saveBitmapAndFinish is done while progress is still on screen.
							callback.onBitmapReady(bitmap);
						}

						dismissProgress();
					}
				});

			// Destroying loader 10 lets the next loadBitmap create a new loader with the new
			// callback.
			LoaderManager.getInstance(PPBaseActivity.this).destroyLoader(10);
		}
	}
}
