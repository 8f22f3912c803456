/*
 * Supplies a short identifier that stays the same across app runs. It is persisted in private
 * SharedPreferences and exposed through the static uniqueID field. getInstance creates the single
 * instance, whose constructor fills uniqueID through getId.
 */
package cat.rokubun.core.logger.writers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UNIQUE_ID {

    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    public static String uniqueID = null;
    private static UNIQUE_ID INSTANCE = null;

    public static UNIQUE_ID getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new UNIQUE_ID(context);
        }
        return INSTANCE;
    }

    private UNIQUE_ID(Context context) {
        uniqueID = getId(context);
    }

    private synchronized static String getId(Context context) {

        // Only runs while uniqueID is unset; once it is set, it is returned unchanged.
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);

            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }

            // The full UUID stays in preferences, and only the in-memory value is shortened to ten
            // characters. They run from index length-11 to the one before the last, for example
            // indices 25 to 34 of a 36-character UUID.
            uniqueID = uniqueID.substring((uniqueID.length() - 11), (uniqueID.length() - 1));
        }

        return uniqueID;
    }

}
