package di;

import app.ui.injectors.NewsActivityInjector;
import app.ui.injectors.NewsActivityMembersInjector;

import dependencies.NewsModule;

/**
 * The builder NewsActivity calls; the injector it builds is NewsActivityMembersInjector.
 */
public final class DaggerNewsComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private NewsModule newsModule;

        private Builder() {
        }

        public Builder newsModule(NewsModule newsModule) {
            this.newsModule = newsModule;
            return this;
        }

        public NewsActivityInjector component() {
            // A missing module fails in setComponent with NullPointerException.
            return NewsActivityMembersInjector.builder().setComponent(this.newsModule).build();
        }
    }
}
