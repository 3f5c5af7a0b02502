/*
 * Keeps four SQLite tables behind one SQLiteOpenHelper: cached server responses keyed by URL,
 * favourites keyed by recipe id, shopping-list rows grouped by id and title, and video bookmarks
 * keyed by their URL. The keyed tables write with CONFLICT_REPLACE, so adding an existing key
 * overwrites it and their count helpers return only 0 or 1. Shopping-list rows have no such key
 * and keep their order through an autoincrement _id.
 */
package com.welsabex.worldcusinerecipes

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's local store: server responses cached by their full URL, favourite recipes, shopping
 * lists and bookmarked videos. Every value goes into SQL as a parameter.
 */
class DatabaseHandler(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "recipes.db"
        /**
         * Raising this runs onUpgrade on the next open, which deletes every cached response,
         * favourite, shopping list and bookmark.
         */
        const val DATABASE_VERSION = 1
        const val TABLE_OFFLINESTORE = "offlinestore"
        const val TABLE_FAVORITES = "favorites"
        const val TABLE_SHOPPINGLIST = "shoppinglist"
        const val TABLE_VIDEOBOOKMARKS = "videobookmarks"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_OFFLINESTORE (url TEXT PRIMARY KEY, response TEXT)")
        db.execSQL(
            "CREATE TABLE $TABLE_FAVORITES (id TEXT PRIMARY KEY, recipename TEXT, calories TEXT, " +
                    "duration TEXT, favcount TEXT, imgurl TEXT)"
        )
        // _id AUTOINCREMENT gives every row a rising number that the shopping-list queries use to
        // keep insertion order. id and title are not unique here.
        db.execSQL(
            "CREATE TABLE $TABLE_SHOPPINGLIST (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, " +
                    "title TEXT, ingredient TEXT)"
        )
        db.execSQL(
            "CREATE TABLE $TABLE_VIDEOBOOKMARKS (storyurl TEXT PRIMARY KEY, storyimgurl TEXT, " +
                    "auther TEXT, autherimg TEXT, storytitle TEXT, storydesc TEXT)"
        )
    }

    /**
     * Nothing is migrated: all four tables are dropped and recreated empty.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_OFFLINESTORE")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_FAVORITES")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_SHOPPINGLIST")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_VIDEOBOOKMARKS")
        onCreate(db)
    }

    // offline store

    fun responseCountOfflinestore(url: String): Int {
        // Because url is the primary key, this is 0 or 1 and tells callers whether a cached copy
        // exists.
        return DatabaseUtils.queryNumEntries(readableDatabase, TABLE_OFFLINESTORE, "url = ?", arrayOf(url)).toInt()
    }

    /** The cached response for url, or "" when none is stored. */
    fun getResponseOfflinestore(url: String): String {
        readableDatabase.rawQuery("SELECT response FROM $TABLE_OFFLINESTORE WHERE url = ?", arrayOf(url)).use {
            return if (it.moveToFirst()) it.getString(0) else ""
        }
    }

    fun addOfflinestore(url: String, response: String) {
        val values = ContentValues()
        values.put("url", url)
        values.put("response", response)
        // CONFLICT_REPLACE replaces the row of an already cached URL instead of failing.
        writableDatabase.insertWithOnConflict(TABLE_OFFLINESTORE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun updateResponseOfflinestore(url: String, response: String) {
        val values = ContentValues()
        values.put("response", response)
        // Only changes an existing row. For a URL not yet stored it updates zero rows and stores
        // nothing, so only addOfflinestore creates entries.
        writableDatabase.update(TABLE_OFFLINESTORE, values, "url = ?", arrayOf(url))
    }

    // favourites

    val allFavoritesCount: Int
        get() = DatabaseUtils.queryNumEntries(readableDatabase, TABLE_FAVORITES).toInt()

    val allFavoriteRecipes: ArrayList<ItemGridData>
        get() {
            val list = ArrayList<ItemGridData>()
            readableDatabase.rawQuery(
                "SELECT id, recipename, calories, duration, favcount, imgurl FROM $TABLE_FAVORITES", null
            ).use {
                while (it.moveToNext()) {
                    // Column positions 0 to 5 follow the SELECT list, which matches the
                    // ItemGridData constructor order.
                    list.add(ItemGridData(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5)))
                }
            }
            return list
        }

    fun getFavoriteCount(id: String): Int {
        // This is 0 or 1 because id is the primary key, and DetailActivity uses it as the
        // favourite's on/off state.
        return DatabaseUtils.queryNumEntries(readableDatabase, TABLE_FAVORITES, "id = ?", arrayOf(id)).toInt()
    }

    fun addFavorite(item: ItemGridData) {
        val values = ContentValues()
        values.put("id", item.id)
        values.put("recipename", item.recipename)
        values.put("calories", item.calories)
        values.put("duration", item.duration)
        values.put("favcount", item.favcount)
        values.put("imgurl", item.imgurl)
        // Saving a favourite again replaces its stored snapshot.
        writableDatabase.insertWithOnConflict(TABLE_FAVORITES, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteFavorite(id: String) {
        writableDatabase.delete(TABLE_FAVORITES, "id = ?", arrayOf(id))
    }

    // shopping lists

    /** One entry per list, in the order the lists were started. */
    fun getIngredientTitles(): ArrayList<ItemShoppinglistTitleData> {
        val list = ArrayList<ItemShoppinglistTitleData>()
        // Groups rows into one per (id, title) and orders the groups by their first row. For
        // example, rows A(_id 1), A(2), B(3), A(4) give A, then B.
        readableDatabase.rawQuery(
            "SELECT id, title FROM $TABLE_SHOPPINGLIST GROUP BY id, title ORDER BY MIN(_id)", null
        ).use {
            while (it.moveToNext()) {
                list.add(ItemShoppinglistTitleData(it.getString(0), it.getString(1)))
            }
        }
        return list
    }

    fun getIngredients(id: String, title: String): ArrayList<String> {
        val list = ArrayList<String>()
        // Matching both id and title keeps two lists from one recipe id but with different titles
        // apart. ORDER BY _id returns the ingredients in the order they were added.
        readableDatabase.rawQuery(
            "SELECT ingredient FROM $TABLE_SHOPPINGLIST WHERE id = ? AND title = ? ORDER BY _id", arrayOf(id, title)
        ).use {
            while (it.moveToNext()) {
                list.add(it.getString(0))
            }
        }
        return list
    }

    fun addIngredient(id: String, title: String, ingredient: String) {
        val values = ContentValues()
        values.put("id", id)
        values.put("title", title)
        values.put("ingredient", ingredient)
        // A plain insert, so the same ingredient can be stored twice. DetailActivity checks
        // getIngredients before adding.
        writableDatabase.insert(TABLE_SHOPPINGLIST, null, values)
    }

    // video bookmarks

    fun getVideoBookmarksCount(storyurl: String): Int {
        return DatabaseUtils.queryNumEntries(readableDatabase, TABLE_VIDEOBOOKMARKS, "storyurl = ?", arrayOf(storyurl)).toInt()
    }

    fun addVideoBookmark(storyurl: String, storyimgurl: String, auther: String, autherimg: String, storytitle: String, storydesc: String) {
        val values = ContentValues()
        values.put("storyurl", storyurl)
        values.put("storyimgurl", storyimgurl)
        values.put("auther", auther)
        values.put("autherimg", autherimg)
        values.put("storytitle", storytitle)
        values.put("storydesc", storydesc)
        writableDatabase.insertWithOnConflict(TABLE_VIDEOBOOKMARKS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteVideoBookmark(storyurl: String) {
        writableDatabase.delete(TABLE_VIDEOBOOKMARKS, "storyurl = ?", arrayOf(storyurl))
    }

    val allVideoBookmarks: ArrayList<ItemVideoData>
        get() {
            val list = ArrayList<ItemVideoData>()
            // The SELECT puts title and description before the author columns to match the
            // ItemVideoData constructor, unlike the table's own column order.
            readableDatabase.rawQuery(
                "SELECT storyurl, storyimgurl, storytitle, storydesc, auther, autherimg FROM $TABLE_VIDEOBOOKMARKS", null
            ).use {
                while (it.moveToNext()) {
                    list.add(ItemVideoData(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5)))
                }
            }
            return list
        }

    /** Empties every table (account data deletion); the store stays usable. */
    fun droptables() {
        // Rows are deleted but the tables are kept, so no onCreate is needed afterwards. SQLite
        // keeps the AUTOINCREMENT counter, so new shopping rows continue above earlier _id values.
        val db = writableDatabase
        for (table in arrayOf(TABLE_OFFLINESTORE, TABLE_FAVORITES, TABLE_SHOPPINGLIST, TABLE_VIDEOBOOKMARKS)) {
            db.delete(table, null, null)
        }
    }
}
