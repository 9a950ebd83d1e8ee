package ru.zenrenix.taxophone.ui.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.payments.PaymentManager;
import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import stubs.server.StubServers;

/**
 * After a bad trip the rider attaches a photo from the phone's gallery to the complaint on the
 * finish screen; the server keeps it, and the trip's details in the history open it from there.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackPhotoTest {
    private static final int PHOTO_COLOR = Color.rgb(0x33, 0x66, 0xcc);

    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    @Test
    public void complaintPhotoSentAndShownInHistory() throws Exception {
        Activity shown = Launcher.signUp(servers, "+79130000045", "Anna");
        Launcher.orderBetweenHouses("Krasny prospekt");
        long id = servers.orderIds().get(0);
        while (!"finished".equals(servers.order(id).get("state").getAsString())) {
            servers.advanceOrder(id);
        }
        String name = saveToGallery();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The ride screen opens the finish screen so once it sees the trip finished.
        PaymentManager.getInstance().clearPayment();
        FinishOrderActivity.startWithoutState(shown);
        shown = Launcher.follow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the screen settles a second after it shows
        Launcher.follow();
        assertEquals(FinishOrderActivity.class, shown.getClass());

        // Two stars offer the complaint's photo; the gallery lists the phone's photo, a long tap picks it.
        ((RatingBar) shown.findViewById(R.id.finish_order_rating)).setRating(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(Launcher.visibleTexts(shown).contains("Add photo"));
        shown.findViewById(R.id.order_statistics_add_photo).performClick();
        Activity gallery = Launcher.follow();
        assertEquals(MediaViewerActivity.class, gallery.getClass());
        RecyclerView grid = gallery.findViewById(R.id.media_viewer_images_recycler);
        assertTrue(waitFor(() -> grid.getChildCount() == 1));
        grid.getChildAt(0).performLongClick();
        gallery.findViewById(R.id.action).performClick();
        shown = Launcher.follow();
        assertEquals(FinishOrderActivity.class, shown.getClass());
        assertTrue(Launcher.visibleTexts(shown).contains(name));

        // Done sends the rating, then the photo as its image data.
        shown.findViewById(R.id.finish_order_comment_and_button).performClick();
        assertTrue(waitFor(() -> !servers.received("feedBackPhotoRequest").isEmpty()));
        JsonObject sent = servers.received("feedBackPhotoRequest").get(0).getAsJsonObject("body");
        assertEquals(id, sent.get("order_id").getAsLong());
        assertEquals(1, sent.get("number").getAsInt());
        byte[] data = Base64.decode(sent.get("photo").getAsString(), Base64.DEFAULT);
        Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(8, photo.getWidth());
        assertTrue(close(photo.getPixel(4, 4)));

        // Rated, the screen opens the trip in the history: its photo is listed, and a tap loads it
        // from the server into the viewer.
        Activity history = Launcher.follow();
        assertEquals(OrdersHistoryActivity.class, history.getClass());
        assertTrue(waitFor(() -> Launcher.visibleTexts(history).contains("Photo 1")));
        ((RecyclerView) history.findViewById(R.id.order_history_photos)).getChildAt(0).performClick();
        assertTrue(waitFor(() -> !servers.received("getFeedBackPhotoRequest").isEmpty()));
        JsonObject query = servers.received("getFeedBackPhotoRequest").get(0).getAsJsonObject("query");
        assertEquals(String.valueOf(id), query.get("order_id").getAsString());
        assertEquals("1", query.get("number").getAsString());
        Activity viewer = Launcher.follow();
        assertEquals(MediaViewerActivity.class, viewer.getClass());
        ImageView image = viewer.findViewById(R.id.media_viewer_images_image);
        assertTrue(waitFor(() -> image.isShown() && shows(image)));
    }

    /** A photo the camera took: an 8x8 picture of one colour, saved where the media store puts it. Returns its file name. */
    private static String saveToGallery() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_0001.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File file;
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            file = new File(cursor.getString(0));
        }
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO_COLOR);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getName();
    }

    /** The image shows the photo's colour (JPEG moves it a little). */
    private static boolean shows(ImageView image) {
        if (!(image.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            if (close(pixel)) {
                return true;
            }
        }
        return false;
    }

    private static boolean close(int pixel) {
        return Color.alpha(pixel) == 255 && Math.abs(Color.red(pixel) - Color.red(PHOTO_COLOR)) < 8
                && Math.abs(Color.green(pixel) - Color.green(PHOTO_COLOR)) < 8
                && Math.abs(Color.blue(pixel) - Color.blue(PHOTO_COLOR)) < 8;
    }

    /** Runs the main looper until the condition holds, at most 20 s. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
