package cards;

import androidx.core.util.Pair;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.garlavex.GarlaVexManager;

import auth.AuthProvider;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentApi;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.GateCard;

import store.CardStore;

/**
 * Card calls to the payment gateway. Bodies and answers are JSON:API documents
 * ({"data":{"id","type","attributes"}}); a failed call ends in IOException.
 */
public class CardLoader {

    private static final Gson SNAKE_CASE = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private static JsonObject requireData(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null
                || !response.body().has("data")) {
            throw new IOException("payment gate response error");
        }
        return response.body();
    }

    /** A delete or patch is done when the gateway answers 2xx (it sends 204 No Content). */
    private static boolean isDone(Response<JsonObject> response) {
        return response != null && response.isSuccessful();
    }

    private static List<BankCard> parseCards(Response<JsonObject> response) throws IOException {
        JsonArray data = requireData(response).getAsJsonArray("data");
        List<BankCard> cards = SNAKE_CASE.fromJson(data, new TypeToken<ArrayList<BankCard>>() {
        }.getType());
        return cards != null ? cards : new ArrayList<>();
    }

    private static String getPhoneDigits() {
        String phone = AuthProvider.getInstance().getPhone();
        return phone != null ? phone.replaceAll("[^0-9]", "") : "";
    }

    /**
     * The rider's cards. Inside a trip only the cards the card holder may pay with are asked for.
     */
    public static List<BankCard> loadCards(boolean isInsideTrip) throws IOException {
        return parseCards(PaymentApi.getInstance().getCards(TokenProvider.getToken(),
                GarlaVexManager.getInstance().getSelectedGroupName(), getPhoneDigits(), isInsideTrip));
    }

    /** The cards of another card owner (a family account), asked for by the owner's id. */
    public static List<BankCard> loadClientCards(boolean isInsideTrip, String clientCardId) throws IOException {
        return parseCards(PaymentApi.getInstance().getCards(TokenProvider.getToken(),
                GarlaVexManager.getInstance().getSelectedGroupName(), clientCardId, isInsideTrip));
    }

    /**
     * Loads the rider's cards within timeoutMillis. The flag says whether the result may be cached:
     * it is false when the card cache changed (its version moved on) while the load ran.
     */
    public static Pair<List<BankCard>, Boolean> loadCardsTimed(int version, int timeoutMillis) {
        List<BankCard> cards = Single.fromCallable(() -> loadCards(false))
                .timeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .blockingGet();
        return new Pair<>(cards, CardStore.getVersion() == version);
    }

    /**
     * Starts binding the card. The gateway's answer (authorization id, and as attributes the type,
     * "web_form" or an app code, and the path of the form) is put on the card, which is returned.
     */
    public static GateCard checkCard(CardForGate card) throws IOException {
        JsonObject body = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("type", "authorizations");
        data.add("attributes", new Gson().toJsonTree(card));
        body.add("data", data);

        JsonObject answer = requireData(PaymentApi.getInstance().startAuthorizeCard(body)).getAsJsonObject("data");
        card.setAuthorizationId(answer.has("id") ? answer.get("id").getAsString() : null);
        JsonObject attributes = answer.getAsJsonObject("attributes");
        if (attributes != null) {
            card.setAuthorizationType(attributes.has("type") ? attributes.get("type").getAsString() : null);
            card.setAuthorizationPath(attributes.has("path") ? attributes.get("path").getAsString() : null);
        }
        return card;
    }

    /**
     * Finishes binding a checked card with the confirmation code; the gateway answers with the
     * bound card.
     */
    public static BankCard addCard(CardForGate card, String code) throws IOException {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("code", code);
        JsonObject data = new JsonObject();
        data.addProperty("type", "authorizations");
        data.add("attributes", attributes);
        JsonObject body = new JsonObject();
        body.add("data", data);

        JsonObject answer = requireData(PaymentApi.getInstance().finishAuthorizeCard(card.getAuthorizationId(), body));
        return SNAKE_CASE.fromJson(answer.get("data"), BankCard.class);
    }

    public static boolean deleteCard(String cardId) {
        return isDone(PaymentApi.getInstance().deleteCard(TokenProvider.getToken(), cardId));
    }

    /** Makes the card available (or not) to the family members. */
    public static boolean selectCard(String cardId, boolean isSelected) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("family_available", isSelected);
        JsonObject data = new JsonObject();
        data.addProperty("type", "cards");
        data.addProperty("id", cardId);
        data.add("attributes", attributes);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return isDone(PaymentApi.getInstance().updateCardForFamily(cardId, TokenProvider.getToken(), body));
    }
}
