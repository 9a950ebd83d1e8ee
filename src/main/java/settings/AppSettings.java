package settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import api.OrderApi;
import auth.AuthProvider;
import crewdata.AnimatedPosition;
import crews.Crew;
import io.reactivex.Completable;
import io.reactivex.Single;
import retrofit2.Response;

/**
 * The crew-related settings and state of the app: which crew features the company turned on, the
 * crew lists offered for the current order, the feedback texts, and the crew photo requests. The
 * lists stay null until they are loaded; clear() forgets everything on logout.
 */
public class AppSettings {

    private static AppSettings instance;

    private boolean favouritesEnabled = true;
    private boolean blackListEnabled = true;
    private boolean whiteListEnabled = true;
    private boolean mostRatedEnabled = true;
    private boolean featuredCrewsEnabled = true;
    private boolean crewChoiceDisabled;
    private boolean crewsHidden;
    private boolean ratingEnabled = true;
    private boolean driverPhotoShown = true;
    private boolean driverNameShown = true;
    private boolean crewCategoryShown = true;
    private boolean crewPhotoEnabled = true;
    private boolean crewsTimeEnabled = true;
    private boolean crewListCollapsed;
    private boolean profileFilled;
    private boolean profileVerified;
    private int maxMarkersCount = 100;

    private String goodRatingText = "";
    private String badRatingText = "";
    private String favouriteText = "";

    private List<Crew> crews;
    private List<Crew> nearestCrews;
    private List<Crew> mostRatedCrews;
    private List<Crew> favouriteCrews;
    private Queue<AnimatedPosition> route = new LinkedList<>();

    private boolean reviewShown;
    private boolean selectedFromList;
    private boolean crewChosenByUser;
    private boolean crewConfirmed;

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /** Forgets the loaded crews and the user's choices. */
    public void clear() {
        crews = null;
        nearestCrews = null;
        mostRatedCrews = null;
        favouriteCrews = null;
        route = new LinkedList<>();
        selectedFromList = false;
        crewChosenByUser = false;
        crewConfirmed = false;
    }

    public boolean isFavouritesEnabled() {
        return favouritesEnabled;
    }

    public boolean isBlackListEnabled() {
        return blackListEnabled;
    }

    public boolean isWhiteListEnabled() {
        return whiteListEnabled;
    }

    public boolean isMostRatedEnabled() {
        return mostRatedEnabled;
    }

    public boolean isFeaturedCrewsEnabled() {
        return featuredCrewsEnabled;
    }

    public boolean isCrewChoiceDisabled() {
        return crewChoiceDisabled;
    }

    public boolean areCrewsHidden() {
        return crewsHidden;
    }

    public boolean isRatingEnabled() {
        return ratingEnabled;
    }

    public boolean isDriverPhotoShown() {
        return driverPhotoShown;
    }

    public boolean isDriverNameShown() {
        return driverNameShown;
    }

    public boolean isCrewCategoryShown() {
        return crewCategoryShown;
    }

    public boolean isCrewPhotoEnabled() {
        return crewPhotoEnabled;
    }

    public boolean isCrewsTimeEnabled() {
        return crewsTimeEnabled;
    }

    public boolean isCrewListCollapsed() {
        return crewListCollapsed;
    }

    public boolean isProfileFilled() {
        return profileFilled;
    }

    public boolean isProfileVerified() {
        return profileVerified;
    }

    public int getMarkersCapacity() {
        return maxMarkersCount;
    }

    public String getGoodRatingText() {
        return goodRatingText;
    }

    public String getBadRatingText() {
        return badRatingText;
    }

    public String getFavouriteText() {
        return favouriteText;
    }

    /** The crews near the departure; null until they are loaded. */
    public List<Crew> getCrewsInfo() {
        return crews;
    }

    public void setCrews(List<Crew> crews) {
        this.crews = crews;
    }

    /** Never null. */
    public List<Crew> getCrews() {
        return crews != null ? crews : new ArrayList<>();
    }

    /** The crews to draw on the map: none while the company hides them. */
    public List<Crew> getVisibleCrews() {
        return crewsHidden ? new ArrayList<>() : getCrews();
    }

    public boolean isCrewListsLoaded() {
        return nearestCrews != null;
    }

    public List<Crew> getNearestCrews() {
        return nearestCrews;
    }

    public List<Crew> getMostRatedCrews() {
        return mostRatedCrews;
    }

    public List<Crew> getFavouriteCrews() {
        return favouriteCrews;
    }

