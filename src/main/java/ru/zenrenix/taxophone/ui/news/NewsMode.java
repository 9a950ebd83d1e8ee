package ru.zenrenix.taxophone.ui.news;

/**
 * How the news screen opens: every category, or the offers alone.
 */
public enum NewsMode {
    DEFAULT,
    DISCOUNTS
}
