/*
 * Stores filter packs in Realm: each FilterCategory row holds a title, an icon offset, an indexed
 * category key and a linked list of Filter rows. The nested Helper keeps in-memory template
 * arrays. The first time getCategories finds the table empty, it copies the templates into the
 * database in one transaction and then queries. Callers get a plain array of the managed
 * categories.
 */
package com.melrero.android.collavo.ui.filter;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.Index;

public class FilterCategory extends RealmObject {
    /**
     * Indexed in Realm. It holds the same key that each of its filters carries in its own category
     * field, and the adapter uses it for purchase checks and as the click tag.
     */
    private
    @Index
    String category;
    private String title;
    /**
     * Not a resource id itself but an offset that FilterCategoryAdapter adds to
     * R.drawable.filter_pack_0.
     */
    private int icon;

    /**
     * Null on unmanaged instances such as the Helper templates, because no constructor sets it.
     * initDB appends to it only through a managed object.
     */
    private RealmList<Filter> filters;

    /**
     * Realm needs a public no-argument constructor to build managed instances.
     */
    public FilterCategory() {
    }

    public FilterCategory(String title, int icon, String category) {
        this.title = title;
        this.icon = icon;
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public RealmList<Filter> getFilters() {
        return filters;
    }

    public void setFilters(RealmList<Filter> filters) {
        this.filters = filters;
    }

    public static class Helper {
        /**
         * Templates that are read by initDB and never stored directly. Each entry's index must
         * match the row in filters that holds that pack's filters, because initDB pairs them by
         * position.
         */
        private static FilterCategory[] categories = {
                new FilterCategory("Basic Filter Pack", 0x05, "Basic"),
                new FilterCategory("Color Filter Pack", 0x00, "ColorFilterPackage"),
                new FilterCategory("Retro Filter Pack", 0x01, "RetroFilterPackage"),
                new FilterCategory("Light Filter Pack", 0x02, "LightFilterPackage"),
                new FilterCategory("Mono Filter Pack", 0x03, "MonoFilterPackage"),
                new FilterCategory("Contrast Filter Pack", 0x04, "ContrastFilterPackage"),
        };
        /**
         * One row per entry of categories, in the same order. Each Filter's category string
         * repeats its pack's key.
         */
        private static Filter[][] filters = {
                {
                        new Filter("Audrey", 1, 30, "Basic"),
                        new Filter("Mariana", 2, 34, "Basic"),
                        new Filter("Itaewon", 3, 33, "Basic"),
                        new Filter("Iguazu", 4, 32, "Basic"),
                        new Filter("Tango", 5, 35, "Basic"),
                        new Filter("Elysium", 6, 31, "Basic"),
                        new Filter("Cinnamon", 7, -1, "Basic"),
                        new Filter("Whisky", 8, -1, "Basic"),
                        new Filter("Chaplin", 9, -1, "Basic")
                }, {
                new Filter("Blueberry", 1, 21, "ColorFilterPackage"),
                new Filter("Valencia", 2, 3, "ColorFilterPackage"),
                new Filter("Sahara", 3, 14, "ColorFilterPackage"),
                new Filter("Siesta", 4, 15, "ColorFilterPackage"),
                new Filter("Hamdeok", 5, 16, "ColorFilterPackage"),
                new Filter("Champagne", 6, 19, "ColorFilterPackage")
        }, {
                new Filter("Vanilla", 1, 25, "RetroFilterPackage"),
                new Filter("Runway", 2, 26, "RetroFilterPackage"),
                new Filter("Yoonjung", 3, 2, "RetroFilterPackage"),
                new Filter("Schilf", 4, 5, "RetroFilterPackage"),
                new Filter("Cassis", 5, 22, "RetroFilterPackage"),
                new Filter("Plitvice", 6, 23, "RetroFilterPackage")
        }, {
                new Filter("El Nido", 1, 0, "LightFilterPackage"),
                new Filter("Mor Renk", 2, 24, "LightFilterPackage"),
                new Filter("Aharen", 3, 29, "LightFilterPackage"),
                new Filter("El Dorado", 4, 4, "LightFilterPackage"),
                new Filter("Olivia", 5, 9, "LightFilterPackage"),
                new Filter("Mentha", 6, 12, "LightFilterPackage")
        }, {
                new Filter("Souvenir", 1, 11, "MonoFilterPackage"),
                new Filter("Armagnac", 2, 8, "MonoFilterPackage"),
                new Filter("Scarlet", 3, 13, "MonoFilterPackage"),
                new Filter("Matanuska", 4, 17, "MonoFilterPackage"),
                new Filter("Bumblebee", 5, 18, "MonoFilterPackage"),
                new Filter("Santorini", 6, 20, "MonoFilterPackage")
        }, {
                new Filter("Lanthanum", 1, 27, "ContrastFilterPackage"),
                new Filter("Sunset", 2, 28, "ContrastFilterPackage"),
                new Filter("Hainan", 3, 1, "ContrastFilterPackage"),
                new Filter("Apricot", 4, 6, "ContrastFilterPackage"),
                new Filter("Curacao", 5, 7, "ContrastFilterPackage"),
                new Filter("Tsuyu", 6, 10, "ContrastFilterPackage")
        }
        };

        /**
         * Returns all stored categories as an array. When the table has no rows it seeds it first,
         * so a fresh database gets the six template packs.
         */
        public static FilterCategory[] getCategories(Realm realm, Context context) {
            RealmQuery<FilterCategory> query = realm.where(FilterCategory.class);
            // The query is only built here. findAll below runs it after any seeding commit, so the
            // seeded rows are included.
            if (query.count() == 0) {
                initDB(realm);
            }
            RealmResults<FilterCategory> result = query.findAll();
            FilterCategory[] categories = result.toArray(new FilterCategory[result.size()]);
            return categories;
        }

        /**
         * Must run with no transaction already open on this Realm, because it begins its own.
         * Nothing here checks for existing rows, so running it on a non-empty table adds a second
         * copy of every pack.
         */
        protected static void initDB(Realm realm) {
            realm.beginTransaction();
            // i walks categories and filters in step, so the two template arrays must have equal
            // length.
            int i = 0;
            for (FilterCategory tCateg : categories) {
                FilterCategory categ = realm.createObject(FilterCategory.class);
                categ.setTitle(tCateg.getTitle());
                categ.setIcon(tCateg.getIcon());
                categ.setCategory(tCateg.getCategory());

                // Only name, lut and category are copied from each template. The managed Filter is
                // linked to its category by adding it to the category's managed list: pack 0 gets
                // nine filters and each of the others gets six.
                for (int j = 0; j < filters[i].length; j++) {
                    Filter filter = realm.createObject(Filter.class);
                    filter.setName(filters[i][j].getName());
                    filter.setLut(filters[i][j].getLut());
                    filter.setCategory(filters[i][j].getCategory());
                    categ.getFilters().add(filter);
                }
                i++;
            }
            // All categories and filters become visible together on commit.
            realm.commitTransaction();
        }
    }
}
