package feedback;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The photos the user picked for a trip feedback, as file paths, and the bitmap work their upload
 * needs. Photos up to MAX_PHOTO_SIZE bytes are sent as they are; bigger ones are scaled down
 * first.
 */
public class FeedbackSettings {

    private static final double MAX_PHOTO_SIZE = 1024 * 1024;
    /** The longer side of a scaled-down photo, in pixels. */
    private static final int COMPRESSED_SIDE = 1280;
    private static final int JPEG_QUALITY = 85;

    private static FeedbackSettings instance;

    private final ArrayList<String> selectedImages = new ArrayList<>();

    public static FeedbackSettings getInstance() {
        if (instance == null) {
            instance = new FeedbackSettings();
        }
        return instance;
    }

    public ArrayList<String> getFilePaths() {
        return selectedImages;
    }

    /** The file names of the picked photos, in the same order as their paths. */
    public List<String> getFileNames() {
        List<String> names = new ArrayList<>();
        for (String path : selectedImages) {
            names.add(new File(path).getName());
        }
        return names;
    }

    public List<String> getTitles() {
        return getFileNames();
    }

    public void setFilePaths(List<String> paths) {
        selectedImages.clear();
        if (paths != null) {
            selectedImages.addAll(paths);
        }
    }

    public void saveSelectedImages(List<String> paths) {
        setFilePaths(paths);
    }

    public void removeAt(int position) {
        if (position >= 0 && position < selectedImages.size()) {
            selectedImages.remove(position);
        }
    }

    public void clear() {
        selectedImages.clear();
    }

    public void clearPhotos() {
        selectedImages.clear();
    }

    /** The paths of the images in the device gallery, newest first. */
    public Single<ArrayList<String>> loadGalleryImages() {
        return Single.fromCallable(() -> {
            ArrayList<String> paths = new ArrayList<>();
            Context context = TaxophoneApplication.instance();
            String[] projection = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                while (cursor != null && cursor.moveToNext()) {
                    paths.add(cursor.getString(0));
                }
            }
            return paths;
        });
    }

    public double getMaxPhotoSize() {
        return MAX_PHOTO_SIZE;
    }

    /** The photo's file size in bytes. */
    public double getPhotoSize(String path) {
        return new File(path).length();
    }

    public double getDistanceThreshold() {
        return getMaxPhotoSize();
    }

    public double getPhotoDistance(String path) {
        return getPhotoSize(path);
    }

    /** The photo as it is; null when it cannot be read. */
    public Bitmap loadPhoto(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** The photo scaled down by a power of two until its longer side fits COMPRESSED_SIDE. */
    public Bitmap loadCompressedPhoto(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > COMPRESSED_SIDE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public Bitmap getSmallBitmap(String path) {
        return loadPhoto(path);
    }

    public Bitmap getFullBitmap(String path) {
        return loadCompressedPhoto(path);
    }

    /** The bitmap as Base64 JPEG data. */
    public String encodePhoto(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /** Base64 image data as a bitmap; null when it cannot be decoded. */
    public Bitmap decodePhoto(String data) {
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
