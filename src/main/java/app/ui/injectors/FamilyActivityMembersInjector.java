/*
 * Contract for injecting dependencies into a given FamilyActivity instance.
 */
package app.ui.injectors;

import ru.zenrenix.taxophone.ui.family.FamilyActivity;

public interface FamilyActivityMembersInjector {
    void injectMembers(FamilyActivity familyActivity);
}
