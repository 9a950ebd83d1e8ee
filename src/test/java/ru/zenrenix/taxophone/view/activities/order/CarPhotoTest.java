package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.order.OrderManager;
import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import stubs.server.StubServers;

/**
 * Once a crew takes the order, the order screen shows the crew's car photo, which the app asks the
 * server for by the crew's id.
 */
@RunWith(RobolectricTestRunner.class)
public class CarPhotoTest {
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
    public void assignedCrewShowsItsCarPhoto() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000046", "Petr");
        assertTrue(Launcher.orderBetweenHouses("Krasny prospekt").isSuccess());
        long id = servers.orderIds().get(0);
        SelectCrewActivity.startWithHistory(main, null);
        main.finish();
        Activity shown = Launcher.follow();
        assertEquals(SelectCrewActivity.class, shown.getClass());

        Launcher.awaitOrderStatus("crew_assigned");
        String crewId = servers.order(id).getAsJsonObject("crewInfo").get("id").getAsString();
        assertTrue(Launcher.visibleTexts(shown).contains("Toyota Camry black"));
        // The crew's picture takes the car photo's frame; a crew without a photo gets its smaller
        // type icon. (The host's canvas does not draw the picture's rounded-corner shader, so the
        // frame is what the screen can tell; the photo itself is checked below.)
        ImageView picture = shown.findViewById(R.id.detail_crew_info_view).findViewById(R.id.crew_info_image);
        int width = shown.getResources().getDimensionPixelSize(R.dimen.crew_info_image_width);
        int height = shown.getResources().getDimensionPixelSize(R.dimen.crew_info_image_height);
        String photo = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && photo == null; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            photo = framed(picture, width, height) ? OrderManager.getInstance().getCurrentOrder().getCrew().getPhotoUrl() : null;
        }
        assertTrue(picture.isShown() && photo != null);
        assertFalse(servers.received("getCarPhotoRequest").isEmpty());
        assertTrue(servers.received("getCarPhotoRequest").stream()
                .allMatch(call -> crewId.equals(call.getAsJsonObject("query").get("crew_id").getAsString())));
        // The photo the crew holds is the server's car photo of the crew: a green 96x48 picture.
        byte[] data = Base64.decode(photo, Base64.DEFAULT);
        Bitmap car = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(96, car.getWidth());
        assertEquals(0xff2e7d32, car.getPixel(48, 24));
        // Beside it the driver's picture is the server's driver photo of the crew (a blue dot), not the default avatar.
        ImageView driver = shown.findViewById(R.id.detail_crew_info_view).findViewById(R.id.driver_photo);
        Bitmap face = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && face == null; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            face = driver.getDrawable() instanceof RoundedBitmapDrawable ? ((RoundedBitmapDrawable) driver.getDrawable()).getBitmap() : null;
        }
        assertTrue(driver.isShown() && face != null);
        assertEquals(0xff3c5aa0, face.getPixel(0, 0));
    }

    private static boolean framed(ImageView picture, int width, int height) {
        if (!(picture.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        return bitmap.getWidth() == width && bitmap.getHeight() == height;
    }
}
