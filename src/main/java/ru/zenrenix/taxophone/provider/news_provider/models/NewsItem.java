package ru.zenrenix.taxophone.provider.news_provider.models;

/**
 * A news entry of the company. mode tells the feed it belongs to; more is set on a page after
 * which further entries can be loaded. date is the server's date string.
 */
public class NewsItem {
    private long id;
    private String title;
    private String description;
    private String image;
    private String link;
    private String mode;
    private String category;
    private String date;
    private boolean more;
    private boolean read;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getMode() {
        return mode;
    }

    public String getCategory() {
        return category;
    }

    public String getDate() {
        return date;
    }

    public boolean hasMore() {
        return more;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
