/*
 * Shows a content image over a fallback image, with both addresses taken from ImageRepository
 * according to a type argument: a guide page or the discounts image. Each address is loaded with
 * Glide. When the repository reports a cached file for the address's key, that local file is
 * loaded; otherwise the address is fetched, with the local file as a thumbnail. The progress bar
 * is hidden when the content request succeeds or fails, while the background request leaves it
 * alone. Addresses are chosen in onCreate and loading starts once the views are bound in
 * onViewCreated.
 */
package app.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.base.BaseFragment;
import images.ImageRepository;
import screen.ScreenUtils;

import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.request.RequestListener;

import ru.zenrenix.taxophone.R;

import com.bumptech.glide.request.target.Target;

public class ImageFragment extends BaseFragment {
    /**
     * Width and height both come from getScreenDimension, so every load is scaled to the same
     * square size.
     */
    private static final int overrideWidth = ScreenUtils.getScreenDimension();
    private static final int overrideHeight = ScreenUtils.getScreenDimension();

    /**
     * Loaded into contentView, and its result hides the progress bar.
     */
    private String imageUrl;
    /**
     * Loaded into backgroundView without touching the progress bar.
     */
    private String fallbackUrl;

    private ImageView backgroundView;
    private ImageView contentView;
    private ProgressBar progressBar;

    private String type;
    /**
     * Page index passed to getGuideUrl; defaults to 0.
     */
    private int page;

    /**
     * When the file for url's cache key is cached, it is loaded from the local path instead of
     * url. Both branches honour useProgress.
     */
    private void loadImage(String url, final ImageView imageView, boolean useProgress) {
        ImageRepository repository = ImageRepository.getInstance();

        Context context = getContext();
        // Glide.with(this) and ContextCompat.getColor need an attached fragment, so without a
        // context nothing is loaded.
        if (context == null) {
            return;
        }

        RequestBuilder<Drawable> builder;

        // The cache key here is built from url as given, while getLocalUri first resolves url
        // through resolveUrl.
        if (repository.isCached(repository.getCacheKey(url))) {
            builder = Glide
                    .with(this)
                    .load(Uri.parse(repository.getFilePath(repository.getCacheKey(url))))
                    .listener(createListener(useProgress))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(new ColorDrawable(ContextCompat.getColor(context, R.color.black)));
        } else {
            // The thumbnail loads the local-file Uri with a listener whose useProgress is false,
            // so only the full request hides the progress bar; DiskCacheStrategy.DATA stores the
            // fetched source data in Glide's disk cache.
            builder = Glide
                    .with(this)
                    .load(url)
                    .thumbnail(Glide.with(this).load(getLocalUri(url)).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).listener(createListener(false)))
                    .diskCacheStrategy(DiskCacheStrategy.DATA).listener(createListener(useProgress))
                    .placeholder(new ColorDrawable(ContextCompat.getColor(context, R.color.black)));
        }

        // Both branches skip Glide's memory cache, so each load is decoded again, and the result
        // is scaled to the square override size.
        builder.skipMemoryCache(true).override(overrideWidth, overrideHeight).into(imageView);
    }

    /**
     * Resolves url before building the cache key, so the file path can differ from the one checked
     * in loadImage.
     */
    private Uri getLocalUri(String url) {
        String fullUrl = ImageRepository.getInstance().resolveUrl(url);

        ImageRepository repository = ImageRepository.getInstance();
        return Uri.parse(repository.getFilePath(repository.getCacheKey(fullUrl)));
    }

    private void loadImages() {
        // A null or empty address is skipped, so no listener will hide the progress bar for that
        // image.
        if (!TextUtils.isEmpty(imageUrl)) {
            loadImage(imageUrl, contentView, true);
        }

        if (!TextUtils.isEmpty(fallbackUrl)) {
            loadImage(fallbackUrl, backgroundView, false);
        }
    }

    /**
     * Both callbacks return false, so Glide keeps its normal handling and still sets the image or
     * the error state on the target.
     */
    private RequestListener<Drawable> createListener(boolean useProgress) {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (useProgress) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (useProgress) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }
        };
    }

    /**
     * Hides the progress bar unconditionally.
     */
    private RequestListener<Drawable> createPlaceholderListener() {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        };
    }

    public static ImageFragment newInstance(int page) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        // newInstance always sets IMAGE_TYPE_GUIDES; the discounts branch in onCreate runs only
        // for arguments carrying IMAGE_TYPE_DISCOUNTS.
        args.putInt(ARGUMENT_PAGE, page);
        args.putString(ARGUMENT_TYPE, IMAGE_TYPE_GUIDES);
        fragment.setArguments(args);
        return fragment;
    }

    private static final String ARGUMENT_PAGE = "IMAGE_FRAGMENT_ARGS_PAGE";
    private static final String ARGUMENT_TYPE = "IMAGE_FRAGMENT_ARGS_TYPE";

    private static final String IMAGE_TYPE_DISCOUNTS = "IMAGE_TYPE_DISCOUNTS";
    private static final String IMAGE_TYPE_GUIDES = "IMAGE_TYPE_GUIDES";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key gives page 0 and the guides type.
            page = getArguments().getInt(ARGUMENT_PAGE, 0);
            type = getArguments().getString(ARGUMENT_TYPE, IMAGE_TYPE_GUIDES);
        }

        // Any type string other than IMAGE_TYPE_DISCOUNTS falls through to the guides case.
        switch (type) {
            case IMAGE_TYPE_DISCOUNTS:
                imageUrl = ImageRepository.getInstance().getDiscountUrl();
                fallbackUrl = ImageRepository.getInstance().getDiscountFallbackUrl();
                break;
            case IMAGE_TYPE_GUIDES:
            default:
                imageUrl = ImageRepository.getInstance().getGuideUrl(page);
                fallbackUrl = ImageRepository.getInstance().getGuideFallbackUrl();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backgroundView = view.findViewById(R.id.image_background);

        contentView = view.findViewById(R.id.image_content);

        progressBar = view.findViewById(R.id.download_progress);

        // Runs after progressBar is bound, since the request listeners dereference it.
        loadImages();
    }
}
