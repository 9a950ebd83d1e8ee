/*
 * Shows crews in a RecyclerView and renders their details, photos and avatars into views. The
 * adapter holds a list of Crew objects; when the list is empty it still reports one row, and
 * binding that row with null clears Glide's memory cache instead of drawing anything. Each row is
 * a CrewInfoView that receives the adapter's shared CompositeDisposable, and clearDisposables
 * cancels every subscription added to it. CrewInfoRenderer does the per-field work. It fetches
 * photo data through AppSettings on an io thread and switches to the main thread. It then loads
 * the Base64 bytes with Glide under a signature key built from crew data.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import crews.Crew;

import crewtypes.CrewTypeManager;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import logging.ErrorLogger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import settings.AppSettings;

import screen.ScreenUtils;

public class CrewInfoAdapter extends BaseRecyclerAdapter<CrewInfoAdapter.CrewInfoHolder> {

    /**
     * Target pixel size for photos in loadBase64Image. It is read once, when the class loads, from
     * dimension resources of the application instance. getDimension returns a float in pixels and
     * the cast drops the fraction, so 80.6 becomes 80.
     */
    private static final int crewImageWidth;
    private static final int crewImageHeight;

    static {
        Context context = TaxophoneApplication.instance();
        crewImageWidth = (int) context.getResources().getDimension(R.dimen.crew_info_image_width);
        crewImageHeight  = (int) context.getResources().getDimension(R.dimen.crew_info_image_height);
    }

    /**
     * Glide signature built from crew data, so a cached bitmap is reused only for the same crew
     * identity. The source string is the car number plus the crew number, else the car model plus
     * the crew number, else a random UUID. In that last case each key is new and never matches a
     * cached entry. Equality and the disk cache digest both use only the int hash of that string.
     */
    static class CrewSignatureKey implements Key {

        private final int hash;

        CrewSignatureKey(Crew crew) {
            String value;
            if (!TextUtils.isEmpty(crew.getCarNumber())) {
                value = crew.getCarNumber() + crew.getNumber();
            } else if (!TextUtils.isEmpty(crew.getCarModel())) {
                value = crew.getCarModel() + crew.getNumber();
            } else {
                value = UUID.randomUUID().toString();
            }

            hash = value.hashCode();
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            // Writes the hash as four big-endian bytes at the start of a 32-byte buffer and
            // digests the whole buffer, so the disk cache key changes exactly when the hash does.
            messageDigest.update(ByteBuffer.allocate(32).putInt(hash).array());
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CrewSignatureKey && hash == ((CrewSignatureKey) obj).hash;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
    
    /**
     * Shared with every CrewInfoView through attachLoader; clearDisposables clears it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Held by reference, not copied. When empty, getItemCount still returns 1, so one row is bound
     * with a null crew.
     */
    private List<Crew> crews = new ArrayList<>();
    private int itemHeight;

    public CrewInfoAdapter(Context context) {

    }

    @Override
    public void onBindViewHolder(@NonNull CrewInfoHolder holder, int position) {
        // With an empty list, the single placeholder row at position 0 receives null; otherwise
        // position indexes the list directly.
        holder.bind(crews.isEmpty() ? null : crews.get(position), position);
    }

    @NonNull
    @Override
    public CrewInfoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CrewInfoView crewInfoView = new CrewInfoView(parent.getContext());
        crewInfoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measures the fresh view with no size constraint so getItemHeight can report its natural
        // height. Every new holder overwrites the value, and it stays 0 until the first holder is
        // created.
        crewInfoView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        itemHeight = crewInfoView.getMeasuredHeight();
        CrewInfoHolder holder = new CrewInfoHolder(crewInfoView);
        // Non-recyclable holders are not returned to the recycled view pool, so a view is not
        // rebound to another position after it scrolls off screen.
        holder.setIsRecyclable(false);
        return holder;
    }
    
    public int getItemHeight() {
        return itemHeight;
    }

    @Override
    public int getItemCount() {
        // Never returns 0: an empty list yields one placeholder row. A null list throws here.
        return crews.isEmpty() ? 1 : crews.size();
    }

    public void clearDisposables() {
        // clear disposes every photo and avatar subscription added so far and, unlike dispose,
        // leaves the composite usable for later binds.
        disposables.clear();
    }

    public List<Crew> getCrews() {
        // Returns the adapter's own list reference; changes made to it are not shown until a
        // notify call.
        return crews;
    }

    public void setCrews(List<Crew> crews) {
        // Must not be null, since getItemCount calls isEmpty on it; notifyDataSetChanged rebinds
        // every row.
        this.crews = crews;
        notifyDataSetChanged();
    }

    public class CrewInfoHolder extends RecyclerView.ViewHolder {

        private final CrewInfoView crewView;

        private CrewInfoHolder(@NonNull View itemView) {
            super(itemView);

            crewView = (CrewInfoView) itemView;
            // Hands the adapter-wide composite to the view so that clearDisposables also clears
            // the view's subscriptions.
            crewView.attachLoader(disposables);
        }

        void bind(Crew crew, int position) {
            if (crew != null) {
                crewView.setAvailableCrew(crew);
                setupItemView(crewView, position);
            } else {
                // Placeholder row for an empty list: nothing is drawn, and Glide's in-memory
                // bitmap cache is emptied. clearMemory must run on the main thread, which is where
                // onBindViewHolder runs.
                Glide.get(TaxophoneApplication.instance()).clearMemory();
            }
        }
    }

    /**
     * Holds only the composite and context it is given. Every asynchronous request it starts is
     * added to that composite, so the caller cancels them all by clearing it.
     */
    public static class CrewInfoRenderer {
        private final CompositeDisposable disposables;
        private final Context context;

        public CrewInfoRenderer(CompositeDisposable disposables, Context context) {
            this.disposables = disposables;
            this.context = context;
        }

        public void showRating(Crew crew, ImageView ratingIconView) {
            if (crew == null || ratingIconView == null)
                return;

            // A rating of 4 or more shows the full icon and a lower rating shows the empty one.
            // With ratings disabled in settings, the icon is GONE and takes no space.
            if (AppSettings.getInstance().isRatingEnabled()) {
                ratingIconView.setVisibility(View.VISIBLE);

                boolean isGoodRating = crew.getRating() >= 4;
                ratingIconView.setImageDrawable(isGoodRating ? BitmapUtils.getIcon(R.drawable.icon_rating_full)
                                                    : ContextCompat.getDrawable(context, R.drawable.icon_rating_empty));
            } else {
                ratingIconView.setVisibility(View.GONE);
            }
        }

        public void showRatingText(Crew crew, TextView ratingTextView) {
            if (crew == null || ratingTextView == null)
                return;

            String ratingText = null;
            // INVISIBLE rather than GONE keeps the text's space in the layout when there is no
            // description.
            int ratingTextVisibility = View.INVISIBLE;
            if (crew.hasDescription()) {
                ratingText = crew.getDescription();
                ratingTextVisibility = View.VISIBLE;
            }
            ratingTextView.setText(ratingText);
            ratingTextView.setVisibility(ratingTextVisibility);

            // Same threshold as showRating: a rating of 4 or more uses the accent color and a
            // lower one the secondary text color. The color is applied even when the text is
            // hidden.
            boolean isGoodRating = crew.getRating() >= 4;
            int ratingTextColorId = isGoodRating ? R.color.accent
                                        : R.color.secondary_text_color;
            ratingTextView.setTextColor(ContextCompat.getColor(context, ratingTextColorId));
        }

        public String formatEta(Crew crew) {
            int etaHours = crew.getEtaHours();
            int etaMinutes = crew.getEtaMinutes();
            
            // Zero or negative hours raise minutes to at least 1, so an ETA of 0 h 0 min shows as
            // one minute. Only hours exactly 0 use the minutes-only string; any other hours value
            // uses the hours-and-minutes string. The crew must not be null.
            if (etaHours <= 0) {
                etaMinutes = Math.max(etaMinutes, 1);
            }

            String result;
            if (etaHours == 0) {
                result = context.getString(R.string.time_minutes_abbr, etaMinutes);
            } else {
                result = context.getString(R.string.time_hours_minutes_abbr, etaHours, etaMinutes);
            }

            return "~" + result;
        }

        public void bindPhoto(Crew crew, ImageView photoView, ProgressBar loadWaitBar) {
            // Photo metadata is requested on the io scheduler and handled on the main thread,
            // where the views are touched. The photo branch needs a non-empty photoUrl on the crew
            // plus a response photoUrl that is non-null and not the "No photo" marker. The bytes
            // decoded are the crew's photoUrl. Without a photo, the crew type bitmap is shown with
            // 7 dp padding.
            Disposable requestPhotoDisposable = AppSettings.getInstance().requestPhoto(crew)
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(photoCrew -> {
                                                        loadWaitBar.setVisibility(View.GONE);
                                                        if (!TextUtils.isEmpty(crew.getPhotoUrl()) &&
                                                                photoCrew.getPhotoUrl() != null &&
                                                                !photoCrew.getPhotoUrl().equals("No photo")) {
                                                            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                            loadBase64Image(crew.getPhotoUrl(), photoView, crew);
                                                            applyPadding(photoView, false);
                                                        } else {
                                                            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                            photoView.setImageBitmap(crewTypeBitmap(crew.getCrewTypeId()));
                                                            applyPadding(photoView, true);
                                                        }
                                                    }, throwable -> {
                                                        loadWaitBar.setVisibility(View.GONE);
                                                        ErrorLogger.getInstance().logError(throwable);
                                                    });
            // Adding the subscription to the composite means clearing the composite cancels this
            // callback, so the views are not updated after the caller clears.
            disposables.add(requestPhotoDisposable);
        }

        public void bindPhotoWithCallback(Crew crew,
                                          ImageView photoView,
                                          ProgressBar loadWaitBar,
                                          BehaviorSubject<Void> completeListener) {
            // Same flow as bindPhoto, except that completeListener is completed both after the
            // success branch and after an error, so a caller waiting on it is released either way.
            // A BehaviorSubject<Void> cannot carry items in RxJava 2 because null is rejected, so
            // completion is its only signal.
            final Disposable requestPhotoDisposable = AppSettings.getInstance().requestPhotoWithCallback(crew)
                                                            .subscribeOn(Schedulers.io())
                                                            .observeOn(AndroidSchedulers.mainThread())
                                                            .subscribe(photoCrew -> {
                                                                loadWaitBar.setVisibility(View.GONE);
                                                                if (!TextUtils.isEmpty(crew.getPhotoUrl()) &&
                                                                        photoCrew.getPhotoUrl() != null &&
                                                                        !photoCrew.getPhotoUrl().equals("No photo")) {
                                                                    photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                                    try {
                                                                        loadBase64Image(crew.getPhotoUrl(), photoView, crew);
                                                                    } catch (IllegalArgumentException e) {
                                                                        // Malformed Base64 would skip the completion signal below.
                                                                        ErrorLogger.getInstance().logError(e);
                                                                    }
                                                                    applyPadding(photoView, false);
                                                                } else {
                                                                    photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                                    photoView.setImageBitmap(crewTypeBitmap(crew.getCrewTypeId()));
                                                                    applyPadding(photoView, true);
                                                                }

                                                                if (completeListener != null) {
                                                                    completeListener.onComplete();
                                                                }
                                                            }, throwable -> {
                                                                loadWaitBar.setVisibility(View.GONE);
                                                                ErrorLogger.getInstance().logError(throwable);
                                                                if (completeListener != null) {
                                                                    completeListener.onComplete();
                                                                }
                                                            });
            disposables.add(requestPhotoDisposable);
        }

        public void bindAvatar(ImageView avatarView,
                                Crew crew,
                                ProgressBar loadWaitBar,
                                BehaviorSubject<Void> completeListener) {
            // Unlike the photo methods, the branch here depends only on the response's photo,
            // while the bytes loaded are the crew's photo field. An empty value or the "No photo"
            // marker shows the tinted default avatar, centered and unscaled. On error only the log
            // is written: the wait bar stays as it was and completeListener is not completed.
            final Disposable requestPhotoDisposable = AppSettings.getInstance().requestAvatar(crew)
                                                            .subscribeOn(Schedulers.io())
                                                            .observeOn(AndroidSchedulers.mainThread())
                                                            .subscribe((photoCrew) -> {
                                                                if (!TextUtils.isEmpty(photoCrew.getPhoto())) {
                                                                    if (!photoCrew.getPhoto().equals("No photo")) {
                                                                        avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                                                        // loadImage hides the wait bar itself before
                                                                        // starting the load.
                                                                        loadImage(avatarView, crew.getPhoto(), loadWaitBar, crew);
                                                                    } else {
                                                                        if (loadWaitBar != null) loadWaitBar.setVisibility(View.GONE);
                                                                        avatarView.setScaleType(ImageView.ScaleType.CENTER);
                                                                        avatarView.setImageDrawable(
                                                                                    BitmapUtils.tintIcon(Crew.getDefaultAvatar(),
                                                                                    R.color.auth_view_user_profile_icon_color)
                                                                        );
                                                                    }
                                                                } else {
                                                                    if (loadWaitBar != null) loadWaitBar.setVisibility(View.GONE);
                                                                    avatarView.setScaleType(ImageView.ScaleType.CENTER);
                                                                    avatarView.setImageDrawable(
                                                                                    BitmapUtils.tintIcon(Crew.getDefaultAvatar(),
                                                                                    R.color.auth_view_user_profile_icon_color)
                                                                    );
                                                                }

                                                                if (completeListener != null) {
                                                                    completeListener.onComplete();
                                                                }
                                                            }, ErrorLogger.getInstance()::logError);
            disposables.add(requestPhotoDisposable);
        }

        public void bindCrewTypeIcon(ImageView iconView, int crewTypeId) {
            if (iconView != null) {
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iconView.setImageBitmap(crewTypeBitmap(crewTypeId));
                applyPadding(iconView, true);
            }
        }

        /**
         * Falls back to the default crew type when the id is unknown. Returns null when there is
         * no default either, which leaves the view empty.
         */
        private Bitmap crewTypeBitmap(int crewTypeId) {
            CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(crewTypeId);
            if (crewType == null) {
                crewType = CrewTypeManager.getInstance().getDefaultCrewType();
            }
            return (crewType != null) ? CrewType.getBitmap(crewType.getId()) : null;
        }

        /**
         * All three views must be non-null; each is emptied and set GONE so it takes no space.
         */
        public void clearNames(TextView nameView, TextView surnameView, TextView patronymicView) {
            nameView.setText(null); nameView.setVisibility(View.GONE);
            surnameView.setText(null); surnameView.setVisibility(View.GONE);
            patronymicView.setText(null); patronymicView.setVisibility(View.GONE);
        }

        public void bindNames(Crew crew,
                              TextView nameView,
                              TextView surnameView,
                              TextView patronymicView) {
            if (crew == null) {
                clearNames(nameView, surnameView, patronymicView);
                return;
            }

            String[] nameParts = crew.getNameParts();
            // A null array leaves the views unchanged, unlike a null crew, which clears them.
            if (nameParts == null)
                return;

            // Parts fill name, surname and patronymic in that order, and any unused view is GONE.
            // For example, two parts "A", "B" show name A and surname B with the patronymic
            // hidden. Zero parts, or more than three, clear all three views.
            switch (nameParts.length) {
                case 1:
                    nameView.setText(nameParts[0]);
                    surnameView.setText(null);
                    patronymicView.setText(null);

                    nameView.setVisibility(View.VISIBLE);
                    surnameView.setVisibility(View.GONE);
                    patronymicView.setVisibility(View.GONE);
                    break;
                case 2:
                    nameView.setText(nameParts[0]);
                    surnameView.setText(nameParts[1]);
                    patronymicView.setText(null);

                    nameView.setVisibility(View.VISIBLE);
                    surnameView.setVisibility(View.VISIBLE);
                    patronymicView.setVisibility(View.GONE);
                    break;
                case 3:
                    nameView.setText(nameParts[0]);
                    surnameView.setText(nameParts[1]);
                    patronymicView.setText(nameParts[2]);

                    nameView.setVisibility(View.VISIBLE);
                    surnameView.setVisibility(View.VISIBLE);
                    patronymicView.setVisibility(View.VISIBLE);
                    break;
                default:
                    clearNames(nameView, surnameView, patronymicView);
                    break;
            }
        }

        public void loadBase64Image(String base64Data, ImageView crewImageView, Crew crew) {
            // Uses the application context, so the request is not tied to an activity's lifecycle.
            // Flag 0 is Base64.DEFAULT, and invalid input throws IllegalArgumentException before
            // Glide starts. The bitmap is resized to the class's width and height, center-cropped,
            // then given 15-pixel rounded corners. It is cached under CrewIdKey, so entries are
            // shared by crew id.
            Glide.with(TaxophoneApplication.instance())
                    .asBitmap()
                    .load(Base64.decode(base64Data, 0))
                    .override(crewImageWidth, crewImageHeight)
                    .signature(new CrewIdKey(crew))
                    .apply(new RequestOptions()
                            .transform(new MultiTransformation<>(new CenterCrop(),
                                                new RoundedCorners(15))))
                    .into(crewImageView);
        }
        
        public void loadImage(ImageView imageView, String base64Data, ProgressBar waitBar, Crew crew) {
            Drawable defaultAvatar = Crew.getDefaultAvatar();

            // The wait bar is hidden before any loading starts, so it is not shown while Glide
            // works.
            if (waitBar != null) waitBar.setVisibility(View.GONE);

            // Only null and the "No photo" marker take the default avatar path; any other string
            // is decoded as Base64.
            if (base64Data != null && !base64Data.equals("No photo")) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Cached under CrewSignatureKey, so the entry is keyed by car number or model plus
                // crew number rather than by crew id.
                RequestBuilder<Bitmap> glide = Glide.with(TaxophoneApplication.instance())
                        .asBitmap()
                        .load(Base64.decode(base64Data, 0))
                        .signature(new CrewSignatureKey(crew))
                        .centerInside();

                // The default avatar is used as placeholder only while the view has no image yet
                Drawable placeHolderDrawable = null;
                if (imageView.getDrawable() == null) {
                    placeHolderDrawable = defaultAvatar;
                }
                glide.placeholder(placeHolderDrawable)
                     .into(createPhotoTarget(imageView));
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageDrawable(defaultAvatar);
            }
        }
        
        private BitmapImageViewTarget createPhotoTarget(final ImageView photoView) {
            // Overrides bitmap setting so the loaded bitmap is drawn as a circle through
            // RoundedBitmapDrawable, using the renderer context's resources.
            return new BitmapImageViewTarget(photoView) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    drawable.setCircular(true);
                    photoView.setImageDrawable(drawable);
                }
            };
        }

        private void applyPadding(ImageView imageView, boolean padding) {
            if (imageView == null)
                return;

            // 7 dp on every side when padding is requested and 0 otherwise, so a reused view loses
            // padding left by an earlier crew type icon. requestLayout makes the new padding take
            // effect.
            int padInPx = 0;
            if (padding) {
                padInPx = ScreenUtils.dpToPx(7);
            }

            imageView.setPadding(padInPx, padInPx, padInPx, padInPx);
            imageView.requestLayout();
        }
    }

    /**
     * Equality depends on a hash of the crew id alone. An id of 0 hashes a random UUID, so the
     * key matches no other. Uses the same 32-byte digest layout as CrewSignatureKey.
     */
    static class CrewIdKey implements Key {

        private final int hash;

        CrewIdKey(Crew crew) {
            // Example: id 42 hashes the string "42" to 1662, so every key built for crew 42 is
            // equal.
            hash = (crew.getId() != 0 ? String.valueOf(crew.getId()) : UUID.randomUUID().toString()).hashCode();
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(ByteBuffer.allocate(32).putInt(hash).array());
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CrewIdKey && hash == ((CrewIdKey) obj).hash;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
