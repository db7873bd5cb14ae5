/*
 * Keeps one process-wide, most-recent-first list of stamp IDs, stored as a Java-serialized file in
 * the stamp history directory. getInstance creates the single instance, replaces its Context on
 * every call and reads the file only on the first call. addToHistory and clearHistory edit the
 * list and then call saveHistory, which trims it to 30 entries and rewrites the whole file.
 */
package jp.co.pridavia.yearcard.stamp;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.files.DirectoryPaths;

public class StampHistoryStore {
	private static final int MAX_HISTORY_ITEMS = 30;

	private static StampHistoryStore instance;

	private List<String> history;
	private boolean loaded = false;
	private Context context;

	public static StampHistoryStore getInstance(Context context) {
		if (instance == null) {
			instance = new StampHistoryStore();
		}
		instance.context = context;
		if (!instance.loaded) {
			instance.ensureLoaded();
		}
		return instance;
	}

	private StampHistoryStore() {
		history = new ArrayList<>();
	}

	private File getHistoryFile() {
		String name = getHistoryFilePath();
		return new File(name);
	}

	private String getHistoryFilePath() {
		return DirectoryPaths.getStampHistoryDir(context) + File.separator + "photo_stamp_history_list_2021.obj";
	}

	private List<String> getHistory() {
		return history;
	}

	private void ensureLoaded() {
		loadHistory();
		loaded = true;
	}

	public void addToHistory(String stampId) {
		// An existing ID moves to the front instead of appearing twice; for example [a, b, c] plus
		// b gives [b, a, c], and plus d gives [d, a, b, c].
		if (getHistory().contains(stampId)) {
			getHistory().remove(stampId);
		}
		getHistory().add(0, stampId);
		saveHistory();
	}

	public void clearHistory() {
		getHistory().clear();
		saveHistory();
	}

	public List<String> getHistoryCopy() {
		// Callers get a separate list, so changes they make to it do not reach the stored history.
		List<String> wrk = new ArrayList<>();
		wrk.addAll(history);
		return wrk;
	}

	public boolean isHistoryEmpty() {
		return getHistory().isEmpty();
	}

	public void loadHistory() {
		File file = getHistoryFile();
		if (file.exists()) {
			ObjectInputStream in = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				in = new ObjectInputStream(fis);
				Object obj = in.readObject();
				if (obj instanceof List) {
					// Entries are appended to the in-memory list; a stored object that is not a
					// List leaves the history unchanged, and read or class errors are only
					// printed.
					history.addAll((List<String>) obj);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// Closing the ObjectInputStream also closes the FileInputStream beneath it;
					// fis is closed directly only when the ObjectInputStream constructor failed.
					if (in != null) {
						in.close();
					} else if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	private void trimHistory() {
		if (history.size() > MAX_HISTORY_ITEMS) {
			// Removal runs from the tail backwards so the remaining indices stay valid; 32 entries
			// lose indices 31 and 30, leaving the newest 30.
			for (int ln = history.size() - 1; ln >= MAX_HISTORY_ITEMS; ln--) {
				history.remove(ln);
			}
		}
	}

	public void saveHistory() {
		ObjectOutput out = null;

		trimHistory();

		try {
			out = new ObjectOutputStream(new FileOutputStream(getHistoryFile()));
			out.writeObject(history);
			out.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