    /** The crews offered for the order: the nearest, the most rated and the client's favourites. */
    public void setCrewLists(List<Crew> nearestCrews, List<Crew> mostRatedCrews, List<Crew> favouriteCrews) {
        this.nearestCrews = nearestCrews;
        this.mostRatedCrews = mostRatedCrews;
        this.favouriteCrews = favouriteCrews;
    }

    /**
     * The crews of the given crew type (all of them for a type of 0 or less), only the free ones
     * when onlyAvailable is set. A null list gives an empty one.
     */
    public List<Crew> filterCrews(List<Crew> source, boolean onlyAvailable, int crewTypeId) {
        List<Crew> result = new ArrayList<>();
        if (source != null) {
            for (Crew crew : source) {
                if (crew != null && (crewTypeId <= 0 || crew.getCrewTypeId() == crewTypeId)
                        && (!onlyAvailable || crew.isAvailable())) {
                    result.add(crew);
                }
            }
        }
        return result;
    }

    public Crew findCrew(List<Crew> crews, Crew crew) {
        if (crews != null && crew != null) {
            for (Crew item : crews) {
                if (item != null && item.getId() == crew.getId()) {
                    return item;
                }
            }
        }
        return null;
    }

    public boolean containsCrew(List<Crew> crews, Crew crew) {
        return findCrew(crews, crew) != null;
    }

    /** Both lists hold the same crews in the same order. */
    public boolean isSameList(List<Crew> first, List<Crew> second) {
        if (first == null || second == null) {
            return first == second;
        }
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            Crew a = first.get(i);
            Crew b = second.get(i);
            if (a == null ? b != null : b == null || a.getId() != b.getId()) {
                return false;
            }
        }
        return true;
    }

    public void setSelectedFromList(boolean selectedFromList) {
        this.selectedFromList = selectedFromList;
    }

    public void setCrewChosenByUser(boolean crewChosenByUser) {
        this.crewChosenByUser = crewChosenByUser;
    }

    public void setCrewConfirmed(boolean crewConfirmed) {
        this.crewConfirmed = crewConfirmed;
    }

    /** Keeps the key points of the crew's last route. */
    public void saveRoute(Queue<AnimatedPosition> positions) {
        route = positions != null ? new LinkedList<>(positions) : new LinkedList<>();
    }

    public boolean isReviewShown() {
        return reviewShown;
    }

    /** The app review is asked for once. */
    public void requestReview() {
        reviewShown = true;
    }

    /** Fills in the car photo. */
    public Single<Crew> loadCrewPhoto(Crew crew) {
        String token = AuthProvider.getInstance().getToken();
        return Single.fromCallable(() -> {
            crew.setPhotoUrl(readPhoto(OrderApi.getService().getCarPhoto(token, crew.getId())));
            return crew;
        });
    }

    /** Fills in the driver photo. */
    public Single<Crew> fetchDriverPhoto(Crew crew) {
        String token = AuthProvider.getInstance().getToken();
        return Single.fromCallable(() -> {
            crew.setPhoto(readPhoto(OrderApi.getService().getDriverPhoto(token, crew.getId())));
            return crew;
        });
    }

    /** Loads the car photo of the crew; the size is the one the photo is shown at. */
    public Completable loadCrewImage(Crew crew, int width, int height) {
        return loadCrewPhoto(crew).ignoreElement();
    }

    public Single<Crew> loadCrew(Crew crew) {
        return loadCrewPhoto(crew);
    }

    public Single<Crew> loadCrewDetails(Crew crew) {
        return fetchDriverPhoto(crew);
    }

    public Single<Crew> requestPhoto(Crew crew) {
        return loadCrewPhoto(crew);
    }

    public Single<Crew> requestPhotoWithCallback(Crew crew) {
        return loadCrewPhoto(crew);
    }

    public Single<Crew> requestAvatar(Crew crew) {
        return fetchDriverPhoto(crew);
    }

    /** The Base64 photo of a photo answer, or "No photo" when the server has none. */
    private static String readPhoto(Response<JsonObject> response) throws IOException {
        JsonObject body = response != null ? response.body() : null;
        if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
            throw new IOException("photo request failed");
        }
        JsonObject data = body.getAsJsonObject("data");
        JsonElement photo = data != null ? data.get("photo") : null;
        return photo != null && !photo.isJsonNull() && !photo.getAsString().isEmpty() ? photo.getAsString() : "No photo";
    }
}
