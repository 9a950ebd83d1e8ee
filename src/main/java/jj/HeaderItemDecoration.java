package jj;

import decoration.StickyHeaderItemDecoration;

/**
 * Sticky section headers for the balance history list.
 */
public class HeaderItemDecoration extends StickyHeaderItemDecoration {

    public HeaderItemDecoration(StickyHeaderInterface listener) {
        super(listener);
    }
}
