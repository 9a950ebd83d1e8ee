/*
 * Holds one news entry for the list. Its content is fixed at construction, and three flags can
 * change afterwards: expanded, read and selected. Read and selected are not constructor
 * parameters, so they start false. Expanded starts at the value passed in.
 */
package newsfeed;

/**
 * A row of the news list: the entry's content and how the row shows it.
 */
public class NewsListItem {
    private final long id;
    private final String title;
    private final String description;
    private final String image;
    private final String mode;
    private final boolean hasMore;
    private final String link;
    /**
     * Unlike the content fields, this is not final, so setExpanded can flip it after the item is
     * built.
     */
    private boolean expanded;
    private final String date;
    private final String category;
    /**
     * False for every new item, because no constructor parameter sets it. Only setRead changes it.
     */
    private boolean read;
    /**
     * Also starts false. It can be changed only through setSelected.
     */
    private boolean selected;

    public NewsListItem(long id, String title, String description, String image, String mode,
                        boolean hasMore, String link, boolean expanded, String date, String category) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.image = image;
        this.mode = mode;
        this.hasMore = hasMore;
        this.link = link;
        this.expanded = expanded;
        this.date = date;
        this.category = category;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getMode() {
        return mode;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public String getDate() {
        return date;
    }

    public boolean isRead() {
        return read;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
