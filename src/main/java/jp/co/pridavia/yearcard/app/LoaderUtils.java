package jp.co.pridavia.yearcard.app;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/**
 * Cancels a loader by id. It returns false when the manager has no loader with that id, and
 * otherwise returns the result of cancelLoad.
 */
public final class LoaderUtils
{
    public static boolean cancelLoader(LoaderManager manager, int id)
    {
        Loader loader = manager.getLoader(id);
        if (loader == null){
            return false;
        }
        return loader.cancelLoad();
    }
}
