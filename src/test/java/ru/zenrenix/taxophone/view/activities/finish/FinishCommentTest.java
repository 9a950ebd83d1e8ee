/*
 * Runs a trip to its finish screen, gives five stars, picks a quick choice, writes a comment on
 * the comment page and presses Done. The feedBackRequest the server receives must carry the rating
 * and the comment followed by the choice, and the server must store that same text on the order.
 * Two screenshots of the finish and comment pages go under target/screenshots.
 */
package ru.zenrenix.taxophone.view.activities.finish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import stubs.server.StubServers;

/**
 * Native graphics mode lets the screenshots draw the views as laid out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishCommentTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** The trip over, the rider rates it, writes a comment on the finish screen's comment page, and sends both. */
    @Test
    public void aCommentGoesWithTheRating() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000122", "Vera");
        assertTrue(Launcher.orderBetweenHouses("Krasny prospekt").isSuccess());
        long id = servers.orderIds().get(0);
        Activity shown = Launcher.rideToFinish(servers, id, main);
        assertEquals(FinishOrderActivity.class, shown.getClass());
        Launcher.waitFor(() -> false, 1100); // the screen settles a second after it shows
        assertTrue(Launcher.visibleTexts(shown).toString(), Launcher.visibleTexts(shown).contains("Trip cost"));
        Launcher.screenshot(shown, new File("target/screenshots/finish.png"));

        View stars = shown.findViewById(R.id.finish_order_rating);
        // Presses and releases at one point two pixels inside the bar's right end, which picks the
        // last star; the request later must carry rating 5.
        Launcher.drag(stars, stars.getWidth() - 2, stars.getHeight() / 2f, stars.getWidth() - 2, stars.getHeight() / 2f);
        // The quick choices appear only after a rating is given.
        assertTrue(Launcher.readable(shown, "Polite driver")); // the second choice for a good trip
        Launcher.tap(shown, "Polite driver");
        Launcher.tap(shown, "Comment");
        Launcher.type(shown, "The driver helped with the bags");
        Launcher.screenshot(shown, new File("target/screenshots/finish-comment.png"));
        Launcher.first(shown.getWindow().getDecorView(), v -> v.getId() == R.id.top_bar_back_button_image_view)
                .performClick(); // the comment page's back arrow
        // A condition that never holds makes waitFor just wait the full 500 ms while the comment
        // page closes.
        Launcher.waitFor(() -> false, 500);
        Launcher.tap(shown, "Done");

        Launcher.awaitCall(servers, "feedBackRequest", 1);
        JsonObject body = servers.received("feedBackRequest").get(0).getAsJsonObject("body");
        assertEquals(5, body.get("rating").getAsInt());
        assertEquals("The driver helped with the bags\n\nPolite driver", body.get("text").getAsString()); // the choices follow a blank line
        // The server keeps the request text unchanged as the order's feedback comment.
        assertEquals(body.get("text").getAsString(), servers.order(id).getAsJsonObject("feedback").get("comment").getAsString());
    }
}
