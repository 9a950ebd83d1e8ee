/*
 * Two news categories: the default list and discounts.
 */
package ru.zenrenix.taxophone.ui.news;

public enum NewsCategory {
    DEFAULT,
    DISCOUNTS;
}
