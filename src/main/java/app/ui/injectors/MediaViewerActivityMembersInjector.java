/*
 * Fills a MediaViewerActivity's presenter and view through MediaViewerInjections, using
 * MediaViewerPresenterProvider and MediaViewerViewProvider over one MediaViewerModule.
 * setComponent rejects null and build() fails until it has been called, so every injector holds a
 * module.
 */
package app.ui.injectors;

import dagger.internal.Preconditions;

import dependencies.MediaViewerModule;
import dependencies.MediaViewerPresenterProvider;
import dependencies.MediaViewerViewProvider;

import imageviewer.MediaViewerInjections;

import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;

public final class MediaViewerActivityMembersInjector implements MediaViewerActivityInjector {
    private final MediaViewerModule component;

    private MediaViewerActivityMembersInjector(MediaViewerModule mediaViewerModule) {
        this.component = mediaViewerModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private MediaViewerModule component;

        private Builder() {
        }

        public Builder setComponent(MediaViewerModule mediaViewerModule) {
            this.component = Preconditions.checkNotNull(mediaViewerModule);
            return this;
        }

        /**
         * Fails through checkBuilderRequirement when setComponent was never called.
         */
        public MediaViewerActivityInjector build() {
            Preconditions.checkBuilderRequirement(this.component, MediaViewerModule.class);
            return new MediaViewerActivityMembersInjector(this.component);
        }
    }

    @Override
    public void injectMembers(MediaViewerActivity mediaViewerActivity) {
        inject(mediaViewerActivity);
    }

    private MediaViewerActivity inject(MediaViewerActivity mediaViewerActivity) {
        // The presenter is injected before the view, and both providers are called again for each
        // activity passed in.
        MediaViewerInjections.injectPresenter(mediaViewerActivity, MediaViewerPresenterProvider.provide(this.component));
        MediaViewerInjections.injectView(mediaViewerActivity, MediaViewerViewProvider.provide(this.component));
        return mediaViewerActivity;
    }
}
