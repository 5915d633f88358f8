/*
 * Holds the catalog of fonts offered for the overlay text. Each entry pairs a display title with
 * either a system font family or a bundled asset file. Entries compare by title, so a chosen font
 * can be matched against list rows.
 */
package com.melrero.android.collavo.ui.share;

public class InstaFont
{
    String title;
    String fontFamily;
    String fontFile;

    /**
     * Builds a fresh array on each call. Every shown entry sets exactly one of family and file,
     * and that field picks how the typeface is created.
     */
    public static InstaFont[] getList()
    {
        return new InstaFont[] {
                new InstaFont("A typewriter for me", null, "ATypewriterForMe.ttf"),
                new InstaFont("Young", null, "Young.ttf"),
                new InstaFont("Roman Serif", null, "RomanSerif.ttf"),
                new InstaFont("Roboto Condensed", "sans-serif-condensed", null),
                new InstaFont("Mank Sans", null, "MankSans.ttf"),
                new InstaFont("Roboto Regular", "sans-serif", null),
                new InstaFont("Roboto Light", "sans-serif-light", null),
                new InstaFont("Amperzand", null, "Amperzand.ttf"),
        };
    }

    protected InstaFont(String title, String fontFamily, String fontFile)
    {
        this.title = title;
        this.fontFamily = fontFamily;
        this.fontFile = fontFile;
    }

    public String getTitle() {
        return title;
    }
    public String getFontFamily() {
        return fontFamily;
    }
    public String getFontFile() {
        return fontFile;
    }

    @Override
    public boolean equals(Object o) {
        // No selection yet means the default font
        if (o == null)
            return title.equals("Roboto Regular");
        else if (o instanceof InstaFont)
            return ((InstaFont)o).getTitle().equals(title);

        // Anything that is not an InstaFont falls back to identity comparison.
        return super.equals(o);
    }

    @Override
    public String toString() {
        return title;
    }
}
