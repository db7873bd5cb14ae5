/*
 * Opens the app's SQLite database through OrmLite and brings its schema up to DATABASE_VERSION. A
 * new database gets every entity table from onCreate at the current layout, while an existing one
 * is walked one version step at a time in onUpgrade, adding tables and columns with raw ALTER
 * TABLE statements. Steps 2, 4 and 6 also rewrite stored stamp and photo-edit rows, so they need
 * the columns added earlier in the same step. Most errors inside a step are printed and skipped so
 * that later columns and later steps still run. Callers get the shared instance from getInstance
 * and hand it back with release.
 */
package jp.co.pridavia.yearcard.db.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.pridavia.yearcard.db.entity.DBBackground;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBImageStamp;
import jp.co.pridavia.yearcard.db.entity.DBLabel;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.entity.DBPhoto;
import jp.co.pridavia.yearcard.db.entity.DBPhotoContent;
import jp.co.pridavia.yearcard.db.entity.DBPhotoEditInfo;
import jp.co.pridavia.yearcard.db.entity.DBSelectedPhoto;
import jp.co.pridavia.yearcard.db.entity.DBStamp;
import jp.co.pridavia.yearcard.db.entity.DBUsedPhoto;
import jp.co.pridavia.yearcard.db.model.PhotoContentsFacade;
import jp.co.pridavia.yearcard.db.model.StampFacade;
import jp.co.pridavia.yearcard.util.TextFormatUtil;

/** OrmLiteを使用して、DBの作成・バージョンアップによるテーブル作成をセットアップするクラス。 */
public class YCDatabaseHelper extends OrmLiteSqliteOpenHelper {
	/** databaseの名前 */
	private static final String DATABASE_NAME = "yearcard";

	/**
	 * databaseのバージョン。<br>
	 * 旧バージョンからの更新時は、<code>onUpgrade()</code>で旧バージョンの次から順にバージョンごとのテーブル構造の更新を行う。
	 */
	private static final int DATABASE_VERSION = 8;
	/**
	 * Kept so upgrade steps can build StampFacade and PhotoContentsFacade objects that read and
	 * rewrite rows while the schema is being changed.
	 */
	private final Context context;

	/** DB helperクラスを取得。 */
	@SuppressWarnings("unchecked")
	public static YCDatabaseHelper getInstance(Context context) {
		// OpenHelperManager hands out one shared helper and counts its users, so each call here
		// should be matched by a later release().
		return OpenHelperManager.getHelper(context, YCDatabaseHelper.class);
	}

	/**
	 * Lowers the manager's use count; the helper is closed once that count reaches zero.
	 */
	public static void release() {
		OpenHelperManager.releaseHelper();
	}

