/*
 * Keeps the user's favorite group ids as an ordered list of strings, newest first, in one
 * process-wide instance saved by Java serialization to a file under the app's files directory.
 * Outside a transaction, each add or remove writes the file at once. Between beginTransaction and
 * commitTransaction, edits go to a working copy; commit merges that copy into the saved list and
 * writes the file only when membership changed. Reads such as isFavorite and loadWidgets use
 * whichever list is active, so they see uncommitted edits. syncWithVersions uses the same
 * transaction path to drop ids whose template is absent from the group versions.
 */
package jp.co.pridavia.yearcard.favorite;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.graphics.TemplateBitmapLoader;
import jp.co.pridavia.yearcard.jsondata.bean.ChildCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.GroupParam;
import jp.co.pridavia.yearcard.jsondata.bean.GroupVersions;
import jp.co.pridavia.yearcard.widget.CardGroupItem;

public class FavoriteList {
    private static FavoriteList instance;
    /**
     * Committed favorites with index 0 the newest; this is the only list saveToFile writes.
     */
    private List<String> savedList = new ArrayList<>();
    /**
     * Working copy that beginTransaction fills from savedList and commitTransaction clears, so it
     * is empty outside a transaction.
     */
    private List<String> pendingList = new ArrayList<>();
    private boolean inTransaction = false;
    private Context context;
    private boolean loaded = false;

    private FavoriteList() {
    }

    private File getFile() {
        return new File(this.getFilePath());
    }

    private String getFilePath() {
        return this.context.getFilesDir() + File.pathSeparator + "favorite_list.obj";
    }

    /**
     * Sends every read and edit to pendingList while a transaction is open, so the public methods
     * work the same way in both states.
     */
    private List<String> getActiveList() {
        return this.inTransaction ? this.pendingList : this.savedList;
    }

