package cat.rokubun.core.logger.writers;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DefaultLoggingFolder {
    /**
     * Resolved once when the class loads, under the external storage root.
     */
    private static final File jrDirectory = new File(Environment.getExternalStorageDirectory(), "JrCore");

    /**
     * Default Jr Core folder on external storage, created if missing.
     * To get internal folder use getInternalFolder and to get internal temp or wals files access
     * use getInternalWalsFolder function.
     *
     * @return the default Jr Core folder
     */
    public static File getDefaultFolder() {
        // The result of mkdirs is not checked, so the returned folder may still not exist.
        if (!jrDirectory.exists()) {
            jrDirectory.mkdirs();
        }
        return jrDirectory;
    }

    public static String getDefaultFolderName() {
        return "jrcore";
    }

    /**
     * Returns the Jr Core directory for the given path. If external storage is mounted,
     * the path is resolved inside the public Documents directory; otherwise it is resolved
     * inside the app's internal files directory.
     *
     * @param context
     * @param jrPath
     * @return the directory folder to store Jr Core files
     */

    public static File getInternalFolder(Context context, String jrPath) {

        File baseDirectory = new File(context.getFilesDir(), jrPath);
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            baseDirectory = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS), jrPath);
            if (!baseDirectory.isDirectory()) {
                baseDirectory.mkdirs();
            }
        } else {
            if (!baseDirectory.isDirectory()) {
                baseDirectory.mkdirs();
            }
        }

        return baseDirectory;
    }

    public static File getInternalWalsFolder(String folder) {
        File internalDirectory = getDefaultFolder();

        if (!internalDirectory.exists()) {
            jrDirectory.mkdirs();
        }

        File walsFolder = new File(internalDirectory, "wals");
        // A false return from mkdirs also means the folder already exists, so the second call is
        // only a retry.
        if (!walsFolder.mkdirs()) {
            walsFolder.mkdirs();
        }

        File tempFolder = new File(internalDirectory, "temp");
        if (!tempFolder.mkdirs()) {
            tempFolder.mkdirs();
        }

        // Any name other than "temp" falls back to the wals folder. Both folders are created
        // either way.
        if (folder.equals("wals")) {
            return walsFolder;
        } else if (folder.equals("temp")) {
            return tempFolder;
        }
        return walsFolder;
    }

}
