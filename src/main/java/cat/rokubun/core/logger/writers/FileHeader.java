/*
 * Builds the comment block written at the top of each log file. The block is made of lines
 * prefixed with "# " that give the app version, OS release, device maker and model, and a
 * per-install identifier. It is built once in the constructor and kept in fileHeader for
 * subclasses to write.
 */
package cat.rokubun.core.logger.writers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class FileHeader {

    private final static String COMMENT_START = "# ";
    private static final String VERSION_TAG = "Version: ";

    protected StringBuilder fileHeader;

    private Context mContext;

    public FileHeader(Context context) {
        mContext = context;
        // Must run before createHeader, because the Id line reads the static UNIQUE_ID.uniqueID
        // that this call fills.
        UNIQUE_ID.getInstance(context);
        fileHeader = createHeader();
    }

    private StringBuilder createHeader() {
        StringBuilder header = new StringBuilder();

        header.append(COMMENT_START);
        header.append("\n");
        header.append(COMMENT_START);
        header.append("Header Description:");
        header.append("\n");
        header.append(COMMENT_START);
        header.append("\n");
        header.append(COMMENT_START);
        header.append(VERSION_TAG);
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        PackageInfo pInfo;
        // Default used when getPackageInfo throws NameNotFoundException, so the version line still
        // has a value in that case.
        String version = "2.4.0";
        try {
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String fileVersion = version + " Platform: " + Build.VERSION.RELEASE + " Manufacturer: " + manufacturer + " Model: " + model;
        header.append(fileVersion);

        header.append("\n");
        header.append(COMMENT_START);
        header.append("Id: " + UNIQUE_ID.uniqueID);
        header.append("\n");
        header.append(COMMENT_START);
        header.append("\n");

        return header;
    }

}
