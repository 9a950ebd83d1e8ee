/*
 * Handles the app's language choice: reads the saved language code, lists the stored languages
 * minus the codes named in the excluded languages setting, and saves a chosen language in the
 * background. Excluded codes are split on commas, lowercased and wrapped as USUAL options, so
 * comparisons rely on LanguageOption equality. refreshLanguages loads that list and switches to
 * the first option marked DEFAULT; saves run on the io scheduler with their subscriptions kept
 * until dispose.
 */
package app.language;

import android.content.Context;
import android.text.TextUtils;

import app.locale.LanguageOption;
import logging.ErrorLogger;

import io.reactivex.Completable;
import io.reactivex.Single;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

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

    private final CompositeDisposable disposables = new CompositeDisposable();

    public void dispose() {
        disposables.clear();
    }

    public String getLanguageCode(Context context) {
        return storage.getSavedLanguageCode(context);
    }

    /**
     * For example, an excluded setting of "EN,,de" gives USUAL options "en" and "de"; the empty
     * entry is skipped, and an empty setting gives an empty list.
     */
    List<LanguageOption> buildSupportedLanguages() {
        List<LanguageOption> languageOptions = new ArrayList<>();
        String excluded = ExcludedLanguages.getExcludedLanguages();
        if (!TextUtils.isEmpty(excluded)) {
            String[] codes = excluded.split("\\,");
            for (String code : codes) {
                if (!TextUtils.isEmpty(code)) {
                    languageOptions.add(new LanguageOption(code.toLowerCase(), LanguageOption.LanguageKind.USUAL));
                }
            }
        }
        return languageOptions;
    }

    public Single<List<LanguageOption>> loadAvailableLanguages() {
        // Computed immediately when called; the Single only hands back the already built list.
        List<LanguageOption> languageOptions = storage.getLanguages();
        // Removal matches by LanguageOption equality, so a stored option with the same code but
        // another kind may stay.
        languageOptions.removeAll(this.buildSupportedLanguages());
        return Single.fromCallable(() -> languageOptions);
    }

    public Completable prepareLanguage(LanguageOption languageOption) {
        return LanguageSender.sendLanguage(languageOption);
    }

    public Locale getSystemLocale() {
        return TaxophoneApplication.instance().getResources().getConfiguration().locale;
    }

    public Locale getCurrentLocale() {
        String code = this.getLanguageCode(TaxophoneApplication.instance());
        // An empty saved code falls back to the system configuration locale.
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
        // True when the system language code is absent from the supported set.
        return !LanguageStorage.supportedLanguages.contains(code);
    }

    public boolean isDefaultLanguage(Context context) {
        String code = this.getLanguageCode(context);
        // Compared as a USUAL option, so the check is true when the saved code is one of the
        // excluded codes.
        LanguageOption option = new LanguageOption(code, LanguageOption.LanguageKind.USUAL);
        List<LanguageOption> languages = this.buildSupportedLanguages();
        return languages.contains(option);
    }

    public void refreshLanguages() {
        Disposable disposable = loadAvailableLanguages()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this::applyDefaultLanguage);
        disposables.add(disposable);
    }

    private void applyDefaultLanguage(List<LanguageOption> languages) throws Exception {
        for (LanguageOption languageOption : languages) {
            // Only the first DEFAULT option is applied; with none, nothing is saved.
            if (languageOption.getKind() == LanguageOption.LanguageKind.DEFAULT) {
                this.switchLanguage(languageOption);
                break;
            }
        }
    }

    public void switchLanguage(LanguageOption code) {
        // The save runs on the io scheduler; failures are only logged and success needs no action.
        Disposable disposable = storage.saveLanguage(code)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(() -> {
                }, ErrorLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    public Context wrapContext(Context context) {
        return storage.wrapContext(context);
    }
}
