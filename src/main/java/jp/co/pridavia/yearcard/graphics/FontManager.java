/*
 * Extracts a bundled font archive into app storage once, loads Typefaces from there on demand, and
 * picks a default face. initFonts does the extraction, guarded by a preference flag, then calls
 * selectBestFont, which fills the static bestTypeface. getBestTypeface returns null until
 * initFonts has run. getTypeface and selectBestFont both go through loadTypeface, which reads
 * files from the extracted directory and caches them by file name. The name map, the cache and the
 * chosen face are static state shared by all callers.
 */
package jp.co.pridavia.yearcard.graphics;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.co.pridavia.yearcard.util.zip.ZipUtil;

public final class FontManager  {
    /**
     * Maps font names to file names inside the extracted font directory. getTypeface looks names
     * up here, and selectBestFont walks every entry.
     */
    private static final Map<String, String> fontFileNames =
            new HashMap<String, String>();

    /**
     * Set only by selectBestFont. It stays null if no font loads or initFonts has not run.
     */
    private static Typeface bestTypeface;

    /**
     * Keyed by file name, not font name, so names that resolve to the same file share one
     * Typeface.
     */
    private static final Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

    static {
        fontFileNames.put("RodinNTLGPro-B", "RodinNTLGPro-B.otf");
        fontFileNames.put("RodinNTLGPro-DB", "RodinNTLGPro-DB.otf");
        fontFileNames.put("RodinNTLGPro-L", "RodinNTLGPro-L.otf");
        fontFileNames.put("RodinNTLGPro-M", "RodinNTLGPro-M.otf");
        fontFileNames.put("HiraMinProN-W6", "HiraMinProN-W6.otf");
        fontFileNames.put("NotoSansCJKjp-Regular", "notosans.otf");
        fontFileNames.put("NotoSansCJKjp-Bold", "notosansBold.otf");
        fontFileNames.put("NotoSerifCJKjp-Regular", "NotoSerif.otf");
        fontFileNames.put("SetoFont", "setofont.ttf");
    }

    /**
     * Loads every mapped file and measures its descent - ascent with a scratch Paint at its
     * default text size. It keeps the face with the smallest height and skips faces that load as
     * null. HashMap iteration order is unspecified, so when heights tie, the winner is whichever
     * face is visited first.
     */
    private static void selectBestFont(final Context context) {
        Paint tmpPaint = new Paint();

        Float bestMinHeight = null;

        for(String fontName: fontFileNames.keySet()) {
            final String fileName = fontFileNames.get(fontName);
            final Typeface tf = loadTypeface(context, fileName);

            if (tf == null)
                continue;

            tmpPaint.setTypeface(tf);

            Paint.FontMetrics dp = tmpPaint.getFontMetrics();

            float minHeight = dp.descent - dp.ascent;

            // The comparison is strict, so a later face with an equal height does not replace the
            // current choice.
            if (bestMinHeight == null || bestMinHeight > minHeight) {
                bestMinHeight = minHeight;
                bestTypeface = tf;
            }
        }
    }

    private static String fontFilePath(final Context context, final String fileName) {
        // Points into the same directory that initFonts unzips the archive into.
        return context.getFilesDir() + File.separator + "/tmp/Font/" +
                File.separator + fileName;
    }

    /**
     * Resolves a name to a file. Null, empty and the DB aliases keep notosansBold.otf. The M
     * aliases use notosans.otf, so "RodinNTLGPro-M" loads notosans.otf, not its mapped file. "DB"
     * and "M" match case-insensitively, but the full names must match exactly. Any other name goes
     * through the map, and unknown names fall back to the bold file.
     */
    public static Typeface getTypeface(final Context context, final String name) {
        String fileName = "notosansBold.otf";

        if (name == null || name.length() == 0) {
            // The empty statements deliberately keep the default file name.
            ;
        } else if (name.equalsIgnoreCase("DB") ||
                name.equals("RodinNTLGPro-DB") ||
                name.equals("RodinPro-DB")) {
            ;
        } else if (name.equalsIgnoreCase("M") ||
                name.equals("RodinNTLGPro-M") ||
                name.equals("RodinPro-M")) {
            fileName = "notosans.otf";
        } else {
            String mappedName = fontFileNames.get(name);

            if (mappedName != null) {
                fileName = mappedName;
            }
        }

        // A file name is always passed here, even when the requested name is unknown.
        return loadTypeface(context, fileName);
    }

    public static Typeface loadTypeface(final Context context, final String fileName) {
        // On a cache miss the typeface is created from the file and stored. A null result is
        // stored too, but get then returns null again, so that file is retried on the next call.
        Typeface tf = typefaceCache.get(fileName);

        if (tf == null) {
            String fontPath = fontFilePath(context, fileName);

            tf = Typeface.createFromFile(fontPath);
            typefaceCache.put(fileName, tf);
        }

        return tf;
    }

    public static Typeface getBestTypeface() {
        return bestTypeface;
    }

    /**
     * Must run before getBestTypeface returns a face and before loadTypeface can find any file.
     * The archive is extracted only once, but selectBestFont is rerun on every call.
     */
    public static void initFonts(final Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);             // get default pref

        String movePath = context.getFilesDir()+ "/tmp/";   //move zip font files
        String movefilepath =context.getFilesDir() + "/tmp/Font/";
        // The flag persists across launches, so extraction happens once. If the files are later
        // removed while the flag stays set, they are not extracted again.
        if (!sp.getBoolean("moveFont_2018", false)) {
            File tmpdir = new File(movePath);
            if (!tmpdir.exists()) {
                // The tmp directory is created first because mkdir creates only one level and
                // would fail without its parent.
                tmpdir.mkdir();
            }
            File fontdir = new File(movefilepath);
            if (!fontdir.exists()) {
                fontdir.mkdir();
            }

            ZipUtil.unzipFromAssets(context, "Font.zip", movefilepath); //move font zip file
            // The flag is written only after unzipFromAssets returns. apply() saves it
            // asynchronously.
            sp.edit().putBoolean("moveFont_2018", true).apply();
        }

        selectBestFont(context);
    }
}
