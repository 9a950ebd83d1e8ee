/*
 * Contract for injecting dependencies into a given FeedbacksActivity instance.
 */
package app.ui.injectors;

import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

public interface FeedbacksActivityInjector {
    void injectMembers(FeedbacksActivity feedbacksActivity);
}
