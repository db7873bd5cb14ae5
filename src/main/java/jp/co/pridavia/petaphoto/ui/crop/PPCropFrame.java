/*
 * Describes a crop frame as an image source plus a display name and an icon source, each source
 * being a file path, a drawable resource name or an asset path. Path.createBitmap picks the loader
 * that matches the source type. The whole structure is Serializable, so a frame can travel as an
 * intent extra, as PARAM_DEFAULT_CROP_FRAME does in PPEditCropActivity.
 */
package jp.co.pridavia.petaphoto.ui.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class PPCropFrame implements Serializable
{
	/**
	 * 形式
	 * <br>assets内の画像ファイルを使う場合、assetsのパスより下の部分をpathに設定する
	 * <br>Androidのリソースとして追加する場合はドロワブルのリソースネームを設定する
	 * <br>ストレージ内のファイルを使う場合は絶対パスを指定する
	 */
	public static class Path implements Serializable
	{
		public enum Type
		{
			File,		// 完全パスでファイルから読み込む
			Resource,	// Androidのリソースから読み込む
			Asset		// AssetFolder(assets)から読み込む
		}

		/**
		 * Compared together with type by PPEditCropActivity to match frames that are different
		 * objects.
		 */
		String path;
		Type type;

		public Path(Type type, String path)
		{
			this.type = type;
			this.path = path;
		}


		private Bitmap createBitmapFromAsset(Context context) throws IOException
		{
			InputStream is = context.getAssets().open(path);
			try
			{
				// The stream is closed in finally, so it is released even when decoding fails.
				return BitmapFactory.decodeStream(is);
			}
			finally
			{
				is.close();
			}
		}


		private Bitmap createBitmapFromFile()
		{
			return BitmapFactory.decodeFile(path);
		}


		private Bitmap createBitmapFromResource(Context context)
		{
			// Looks the name up in this package's drawable resources at run time.
			int id = context.getResources().getIdentifier(path, "drawable", context.getPackageName());
			return BitmapFactory.decodeResource(context.getResources(), id);
		}


		public Bitmap createBitmap(Context context)
		{
			// Any loading error is printed and turned into a null return, so callers must handle a
			// null bitmap.
			try
			{
				switch (type)
				{
					case File:
						return createBitmapFromFile();
					case Asset:
						return createBitmapFromAsset(context);
					case Resource:
						return createBitmapFromResource(context);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}
	}


	public static Path createAsset(String path)
	{
		return new Path(Path.Type.Asset, path);
	}


	public static Path createFile(String path)
	{
		return new Path(Path.Type.File, path);
	}


	public static Path createResource(String path)
	{
		return new Path(Path.Type.Resource, path);
	}


	private Path mFramePath;
	private Path mIconPath;
	private String mName;


	public Path getFramePath()
	{
		return mFramePath;
	}


	public Path getIconPath()
	{
		return mIconPath;
	}


	public String getName()
	{
		return mName;
	}


	public PPCropFrame(Path path, String name)
	{
		// The frame image doubles as its own icon.
		this(path, name, path);
	}


	public PPCropFrame(Path framePath, String name, Path iconPath)
	{
		this.mFramePath = framePath;
		this.mName = name;
		this.mIconPath = iconPath;
	}
}