	public YCDatabaseHelper(Context context) {
		// Android compares the stored version with DATABASE_VERSION and calls onCreate for a new
		// file or onUpgrade when the stored version is lower.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Runs only when no database exists yet, so every table is built at the latest layout and
		// no upgrade step follows; a failure is rethrown unchecked, which aborts opening the
		// database.
		try {
			TableUtils.createTable(connectionSource, DBCard.class);
			TableUtils.createTable(connectionSource, DBLabel.class);
			TableUtils.createTable(connectionSource, DBPhoto.class);
			TableUtils.createTable(connectionSource, DBPhotoContent.class);
			TableUtils.createTable(connectionSource, DBPhotoEditInfo.class);
			TableUtils.createTable(connectionSource, DBSelectedPhoto.class);
			TableUtils.createTable(connectionSource, DBStamp.class);
			TableUtils.createTable(connectionSource, DBOrderStatusInfo.class);
			TableUtils.createTable(connectionSource, DBUsedPhoto.class);
			TableUtils.createTable(connectionSource, DBImageStamp.class);
			TableUtils.createTable(connectionSource, DBBackground.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Each version after oldVersion is applied in order, e.g. 5 to 8 runs cases 6, 7 and 8;
		// versions with no case (such as 3) do nothing. SQLExceptions not caught inside a case
		// reach the catch at the end of the loop body, so the loop moves on to the next version.
		for (int i = oldVersion + 1; i <= newVersion; ++i) {
			try {
				switch (i) {
				case 2:
					// The four stamp ALTERs share no inner try, so if one fails the rest of step
					// 2, including the card columns and the stamp rewrite, is skipped.
					TableUtils.createTable(connectionSource, DBOrderStatusInfo.class);
					String tableName;
					Dao<DBStamp, String> dao = (Dao<DBStamp, String>) getDao(DBStamp.class);
					tableName = DatabaseTableConfig.extractTableName(null, DBStamp.class);
					dao.executeRaw(String.format(
							"ALTER TABLE `%1$s` ADD COLUMN `name` VARBINARY;",
							tableName));
					dao.executeRaw(String.format(
							"ALTER TABLE `%1$s` ADD COLUMN `type` INTEGER;",
							tableName));
					dao.executeRaw(String.format(
							"ALTER TABLE `%1$s` ADD COLUMN `scale1` DOUBLE;",
							tableName));
					dao.executeRaw(String.format(
							"ALTER TABLE `%1$s` ADD COLUMN `enhanced` BOOLEAN;",
							tableName));

					Dao<DBCard, String> dao2 = (Dao<DBCard, String>) getDao(DBCard.class);
					tableName = DatabaseTableConfig.extractTableName(null, DBCard.class);
					// Each card column has its own try, so one failing ALTER does not block the
					// others.
					try {
						dao2.executeRaw(String.format(
								"ALTER TABLE `%1$s` ADD COLUMN `creationDate` DATE;",
								tableName));
					} catch (SQLException e) {
						e.printStackTrace();
					}
					try {
						dao2.executeRaw(String.format(
								"ALTER TABLE `%1$s` ADD COLUMN `startDate` DATE;",
								tableName));
					} catch (SQLException e) {
						e.printStackTrace();
					}
					try {
						dao2.executeRaw(String.format(
								"ALTER TABLE `%1$s` ADD COLUMN `enhanced` BOOLEAN;",
								tableName));
					} catch (SQLException e) {
						e.printStackTrace();
					}
					// Rewrites every stored stamp with lastTypeIsDefault false, so each gets type
					// 1, scale 1 and a rebuilt name; this relies on the stamp columns added above.
					List<DBStamp> stamps = new StampFacade(context).findStamps();
					if (stamps != null) {
						PhotoContentsFacade f = new PhotoContentsFacade<>(context, new DBStamp[0]);
						for (DBStamp stamp : stamps) {
							fillStampName(stamp, false);
							f.saveContents(stamp);
						}
					}
					break;
				case 4:
					tableName = DatabaseTableConfig.extractTableName(null, DBOrderStatusInfo.class);
					Dao<DBOrderStatusInfo, String> orderDao;
					// If the order-status DAO cannot be obtained, continue abandons the rest of
					// step 4 and goes on to version 5.
					try {
						orderDao = (Dao<DBOrderStatusInfo, String>) getDao(DBOrderStatusInfo.class);
					} catch (SQLException e) {
						e.printStackTrace();
						continue;
					}
					try {
						orderDao.executeRaw(String.format(
								"ALTER TABLE `%1$s` ADD COLUMN `thumbnailIdentifier` VARBINARY;",
								tableName));
					} catch (SQLException e) {
						e.printStackTrace();
					}
					// The same three card columns as in step 2; on a database that already ran
					// step 2 each ALTER fails on the existing column and is only printed.
					dao2 = (Dao<DBCard, String>) getDao(DBCard.class);
					tableName = DatabaseTableConfig.extractTableName(null, DBCard.class);
					try {
						dao2.executeRaw(String.format("ALTER TABLE `%1$s` ADD COLUMN `creationDate` DATE;",
								tableName));
					} catch (SQLException e) {
						e.printStackTrace();
					}
					try {
						dao2.executeRaw(String.format("ALTER TABLE `%1$s` ADD COLUMN `startDate` DATE;",
								tableName));
					} catch (SQLException e) {
						e.printStackTrace();
					}
					try {
						dao2.executeRaw(String.format("ALTER TABLE `%1$s` ADD COLUMN `enhanced` BOOLEAN;",
								tableName));
					} catch (SQLException e) {
						e.printStackTrace();
					}
					stamps = new StampFacade(context).findStamps();
					if (stamps != null) {
						PhotoContentsFacade f = new PhotoContentsFacade<>(context, new DBStamp[0]);
						for (DBStamp stamp : stamps) {
							// With lastTypeIsDefault true, only stamps whose scale and type are
							// both still 0 are rewritten, so stamps that already have a type keep
							// their names.
							fillStampName(stamp, true);
							f.saveContents(stamp);
						}
					}
					break;
				case 5:
					dao2 = (Dao<DBCard, String>) getDao(DBCard.class);
					tableName = DatabaseTableConfig.extractTableName(null, DBCard.class);
					try {
						dao2.executeRaw(String.format("ALTER TABLE `%1$s` ADD COLUMN `orderImageURL` VARBINARY;",
								tableName));
					} catch (SQLException e) {
						e.printStackTrace();
					}
					try {
						dao2.executeRaw(String.format("ALTER TABLE `%1$s` ADD COLUMN `orderImageMD5` VARBINARY;",
								tableName));
					} catch (SQLException e) {
						e.printStackTrace();
					}
					try {
						dao2.executeRaw(String.format("ALTER TABLE `%1$s` ADD COLUMN `orderProductType` INTEGER;",
								tableName));
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				case 6:
					try {
						// IfNotExists keeps this step from failing when the table is already
						// present.
						TableUtils.createTableIfNotExists(connectionSource, DBUsedPhoto.class);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					// DBCard-productType 追加
					try {
						Dao<DBCard, String> dDBCard = (Dao<DBCard, String>) getDao(DBCard.class);
						Map<String, String> colum = new HashMap<String, String>();
						colum.put("productType", "INTEGER");
						addColumns(dDBCard, colum);
					} catch (SQLException e) {
						e.printStackTrace();
						// A DAO failure here uses continue, skipping the remaining tables of step
						// 6 and markEnhancedPhotoEdits; failures of single columns are caught
						// inside addColumns and do not reach this catch.
						continue;
					}

					// DBStamp-rgb,shadow,fontNameを追加
					try {
						Dao<DBStamp, String> dDBStamp = (Dao<DBStamp, String>) getDao(DBStamp.class);
						Map<String, String> colum = new HashMap<String, String>();
						colum.put("r", "INTEGER");
						colum.put("g", "INTEGER");
						colum.put("b", "INTEGER");
						colum.put("shadow", "DOUBLE");
						colum.put("fontName", "VARBINARY");
						addColumns(dDBStamp, colum);
					} catch (SQLException e) {
						e.printStackTrace();
						continue;
					}

					// DBLabel-rgb,orientationなどを追加
					try {
						Dao<DBLabel, String> dDBLabel = (Dao<DBLabel, String>) getDao(DBLabel.class);
						Map<String, String> colum = new HashMap<String, String>();
						colum.put("r", "INTEGER");
						colum.put("g", "INTEGER");
						colum.put("b", "INTEGER");
						colum.put("orientation", "INTEGER");
						colum.put("alignment", "INTEGER");
						colum.put("height", "FLOAT");
						colum.put("width", "FLOAT");
						colum.put("x", "FLOAT");
						colum.put("y", "FLOAT");
						colum.put("fontSize", "FLOAT");
						colum.put("fontName", "VARBINARY");
						colum.put("shadow", "DOUBLE");
						addColumns(dDBLabel, colum);
					} catch (SQLException e) {
						e.printStackTrace();
						continue;
					}

					// DBOrderStatusInfo-hiddenBanner以降の5つを追加
					try {
						Dao<DBOrderStatusInfo, String> dDBOrderStatusInfo = (Dao<DBOrderStatusInfo, String>) getDao(DBOrderStatusInfo.class);
						Map<String, String> colum = new HashMap<String, String>();
						colum.put("hiddenBanner", "INTEGER");
						colum.put("cardType", "INTEGER");
						colum.put("orderType", "INTEGER");
						colum.put("nonPreview", "INTEGER");
						colum.put("year", "VARBINARY");
						addColumns(dDBOrderStatusInfo, colum);
					} catch (SQLException e) {
						e.printStackTrace();
						continue;
					}
					// DBPhotoEditInfo-enhancedを追加
					try {
						Dao<DBPhotoEditInfo, String> dDBPhotoEditInfo = (Dao<DBPhotoEditInfo, String>) getDao(DBPhotoEditInfo.class);
						Map<String, String> colum = new HashMap<String, String>();
						colum.put("enhanced", "BOOLEAN");
						addColumns(dDBPhotoEditInfo, colum);
					} catch (SQLException e) {
						e.printStackTrace();
						continue;
					}
					try {
						// Must follow the DBPhotoEditInfo block above, because it writes the
						// enhanced column that block adds.
						markEnhancedPhotoEdits();
					} catch (SQLException e2) {
						e2.printStackTrace();
					}
					break;
				case 7:
					// One try covers both tables and both column sets, so a failure skips the rest
					// of step 7 but still falls through into case 8.
					try {
						// テーブル追加
						TableUtils.createTableIfNotExists(connectionSource, DBImageStamp.class);
						TableUtils.createTableIfNotExists(connectionSource, DBBackground.class);
						// カラム追加
						Dao<DBCard, String> dDBCard = (Dao<DBCard, String>) getDao(DBCard.class);
						Map<String, String> colum = new HashMap<String, String>();
						colum.put("background_id", "INTEGER");
						colum.put("dl_info", "VARBINARY");
						colum.put("layout_version", "INTEGER");
						addColumns(dDBCard, colum);
						// カラム追加
						Dao<DBOrderStatusInfo, String> dDBOrderStatusInfo = (Dao<DBOrderStatusInfo, String>) getDao(DBOrderStatusInfo.class);
						colum = new HashMap<String, String>();
						colum.put("deliveryDate", "DATE");
						addColumns(dDBOrderStatusInfo, colum);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					// 続けて case 8 の処理も行う
				case 8:
					// Reached both from case 7 and for version 8 itself, so going from 6 to 8 runs
					// this body twice; the second time the first ALTER fails on the existing
					// column and the exception is printed.
					try {
						// DBCard-templateStringIDを追加
						tableName = DatabaseTableConfig.extractTableName(null, DBCard.class);
						Dao<DBCard, String> dDBCard = (Dao<DBCard, String>) getDao(DBCard.class);
						dDBCard.executeRaw(String.format(
								"ALTER TABLE `%1$s` ADD COLUMN `templateStringID` VARCHAR;", tableName));

						// DBOrderStatusInfo-templateStringIDを追加
						tableName = DatabaseTableConfig.extractTableName(null, DBOrderStatusInfo.class);
						Dao<DBOrderStatusInfo, String> dDBOrderStatusInfo = (Dao<DBOrderStatusInfo, String>) getDao(DBOrderStatusInfo.class);
						dDBOrderStatusInfo.executeRaw(String.format(
								"ALTER TABLE `%1$s` ADD COLUMN `templateStringID` VARCHAR;", tableName));
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the card-level enhanced flag down to the edit info of each of that card's photos,
	 * saving each changed edit info through the facade. Photos with a null or empty
	 * assetIdentifier, and photos with no edit info, are left alone.
	 */
	private void markEnhancedPhotoEdits() throws SQLException {
		List<DBCard> cards = getDao(DBCard.class).queryForAll();
		if (cards.isEmpty()) {
			return;
		}
		PhotoContentsFacade f = new PhotoContentsFacade<>(context, new DBPhotoEditInfo[0]);
		for (DBCard card : cards) {
			if (card.enhanced && !card.photos.isEmpty()) {
				for (DBPhoto p : card.photos) {
					if (p.assetIdentifier == null || p.assetIdentifier.length() == 0) {
						continue;
					}
					DBPhotoEditInfo setting = p.getPhotoEditInfo();
					if (setting != null) {
						setting.enhanced = true;
						f.saveContents(setting);
					}
				}
			}
		}
	}

	/**
	 * stampのname、type、scaleを初期値より更新する。
	 * @param stamp 更新するスタンプ
	 * @param lastTypeIsDefault true のときは scale と type が共に 0 の場合のみ更新、false なら常に更新
	 */
	static void fillStampName(DBStamp stamp, boolean lastTypeIsDefault) {
		// Here any nonzero scale or type marks the stamp as already set up, so it is returned
		// unchanged.
		if (lastTypeIsDefault) {
			if (stamp.scale != 0d || stamp.type != 0) {
				return;
			}
		}
		String name = stamp.getFamilyNameWithDecrypt();
		// Holds the eight first names by slot, 0 to 7, decrypted in the same way as the family
		// name.
		String[] first = new String[8];
		for (int i = 0; i < first.length; ++i) {
			first[i] = stamp.getFirstNameWithDecrypt(i);
		}
		stamp.type = 1;
		stamp.scale = 1d;
		int max = -1;
		// Scans from slot 7 downward, so max is the highest slot with a non-empty first name, or
		// -1 when all eight are empty.
		for (int i = 7; i >= 0; --i) {
			if (!(first[i] == null || first[i].length() == 0)) {
				max = i;
				break;
			}
		}
		name = TextFormatUtil.fitToWidth(name, 3);
		// With no first names, the stored name is the fitted family name alone.
		if (max == -1) {
			stamp.setNameWithEncrypt(name);
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(name).append('\u3000');
			// Lays out the first names two per line after the family name and an ideographic
			// space, joined by a middle dot when both are non-empty and by a padded full-width
			// space otherwise. The loop stops after the pair holding max: for max 2, i=0 writes
			// slots 0 and 1 and a newline, then i=2 has last true (2 <= 3) and writes slots 2 and
			// 3, giving two lines.
			for (int i = 0; i < 8; i += 2) {
				boolean last = max <= i + 1;
				String f1 = first[i];
				String f2 = first[i + 1];
				String f1t = TextFormatUtil.fitToWidth(f1, 2);
				String f2t = TextFormatUtil.fitToWidth(f2, 2);
				sb.append(f1t);
				if (f1 == null || f1.length() == 0 || f2 == null || f2.length() == 0) {
					sb.append(" \u3000 ");
				} else {
					sb.append(" \u30fb ");
				}
				sb.append(f2t);
				if (last) {
					break;
				} else {
					sb.append('\n');
				}
			}
			stamp.setNameWithEncrypt(sb.toString());
		}
	}

	static void addColumns(Dao<?, ?> dao, Map<String, String> columns) {
		// The table name comes from the DAO's entity class, the same name OrmLite used when it
		// created the table.
		String tableName = DatabaseTableConfig.extractTableName(null, dao.getDataClass());
		for (String key : columns.keySet()) {
			String type = columns.get(key);
			// Each column gets its own try, so a failing ALTER (for example, a column that already
			// exists) is printed and the remaining columns are still added; the order comes from
			// the map's key set and is not fixed.
			try {
				dao.executeRaw(String.format(
						"ALTER TABLE `%1$s` ADD COLUMN `%2$s` %3$s;",
						tableName, key, type));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
