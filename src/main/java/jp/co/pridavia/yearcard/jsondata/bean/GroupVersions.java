/*
 * Keeps on-device template groups in step with a remote version file, a JSON object that maps keys
 * such as "Template_<id>" to integer versions. refreshGroupsIfNeed fetches that file from S3 and
 * parses it with fromJson. decideRefreshGroupIdList compares it with the saved local file and with
 * versions kept in preferences. Each stale or missing group is handed to downloadGroup on
 * TaskExecutor. A CountDownLatch sized to the group count lets the caller wait for every task
 * before it overwrites the local version file. setFirstGroupVerion is separate and runs once: it
 * seeds preferences and group folders from the bundled asset and zip.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Process;

import androidx.preference.PreferenceManager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import io.fogl.nenga.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.amazonaws.S3Util;
import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.files.JsonUtils;
import jp.co.pridavia.yearcard.image2.TaskExecutor;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.storage.StreamUtil;
import jp.co.pridavia.yearcard.util.zip.ZipUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupVersions {
	private static final String GROUP_ZIP_FILE_NAME = "group.zip";

	static final String TEMPLATE_GROUP_NAME_FORMAT = "TemplateGroup_%s";
	static final String TEMPLATE_GROUP_PARAM_FORMAT = "templateGroupParam_%s.json";
	public static final String JSON_FILE_NAME = "GroupVersions.json";
	static final String KEY_PREFIX = "Template_";
	/**
	 * Keys are the raw JSON keys, prefix included; fromJson leaves this null if any value cannot
	 * be read as an int.
	 */
	public Map<String, Integer> versionMap;

	/**
	 * Drops the first nine characters, the length of KEY_PREFIX, without checking that they match
	 * it. For example, "Template_12" gives "12", and any key of nine characters or fewer gives "".
	 */
	public static String convertToID(String key) {
		final int beginIndex = KEY_PREFIX.length();
		if (key.length() <= beginIndex) {
			return "";
		}
		return key.substring(beginIndex);
	}

	public static String convertToVersionName(String id) {
		return KEY_PREFIX + id;
	}

	/**
	 * A group is refreshed when its remote version is above the larger of the preference version
	 * and the local file version. It is also refreshed when it is current but its
	 * TemplateGroup_<id> folder is missing. For example, remote 5, prefs 3 and file 4 compare 5
	 * against 4 and refresh. The versionMap of sNewerGroupVersions must be non-null, while
	 * localVersionMap may be null.
	 */
	static List<String> decideRefreshGroupIdList(Context context, GroupVersions sNewerGroupVersions, Map<String, Integer> localVersionMap) {
		final String groupsDir = DirectoryPaths.getGroupsDir(context);
		Map<String, Integer> remoteVersionMap = sNewerGroupVersions.versionMap;
		Set<Map.Entry<String, Integer>> entries = remoteVersionMap.entrySet();
		List<String> refreshGroupList = new ArrayList<>();
		for (Map.Entry<String, Integer> entry : entries) {
			String key = entry.getKey();
			String groupId = convertToID(key);
			int remoteVersion = entry.getValue();

			Integer localFileBindingVersion = null;
			if (localVersionMap != null) {
				localFileBindingVersion = localVersionMap.get(key);
			}
			int sharedPrefVersion = AppPrefs.getLoadedGroupVersion(context, groupId);
			int localVersion = sharedPrefVersion;
			if (localFileBindingVersion != null) {
				localVersion = Math.max(sharedPrefVersion, localFileBindingVersion);
			}

			if (remoteVersion > localVersion) {
				refreshGroupList.add(groupId);
			} else {
				File groupData = new File(groupsDir + File.separator + convertGroupDirName(groupId));
				if (!groupData.exists()) {
					refreshGroupList.add(groupId);
				}
			}
		}
		return refreshGroupList;
	}

	/**
	 * onDownloadStart fires once before any group task is queued; onDownloadProgressUpdate is
	 * called from worker threads with a 0–100 percentage.
	 */
	public interface RefreshGroupsListener {
		void onDownloadStart();
		void onDownloadProgressUpdate(int downloadCount);
	}

	/**
	 * Builds the S3 client and both bucket paths from S3Util, then delegates to the full overload.
	 */
	public static boolean refreshGroupsIfNeed(Context context, RefreshGroupsListener refreshGroupsListener, Cancellable task) {
		return refreshGroupsIfNeed(
				context,
				S3Util.createS3Client(context),
				S3Util.getBucketPath(S3Util.BucketType.JSON_PARAMETERS),
				S3Util.getBucketPath(S3Util.BucketType.JSON_GROUPS),
				refreshGroupsListener,
				task
		);
	}

	/**
	 * Returns null when offline, when cancelled, when the body cannot be read, or when it does not
	 * parse. Exceptions thrown by getObject are not caught here and reach the caller.
	 */
	static JSONObject downloadVersionJson(Context context, AmazonS3 s3, String verionJsonPath, Cancellable task) {
		JSONObject sNewerGroupVersionsJson = null;
		Resources r = context.getResources();
		if (ConnectivityManagerUtil.isConnected(context)) {
			// The object key is the s3_path_templates string resource formatted with the version
			// file name.
			String versionFullPath = r.getString(R.string.s3_path_templates, GroupVersions.JSON_FILE_NAME);
			S3Object s3Object = s3.getObject(new GetObjectRequest(verionJsonPath, versionFullPath));
			// The request has already completed, so its content stream is closed to release the
			// connection before giving up.
			if (task != null && task.isCancelled()) {
				try {
					s3Object.getObjectContent().close();
				} catch (IOException e) {
				}
				return null;
			}
			// The whole body is read into memory and the S3 stream is closed before JSON parsing
			// starts.
			byte[] versionJsonBytes = null;
			S3ObjectInputStream is = null;
			try {
				is = s3Object.getObjectContent();
				versionJsonBytes = StreamUtil.readAllBytes(is);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			if (versionJsonBytes == null) {
				return null;
			}
			try (
					ByteArrayInputStream byteArrayInputStream =
							new ByteArrayInputStream(versionJsonBytes);
			) {
				sNewerGroupVersionsJson = JsonUtils.readJsonStream(byteArrayInputStream);
			} catch (IOException e) {
			}
			if (sNewerGroupVersionsJson == null) {
				return null;
			}
		}
		return sNewerGroupVersionsJson;
	}

	/**
	 * Returns false if the version file could not be obtained or the task was cancelled. Otherwise
	 * it returns true, either because nothing needed refreshing or after waiting for every queued
	 * download. A true result does not mean every group succeeded, because downloadGroup swallows
	 * per-group failures.
	 */
	public static boolean refreshGroupsIfNeed(
			Context context,
			AmazonS3 s3,
			String verionJsonPath,
			String groupsBucketPath,
			RefreshGroupsListener refreshGroupsListener,
			Cancellable task) {

		Resources r = context.getResources();

		JSONObject sNewerGroupVersionsJson = downloadVersionJson(context, s3, verionJsonPath, task);
		if (sNewerGroupVersionsJson == null) {
			return false;
		}
		// Captured once and shared by every task; when false, each task only counts down the latch
		// and reports progress.
		boolean online = ConnectivityManagerUtil.isConnected(context);

		if (task != null && task.isCancelled()) {
			return false;
		}
		GroupVersions sNewerGroupVersions = GroupVersions.fromJson(sNewerGroupVersionsJson);

		final String groupsDir = DirectoryPaths.getGroupsDir(context);
		final String localVersionJsonPath = groupsDir + File.separator + GroupVersions.JSON_FILE_NAME;

		// Without a saved local file the map is empty, so only preference versions and folder
		// presence decide what to refresh.
		JSONObject sLocalGroupVersionsJson = JsonUtils.loadJsonFile(localVersionJsonPath);

		Map<String, Integer> sLocalGroupVersionMap;
		if (sLocalGroupVersionsJson != null) {
			GroupVersions localGroupVersions = GroupVersions.fromJson(sLocalGroupVersionsJson);
			sLocalGroupVersionMap = localGroupVersions.versionMap;
		} else {
			sLocalGroupVersionMap = Collections.emptyMap();
		}

		List<String> refreshGroupIdList =
				GroupVersions.decideRefreshGroupIdList(context, sNewerGroupVersions, sLocalGroupVersionMap);
		if (refreshGroupIdList.size() == 0) {
			return true;
		}

		File groupsDirFile = new File(groupsDir);
		if (!groupsDirFile.exists()){
			groupsDirFile.mkdirs();
		}

		if (refreshGroupsListener != null) {
			refreshGroupsListener.onDownloadStart();
		}

		final int groupCount = refreshGroupIdList.size();
		// The latch is sized to the number of queued groups, and each downloadGroup call counts it
		// down exactly once in its outer finally.
		CountDownLatch latch = new CountDownLatch(groupCount);
		for (int i = 0; i < groupCount; i++) {
			String groupId = refreshGroupIdList.get(i);
			// The round trip through convertToID gives back the original key only when that key
			// starts with KEY_PREFIX. Otherwise version is null, and downloadGroup stores no
			// version for the group.
			Integer version = sNewerGroupVersions.versionMap.get(convertToVersionName(groupId));
			TaskExecutor.getInstance().execute(
					() -> downloadGroup(
							online,
							groupId,
							groupsBucketPath,
							s3,
							latch,
							task,
							groupsDir,
							context,
							version,
							refreshGroupsListener,
							groupCount
					)
			);
			// An early return leaves tasks that are already queued still running and skips the
			// wait, the version-file write and the loaded flag.
			if (task != null && task.isCancelled()) {
				return false;
			}
		}
		try {
			// An interrupt is swallowed and execution falls through to writing the version file.
			latch.await();
		} catch (InterruptedException e) {
		}
		// The remote JSON is saved verbatim as the new local version file, encoded with the
		// platform default charset by getBytes().
		try (
				ByteArrayInputStream byteArrayInputStream =
						new ByteArrayInputStream(sNewerGroupVersionsJson.toString().getBytes());
		) {
			StreamUtil.copyStreamToPath(byteArrayInputStream, localVersionJsonPath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only after the latch wait, including when some groups failed.
		AppPrefs.setOnceTemplateLoaded(context, true);

		return true;
	}

	/**
	 * グループのパラメータjsonをダウンロードし、終了時に必ずlatchを減らして進捗を通知する
	 */
	static void downloadGroup(
			boolean online,
			String groupId,
			String groupsBucketPath,
			AmazonS3 s3,
			CountDownLatch latch,
			Cancellable task,
			String groupsDir,
			Context context,
			Integer version,
			RefreshGroupsListener refreshGroupsListener,
			int groupCount) {
		// Sets the priority of the pool thread running this task, and that setting stays on the
		// thread for later tasks.
		Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
		try {
			if (online) {
				String groupParamPath = GroupVersions.getParamPath(groupId);
				S3Object s3Object;
				try {
					// An S3 client failure ends this group silently; the outer finally still
					// counts down and reports progress.
					s3Object = s3.getObject(new GetObjectRequest(groupsBucketPath, groupParamPath));
				} catch (AmazonClientException e) {
					return;
				}
				if (task != null && task.isCancelled()) {
					try {
						s3Object.getObjectContent().close();
					} catch (IOException e) {
					}
					return;
				}
				// The local layout mirrors the S3 key:
				// groupsDir/TemplateGroup_<id>/templateGroupParam_<id>.json.
				String paramPath = groupsDir + File.separator + groupParamPath;
				File groupDirFile = new File(paramPath).getParentFile();
				groupDirFile.mkdirs();
				boolean copied = false;
				try (
						S3ObjectInputStream is = s3Object.getObjectContent();
				) {
					StreamUtil.copyStreamToPath(is, paramPath);
					copied = true;
					// Only after the new file is fully written are other files in the group folder
					// removed and the cached template data for the group cleared.
					FileUtil.clearDirectoryExcept(groupDirFile, new File(paramPath));
					ParameterLoader.getGroupParam(context, groupId).clearTemplateData(context);
				} catch (IOException e) {
					// The version file still records the new version, so the group's folder goes:
					// a missing folder makes the next refresh download the group again.
					FileUtil.deleteRecursively(groupDirFile);
				} finally {
					// Runs in finally, but the group is recorded at this version only when the
					// copy succeeded.
					if (copied && version != null) {
						AppPrefs.saveLoadedGroupVersion(context, groupId, version);
					}
				}
			}
		} finally {
			latch.countDown();
			if (refreshGroupsListener != null) {
				refreshGroupsListener.onDownloadProgressUpdate(
						(int) ((float) (groupCount - latch.getCount()) / groupCount * 100.0F));
			}
		}
	}

	/**
	 * Every top-level key is taken as a version entry. A value that getInt cannot read aborts the
	 * loop, and the result is then returned with a null versionMap.
	 */
	public static GroupVersions fromJson(JSONObject json) {
		GroupVersions version = new GroupVersions();
		//Iteratorを得る
		try {
			Iterator iterator = json.keys();
			//バージョン格納用のMapの初期化
			Map<String, Integer> versionMap = new HashMap<>();
			//Iteratorで値を取り出す
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				versionMap.put(key, json.getInt(key));
			}
			version.versionMap = versionMap;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * "TemplateGroup_"を付加
	 */
	public static String convertGroupDirName(String id) {
		return String.format(TEMPLATE_GROUP_NAME_FORMAT, id);
	}

	/**
	 * テンプレートパラメータのjsonファイル名
	 */
	public static String convertGroupParamName(String id) {
		return String.format(TEMPLATE_GROUP_PARAM_FORMAT, id);
	}

	/**
	 * For example, id "7" gives "TemplateGroup_7/templateGroupParam_7.json". downloadGroup uses
	 * the same string as the S3 object key.
	 */
	public static String getParamPath(String tempGroupName) {
		return convertGroupDirName(tempGroupName)
				+ File.separator + convertGroupParamName(tempGroupName);
	}

	/**
	 * 初回のみ、assetのバージョンファイルのバージョンを保存し、assetのグループzipを展開する
	 */
	public static void setFirstGroupVerion(final Context context) {
		// A preference flag limits this to the first run; once it is set, later calls return
		// immediately.
		if (AppPrefs.isFirstGroupJsonMoved(context)){
			return;
		}
		// バージョンファイルをassetから読み込み
		JSONObject firstGroupVersionJson = JsonUtils.readAssetJson(
				context, GroupVersions.JSON_FILE_NAME);

		GroupVersions firstGroupVersions = GroupVersions.fromJson(firstGroupVersionJson);

		final Map<String, Integer> versionMap = firstGroupVersions.versionMap;

		Set<String> keys = versionMap.keySet();

		final String groupsDir = DirectoryPaths.getGroupsDir(context);
		{
			// assetのテンプレートをコピー
			File groupsDirFile = new File(groupsDir);
			if (!groupsDirFile.exists()) {
				// 無い場合ディレクトリ作成
				groupsDirFile.mkdirs();
			}
			SharedPreferences pref =
					PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = pref.edit();
			// Every asset entry gets its group folder, and its version is written through a single
			// editor that is applied once after the loop.
			for (String verionKey : keys) {
				String groupId = convertToID(verionKey);
				String groupParamPath = GroupVersions.getParamPath(groupId);
				String paramPath = groupsDir + File.separator + groupParamPath;
				File paramFile = new File(paramPath);
				File groupDirFile = paramFile.getParentFile();
				groupDirFile.mkdirs();
				AppPrefs.putLoadedGroupVersion(edit, groupId, versionMap.get(verionKey));
			}
			edit.apply();
			// The flag is set before the zip is extracted.
			AppPrefs.setFirstGroupJsonMoved(context);
			// The callback maps each extracted file name to its destination path inside the
			// matching group folder.
			ZipUtil.copyAndUnzip(context, GROUP_ZIP_FILE_NAME, groupsDir,
					file -> {
						// "templateGroupParam_" has 19 characters. For example,
						// "templateGroupParam_12.json" (26 characters) gives an end of 21 and id
						// "12", so the file goes to
						// groupsDir/TemplateGroup_12/templateGroupParam_12.json. Only the length
						// is checked, not the prefix: names under 24 characters return null.
						final int zipPathRoot = "templateGroupParam_".length();
						String groupEntryPath = file.getName();
						final int zipPathEnd = groupEntryPath.length() - ".json".length();
						if (zipPathEnd < zipPathRoot) {
							return null;
						}
						String groupId = groupEntryPath.substring(zipPathRoot, zipPathEnd);
						String group = GroupVersions.convertGroupDirName(groupId);
						String zipPath = groupsDir + File.separator + group + File.separator + groupEntryPath;
						return zipPath;
					}
			);
		}
	}
}
