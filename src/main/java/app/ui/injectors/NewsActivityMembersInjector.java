/*
 * Fills a NewsActivity's presenter and view through NewsInjections, built by the news providers
 * from one NewsModule. The builder requires a non-null module through setComponent before build()
 * succeeds.
 */
package app.ui.injectors;

import dagger.internal.Preconditions;

import dependencies.NewsModule;
import dependencies.NewsPresenterProvider;
import dependencies.NewsViewProvider;

import news.NewsInjections;

import ru.zenrenix.taxophone.ui.news.NewsActivity;

public final class NewsActivityMembersInjector implements NewsActivityInjector {
    private final NewsModule component;

    private NewsActivityMembersInjector(NewsModule newsModule) {
        this.component = newsModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private NewsModule component;

        private Builder() {
        }

        public Builder setComponent(NewsModule newsModule) {
            this.component = Preconditions.checkNotNull(newsModule);
            return this;
        }

        /**
         * Fails through checkBuilderRequirement when setComponent was never called.
         */
        public NewsActivityInjector build() {
            Preconditions.checkBuilderRequirement(this.component, NewsModule.class);
            return new NewsActivityMembersInjector(this.component);
        }
    }

    @Override
    public void injectMembers(NewsActivity newsActivity) {
        inject(newsActivity);
    }

    private NewsActivity inject(NewsActivity newsActivity) {
        // The presenter is injected before the view, and both providers run again on each call.
        NewsInjections.injectPresenter(newsActivity, NewsPresenterProvider.provide(this.component));
        NewsInjections.injectView(newsActivity, NewsViewProvider.provide(this.component));
        return newsActivity;
    }
}
