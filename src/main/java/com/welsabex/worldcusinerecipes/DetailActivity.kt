/*
 * Shows one recipe and lets the user favourite it or copy its ingredients into a shopping list.
 * loadWithOfflineStore delivers the response first to jsonProcess, which fills recipe, ingredients
 * and steps, and only then to showResult, which draws them and wires the two buttons. Both buttons
 * query the database on every tap rather than keeping state. They are keyed by the id extra and,
 * for the shopping list, by the cleaned recipe name.
 */
package com.welsabex.worldcusinerecipes

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONArray
import org.json.JSONObject

/**
 * One recipe, loaded from the "url" extra: image, name, calories, duration, ingredients and
 * steps, with a favourite toggle and a button that adds the ingredients to the shopping list.
 */
class DetailActivity : AppCompatActivity() {
    lateinit var db: DatabaseHandler
    lateinit var toolbar: Toolbar
    lateinit var progressBar: ProgressBar
    lateinit var recipeimage: ImageView
    lateinit var recipename: TextView
    lateinit var recipecalories: TextView
    lateinit var recipeduration: TextView
    lateinit var ingredientsTextview: TextView
    lateinit var stepsTextview: TextView
    lateinit var favoriteImageview: ImageView
    lateinit var addshoppinglistButton: Button
    /**
     * The key for favourite and shopping-list rows. It comes from the intent extra, not from the
     * recipe JSON.
     */
    var id = ""
    var pageTitle = ""
    var recipe: ItemGridData? = null
    var ingredients = ArrayList<String>()
    var steps = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyThemeSelection()
        setContentView(R.layout.activity_detail)
        id = intent.getStringExtra("id").toString()
        // An empty title lets showResult put the recipe name in the toolbar instead.
        pageTitle = intent.getStringExtra("pageTitle") ?: ""
        toolbar = setUpToolbar(pageTitle)

        db = DatabaseHandler(this)
        progressBar = findViewById(R.id.progressBar)
        recipeimage = findViewById(R.id.recipeimage)
        recipename = findViewById(R.id.recipename)
        recipecalories = findViewById(R.id.recipecalories)
        recipeduration = findViewById(R.id.recipeduration)
        ingredientsTextview = findViewById(R.id.ingredientsTextview)
        stepsTextview = findViewById(R.id.stepsTextview)
        favoriteImageview = findViewById(R.id.favoriteImageview)
        addshoppinglistButton = findViewById(R.id.addshoppinglistButton)

        loadWithOfflineStore(db, intent.getStringExtra("url").toString(), "data", progressBar) {
            jsonProcess(it)
            showResult()
        }

        // Analytics errors are swallowed, so logging cannot stop the screen from opening.
        try {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "DetailActivity")
            FirebaseAnalytics.getInstance(this).logEvent(getString(R.string.appname) + "_Detail_Activity", bundle)
        } catch (e: Exception) {
        }
    }

    fun jsonProcess(data: String) {
        try {
            // Only the first element of "data" is read. If parsing fails before gridItem returns,
            // recipe stays null and showResult draws nothing.
            val item = (JSONObject(data).get("data") as JSONArray).get(0) as JSONObject
            recipe = gridItem(item)
            val ingredientsArray = item.get("ingredients") as JSONArray
            // Stops at length() - 1, so the final array element is not kept; the steps loop below
            // does the same.
            for (i in 0 until ingredientsArray.length() - 1) {
                ingredients.add(ingredientsArray.getString(i))
            }
            val stepsArray = item.get("steps") as JSONArray
            for (i in 0 until stepsArray.length() - 1) {
                steps.add(stepsArray.getString(i))
            }
        } catch (e: Exception) {
        }
    }

    fun showResult() {
        // A local copy of the nullable field, so the click listeners below capture a non-null
        // recipe.
        val recipe = recipe ?: return
        val name = HtmlContentCleaner().htmlcontentclearer(recipe.recipename.toString())
        if (pageTitle == "") {
            toolbar.title = name
        }
        recipename.text = name
        recipecalories.text = recipe.calories + " " + getString(R.string.calories)
        recipeduration.text = recipe.duration?.trim()
        Glide.with(this).load(recipe.imgurl).centerCrop().into(recipeimage)
        ingredientsTextview.text = ingredients.joinToString("\n") { "• $it" }
        // Steps are numbered from 1 and split by blank lines. For example, ["Boil", "Serve"] gives
        // "1. Boil", a blank line, then "2. Serve".
        stepsTextview.text = steps.mapIndexed { i, step -> "${i + 1}. $step" }.joinToString("\n\n")

        showFavorite()
        favoriteImageview.setOnClickListener {
            // Reads the stored state on each tap, so the toggle stays right even if the favourite
            // was changed elsewhere. showFavorite then redraws the icon.
            if (db.getFavoriteCount(id) > 0) {
                db.deleteFavorite(id)
                Toast.makeText(this, getString(R.string.removed_favourite), Toast.LENGTH_SHORT).show()
            } else {
                db.addFavorite(recipe)
                Toast.makeText(this, getString(R.string.added_favourite), Toast.LENGTH_SHORT).show()
            }
            showFavorite()
        }

        addshoppinglistButton.setOnClickListener {
            // A list already stored under this id and cleaned name blocks a second copy. When
            // there are no ingredients nothing is stored, so this check stays false and the
            // "added" message shows every time.
            if (db.getIngredients(id, name).isNotEmpty()) {
                Toast.makeText(this, getString(R.string.already_added), Toast.LENGTH_SHORT).show()
            } else {
                for (ingredient in ingredients) {
                    db.addIngredient(id, name, ingredient)
                }
                Toast.makeText(this, getString(R.string.added_shopping_list), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun showFavorite() {
        favoriteImageview.setImageResource(
            if (db.getFavoriteCount(id) > 0) R.drawable.faverg else R.drawable.ic_bookmark_border_black_24dp
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
