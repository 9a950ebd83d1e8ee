/*
 * Checks the chat between rider and driver on an order screen. The rider sends a message once a
 * crew is assigned, and the driver's answer appears after the crew reaches the place. A helper
 * reads every non-empty text in the message list by walking its views, and a waiting loop idles
 * the main looper until a given text appears there. Finally the test inspects the requests the
 * server logged: the sent message, the message loads and the read marks, each tied to this order.
 */
package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class OrderChatTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** The texts of the chat's message list. */
    private static List<String> messages(Activity shown) {
        List<String> texts = new ArrayList<>();
        collect(shown.findViewById(R.id.messages_recycler), texts);
        return texts;
    }

    /**
     * Walks the view tree depth first, adding a parent's text before its children's and skipping
     * TextViews whose text is empty.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Runs the main looper until the chat lists the message (the chat polls every 5 s). */
    private static void awaitMessage(Activity shown, String text) throws InterruptedException {
        // 12 s leaves room for two 5 s chat polls plus looper work, and the 50 ms sleeps let
        // background replies arrive between idles.
        long deadline = System.currentTimeMillis() + 12000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (messages(shown).contains(text))
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("no \"" + text + "\" in " + messages(shown));
    }

    /** The rider writes to the driver once the crew is assigned, and reads the driver's answer from the place. */
    @Test
    public void riderAndDriverWriteAboutTheOrder() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000003", "Anna");
        assertTrue(Launcher.orderBetweenHouses("Krasny prospekt").isSuccess());
        long id = servers.orderIds().get(0);
        SelectCrewActivity.startWithHistory(main, null);
        main.finish();
        Activity shown = Launcher.follow();
        assertEquals(SelectCrewActivity.class, shown.getClass());

        Launcher.awaitOrderStatus("crew_assigned");
        // The tap goes to the inner clickable view of the chat button, and idling the looper lets
        // the chat open before its input is looked up.
        shown.findViewById(R.id.chat_button).findViewById(R.id.chat_button_clickable).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText message = shown.findViewById(R.id.message_txt);
        message.setText("Coming in two minutes");
        shown.findViewById(R.id.send_message).performClick();
        awaitMessage(shown, "Coming in two minutes");
        // Sending empties the input field.
        assertEquals("", message.getText().toString());
        List<JsonObject> sent = servers.received("sendChatMessageByOrderRequest");
        assertEquals(1, sent.size());
        // The message is sent for this order: the body's order_id equals the created order's id.
        assertEquals(id, sent.get(0).getAsJsonObject("body").get("order_id").getAsLong());

        Launcher.awaitOrderStatus("crew_at_place");
        String answer = "I am waiting at Krasny prospekt, 1: black Toyota Camry C303CC154.";
        // The driver's answer is expected once the crew is at the place, and the rider's own
        // message must still be listed beside it.
        awaitMessage(shown, answer);
        assertTrue(messages(shown).contains("Coming in two minutes"));
        List<JsonObject> loads = servers.received("getChatMessagesByOrderRequest");
        // Every chat load asked for this order's messages.
        assertTrue(loads.stream().allMatch(call -> call.getAsJsonObject("query").get("order_id").getAsLong() == id));
        shadowOf(Looper.getMainLooper()).idle();
        // The idle and a 500 ms pause give the app time to report what the rider has read; only
        // the last report is checked, and it must name message 2.
        Thread.sleep(500);
        List<JsonObject> reads = servers.received("setReadChatMessageIdRequest");
        assertEquals(2, reads.get(reads.size() - 1).getAsJsonObject("body").get("message_id").getAsLong());
    }
}
