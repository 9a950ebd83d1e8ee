/*
 * Builds drawables and bitmaps from app resources and views, and reads colours from them. Resource
 * lookups in the helpers go through getDrawable and color, which use the application context, so
 * they work without an activity. Many public methods are one-line aliases: the plain ones end in
 * getDrawable, the tinted ones in tint or the three-argument getTintedDrawable, and the bitmap
 * ones in toBitmap or createBitmap. The drawable-tinting helpers wrap a mutated drawable. The
 * colour helpers at the end either average the pixels of a rendered resource or blend toward white
 * or black.
 */
package ru.zenrenix.taxophone.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * Drawables and bitmaps from the app's resources: plain, tinted with a colour resource, with a
 * pressed state, on a background; and bitmap operations for map markers and photos. Resources
 * are read through the application context. Colour arguments named colorRes are resource ids,
 * those named color are ARGB values.
 */
public class BitmapUtils {

    public enum IconPosition {
        START,
        END
    }

    /**
     * With a scale of 1, scaleBitmap leaves a bitmap's size unchanged.
     */
    private static final float DEFAULT_SCALE = 1f;
    /**
     * With a rotation of 0 degrees, rotate leaves a bitmap unturned.
     */
    private static final float DEFAULT_ROTATION = 0f;

    /**
     * The class has only static members, and the private constructor prevents instances.
     */
    private BitmapUtils() {
    }

    private static Context context() {
        // This is the application instance, so drawables and colours resolve without any activity.
        return TaxophoneApplication.instance();
    }

    private static int color(int colorRes) {
        // Turns a colour resource id into the ARGB value that the tint and background helpers
        // need. Passing an ARGB value here instead of an id fails the resource lookup.
        return ContextCompat.getColor(context(), colorRes);
    }

    // region Plain drawables

    public static Drawable getDrawable(int drawableRes) {
        // Each call returns a new Drawable object, but ones loaded from the same resource can
        // share constant state. That is why tint mutates the drawable before tinting it.
        return ContextCompat.getDrawable(context(), drawableRes);
    }

    public static Drawable loadDrawable(int drawableRes) {
        return getDrawable(drawableRes);
    }

    public static Drawable u(int drawableRes) {
        return getDrawable(drawableRes);
    }

    public static Drawable q(int drawableRes) {
        return getDrawable(drawableRes);
    }

    public static Drawable getIcon(int drawableRes) {
        return getDrawable(drawableRes);
    }

    public static Drawable getIconDrawable(int drawableRes) {
        return getDrawable(drawableRes);
    }

    public static Drawable getCheckIcon(int drawableRes) {
        return getDrawable(drawableRes);
    }

    // endregion

    // region Tinted drawables

    /**
     * A mutated copy, so tinting it leaves other users of the resource untouched.
     */
    public static Drawable tint(Drawable drawable, int color) {
        // wrap lets DrawableCompat apply the tint on older API levels as well. Callers should show
        // the returned wrapper rather than the argument.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    public static Drawable tintIcon(Drawable drawable, int colorRes) {
        // colorRes is resolved here, so this takes a resource id where tint takes an ARGB value.
        return tint(drawable, color(colorRes));
    }

