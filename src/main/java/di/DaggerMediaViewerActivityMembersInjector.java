package di;

import app.ui.injectors.MediaViewerActivityInjector;
import app.ui.injectors.MediaViewerActivityMembersInjector;

import dependencies.MediaViewerModule;

/**
 * The builder MediaViewerActivity calls; the injector it builds is
 * MediaViewerActivityMembersInjector.
 */
public final class DaggerMediaViewerActivityMembersInjector {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private MediaViewerModule module;

        private Builder() {
        }

        public Builder module(MediaViewerModule mediaViewerModule) {
            this.module = mediaViewerModule;
            return this;
        }

        public MediaViewerActivityInjector build() {
            // A missing module fails in setComponent with NullPointerException.
            return MediaViewerActivityMembersInjector.builder().setComponent(this.module).build();
        }
    }
}
