/*
 * Holds constants and static helpers for display setup: numbered wipe, shake and mode codes, UI
 * bar sizes, screen-width thresholds, and lookups that turn Android configuration bits into this
 * class's own flags. The one piece of shared state is the static kindle flag. adjustKindle writes
 * it and isKindle and getFontFamily read it, so adjustKindle must run first or the monospace font
 * is always chosen.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;

/**
 * TCanvas.java: Global Setting Constants and Utilities
 */

public class TCanvas {

    public static final Typeface gpFontFamily = Typeface.MONOSPACE; //フォント
    public static final Typeface amFontFamily = Typeface.DEFAULT;

    public static final float UI_SIZE_STATUSBAR = 24.0f;
    public static final float UI_SIZE_NAVIGATIONBAR = 48.0f;

    /**
     * Transition codes numbered 0 to 31 with no gaps, so a new code must take an unused number.
     */
    public static final int WipeNone		= 0;
    public static final int WipeFlash		= 1;
    public static final int WipeFade		= 2;
    public static final int WipeFadeInMessage = 3;
    public static final int WipeFadeOutMessage = 4;
    public static final int WipeHTBlind		= 5;
    public static final int WipeHBBlind		= 6;
    public static final int WipeVLBlind		= 7;
    public static final int WipeVRBlind		= 8;
    public static final int WipeTtoB		= 9;
    public static final int WipeBtoT		= 10;
    public static final int WipeLtoR		= 11;
    public static final int WipeRtoL		= 12;
    public static final int WipeHin			= 13;
    public static final int WipeHout		= 14;
    public static final int WipeVin			= 15;
    public static final int WipeVout		= 16;
    public static final int WipeHShutter	= 17;
    public static final int WipeVShutter	= 18;
    public static final int WipeBoxin		= 19;
    public static final int WipeBoxout		= 20;
    public static final int WipeRRotate		= 21;
    public static final int WipeLRotate		= 22;
    public static final int WipeScrollUp	= 23;
    public static final int WipeScrollDown	= 24;
    public static final int WipeScrollLeft	= 25;
    public static final int WipeScrollRight	= 26;
    public static final int WipeMaskStep	= 27;
    public static final int WipeMask		= 28;
    public static final int WipeShake		= 29;
    public static final int WipeShakeV		= 30;
    public static final int WipeShakeH		= 31;

    public static final int WipeScrollPitch = 1;

    /**
     * Shake targets, kept apart from the wipe codes because their numbers overlap those codes.
     */
    public static final int	ShakeAll	= 0;
    public static final int ShakeBg		= 1;
    public static final int ShakeMessage= 2;

    public static final int ModeOff		= 0;
    public static final int ModeSkip	= 1;
    public static final int ModeAuto	= 2;

    public static final int FontStyle = 0;

    public static final float UI_SIZE_LEGACY_HANDHELD_STATUSBAR = 25.0f;
    public static final float UI_SIZE_LEGACY_HANDHELD_NAVIGATIONBAR = 42.0f;

    public static final float UI_SIZE_LEGACY_TABLET_STATUSBAR = 25.0f;
    public static final float UI_SIZE_LEGACY_TABLET_NAVIGATIONBAR = 48.0f;

    /**
     * Smallest-width bounds used by isPhablet and isTablet.
     */
    public static final int HANDHELD_SMALLEST_SCREENWIDTH_DP = 480;
    public static final int TABLET_SMALLEST_SCREENWIDTH_DP = 600;


    /**
     * Both bounds are exclusive: 480 and 600 give false, 540 gives true, so a width of exactly 480
     * counts as neither phablet nor tablet.
     */
    public static boolean isPhablet(int smallestDp) {
        return (smallestDp > HANDHELD_SMALLEST_SCREENWIDTH_DP && smallestDp < TABLET_SMALLEST_SCREENWIDTH_DP);
    }

    public static boolean isTablet(int smallestDp) {
        return (smallestDp >= TABLET_SMALLEST_SCREENWIDTH_DP);
    }

    public static boolean kindle = false;

