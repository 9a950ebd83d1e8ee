package app.ui.injectors;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

/**
 * Injects the fields of a SharingActivity passed in by the caller.
 */
public interface SharingActivityInjector {
    void injectMembers(SharingActivity sharingActivity);
}
