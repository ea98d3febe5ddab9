/*
 * Describes one text overlay: its text, font, motion, blend mode, placement, scale and colors. It
 * also saves and restores that overlay in a hand-written, versioned binary layout. Static tables
 * map a font index to a display name and to an asset file, and typefaces are cached once they are
 * loaded. Colors are kept as float channels from 0 to 1 and are converted to and from packed ARGB
 * ints by the getters and setters. resolveFontType switches text that is not ASCII from a Latin
 * font to a CJK font chosen by the default locale.
 */
package com.quavovik.pocketvideo.model;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.quavovik.pocketvideo.util.StreamStrings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class DPTextInfo implements Serializable {
    public static int FONT_ROBOTO = 0;
    public static int FONT_BEBAS_NEUE = 1;
    public static int FONT_CHINESE_ROCKS = 2;
    public static int FONT_FRESHMAN = 3;
    public static int FONT_HACKED = 4;
    public static int FONT_KARMATIC = 5;
    public static int FONT_OSTRICH_SANS = 6;
    public static int FONT_SOUSES = 7;
    public static int FONT_FUTURA = 8;
    public static int FONT_GOGOIA = 9;
    public static int FONT_GOTA = 10;
    public static int FONT_LOT = 11;
    public static int FONT_BLACKCAPS = 12;
    public static int FONT_REX = 13;
    public static int FONT_STIFF_STAFF = 14;
    public static int FONT_SUNDAY = 15;
    public static int FONT_VAL = 16;
    public static int FONT_IMPACT = 17;
    public static int FONT_NICOMOJI_JAPANESE = 18;
    public static int FONT_WAWASC_CHINESE = 19;

    /**
     * FONT_BEBAS shares index 1 with FONT_BEBAS_NEUE, and FONT_DEFAULT is index 0. Both are
     * aliases, not extra fonts.
     */
    public static int FONT_BEBAS = 1;
    public static int FONT_DEFAULT = FONT_ROBOTO;
    /**
     * LATIN_FONT_COUNT is 18, so indices 0 to 17 are Latin fonts. FONT_COUNT is 20 and also covers
     * the two CJK fonts at 18 and 19. Random font picks and resolveFontType rely on this split.
     */
    public static int LATIN_FONT_COUNT = FONT_IMPACT + 1;
    public static int FONT_COUNT = FONT_WAWASC_CHINESE + 1;

    private static final long serialVersionUID = 1L;

    public String text;
    public BlendMode blendMode;
    public int fontType;
    public int motionType;
    public RectF insets = new RectF();
    public int resizeMode;
    public int fontSize = 0;
    public boolean faceTracking;
    public float x;
    public float y;
    public float scale;
    public float boxAspect;

    /**
     * Color channels are package-private floats, normally in the range 0 to 1. getTextColor and
     * getBgColor multiply them by 255.
     */
    float colorR;
    float colorG;
    float colorB;
    float bgColorR;
    float bgColorG;
    float bgColorA;
    float bgColorB;

    public static int MOTION_TYPE_COUNT = 5;

    /**
     * Entries are in the same order as FONT_FILES and the FONT_ index constants. fontType is saved
     * as a plain index, so reordering any of these would change the font of stored overlays.
     */
    private final static String[] FONT_NAMES = new String[]{
        "Roboto",
        "bebas",
        "chineserocks",
        "freshman",
        "hacked",
        "karmatic",
        "ostrichsans",
        "souses",
        "futura",
        "gogoia",
        "gota",
        "lot",
        "blackcaps",
        "rex",
        "stiffstaff",
        "sunday",
        "val",
        "impact",
        "nicomoji",
        "wawasc"
    };

    private final static String[] FONT_FILES = new String[]{
            "Roboto-Regular.ttf",
            "BebasNeue.ttf",
            "chinese_rocks_rg.ttf",
            "Freshman.ttf",
            "HACKED.ttf",
            "ka1.ttf",
            "OstrichSans-Heavy.ttf",
            "Souses.ttf",
            "Futura.ttf",
            "GOGOIA-Deco.ttf",
            "Gota.ttf",
            "LOT.ttf",
            "Panton-BlackCaps.ttf",
            "Rex Bold.ttf",
            "Stiff Staff.ttf",
            "Sunday-Regular.ttf",
            "VAL.ttf",
            "Impact.ttf",
            "nicomoji-plus_v0.9.ttf",
            "WawaSC-Regular.ttf"
    };

    /**
     * Holds one slot per font file. Each slot stays null until loadTypeface first creates that
     * typeface from assets, and is reused after that.
     */
    private transient static Typeface[] FONT_CACHE = new Typeface[FONT_FILES.length];

    private transient static Random random = new Random();

    /**
     * Copies every style field and uses newText as the text. insets is assigned by reference, so
     * both objects share one RectF and an edit to one changes the other.
     */
    public DPTextInfo(DPTextInfo other, String newText) {
        this.text = newText;
        this.faceTracking = other.faceTracking;
        this.colorR = other.colorR;
        this.colorG = other.colorG;
        this.colorB = other.colorB;
        this.bgColorR = other.bgColorR;
        this.bgColorG = other.bgColorG;
        this.bgColorB = other.bgColorB;
        this.bgColorA = other.bgColorA;
        this.fontType = other.fontType;
        this.motionType = other.motionType;
        this.x = other.x;
        this.y = other.y;
        this.scale = other.scale;
        this.boxAspect = other.boxAspect;
        this.blendMode = other.blendMode;
        this.insets = other.insets;
        this.resizeMode = other.resizeMode;
        this.fontSize = other.fontSize;
    }

    /**
     * The color channels, fontType and motionType are random and never negative. bgColorB is
     * never set here and stays 0.
     */
    public DPTextInfo(String text, BlendMode blendMode) {
        this.text = text;
        this.blendMode = blendMode;
        this.faceTracking = false;
        // nextInt(255) yields 0 to 254, so each channel ends up between 0 and 254/255. For
        // example, 127 gives about 0.498.
        int colorRed = new Random().nextInt(255);
        int colorGreen = new Random().nextInt(255);
        int colorBlue = new Random().nextInt(255);
        this.colorR = (float)colorRed/255.0f;
        this.colorG = (float)colorGreen/255.0f;
        this.colorB = (float)colorBlue/255.0f;
        this.bgColorR = 0.0f;
        this.bgColorG = 0.0f;
        this.bgColorG = 0.0f;
        this.bgColorA = 0.0f;
        // Only Latin fonts 0 to 17 are picked at random. motionType falls in 0 to 4.
        this.fontType = new Random().nextInt(LATIN_FONT_COUNT);
        this.motionType = new Random().nextInt(MOTION_TYPE_COUNT);

        this.x = 0.0f;
        this.y = 0.0f;
        this.boxAspect = 1;
        // Needs ProjectManager to have a current project. A portrait project starts at scale 1 and
        // any other at 0.5.
        this.scale = ProjectManager.getInstance().getCurrentProject().isPortrait() ? 1.0f : 0.5f;
    }

    /**
     * Linear search by exact, case-sensitive name. An unknown name or null returns 0, the Roboto
     * index.
     */
    public static int indexOfFontName(String fontName) {
        for (int i = 0; i < FONT_COUNT; i++) {
            if (FONT_NAMES[i].equals(fontName)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Negative indices fall back to font 0. The first call for an index loads "fonts/" plus its
     * file name from the app assets, and later calls return the cached typeface.
     */
    public static Typeface loadTypeface(Context ctx, int font) {
        if (font < 0) {
            font = 0;
        }

        if (FONT_CACHE[font] != null) {
            return FONT_CACHE[font];
        }

        String path = "fonts/" + FONT_FILES[font];
        Typeface tf = Typeface.createFromAsset(ctx.getAssets(), path);
        FONT_CACHE[font] = tf;
        return tf;
    }

    /**
     * Returns null for any index of 20 or more. The index must not be negative.
     */
    public static String getFontName(int index) {
        if (index < FONT_COUNT) {
            return FONT_NAMES[index];
        }
        return null;
    }

    /**
     * Returns a raw list of all 20 names in index order, so a list position equals a fontType.
     */
    public static ArrayList getFontNames() {
        ArrayList result = new ArrayList();
        for (int i = 0; i < FONT_COUNT; i++) {
            result.add(FONT_NAMES[i]);
        }

        return result;
    }

    /**
     * Compares the default locale's toString form, such as "ja_JP", with the argument, ignoring
     * case.
     */
    public static boolean isLocale(String locale) {
        String def = Locale.getDefault().toString();
        return def.equalsIgnoreCase(locale);
    }

    /**
     * The field order must match writeObject exactly. Version 1 data has no insets, resizeMode or
     * fontSize, so insets is empty and the others keep their Java defaults.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The leading version number decides which trailing fields are present. Everything before
        // the insets is read in the same order in all versions.
        final int version = in.readInt();

        this.text = StreamStrings.readNullableString(in);
        this.faceTracking = in.readBoolean();
        this.fontType = in.readInt();
        this.motionType = in.readInt();
        this.blendMode = BlendMode.fromIntValue(in.readInt());
        this.x = in.readFloat();
        this.y = in.readFloat();
        this.scale = in.readFloat();
        this.boxAspect = in.readFloat();
        this.colorR = in.readFloat();
        this.colorG = in.readFloat();
        this.colorB = in.readFloat();
        this.bgColorR = in.readFloat();
        this.bgColorG = in.readFloat();
        this.bgColorB = in.readFloat();
        this.bgColorA = in.readFloat();

        // A stored aspect of 0 is replaced with 1, the same value the text constructor sets.
        if (boxAspect == 0) {
            boxAspect = 1.0f;
        }

        // A new RectF is created on every read, so a version 1 stream leaves insets at all zeros.
        // Version 2 appends top, bottom, left, right and then resizeMode.
        insets = new RectF();
        if (version >= 2) {
            insets.top = in.readFloat();
            insets.bottom = in.readFloat();
            insets.left = in.readFloat();
            insets.right = in.readFloat();
            resizeMode = in.readInt();
        }

        if (version >= 3) {
            fontSize = in.readInt();
        }
    }

    /**
     * Always writes version 3 with every field. blendMode and insets must be non-null here.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        final int VERSION = 3;
        out.writeInt(VERSION);
        StreamStrings.writeNullableString(out, text);
        out.writeBoolean(faceTracking);
        out.writeInt(fontType);
        out.writeInt(motionType);
        out.writeInt(blendMode.getIntValue());
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(scale);
        out.writeFloat(boxAspect);
        out.writeFloat(colorR);
        out.writeFloat(colorG);
        out.writeFloat(colorB);
        out.writeFloat(bgColorR);
        out.writeFloat(bgColorG);
        out.writeFloat(bgColorB);
        out.writeFloat(bgColorA);
        out.writeFloat(insets.top);
        out.writeFloat(insets.bottom);
        out.writeFloat(insets.left);
        out.writeFloat(insets.right);
        out.writeInt(resizeMode);
        out.writeInt(fontSize);
    }

    /**
     * Alpha is fixed at 255 and each channel is truncated after scaling. For example, colorR 0.5
     * becomes 127, which is 0x7F in bits 16 to 23.
     */
    public int getTextColor() {
        return (255 << 24) +
                (((int)(colorR * 255) & 0xff) << 16) +
                (((int)(colorG * 255) & 0xff) << 8) +
                (int)(colorB * 255);
    }

    /**
     * The alpha byte of the argument is ignored. For example, 0xFF336699 sets colorR to 0x33/255,
     * which is 0.2.
     */
    public void setTextColor(int color) {
        colorR = (float)((color & 0x00ff0000) >> 16) / 255;
        colorG = (float)((color & 0x0000ff00) >> 8) / 255;
        colorB = (float)(color & 0x000000ff) / 255;
    }

    /**
     * Unlike the text color, alpha comes from bgColorA, so the all-zero default gives a fully
     * transparent 0.
     */
    public int getBgColor() {
        return (((int)(bgColorA * 255) & 0xff) << 24) +
               (((int)(bgColorR * 255) & 0xff) << 16) +
               (((int)(bgColorG * 255) & 0xff) << 8) +
               (int)(bgColorB * 255);
    }

    public String copyString(String s) {
        return new String(s);
    }

    /**
     * The unsigned shift >>> keeps an alpha byte of 0xFF at 255 rather than a negative number, so
     * bgColorA is 1.0 for opaque colors.
     */
    public void setBgColor(int color) {
        bgColorR = (float)((color & 0x00ff0000) >> 16) / 255;
        bgColorG = (float)((color & 0x0000ff00) >> 8) / 255;
        bgColorB = (float)(color & 0x000000ff) / 255;
        bgColorA = (float)((color & 0xff000000) >>> 24) / 255;
    }

    /**
     * Empty text, pure ASCII text and an already chosen CJK font (index 18 or more) all keep
     * fontType. Only non-ASCII text in a Latin font is switched: to the Japanese font for ja_JP,
     * otherwise to the Chinese font.
     */
    public int resolveFontType() {
        if (text == null || text.length() == 0) {
            return this.fontType;
        }
        else if (isAscii(text)) {
            // Retain the selected font
            return this.fontType;
        }
        else if (fontType >= LATIN_FONT_COUNT) {
            // Retain the selected font
            return this.fontType;
        }


        else if (isJapaneseLocale()) {
            return FONT_NICOMOJI_JAPANESE;
        }
        else if (isChineseLocale()) {
            return FONT_WAWASC_CHINESE;
        }


        // Otherwise use the default Chinese/CJK font
        return FONT_WAWASC_CHINESE;
    }

    /**
     * Matches the whole string against the ASCII character class, so an empty string counts as
     * ASCII.
     */
    boolean isAscii(String text) {
        return copyString(text).matches("\\p{ASCII}*");
    }

    boolean isJapaneseLocale() {
        return isLocale("ja_JP");
    }

    boolean isChineseLocale() {
        // Both tags are compared against the default locale's toString form using isLocale.
        return isLocale("zh-Hans") || isLocale("zh-Hant");
    }
}