    /**
     * The flag ends up true only when the manufacturer string is exactly "Amazon" and the SDK is
     * below LOLLIPOP_MR1; on newer SDKs it is reset to false.
     */
    public static boolean adjustKindle() {
        kindle = "Amazon".equals(Build.MANUFACTURER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            kindle = false;
        }
        return kindle;
    }

    public static boolean isKindle() {
        return kindle;
    }

    public static final Typeface getFontFamily() {
        return isKindle() ? amFontFamily : gpFontFamily;
    }

    /**
     * Returns the same instance, not a copy, when the input is null or the ratio is exactly 1.
     */
    public static Bitmap scalingBitmap(Bitmap temp, float ratio) {
        if (temp == null || ratio == 1.0f) {
            return temp;
        }
        // The cast truncates: a 101-pixel width at ratio 0.5 gives 50.
        int newWidth = (int)(temp.getWidth() * ratio);
        int newHeight = (int)(temp.getHeight() * ratio);
        try {
            // A size that truncates to zero, such as 1 pixel at 0.5, makes createScaledBitmap
            // throw, and the catch turns that into null, so callers must handle null.
            return Bitmap.createScaledBitmap(temp, newWidth, newHeight, true);
        } catch(Exception e) {
            return null;
        }
    }

    public static final int getFontStyle() {
        return FontStyle;
    }

    /**
     * Each flag is a distinct power of two, so the flags can be OR-combined without overlap.
     */
    public static final int SCREENLAYOUT_SMALL = 1;
    public static final int SCREENLAYOUT_NORMAL = 2;
    public static final int SCREENLAYOUT_LARGE = 4;
    public static final int SCREENLAYOUT_XLARGE = 8;
    public static final int SCREENLAYOUT_LONG_YES = 16;
    public static final int SCREENLAYOUT_LONG_NO = 32;
    public static final int SCREENLAYOUT_ROUND_YES = 64;
    public static final int SCREENLAYOUT_ROUND_NO = 128;

    public static int getScreenLayout(int layout) {
        // Only the size bits are looked at; an undefined or unknown size maps to 0.
        switch(layout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return SCREENLAYOUT_NORMAL;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return SCREENLAYOUT_SMALL;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return SCREENLAYOUT_LARGE;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return SCREENLAYOUT_XLARGE;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
            default:
                return 0;
        }
    }

    public static int getScreenLong(int layout) {
        // Only the long-screen bits are looked at; undefined maps to 0.
        switch(layout & Configuration.SCREENLAYOUT_LONG_MASK) {
            case Configuration.SCREENLAYOUT_LONG_YES:
                return SCREENLAYOUT_LONG_YES;
            case Configuration.SCREENLAYOUT_LONG_NO:
                return SCREENLAYOUT_LONG_NO;
            case Configuration.SCREENLAYOUT_LONG_UNDEFINED:
            default:
                return 0;
        }
    }

    // density bucket chosen from the height of the base canvas
    public static float getPixelDensity(Context ctx) {
        Avg avg = Avg.avg(ctx);
        int height = avg.tCanvasDelta.getHeight();
        // The checks run in order and fall through: a height of 720 returns 2.0, 1200 returns 3.0,
        // and a height from 480 to 639, such as 500, matches no branch and returns 1.5.
        if (height < 480) {
            return 1.0f;
        }
        if (height >= 640 && height < 1080) {
            return 2.0f;
        }
        if (height >= 1080 && height < 1440) {
            return 3.0f;
        }
        if (height >= 1440) {
            return 4.0f;
        }
        return 1.5f;
    }

    public static int getScreenLayoutRound(int layout) {
        // Below API M this always returns 0, whatever the layout bits are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int rl = layout & Configuration.SCREENLAYOUT_ROUND_MASK;
            switch (rl) {
                case Configuration.SCREENLAYOUT_ROUND_NO:
                    return SCREENLAYOUT_ROUND_NO;
                case Configuration.SCREENLAYOUT_ROUND_YES:
                    return SCREENLAYOUT_ROUND_YES;
                default:
            }
        }
        return 0;
    }
}
