package locale;

/**
 * The language list and the stored language choice, as kept by locale.LanguageManager; this is the
 * name app.language.LanguageManager uses for it.
 */
public class LanguageStorage extends LanguageManager {
}
