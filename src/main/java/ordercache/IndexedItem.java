/*
 * Pairs an integer index with a mutable highlight flag. Equality and hashing depend on the index
 * alone.
 */
package ordercache;

public class IndexedItem {
    private final int index;
    private boolean isHighlighted;

    public IndexedItem(int index) {
        this.index = index;
    }

    public IndexedItem(int index, boolean isHighlighted) {
        this.index = index;
        this.isHighlighted = isHighlighted;
    }

    public int getIndex() {
        return index;
    }

    public boolean isHighlighted() {
        return isHighlighted;
    }

    public void setHighlighted(boolean highlighted) {
        isHighlighted = highlighted;
    }

    /**
     * Only objects of exactly this class can be equal, and two items with the same index are equal
     * whatever their highlight flags. Because index is final, hash-based collections stay
     * consistent when the flag changes.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || IndexedItem.class != obj.getClass()) {
            return false;
        }

        IndexedItem itemToCompare = (IndexedItem) obj;
        return this.getIndex() == itemToCompare.getIndex();
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(index);
    }
}
