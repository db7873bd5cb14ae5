/*
 * Keeps a most-recent-first list of used image stamps, stored with Java serialization in a file in
 * the stamp history directory. getInstance creates the shared instance, replaces its context on
 * each call and loads the file on first use. addStamp and clearHistory edit the active list and
 * rewrite the file at once through saveHistory, which trims to 30 entries first.
 * getImageStampList2 wraps the history in an ImageStampList holding only stamps still in the
 * current category list. getHistoryData gives the matching pseudo category.
 */
package jp.co.pridavia.yearcard.stamp;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.jsondata.bean.ImageStampList;
import jp.co.pridavia.yearcard.jsondata.bean.StampCategoryList;
import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;

public class ImageStampHistoryManager {
    private static ImageStampHistoryManager instance;

    private List<ImageStampList.StampData> historyList;
    private List<ImageStampList.StampData> alternateList;
    /**
     * Selects which list addStamp and clearHistory edit; saveHistory, trimHistory and
     * getImageStampList2 always use historyList.
     */
    private boolean useAlternateList;
    private boolean loaded;
    /**
     * Replaced on every getInstance call; it resolves the history file path and the category list.
     */
    private Context context;
    private StampHistoryData historyData;

    private ImageStampHistoryManager() {
        loaded = false;
        historyList = new ArrayList<ImageStampList.StampData>();
        alternateList = new ArrayList<ImageStampList.StampData>();
        useAlternateList = false;
    }

    // Keeps at most 30 entries, dropping the oldest ones
    private void trimHistory() {
        if (historyList.size() > 30) {
            // Removes from the tail backwards, so indexes 30 and above go and index 0, the newest,
            // stays. E.g. 32 entries lose indexes 31 and 30.
            for (int i = historyList.size() - 1; i >= 30; i--) {
                historyList.remove(i);
            }
        }
    }

    public static ImageStampHistoryManager getInstance(Context context) {
        if (instance == null) {
            instance = new ImageStampHistoryManager();
        }

        // The context is set before loading, so the history file path is built from the context of
        // the latest call.
        instance.context = context;

        if (!instance.loaded) {
            instance.initialize();
        }
        return instance;
    }

    private File getHistoryFile() {
        return new File(getHistoryFilePath());
    }

    private String getHistoryFilePath() {
        return DirectoryPaths.getStampHistoryDir(context) + File.separator + "image_stamp_history_list_2021.obj";
    }

    private List<ImageStampList.StampData> getActiveList() {
        return !useAlternateList ? historyList : alternateList;
    }

    private void initialize() {
        loadHistory();
        loaded = true;
        historyData = new StampHistoryData("履歴", "");
    }

    public void addStamp(ImageStampList.StampData stampData) {
        // Removing an equal entry first moves a reused stamp to the front instead of adding it
        // twice. E.g. [A, B, C] plus B gives [B, A, C].
        if (getActiveList().contains(stampData)) {
            getActiveList().remove(stampData);
        }

        getActiveList().add(0, stampData);

        saveHistory();
    }

    public void clearHistory() {
        getActiveList().clear();
        saveHistory();
    }


    public StampHistoryData getHistoryData() {
        return historyData;
    }

    public ImageStampList getImageStampList2() {
        return new HistoryImageStampList(historyList, context);
    }

    class HistoryImageStampList extends ImageStampList {
        public HistoryImageStampList(List<StampData> stampList, Context context) {
            // filter by active stampList
            List<StampCategoryList.Data> validCategoryList =
                    ParameterLoader.getStampCategoryList(context).parseCategory(context).getCategoryList();

            // Collects the stamp IDs of every category in the current category list. History
            // entries whose ID is absent are dropped, and the rest keep their history order.
            List<Object> validStampIds = new ArrayList<Object>();
            for (StampCategoryList.Data category : validCategoryList) {
                for (StampData stampData : category.getImageStampList().getStampList()) {
                    validStampIds.add(stampData.stampID);
                }
            }

            for (StampData history : stampList) {
                if (validStampIds.contains(history.stampID)) {
                    this.stampList.add(history);
                }
            }
        }
    }


    /**
     * Entries are appended to historyList rather than replacing it. A missing file, a stored
     * object that is not a List, or a read error leaves the list unchanged.
     */
    public void loadHistory() {
        File file = getHistoryFile();
        ObjectInputStream stream = null;
        FileInputStream fileStream = null;
        if (file.exists()) {
            try {
                fileStream = new FileInputStream(file);
                stream = new ObjectInputStream(fileStream);
                Object obj = stream.readObject();
                if (obj instanceof List) {
                    historyList.addAll((List) obj);
                }
            } catch (ClassNotFoundException exc) {
                exc.printStackTrace();
            } catch (IOException exc) {
                exc.printStackTrace();
            } finally {
                // Closing the ObjectInputStream also closes the file stream beneath it. fileStream
                // is closed directly only when the ObjectInputStream constructor failed.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException exc) {
                    }
                } else if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException exc) {
                    }
                }
            }
        }
    }

    public void saveHistory() {
        // clean and reduce down to N
        trimHistory();

        ObjectOutput out = null;
        try {
            // FileOutputStream truncates the file, so each save replaces the whole stored list;
            // errors are printed and the in-memory list is kept.
            out = new ObjectOutputStream(new FileOutputStream(getHistoryFile()));
            out.writeObject(historyList);
            out.flush();
        } catch (FileNotFoundException exc) {
            exc.printStackTrace();
        } catch (IOException exc) {
            exc.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
