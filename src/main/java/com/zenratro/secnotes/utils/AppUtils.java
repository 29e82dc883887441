package com.zenratro.secnotes.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.zenratro.secnotes.SecnotesApplication;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Small static helpers shared by the screens: toolbar, bitmaps, preferences, files, alarms and the
 * address of the app's own backup server.
 */
public class AppUtils {

    // Folder for note attachments: files picked for a note are copied here.
    public static String attachmentsPath;
    // Temporary copy of a file picked for import.
    public static String importFilePath;

    public static int dpToPx(Context context, int dp) {
        // Rounded to whole pixels: 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // Copies the content behind uri to the file at path; returns the content's display name.
    public static String copyUriToFile(Context context, Uri uri, String path) throws IOException {
        // The stream is closed even when the copy throws.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            FileUtils.copyInputStreamToFile(in, new File(path));
        }
        // The last path segment is used when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            // getColumnIndex returns -1 for a missing column, and getString would throw on -1.
            if (c != null && c.moveToFirst() && c.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) {
                name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        }
        return name;
    }

    // Spreadsheet: "A1"-style name of a zero-based cell.
    public static String cellName(int row, int col) {
        // cellName(0, 0) is "A1" and cellName(9, 2) is "C10".
        return columnLetter(col + 1) + (row + 1);
    }

    // Spreadsheet: column letter of a one-based column, 1 gives "A".
    public static String columnLetter(int column) {
        // Only columns 1 to 26 give the letters A to Z.
        return String.valueOf((char) ('A' + column - 1));
    }

