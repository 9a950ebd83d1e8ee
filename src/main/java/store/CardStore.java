/*
 * Caches the rider's bank cards and each owner's cards as Gson JSON in the default preferences.
 * Every write or clear of the rider's list also bumps an int version in the same edit, while owner
 * lists leave it alone. Reads always build a fresh list, so adding and removing a card rewrite the
 * whole stored list.
 */
package store;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;

/**
 * The rider's bank cards and each card owner's cards, cached as JSON in the app preferences. The
 * version counts the changes to the rider's list, so a load that started before a change can tell
 * that its result is stale.
 */
public class CardStore {

    private static final String CARDS = "cards_list";
    private static final String CLIENT_CARDS = "cards_client_";
    private static final String VERSION = "cards_version";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.instance());
    }

    /**
     * A missing key, or JSON that parses to null, gives an empty mutable list, so callers can add
     * to the result.
     */
    private static List<BankCard> read(String key) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return new ArrayList<>();
        }
        List<BankCard> cards = new Gson().fromJson(json, new TypeToken<ArrayList<BankCard>>() {
        }.getType());
        return cards != null ? cards : new ArrayList<>();
    }

    /**
     * The list and the raised version go in one edit, so a load that noted version 3 and later
     * sees 4 knows the cards changed meanwhile.
     */
    private static void write(String key, List<BankCard> cards) {
        prefs().edit()
                .putString(key, new Gson().toJson(cards))
                .putInt(VERSION, getVersion() + 1)
                .apply();
    }

    public static int getVersion() {
        return prefs().getInt(VERSION, 0);
    }

    /** Never null. */
    public static List<BankCard> getCards() {
        return read(CARDS);
    }

    public static void saveCards(List<BankCard> cards) {
        write(CARDS, cards);
    }

    public static void addCard(BankCard card) {
        List<BankCard> cards = getCards();
        cards.add(card);
        saveCards(cards);
    }

    /** Removes the cards with the same id. */
    public static void removeCard(BankCard card) {
        List<BankCard> cards = getCards();
        List<BankCard> kept = new ArrayList<>();
        // Null entries are dropped along with every card whose id equals the given card's id.
        for (BankCard stored : cards) {
            if (stored != null && !stored.getId().equals(card.getId())) {
                kept.add(stored);
            }
        }
        saveCards(kept);
    }

    public static void clear() {
        // Only the rider's list is removed; owner lists stay, but the version still rises so
        // pending loads see a change.
        prefs().edit().remove(CARDS).putInt(VERSION, getVersion() + 1).apply();
    }

    /** Never null. */
    public static List<BankCard> getClientCards(String clientCardId) {
        // The key is the prefix plus the id, so id "42" reads "cards_client_42".
        return read(CLIENT_CARDS + clientCardId);
    }

    public static void saveClientCards(String clientCardId, List<BankCard> cards) {
        // Unlike write, this leaves the version unchanged.
        prefs().edit().putString(CLIENT_CARDS + clientCardId, new Gson().toJson(cards)).apply();
    }

    public static void clearClientCards() {
        SharedPreferences.Editor editor = prefs().edit();
        // All owner keys are removed through one editor and applied together.
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(CLIENT_CARDS)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