    public static Drawable getTintedIcon(Drawable drawable, int colorRes) {
        return tintIcon(drawable, colorRes);
    }

    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        // Loads a fresh drawable on each call before tinting, so two calls with different colours
        // give independent results.
        return tint(getDrawable(drawableRes), color(colorRes));
    }

    /**
     * Tinted with the accent colour.
     */
    public static Drawable getTintedDrawable(int drawableRes) {
        // getAccentDrawable, getAccentIcon and getArrowIcon all come through here, so a change to
        // R.color.accent reaches all of them.
        return getTintedDrawable(drawableRes, R.color.accent);
    }

    public static Drawable getAccentDrawable(int drawableRes) {
        return getTintedDrawable(drawableRes);
    }

    public static Drawable getAccentIcon(int drawableRes) {
        return getTintedDrawable(drawableRes);
    }

    public static Drawable getColoredDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getTintedIcon(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable createTintedIcon(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getTintedCheckIcon(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getDisabledCheckIcon(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getArrowIcon(int drawableRes) {
        return getTintedDrawable(drawableRes);
    }

    public static Drawable A(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable r(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    /**
     * Tinted with colorRes, and with pressedColorRes while the view showing it is pressed.
     */
    public static Drawable getTintedDrawable(int drawableRes, int colorRes, int pressedColorRes) {
        // ColorStateList picks the first state set that the view's state matches, and the empty
        // set matches every state. The pressed entry must therefore come first, or the pressed
        // colour would never show.
        ColorStateList colors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{color(pressedColorRes), color(colorRes)});
        Drawable wrapped = DrawableCompat.wrap(getDrawable(drawableRes).mutate());
        // setTintList, unlike setTint, makes the colour follow the drawable state of the view that
        // shows it.
        DrawableCompat.setTintList(wrapped, colors);
        return wrapped;
    }

    public static Drawable createTintedIcon(int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable getPressableDrawable(int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable getSelectorDrawable(int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable p(int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(drawableRes, colorRes, pressedColorRes);
    }

    /**
     * The icon tinted with colorRes, drawn over a plain backgroundColor.
     */
    public static Drawable getIconWithBackground(int drawableRes, int colorRes, int backgroundColor) {
        // Layers draw in array order: the ColorDrawable fills the bounds first and the tinted icon
        // goes over it, with both layers taking the full bounds. backgroundColor is an ARGB value,
        // unlike colorRes.
        return new LayerDrawable(new Drawable[]{
                new ColorDrawable(backgroundColor), getTintedDrawable(drawableRes, colorRes)});
    }

    public static Drawable getTintedIconWithBackground(int drawableRes, int colorRes, int backgroundColor) {
        return getIconWithBackground(drawableRes, colorRes, backgroundColor);
    }

    public static Drawable getTintedDrawableOnColor(int drawableRes, int colorRes, int backgroundColor) {
        return getIconWithBackground(drawableRes, colorRes, backgroundColor);
    }

    public static Drawable getTintedDrawableWithColor(int drawableRes, int colorRes, int backgroundColor) {
        return getIconWithBackground(drawableRes, colorRes, backgroundColor);
    }

    /**
     * A plain background of the colour at the given opacity, 0 to 1.
     */
    public static Drawable getColoredBackground(int colorRes, float alpha) {
        // alpha is scaled to 0–255 and rounded, replacing the resource colour's own alpha. For
        // example, 0.5 gives 127.5, which rounds to 128.
        return new ColorDrawable(ColorUtils.setAlphaComponent(color(colorRes), Math.round(alpha * 255)));
    }

    public static void setImageTint(ImageView imageView, int color) {
        // color is an ARGB value used for every state. It tints the image the view shows, not its
        // background.
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color));
    }

    /**
     * Puts the icon on the given side of the button's text and the background behind it.
     */
    public static void setButtonIcon(TextView button, int iconRes, int backgroundRes, IconPosition position) {
        Drawable icon = getDrawable(iconRes);
        // These are the relative slots, so START is the left side in left-to-right layouts and the
        // right side in right-to-left ones. Any other position, including null, puts the icon at
        // the end.
        if (position == IconPosition.START) {
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        } else {
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null);
        }
        // backgroundRes is a drawable resource id, resolved through the button's own context.
        button.setBackgroundResource(backgroundRes);
    }

    // endregion

    // region Bitmaps

    /**
     * A BitmapDrawable gives its own bitmap; anything else is drawn at its intrinsic size (1 px
     * when it has none).
     */
    public static Bitmap toBitmap(Drawable drawable) {
        // The null check sends a BitmapDrawable that has no bitmap down the drawing path instead.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A ColorDrawable reports -1 for its intrinsic size, which max raises to 1, so it becomes
        // a 1×1 bitmap of its colour.
        return toBitmap(drawable, Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1));
    }

    public static Bitmap toBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable keeps these bounds after the call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        return toBitmap(drawable);
    }

    /**
     * Renders the view; a view that has not been laid out is measured at its wanted size first.
     */
    public static Bitmap createBitmap(View view) {
        // Only a zero width or height triggers measuring. A view that is already laid out keeps
        // its size.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            // UNSPECIFIED on both axes lets the view report its full wanted size with no limit
            // from a parent.
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(unspecified, unspecified);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // max keeps createBitmap from getting a zero side, which it rejects. A view that still
        // measures to nothing becomes 1×1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap fromView(View view) {
        return createBitmap(view);
    }

    public static Bitmap createBitmapFromView(View view) {
        return createBitmap(view);
    }

    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // An angle that is not a right angle enlarges the bitmap to hold the turned corners. At 90
        // degrees, a 100×50 bitmap becomes 50×100. Setting filter to true smooths the resampled
        // pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Both bitmaps centred on a canvas the size of the larger one, the second drawn over the
     * first.
     */
    public static Bitmap overlay(Bitmap bottom, Bitmap top) {
        int width = Math.max(bottom.getWidth(), top.getWidth());
        int height = Math.max(bottom.getHeight(), top.getHeight());
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bottom, (width - bottom.getWidth()) / 2f, (height - bottom.getHeight()) / 2f, null);
        // Halving the size differences centres each bitmap. For example, a 40×40 bottom and a
        // 20×20 top give a 40×40 result with the top drawn at (10, 10).
        canvas.drawBitmap(top, (width - top.getWidth()) / 2f, (height - top.getHeight()) / 2f, null);
        return result;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        // Sizes are rounded with a floor of 1 px. A 3×3 bitmap at scale 0.1 rounds to 0 and
        // becomes 1×1, since createScaledBitmap rejects a zero size.
        int width = Math.max(Math.round(bitmap.getWidth() * scale), 1);
        int height = Math.max(Math.round(bitmap.getHeight() * scale), 1);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The bitmap cut to a circle whose diameter is its shorter side.
     */
    public static Bitmap f(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Matrix shift = new Matrix();
        // The shift moves the source so that its middle lands under the circle. For a 100×60
        // bitmap, size is 60 and the bitmap moves 20 px left, which keeps the middle 60 columns.
        shift.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        // CLAMP only affects points outside the source, and after the shift the circle stays
        // inside it.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shift);
        paint.setShader(shader);
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }

    public static float getDefaultScale() {
        return DEFAULT_SCALE;
    }

    public static float getDefaultRotation() {
        return DEFAULT_ROTATION;
    }

    public static Bitmap getRotatedCrewBitmap(CrewType crewType, float rotation) {
        // The crew type's id selects the bitmap through CrewType.getBitmap. rotation is in
        // degrees, as for rotate.
        return rotate(CrewType.getBitmap(crewType.getId()), rotation);
    }

    // endregion

    // region Colours

    /**
     * Perceived brightness from 0 (black) to 255 (white).
     */
    public static int getBrightness(int color) {
        // The weights favour green and ignore alpha. Pure green (0, 255, 0) gives 150, while pure
        // blue (0, 0, 255) gives only 29.
        return (int) Math.round(Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114);
    }

    public static int getAverageColor(int drawableRes) {
        Bitmap bitmap = toBitmap(getDrawable(drawableRes));
        // Averages every row of the rendered drawable. Alpha is left out of the sums, and the
        // result is always opaque.
        return averageColor(bitmap, 0, bitmap.getHeight());
    }

    /**
     * The average colour of the drawable's bottom row of pixels.
     */
    public static int getBottomEdgeColor(int drawableRes) {
        Bitmap bitmap = toBitmap(getDrawable(drawableRes));
        return averageColor(bitmap, bitmap.getHeight() - 1, bitmap.getHeight());
    }

    /**
     * Sums each channel over rows fromRow (inclusive) to toRow (exclusive), across every column,
     * then divides each sum by the pixel count.
     */
    private static int averageColor(Bitmap bitmap, int fromRow, int toRow) {
        long red = 0;
        long green = 0;
        long blue = 0;
        // long sums leave room for large bitmaps, since each pixel adds up to 255 per channel.
        long count = 0;
        for (int y = fromRow; y < toRow; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                red += Color.red(pixel);
                green += Color.green(pixel);
                blue += Color.blue(pixel);
                count++;
            }
        }
        // Integer division truncates: channel values 1 and 2 over two pixels sum to 3 and average
        // to 1, not 2.
        return Color.rgb((int) (red / count), (int) (green / count), (int) (blue / count));
    }

    /**
     * Moves the colour toward white by the fraction, 0 to 1.
     */
    public static int lighten(int color, float fraction) {
        // blendARGB blends alpha as well, toward white's 255. A fraction of 0 returns the colour
        // unchanged, and 1 returns opaque white.
        return ColorUtils.blendARGB(color, Color.WHITE, fraction);
    }

    /**
     * Moves the colour toward black by the fraction, 0 to 1.
     */
    public static int darken(int color, float fraction) {
        // This is the same blend toward opaque black. A fraction of 0.5 on pure red gives roughly
        // half-strength red.
        return ColorUtils.blendARGB(color, Color.BLACK, fraction);
    }

    // endregion
}
