package app.language;

import android.content.Context;
import android.text.TextUtils;

import app.locale.LanguageOption;
import app.logging.ErrorLogger;

import g8.b_2;
import g8.t_2;

import j8.a_2;

import locale.ExcludedLanguages;
import locale.LanguageSender;
import locale.LanguageStorage;
import locale.SystemLanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class LanguageManager {

    private static LanguageManager instance;
    private static final LanguageStorage storage = new LanguageStorage();

    public static LanguageManager getInstance() {
        if (instance == null) {
            synchronized (LanguageManager.class) {
                if (instance == null) {
                    instance = new LanguageManager();
                }
            }
        }
        return instance;
    }

    private final a_2 disposables = new a_2();

    public void dispose() {
        disposables.f();
    }

    public String getLanguageCode(Context context) {
        return storage.getSavedLanguageCode(context);
    }

    List<LanguageOption> buildSupportedLanguages() {
        List<LanguageOption> languageOptions = new ArrayList<>();
        String excluded = ExcludedLanguages.getExcludedLanguages();
        if (!TextUtils.isEmpty(excluded)) {
            // Comma-separated codes are lowercased and empty items skipped. Example: "EN,,De"
            // gives en and de. An empty setting gives an empty list, and every entry is of kind
            // USUAL.
            String[] codes = excluded.split("\\,");
            for (String code : codes) {
                if (!TextUtils.isEmpty(code)) {
                    languageOptions.add(new LanguageOption(code.toLowerCase(), LanguageOption.LanguageKind.USUAL));
                }
            }
        }
        return languageOptions;
    }

    public t_2<List<LanguageOption>> loadAvailableLanguages() {
        List<LanguageOption> languageOptions = storage.getLanguages();
        // Options matching the listed codes are removed before the list is returned.
        languageOptions.removeAll(this.buildSupportedLanguages());
        return t_2.o(() -> languageOptions);
    }

    public b_2 prepareLanguage(LanguageOption languageOption) {
        return LanguageSender.sendLanguage(languageOption);
    }

    public Locale getSystemLocale() {
        return TaxophoneApplication.instance().getResources().getConfiguration().locale;
    }

    public Locale getCurrentLocale() {
        String code = this.getLanguageCode(TaxophoneApplication.instance());
        // An empty saved code falls back to the system locale. A saved code becomes a
        // language-only Locale.
        return !TextUtils.isEmpty(code) ? new Locale(code) : this.getSystemLocale();
    }

    public boolean isLanguageSupported(String code) {
        return storage.isSupported(code);
    }

    public boolean isLanguageAvailable(LanguageOption option) {
        return storage.isSameLanguage(option);
    }

    public boolean isLocaleAllowed() {
        String code = SystemLanguage.getSystemLanguageCode();
        // True only when the system language code is not in the supported list.
        return !LanguageStorage.supportedLanguages.contains(code);
    }

    public boolean isDefaultLanguage(Context context) {
        String code = this.getLanguageCode(context);
        // List entries are lowercased, while the saved code is compared as stored.
        LanguageOption option = new LanguageOption(code, LanguageOption.LanguageKind.USUAL);
        List<LanguageOption> languages = this.buildSupportedLanguages();
        return languages.contains(option);
    }

    public void refreshLanguages() {
        j8.b_2 disposable = loadAvailableLanguages()
                .C(f9.a_2.b())
                .u(f9.a_2.b())
                .z(this::applyDefaultLanguage);
        disposables.c(disposable);
    }

    private void applyDefaultLanguage(List<LanguageOption> languages) throws Exception {
        // Only the first DEFAULT option is applied. With none, nothing changes.
        for (LanguageOption languageOption : languages) {
            if (languageOption.getKind() == LanguageOption.LanguageKind.DEFAULT) {
                this.switchLanguage(languageOption);
                break;
            }
        }
    }

    public void switchLanguage(LanguageOption code) {
        j8.b_2 disposable = storage.saveLanguage(code)
                .C(f9.a_2.b())
                .t(f9.a_2.b())
                .A(() -> {
                }, ErrorLogger.getInstance()::logError);
        disposables.c(disposable);
    }

    public Context wrapContext(Context context) {
        return storage.wrapContext(context);
    }
}
