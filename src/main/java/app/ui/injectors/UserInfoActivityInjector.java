package app.ui.injectors;

import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;

/**
 * Injects the fields of a UserInfoActivity passed in by the caller.
 */
public interface UserInfoActivityInjector {
    void injectMembers(UserInfoActivity userInfoActivity);
}
