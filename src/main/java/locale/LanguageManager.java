/*
 * Manages the app's display language. It holds a fixed list of supported codes and a choice stored
 * under "SelectedLanguageCode", where "system" or empty means follow the device, and builds
 * contexts for the chosen locale. getLanguages offers every supported code plus one SYSTEM option.
 * saveLanguage stores a choice, applies it as the default Locale and returns a Completable that
 * reports it through LanguageSender. wrapContext resolves the stored code with
 * getSavedLanguageCode before wrapping.
 */
package locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.locale.LanguageOption;
import app.locale.LanguageOptionComparator;

import io.reactivex.Completable;

import logging.ErrorLogger;

import app.preferences.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import static app.locale.LanguageOption.LanguageKind.SYSTEM;

public class LanguageManager
{
    public static final List<String> supportedLanguages = Collections.unmodifiableList(
            Arrays.asList(
                    "ar", "az", "de", "en", "fr", "hy",
                    "kk", "ky", "lt", "ru", "sr", "tg",
                    "tr", "tt", "uk", "uz", "ka",
                    "et","lv", "cs", "pl", "nb", "es", "bs", "ab", "ro"
            )
    );

    private String getDefaultLocale() {
        return TaxophoneApplication.instance().getApplicationContext().getString(R.string.defaultLocale);
    }

    private LanguageOption createLanguage(String code)
    {
        if(TextUtils.isEmpty(code)) return null;

        LanguageOption.LanguageKind kind = getLanguageType(code);
        
        return new LanguageOption(code, kind);
    }

    private LanguageOption.LanguageKind getLanguageType(String code)
    {
        // A code equal to the defaultLocale string resource is marked DEFAULT and any other USUAL.
        if(code.equals(getDefaultLocale())) return LanguageOption.LanguageKind.DEFAULT;

        return LanguageOption.LanguageKind.USUAL;
    }

    private LanguageOption getSelectedLanguage() {
        String selected = Preferences.getString("SelectedLanguageCode");

        // An empty or "system" preference becomes a SYSTEM option carrying the device's current
        // code.
        if(TextUtils.isEmpty(selected) || "system".equals(selected)) {
            return getSystemLanguage();
        }

        return  createLanguage(selected);
    }

    private LanguageOption getSystemLanguage() {
        String systemLanguage = getSystemLanguageCode();
        return new LanguageOption(systemLanguage, LanguageOption.LanguageKind.SYSTEM);
    }

    private String getSystemLanguageCode() {
        return SystemLanguage.getSystemLanguageCode();
    }

    public List<LanguageOption> getLanguages()
    {
        List<LanguageOption> result = new ArrayList<>();

		for (String language : supportedLanguages) {
			LanguageOption option = createLanguage(language);
			result.add(option);
		}

        // The single SYSTEM entry makes the list one longer than supportedLanguages, and
        // LanguageOptionComparator sets the final order.
        result.add(getSystemLanguage());

        Collections.sort(result, new LanguageOptionComparator());
        return result;
    }


    private static void logError(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
    }

    private void logSuccess() throws Exception {
        ErrorLogger.getInstance().debug(LanguageManager.class, "Send locale options success");
    }

    private Context createContext(Context context, String language)
    {
        return createLocaleContext(context, language);
    }

    private static Context createLocaleContext(Context context, String language) {
        Locale locale = new Locale(language);
        // This also changes the process-wide default Locale, while changed resources exist only in
        // the returned context.
        Locale.setDefault(locale);
        Resources resources = context.getResources();

        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);

        return context.createConfigurationContext(config);
    }

    public String getSavedLanguageCode(Context context)
    {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Preferences.FILE_NAME, Context.MODE_PRIVATE);

        String code = sharedPreferences.getString("SelectedLanguageCode", "");

        // A follow-device choice resolves to the device code if supported, else to the
        // defaultLocale resource. An explicit stored code is returned without a support check.
        if (code != null && ("system".equals(code) || code.equals(""))) {
            code = SystemLanguage.getSystemLanguageCode();

            if (!supportedLanguages.contains(code)) {
                code = context.getString(R.string.defaultLocale);
            }
        }

        return code;
    }

    public boolean isSupported(String languageCode)
    {
		if (!TextUtils.isEmpty(languageCode)) {
			return supportedLanguages.contains(languageCode);
		}

        return false;
    }

    public boolean isSameLanguage(LanguageOption languageOption) {
        LanguageOption selectedLanguage = getSelectedLanguage();
        boolean sameLanguage = false;

        if (selectedLanguage != null) {
            // A SYSTEM option matches only another SYSTEM option, whatever the codes, and other
            // options match by code.
            if (selectedLanguage.getKind().equals(SYSTEM) || languageOption.getKind().equals(SYSTEM)) {
                sameLanguage = selectedLanguage.getKind().equals(SYSTEM) && languageOption.getKind().equals(SYSTEM);
            } else {
                sameLanguage = selectedLanguage.getCode().equals(languageOption.getCode());
            }
        }

        return sameLanguage;
	}

    public Context wrapContext(Context context) {
        return createContext(context, getSavedLanguageCode(context));
    }


    public Completable saveLanguage(LanguageOption languageOption)
    {
        String code = languageOption.getCode();

        // A SYSTEM choice is stored as "system" so it keeps following the device instead of fixing
        // its current code.
        String info =  languageOption.getKind().equals(SYSTEM) ? "system" : code;

        Preferences.putString("SelectedLanguageCode", info);
        Context context = TaxophoneApplication.instance();
        // The returned context is discarded, and the lasting effect is the Locale.setDefault call
        // inside createLocaleContext.
        wrapContext(context);

        final LanguageManager manager = this;

        // Nothing is sent until the caller subscribes, and an error is logged and then still
        // passed on to the subscriber.
        return LanguageSender.sendLanguage(languageOption)
                .doOnError(LanguageManager::logError)
                .doOnComplete(() -> manager.logSuccess());
    }

}
