package ru.zenrenix.taxophone.view.activities.base;

/**
 * Base of the drawer screens (MenuActivity): the map screens that also place and edit orders, so
 * it carries the order checks.
 */
public abstract class BaseMenuActivity extends OrderCheckActivity {
}
