package dependencies;

import dagger.internal.Preconditions;

import app.news.NewsView2;

/**
 * Hands out what NewsModule.view() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class NewsViewProvider {

    public static NewsView2 provide(NewsModule module) {
        return Preconditions.checkNotNullFromProvides(module.view());
    }
}
