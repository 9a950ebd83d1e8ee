package ru.zenrenix.taxophone.provider.media_content_provider.models;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo upload state of a feedback: the paths picked, those already sent and those added to
 * the order. Kept as JSON so an interrupted upload can resume.
 */
public class PhotoListKeeper {

    @SerializedName("selected")
    private List<String> selected;

    @SerializedName("send")
    private List<String> send;

    @SerializedName("added")
    private List<String> added;

    public PhotoListKeeper(List<String> selected, List<String> send, List<String> added) {
        this.selected = selected;
        this.send = send;
        this.added = added;
    }

    /**
     * Null, empty or unreadable text gives an empty keeper, never null.
     */
    public static PhotoListKeeper fromJsonString(String json) {
        PhotoListKeeper keeper = null;
        if (json != null && !json.isEmpty()) {
            try {
                keeper = new Gson().fromJson(json, PhotoListKeeper.class);
            } catch (JsonParseException | IllegalStateException ignored) {
                // Not photo list JSON: treated as no saved photos.
            }
        }
        return keeper != null ? keeper : new PhotoListKeeper(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    public static String toJsonString(PhotoListKeeper keeper) {
        return new Gson().toJson(keeper);
    }

    public List<String> getSelected() {
        return selected;
    }

    public List<String> getSend() {
        return send;
    }

    public List<String> getAdded() {
        return added;
    }

    public boolean isEmpty() {
        return (selected == null || selected.isEmpty())
                && (send == null || send.isEmpty())
                && (added == null || added.isEmpty());
    }
}
