package dependencies;

import dagger.internal.Preconditions;

import app.news.NewsPresenter;

/**
 * Hands out what NewsModule.presenter() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class NewsPresenterProvider {

    public static NewsPresenter provide(NewsModule module) {
        return Preconditions.checkNotNullFromProvides(module.presenter());
    }
}
