/*
 * Routes menu-item setters to whichever API the item supports: the androidx SupportMenuItem
 * interface when the item implements it, otherwise the framework MenuItem method. The methods hold
 * no state, so they can be called in any order.
 */
package app.compat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.internal.view.SupportMenuItem;
import androidx.core.view.ActionProvider;

/**
 * Each *2 setter follows one pattern. A SupportMenuItem handles the call on any API level. A
 * plain MenuItem handles it only from API 26, where these setters exist, and below that the call
 * is silently dropped.
 */
public final class MenuItemCompat {

    /**
     * Only an SupportMenuItem can take a provider. Any other item gets a warning and is returned
     * unchanged.
     */
    public static MenuItem setActionProvider(MenuItem item, ActionProvider provider) {
        // The choice rests on instanceof and never on the SDK level, so a framework item gets no
        // provider on any platform version.
        if (item instanceof SupportMenuItem) {
            // Returns whatever setSupportActionProvider returns, so the caller can chain further
            // calls on that result.
            return ((SupportMenuItem) item).setSupportActionProvider(provider);
        }
        Log.w("MenuItemCompat", "setActionProvider: item does not implement SupportMenuItem; "
                + "ignoring");
        return item;
    }

    public static void setAlphabeticShortcut2(MenuItem item, char alphabeticChar, int numericModifiers) {
        // The SupportMenuItem branch is tested first, so a support item takes the androidx path
        // even on API 26 and above.
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setAlphabeticShortcut(alphabeticChar, numericModifiers);
        } else if (Build.VERSION.SDK_INT >= 26) {
            // numericModifiers goes through unchanged as the framework's modifier mask for this
            // shortcut.
            item.setAlphabeticShortcut(alphabeticChar, numericModifiers);
        }
    }

    public static void setContentDescription2(MenuItem item, CharSequence contentDescription) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setContentDescription(contentDescription);
        } else if (Build.VERSION.SDK_INT >= 26) {
            item.setContentDescription(contentDescription);
        }
    }

    public static void setIconTintList2(MenuItem item, ColorStateList iconTintList) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setIconTintList(iconTintList);
        } else if (Build.VERSION.SDK_INT >= 26) {
            item.setIconTintList(iconTintList);
        }
    }

    public static void setIconTintMode2(MenuItem item, PorterDuff.Mode iconTintMode) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setIconTintMode(iconTintMode);
        } else if (Build.VERSION.SDK_INT >= 26) {
            item.setIconTintMode(iconTintMode);
        }
    }

    public static void setNumericShortcut2(MenuItem item, char numericChar, int numericModifiers) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setNumericShortcut(numericChar, numericModifiers);
        } else if (Build.VERSION.SDK_INT >= 26) {
            item.setNumericShortcut(numericChar, numericModifiers);
        }
    }

    /**
     * Below API 26 a plain item loses its tooltip without a log line, unlike setActionProvider,
     * which warns.
     */
    public static void setTooltipText2(MenuItem item, CharSequence tooltipText) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setTooltipText(tooltipText);
        } else if (Build.VERSION.SDK_INT >= 26) {
            item.setTooltipText(tooltipText);
        }
    }
}
