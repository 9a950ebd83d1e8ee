package jj;

import decoration.StickyHeaderItemDecoration;

/**
 * Sticky section headers for the chat list.
 */
public class StickyHeaderDecoration extends StickyHeaderItemDecoration {

    public StickyHeaderDecoration(StickyHeaderInterface listener) {
        super(listener);
    }
}
