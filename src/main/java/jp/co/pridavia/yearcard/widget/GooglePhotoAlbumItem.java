/*
 * An album row whose preview is one bundled drawable, decoded from resources on each
 * getPreviewBitmap call while the application is reachable. The stored bitmap is returned only
 * when the application is not reachable.
 */
package jp.co.pridavia.yearcard.widget;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.app.YearCardApplication;

public class GooglePhotoAlbumItem extends AlbumItem {

    public GooglePhotoAlbumItem(YearCardApplication application) {
        super(application);
    }

    @Override
    public boolean matchesBitmap(Bitmap bitmap) {
        // Keeps the bitmap on the item instead of in the shared cache.
        this.bitmap = bitmap;
        // いつもtrue
        return true;
    }

    @Override
    public Bitmap getPreviewBitmap() {
        Application application = applicationRef.get();
        if (application != null) {
            Resources res = application.getResources();
            return BitmapFactory.decodeResource(res, R.drawable.select_photo_google_photo);
        } else {
            return bitmap;
        }
    }
}
