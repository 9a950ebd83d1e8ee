/*
 * Returns the language code of the locale in the system-wide Resources configuration.
 */
package locale;

import android.content.res.Resources;

public class SystemLanguage
{
    public static String getSystemLanguageCode() {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }
}
