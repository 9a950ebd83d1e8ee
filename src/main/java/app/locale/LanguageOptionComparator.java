/*
 * Sorts language options by kind: system first, then default, then usual languages by code.
 */
package app.locale;

import java.util.Comparator;

public class LanguageOptionComparator implements Comparator<LanguageOption> {

    private int rank(LanguageOption opt) {
        LanguageOption.LanguageKind kind = opt.getKind();

        switch (kind) {
            case SYSTEM:
                return 0;
            case DEFAULT:
                return 1;
            default:
                // "ar" goes after all other usual languages
                return opt.getCode().equals("ar") ? 3 : 2;
        }
    }

    @Override
    public int compare(LanguageOption a, LanguageOption b) {
        Integer rankA = rank(a);
        Integer rankB = rank(b);

        // Code order applies only when both options have rank 2. For example, "de" against "en" is
        // negative, while two system options, or two "ar" options, tie at 0.
        if (rankA == 2 && rankB == 2) {
            return a.getCode().compareTo(b.getCode());
        }
        return rankA.compareTo(rankB);
    }
}