    /**
     * Replaces the stored Context on each call but reads the file only the first time; later
     * callers get the in-memory list, not a fresh read.
     */
    public static FavoriteList getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteList();
        }
        instance.context = context;
        if (!instance.loaded) {
            instance.ensureLoaded();
        }
        return instance;
    }

    /**
     * loaded is set even when no file exists or the read failed, so the read is not retried and
     * the list stays as it was.
     */
    private void ensureLoaded() {
        this.loadFromFile();
        this.loaded = true;
    }

    /**
     * Diffs the working copy against the saved list: with saved [a,b,c] and pending [d,a,c], b is
     * removed and d is inserted at the front, giving [d,a,c] and true. Reordering of ids that were
     * already saved is not carried over, so saved [a,c] with pending [c,a] returns false and
     * leaves the order unchanged.
     */
    private boolean applyChanges() {
        List<String> toAdd = new ArrayList<>();
        List<String> toRemove = new ArrayList<>();
        for (String item : pendingList) {
            if (!savedList.contains(item)) {
                toAdd.add(item);
            }
        }
        for (String item : savedList) {
            if (!pendingList.contains(item)) {
                toRemove.add(item);
            }
        }
        boolean changed = false;
        if (!toRemove.isEmpty()) {
            savedList.removeAll(toRemove);
            changed = true;
        }
        if (!toAdd.isEmpty()) {
            savedList.addAll(0, toAdd);
            changed = true;
        }
        return changed;
    }

    /**
     * Duplicates are ignored, and inserting at index 0 keeps the newest first; the file is written
     * at once only outside a transaction.
     */
    public void addFavorite(String templateItem) {
        if (!this.getActiveList().contains(templateItem)) {
            this.getActiveList().add(0, templateItem);
            if (!this.inTransaction) {
                this.saveToFile();
            }
        }
    }

    /**
     * Throws when a transaction is already open; the copy relies on pendingList being empty, which
     * commitTransaction ensures by clearing it.
     */
    public void beginTransaction() {
        if (this.inTransaction) {
            throw new IllegalStateException("Already beginTransaction.Need commit");
        }
        this.inTransaction = true;
        if (this.savedList.size() > 0) {
            this.pendingList.addAll(this.savedList);
        }
    }

    /**
     * Returns the new state: true when the item was added, false when it was removed.
     */
    public boolean toggleFavorite(String templateItem) {
        boolean isFav = this.getActiveList().contains(templateItem);
        if (isFav) {
            this.removeFavorite(templateItem);
        } else {
            this.addFavorite(templateItem);
        }
        return !isFav;
    }

    /**
     * The file is written only when applyChanges reports a change; clearing pendingList lets the
     * next beginTransaction start from savedList.
     */
    public boolean commitTransaction() {
        if (!this.inTransaction) {
            throw new IllegalStateException("Not begin transaction.Need beginTransaction");
        }
        boolean changed = this.applyChanges();
        if (changed) {
            this.saveToFile();
        }
        this.inTransaction = false;
        this.pendingList.clear();
        return changed;
    }

    public boolean isFavorite(String item) {
        return this.getActiveList().contains(item);
    }

    /**
     * Returns -1 when absent, otherwise the position counted from the newest favorite at 0.
     */
    public int indexOfFavorite(String item) {
        return this.getActiveList().contains(item) ? this.getActiveList().indexOf(item) : -1;
    }

    /**
     * Builds one CardGroupItem per active id in list order, skipping ids with no GroupParam and
     * ids whose sample preview file is missing.
     */
    public List<CardGroupItem> loadWidgets() {
        List res = new ArrayList();
        for (String groupId : this.getActiveList()) {
            GroupParam config = ParameterLoader.getGroupParam(context, groupId);
            if (config == null) continue;
            String template = ChildCategoryList.toTemplateNameFromStringId(config.defaultTemplate);
            String previewPath = TemplateBitmapLoader.getSamplePath(context, template);
            if (previewPath == null || !new File(previewPath).exists()) continue;
            CardGroupItem item = new CardGroupItem((YearCardApplication)this.context.getApplicationContext());
            item.templateName = template;
            item.groupName = config.groupID;
            item.setAnimating(false);
            item.matchesBitmap(null);
            item.loading = false;
            item.premium = false;
            item.position = config.orientation;
            res.add(item);
        }
        return res;
    }

    /**
     * Only the first element is checked, so an empty List or a non-List gives false, and an empty
     * legacy list goes through the plain List branch.
     */
    public boolean isLegacyLongList(Object obj) {
        if (obj instanceof List) {
            Iterator it = ((List)obj).iterator();
            if (it.hasNext()) return it.next() instanceof Long;
        }
        return false;
    }

    public boolean isInTransaction() {
        return this.inTransaction;
    }

    /**
     * Appends to savedList instead of replacing it, so a second call adds the stored ids again; a
     * missing file leaves the list unchanged.
     */
    public void loadFromFile() {
        File f = this.getFile();
        if (f.exists()) {
            ObjectInputStream ois = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                ois = new ObjectInputStream(fis);
                Object loaded = ois.readObject();
                if (this.isLegacyLongList(loaded)) {
                    // A stored list of Long ids is converted to string ids
                    ArrayList converted = new ArrayList();
                    Iterator iterator = ((List)loaded).iterator();
                    while (iterator.hasNext()) {
                        // Each Long becomes its decimal text, e.g. 42 becomes "42".
                        converted.add(String.valueOf((Long)iterator.next()));
                    }
                    this.savedList.addAll(converted);
                } else if (loaded instanceof List) {
                    // Any other List is added without checking its elements.
                    this.savedList.addAll((List)loaded);
                }
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing the ObjectInputStream also closes the underlying FileInputStream, so fis
                // is closed directly only when ois was never created.
                if (ois != null) {
                    try {
                        ois.close();
                    }
                    catch (IOException e) {
                    }
                } else if (fis != null) {
                    try {
                        fis.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Returns early when no group versions load. Otherwise it commits any open transaction so
     * those edits are kept, then removes stale ids in a fresh transaction whose single commit
     * writes the file at most once.
     */
    public void syncWithVersions() {
        GroupVersions versions = ParameterLoader.getGroupVersions(this.context);
        if (versions == null) {
            return;
        }
        // The copy is taken because the loop removes from the active list, and iterating that live
        // list while removing would throw ConcurrentModificationException.
        List<String> currentFavorites = new ArrayList<>(this.getActiveList());
        if (this.isInTransaction()) {
            this.commitTransaction();
        }
        this.beginTransaction();
        for (String groupId : currentFavorites) {
            String templateName = ChildCategoryList.toTemplateNameFromStringId(groupId);
            // An id is kept when its template name is a key of versionMap.
            if (versions.versionMap.containsKey(templateName)) continue;
            this.removeFavorite(groupId);
        }
        this.commitTransaction();
    }

    /**
     * Removes the first equal element; addFavorite prevents duplicates, so there is at most one.
     */
    public void removeFavorite(String templateItem) {
        if (this.getActiveList().contains(templateItem)) {
            this.getActiveList().remove(templateItem);
            if (!this.inTransaction) {
                this.saveToFile();
            }
        }
    }

    /**
     * Overwrites the file with savedList only, so transaction edits reach disk only after commit;
     * write errors are printed and the in-memory list is unaffected.
     */
    public void saveToFile() {
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(this.getFile());
            oos = new ObjectOutputStream(fos);
            oos.writeObject(this.savedList);
            oos.flush();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                }
                catch (IOException e) {
                }
            } else if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                }
            }
        }
    }
}
