package feedbacks;

import app.feedbacks.FeedbacksPresenter;
import app.feedbacks.FeedbacksView2;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

/**
 * Writes the injected presenter and view straight into the activity's fields.
 */
public final class FeedbacksInjections {

    public static void injectPresenter(FeedbacksActivity instance, FeedbacksPresenter presenter) {
        instance.presenter = presenter;
    }

    public static void injectView(FeedbacksActivity instance, FeedbacksView2 view) {
        instance.view = view;
    }
}