    public static boolean isNumeric(String text) {
        try {
            // Accepts forms such as "-2.5" and "1e3". Null, "" and text with spaces give false.
            new BigDecimal(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // A whole number of digits only, as the PERCENTAGE formula takes it.
    public static boolean isNumber(String text) {
        // "12" is a number; "-1", "1.5" and null are not.
        return text != null && text.matches("\\d+");
    }

    // Spreadsheet text and background colours; the colour picker shows them in rows of 7.
    public static final String[] COLORS = {"#222222", "#000000", "#616161", "#9e9e9e", "#e0e0e0", "#f5f5f5", "#ffffff",
            "#b71c1c", "#e53935", "#ef9a9a", "#e65100", "#fb8c00", "#ffcc80", "#ffeb3b",
            "#1b5e20", "#43a047", "#a5d6a7", "#0d47a1", "#1e88e5", "#90caf9", "#00acc1",
            "#4a148c", "#8e24aa", "#ce93d8", "#880e4f", "#d81b60", "#f48fb1", "#795548"};

    public static byte colorIndex(String color, byte defaultIndex) {
        // Matching ignores case. Locale.US keeps lowercasing the same under every device language.
        int index = Arrays.asList(COLORS).indexOf(color == null ? "" : color.toLowerCase(Locale.US));
        return index < 0 ? defaultIndex : (byte) index;
    }

    public static String colorOrDefault(byte index, String defaultColor) {
        // Negative or too large indices give defaultColor.
        return index >= 0 && index < COLORS.length ? COLORS[index] : defaultColor;
    }

    // Spreadsheet text sizes in sp, smallest first: Very Small, Small, medium, Large, Extra Large.
    public static final List<Integer> fontSizes = Arrays.asList(12, 14, 18, 22, 28);

    // Spreadsheet JSON "font.size" text to a size in sp, and back.
    public static int parseFontSize(String size) {
        // " 18 " gives 18. "18.5" or "" throws NumberFormatException.
        return Integer.parseInt(size.trim());
    }

    public static String fontSizeToString(byte size) {
        return String.valueOf(size);
    }

    // The workbook colour nearest to a "#rrggbb" colour.
    public static jxl.format.Colour toExcelColour(String hex) {
        // Picks the smallest squared RGB distance and never AUTOMATIC. On a tie the first colour
        // found is kept; BLACK is used only if nothing else qualifies.
        int rgb = Color.parseColor(hex);
        jxl.format.Colour best = jxl.format.Colour.BLACK;
        int bestDistance = Integer.MAX_VALUE;
        for (jxl.format.Colour colour : jxl.format.Colour.getAllColours()) {
            jxl.format.RGB c = colour.getDefaultRGB();
            int dr = c.getRed() - Color.red(rgb), dg = c.getGreen() - Color.green(rgb),
                    db = c.getBlue() - Color.blue(rgb);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance && colour != jxl.format.Colour.AUTOMATIC) {
                best = colour;
                bestDistance = distance;
            }
        }
        return best;
    }

    // Hex MD5 of the text's UTF-8 bytes.
    public static String md5(String text) {
        try {
            // MD5 gives 16 bytes, so 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Formatter treats a byte as unsigned for %x, so -1 gives "ff", and %02x keeps
                // leading zeros: 15 gives "0f".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Offers the file to other apps through the app's FileProvider ("<package>.provider").
    public static void shareFile(Context context, File file, String name, String mimeType) {
        // The authority must match the one declared for the FileProvider, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        // Without the read grant the receiving app cannot open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, name));
    }

    // Names of the text sizes in fontSizes, same order.
    public static final List<String> fontSizeLabels = Arrays.asList("Very Small", "Small", "Medium", "Large", "Extra Large");

    public static String getFontSizeName(byte size) {
        int index = fontSizes.indexOf((int) size);
        // Sizes not in the list show as their number: 16 gives "16".
        return index < 0 ? String.valueOf(size) : fontSizeLabels.get(index);
    }

    // Font id (one-based, see FontUtils.getFontId) to its name.
    public static String fontName(byte fontId) {
        // Ids outside 1..FONT_NAMES.length fall back to the first font.
        return fontId >= 1 && fontId <= FontUtils.FONT_NAMES.length ? FontUtils.FONT_NAMES[fontId - 1] : FontUtils.FONT_NAMES[0];
    }

    // Note background colours; the colour picker shows them in rows of 4. Index 8 is the default "#fff6d5".
    public static final String[] noteColors = {"#ffffff", "#f28b82", "#fbbc04", "#fff475", "#ccff90", "#a7ffeb",
            "#cbf0f8", "#aecbfa", "#fff6d5", "#d7aefb", "#fdcfe8", "#e6c9a8"};

    public static String colorForCode(byte index, String defaultColor) {
        return index >= 0 && index < noteColors.length ? noteColors[index] : defaultColor;
    }

    // A message dialog with an OK button.
    public static void showMessage(String title, String message, Activity activity) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    public static void showMessage(int messageId, Activity activity) {
        showMessage("", activity.getString(messageId), activity);
    }

    // Small key/value settings kept outside the notes database (the Dropbox credential).
    public static void savePreference(String key, String value, Context context) {
        // apply() writes in the background and does not report failure.
        context.getSharedPreferences("secnotes", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void removePreference(String key, Context context) {
        context.getSharedPreferences("secnotes", Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    public static String readFile(String path) throws IOException {
        return FileUtils.readFileToString(new File(path), "UTF-8");
    }

    // The app's own folder on storage, and a scratch path inside it; set at start.
    public static String appFolderPath;
    public static String tempPath;
    // The last backup archive (zip of the database and attachments).
    public static String backupZipPath;

    public static boolean createFolder(String path) {
        return new File(path).mkdirs();
    }

    public static void deleteRecursively(File file) {
        FileUtils.deleteQuietly(file);
    }

    // Stored titles are HTML: the list shows them as text.
    public static CharSequence toDisplayText(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static String spannedToHtml(Spanned text) {
        return Html.toHtml(text, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
    }

    public static String textToHtml(String text) {
        return spannedToHtml(new SpannedString(text));
    }

    // Human-readable size; si counts in 1000s (kB, MB), otherwise in 1024s (KiB, MiB).
    public static String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit stay in bytes: 999 gives "999 B", and so do negative values.
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the power of unit: 1536 with si false gives exp 1 and "1.5 KiB"; 1500 with si
        // true gives "1.5 kB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static ArrayList<Long> toLongList(long[] values) {
        ArrayList<Long> list = new ArrayList<>();
        for (long value : values) {
            list.add(value);
        }
        return list;
    }

    public static long[] toLongArray(ArrayList<Long> list) {
        long[] values = new long[list.size()];
        for (int i = 0; i < values.length; i++) {
            // A null element throws NullPointerException when unboxed.
            values[i] = list.get(i);
        }
        return values;
    }

    // Any drawable (bitmap or vector) drawn into a bitmap of its own size.
    public static Bitmap loadBitmap(Context context, int id) {
        Drawable drawable = ContextCompat.getDrawable(context, id);
        // Colour and some vector drawables report an intrinsic size of -1. createBitmap rejects
        // sizes below 1, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // A reminder is still active while it repeats or its time is ahead.
    public static boolean isAlarmDue(long time, int repeat) {
        // A one-time reminder (repeat 0) whose time has passed is no longer active.
        return repeat != 0 || time > System.currentTimeMillis();
    }

    // Where a backup picked for restore is copied.
    public static String restoreFilePath;

    // Sets the paths above from the application's folders.
    public static void initialize() {
        Context context = SecnotesApplication.getAppContext();
        // getExternalFilesDir returns null when shared storage is not available; internal storage
        // is used then.
        File storage = context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir();
        appFolderPath = storage + "/secnotes";
        attachmentsPath = appFolderPath + "/attachments";
        // The backup archive stays in internal files. Restore, import and temp files go to the
        // cache, which the system may clear.
        backupZipPath = context.getFilesDir() + "/secnotes_backup.zip";
        restoreFilePath = context.getCacheDir() + "/restore_backup.zip";
        importFilePath = context.getCacheDir() + "/import_file";
        tempPath = context.getCacheDir() + "/temp";
    }

    public static String getPreference(String key, Context context) {
        return context.getSharedPreferences("secnotes", Context.MODE_PRIVATE).getString(key, null);
    }

    // Copies the file to the shared Documents/secnotes folder under name.
    public static void saveFileToStorage(Activity activity, File file, String name, String mimeType) throws IOException {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "secnotes");
        // FileUtils.copyFile creates the destination folder when it is missing and overwrites an
        // existing file of that name.
        FileUtils.copyFile(file, new File(folder, name));
    }

    // A dialog with OK, which runs listener, and Cancel.
    public static void showConfirmDialog(String title, String message, Activity activity, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("OK", listener).setNegativeButton("Cancel", null).show();
    }

    public static boolean isNetworkUnavailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network also counts as unavailable.
        return info == null || !info.isConnected();
    }

    // The app's own server: base address from the "SERVER_URL" setting, this machine by default.
    public static String apiUrl(String path) {
        String base = getPreference("SERVER_URL", SecnotesApplication.getAppContext());
        // path is appended as is, so it must start with "/".
        return (base == null ? "http://127.0.0.1:8080" : base) + path;
    }

    // The sign-in and promo pages of the server.
    public static String getWebsiteUrl() {
        return apiUrl("/website/");
    }

    // POSTs body as JSON with the auth token; the reply as JSON, or null on any failure.
    public static JSONObject postJson(String url, String token, JSONObject body) {
        return request(url, token, body);
    }

    public static JSONObject getJson(String url, String token) {
        return request(url, token, null);
    }

    private static JSONObject request(String url, String token, JSONObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s to read before the request fails with null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Authorization", "Token " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Writing a body with setDoOutput(true) turns the request into a POST.
                connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
            }
            // Any status other than 200, including other 2xx codes, gives null.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            // The reply must be a JSON object; anything else fails parsing and gives null.
            return new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8"));
        } catch (Exception e) {
            AppLog.addLogMessage("Server request failed " + url + " - " + e);
            return null;
        }
    }

    // Wire form of the Base64 payloads: letters change case, so applying it twice gives the input back.
    public static String scramble(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // "aB1" becomes "Ab1"; digits and symbols are unchanged.
            out.append(Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c));
        }
        return out.toString();
    }

    public static String sha256(String text) {
        try {
            // BigInteger drops leading zero bytes; %064x pads back to the full 64 hex characters.
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String encryptValue(byte type, String value, String key) {
        return new CodecFactory().createCodec(type, key).encrypt(value);
    }

    public static String decryptValue(byte type, String value, String key) {
        return new CodecFactory().createCodec(type, key).decrypt(value);
    }

    // Inverse of NoteRepository.getTypeCode.
    public static String typeFromCode(int code) {
        // Every other code, 0 and 1 included, is "note".
        return code == 2 ? "spreadsheet" : code == 3 ? "checklist" : code == 4 ? "folder" : "note";
    }

    public static String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits.
            out.append(chars.charAt(random.nextInt(chars.length())));
        }
        return out.toString();
    }

    // Spreadsheet JSON keys in rows and cells that are not row or column numbers.
    public static boolean isReservedKey(String key) {
        // Only "len" is reserved; every other key in rows and cells is read as an index.
        return "len".equals(key);
    }

    // "#rrggbb" to its index in noteColors.
    public static byte noteColorIndex(String color, byte defaultIndex) {
        int index = Arrays.asList(noteColors).indexOf(color == null ? "" : color.toLowerCase(Locale.US));
        return index < 0 ? defaultIndex : (byte) index;
    }

    // Switch for the premium check at start; the check always runs.
    public static boolean isBillingDisabled() {
        return false;
    }

    // Makes the screen's toolbar its action bar. A toolbar with its own theme has the activity
    // under a theme wrapper.
    public static void setupToolbar(View view) {
        Context context = view == null ? null : view.getContext();
        // Unwraps theme wrappers until the activity is found. A null view or a context that is not
        // a wrapper stops the loop.
        while (context instanceof ContextWrapper && !(context instanceof AppCompatActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Anything other than a Toolbar under an AppCompatActivity is ignored.
        if (view instanceof Toolbar && context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).setSupportActionBar((Toolbar) view);
        }
    }
}
