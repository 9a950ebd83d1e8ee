/*
 * Contract for injecting dependencies into a given ActivityBase instance.
 */
package app.ui.injectors;

import base.ActivityBase;

public interface ActivityInjector {
    void injectMembers(ActivityBase activityBase);
}
