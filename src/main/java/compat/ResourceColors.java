/*
 * Static helper that turns a color resource id into an int through ResourcesCompat, using the
 * given theme's attributes.
 */
package compat;

import android.content.res.Resources;

import androidx.core.content.res.ResourcesCompat;

public class ResourceColors {

    private ResourceColors() {
    }

    public static int getColor(Resources resources, int colorRes, Resources.Theme theme) {
        return ResourcesCompat.getColor(resources, colorRes, theme);
    }
}
