/*
 * Value type that pairs a language code with its kind. Two options are equal only when both the
 * code and the kind match, and the text form is just the code.
 */
package app.locale;

public class LanguageOption {

    private String code = "";

    private LanguageKind kind;

    public LanguageOption(String code, LanguageKind kind) {
        this.code = code;
        this.kind = kind;
    }

    public String getCode() {
        return code;
    }

    public LanguageKind getKind() {
        return kind;
    }

    public enum LanguageKind {
        SYSTEM,
        DEFAULT,
        USUAL
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || LanguageOption.class != obj.getClass()) return false;

        LanguageOption that = (LanguageOption) obj;
        return this.code.equals(that.code) && this.kind == that.kind;
    }

    /**
     * Folds the code and then the kind using the 17/31 scheme, so it stays consistent with equals,
     * which compares the same two fields.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + this.code.hashCode();
        result = 31 * result + this.kind.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return code;
    }
}
