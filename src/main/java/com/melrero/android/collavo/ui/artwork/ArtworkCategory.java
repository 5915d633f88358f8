/*
 * Holds a fixed table of six artwork categories, each pairing an asset folder name with a display
 * title and an icon drawable. getList builds a new array on every call, and getByCategory scans
 * that array for an exact folder-name match.
 */
package com.melrero.android.collavo.ui.artwork;

import com.melrero.android.collavo.R;

public class ArtworkCategory {

    String category;
    String title;
    int    icon;

    public ArtworkCategory(String category, String title, int icon) {
        this.category = category;
        this.title = title;
        this.icon = icon;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public static ArtworkCategory[] getList(){
        ArtworkCategory[] list = new ArtworkCategory[6];
        int id = 0;
        // The first argument is the folder name used under aw_icon and as the purchase key; for
        // example "AwesomeIntroPackage" is shown with the title "Awesome".
        list[id++] = new ArtworkCategory("Basic"               ,"Basic"    , R.drawable.aw_basic   );
        list[id++] = new ArtworkCategory("AwesomeIntroPackage" ,"Awesome"  , R.drawable.aw_awesome );
        list[id++] = new ArtworkCategory("Amour"               ,"Amour"    , R.drawable.aw_amour   );
        list[id++] = new ArtworkCategory("Alive"               ,"Alive"    , R.drawable.aw_alive   );
        list[id++] = new ArtworkCategory("Foodie"              ,"Foodie"   , R.drawable.aw_foodie  );
        list[id++] = new ArtworkCategory("Holiday"             ,"Holiday"  , R.drawable.aw_holiday );

        return list;
    }

    public static ArtworkCategory getByCategory(String category){
        for(ArtworkCategory item : getList()){
            // The match is exact and case-sensitive; if no entry matches, null is returned, and a
            // null argument throws NullPointerException because equals is called on it.
            if( category.equals(item.category) ) return item;
        }
        return null;
    }
}
