/*
 * Tests the Novidades (updates) part of the home screen and the article, video and category
 * screens it opens, under Robolectric with data written through FirebaseFirestore. seed writes
 * numbered blog articles and videos with matching categories and timestamps. openNovidades opens
 * InitialActivity on its home item, and expect waits until both lists hold the given numbers, then
 * checks their titles in order. The @Before hook clears Firestore persistence and nulls
 * BlogViewModel's private static instance by reflection, so each test starts from a new view
 * model. nextPage moves the main looper's clock three seconds forward, which the tests treat as
 * enough for the next page to arrive; rows and texts, defined here, lay a list out whole and are
 * also used by FollowingTest.
 */
package br.com.brirebex.maissaude.home

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Article
import br.com.brirebex.maissaude.model.ArticleCategory
import br.com.brirebex.maissaude.model.LanguageObject
import br.com.brirebex.maissaude.ui.activity.InitialActivity
import br.com.brirebex.maissaude.ui.activity.UpdatesCategoryActivity
import br.com.brirebex.maissaude.ui.activity.WebViewActivity
import br.com.brirebex.maissaude.ui.activity.YoutubeVideoActivity
import br.com.brirebex.maissaude.ui.viewmodel.BlogViewModel
import br.com.brirebex.maissaude.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.youtube.player.YouTubePlayerView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Rows of a list laid out whole: the text of view [id] in each. */
fun RecyclerView.texts(id: Int): List<String> = rows().map { it.findViewById<TextView>(id).text.toString() }

/**
 * Returns every row of the list in adapter order, not only those that would fit on a screen.
 */
fun RecyclerView.rows(): List<View> {
    // Idles the main looper first so pending adapter changes are bound before the list is
    // measured.
    shadowOf(Looper.getMainLooper()).idle()
    // An exact width of 1 shl 18 (262144 px) and an unspecified height let the list grow to hold
    // all its rows, so each row gets a child view.
    measure(View.MeasureSpec.makeMeasureSpec(1 shl 18, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    layout(0, 0, measuredWidth, measuredHeight)
    return (0 until childCount).map { getChildAt(it) }
}

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val db = FirebaseFirestore.getInstance()
    /**
     * Both are reassigned whenever a test recreates the activity.
     */
    private lateinit var home: ActivityController<InitialActivity>
    private lateinit var activity: InitialActivity
    /**
     * These look the views up on each access, because recreate replaces the activity and its
     * views.
     */
    private val articles get() = activity.findViewById<RecyclerView>(R.id.rvUpdatesTab)
    private val videos get() = activity.findViewById<RecyclerView>(R.id.rvBlogVideos)
    private val chips get() = activity.findViewById<RecyclerView>(R.id.rvCategoriesUpdatesTab)

    @Before
    fun reset() {
        db.clearPersistence()
        // The field is static, so set takes null as its receiver; the next getInstance then builds
        // a new view model.
        BlogViewModel::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Articles and videos 1..[n], item i updated at second i; even ones in "Saúde", odd in "Nutrição". */
    private fun seed(n: Int) {
        for (i in 1..n) {
            // Item 2 goes to Saúde and item 3 to Nutrição; names are nested under the ptbr key.
            val cat = hashMapOf("name" to hashMapOf("ptbr" to if (i % 2 == 0) "Saúde" else "Nutrição"))
            // A larger i gives a later updatedAt, so newest first means descending numbers.
            val at = Timestamp(1_600_000_000L + i, 0)
            db.collection("blog").document("a$i").set(hashMapOf("active" to true, "slug" to "artigo-$i",
                "name" to hashMapOf("ptbr" to "Artigo $i"), "category" to cat, "updatedAt" to at))
            db.collection("blogVideos").document("v$i").set(hashMapOf("active" to true, "idVideo" to "yt$i",
                "name" to hashMapOf("ptbr" to "Vídeo $i"), "category" to cat, "updatedAt" to at))
        }
        for ((id, name) in listOf("c1" to "Saúde", "c2" to "Nutrição", "c3" to "Oculta"))
            // c3 is inactive and is expected to stay out of the chips.
            db.collection("blogCategories").document(id).set(hashMapOf("active" to (id != "c3"), "name" to hashMapOf("ptbr" to name)))
    }

    private fun openNovidades() {
        home = Robolectric.buildActivity(InitialActivity::class.java).setup()
        activity = home.get()
        activity.findViewById<BottomNavigationView>(R.id.homeBottomNavigationBar).selectedItemId = R.id.homeItemHomeBottomNavbar
        waitUntil { activity.findViewById<RecyclerView>(R.id.rvUpdatesTab) != null }
    }

    private fun expect(vararg numbers: Int) {
        // Counts are awaited first because Firestore loads asynchronously; titles are compared
        // only after both lists are complete.
        waitUntil { articles.adapter!!.itemCount == numbers.size && videos.adapter!!.itemCount == numbers.size }
        assertEquals(numbers.map { "Artigo $it" }, articles.texts(R.id.tvArticleTitlePreview))
        assertEquals(numbers.map { "Vídeo $it" }, videos.texts(R.id.contentMixVideoTitle))
    }

    private fun nextPage() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    /**
     * Each chip row is itself a TextView; first throws if no chip has that name.
     */
    private fun tapChip(name: String) = chips.rows().first { (it as TextView).text == name }.performClick()

    @Test
    fun novidadesPagesBothListsNewestFirstAndAChipFiltersThem() {
        seed(20)
        openNovidades()
        // With 20 items the first page shows 15 of each list, 20 down to 6.
        expect(*(20 downTo 6).toList().toIntArray())
        // Only the two active categories appear, Nutrição first.
        assertEquals(listOf("Nutrição", "Saúde"), chips.texts(R.id.btnCategoryList))
        nextPage()
        expect(*(20 downTo 1).toList().toIntArray())
        tapChip("Saúde")
        // Filtering by Saúde leaves the ten even numbers.
        expect(*(20 downTo 2 step 2).toList().toIntArray())
        BlogViewModel.getInstance().getCategoryCollection() // the chips arrive anew: none on, none still selected
        waitUntil { chips.rows().none { it.isActivated } }
        tapChip("Nutrição")
        // Nutrição leaves the ten odd numbers.
        expect(*(19 downTo 1 step 2).toList().toIntArray())
    }

    @Test
    fun recreatedNovidadesShowsEachItemOnceWithNoChipOn() {
        seed(4)
        openNovidades()
        tapChip("Saúde")
        expect(4, 2)
        // Recreated after a Saúde filter, the lists are expected unfiltered, with each item shown
        // once.
        activity = home.recreate().get()
        waitUntil { activity.findViewById<RecyclerView>(R.id.rvUpdatesTab) != null }
        expect(4, 3, 2, 1)
        assertEquals(listOf(false, false), chips.rows().map { it.isActivated })
        // Re-seeding overwrites items 1 to 4 and adds items 5 to 20.
        seed(20)
        activity = home.recreate().get()
        waitUntil { activity.findViewById<RecyclerView>(R.id.rvUpdatesTab) != null }
        expect(*(20 downTo 6).toList().toIntArray())
        // Recreating again must not repeat the first page or lose it.
        activity = home.recreate().get() // before the first page's next page is due
        waitUntil { activity.findViewById<RecyclerView>(R.id.rvUpdatesTab) != null }
        expect(*(20 downTo 6).toList().toIntArray())
        nextPage()
        // The page still due is then added once, giving all 20.
        expect(*(20 downTo 1).toList().toIntArray())
    }

    @Test
    fun aFullLastPageEndsPagingAndInactiveItemsStayOut() {
        // 15 items fill exactly one page; a99 is newer than all of them but inactive.
        seed(15)
        db.collection("blog").document("a99").set(hashMapOf("active" to false, "name" to hashMapOf("ptbr" to "Artigo 99"),
            "updatedAt" to Timestamp(1_700_000_000L, 0)))
        openNovidades()
        expect(*(15 downTo 1).toList().toIntArray())
        nextPage()
        // The next request comes back empty, which the test takes as the end of paging.
        waitUntil { BlogViewModel.getInstance().articlesList.value!!.isEmpty() }
        // Nothing changes after the empty page, and a99 never shows.
        expect(*(15 downTo 1).toList().toIntArray())
    }

    @Test
    fun chipSelectionFiltersBothListsPagesWithinItAndClearsBack() {
        seed(40)
        openNovidades()
        // 40 items: the first page is 40 down to 26.
        expect(*(40 downTo 26).toList().toIntArray())
        tapChip("Saúde") // while the unfiltered next page is still due
        // The Saúde first page is 15 even numbers, 40 down to 12, replacing the unfiltered page
        // still due.
        expect(*(40 downTo 12 step 2).toList().toIntArray())
        nextPage()
        // The next page holds the remaining even numbers within the filter, down to 2.
        expect(*(40 downTo 2 step 2).toList().toIntArray())
        tapChip("Nutrição")
        expect(*(40 downTo 26).toList().toIntArray())
        tapChip("Saúde")
        expect(*(39 downTo 11 step 2).toList().toIntArray())
        // Chips are in the order Nutrição, Saúde, so the first chip is the one expected to be on.
        assertEquals(listOf(true, false), chips.rows().map { it.isActivated })
        tapChip("Nutrição")
        expect(*(40 downTo 26).toList().toIntArray())
        // The test ends on the unfiltered first page, with no chip on.
        assertEquals(listOf(false, false), chips.rows().map { it.isActivated })
    }

    @Test
    fun articleOpensInWebViewBySlugAndSharesItsLink() {
        seed(2)
        openNovidades()
        expect(2, 1)
        // Row 0 is article 2, the newest.
        articles.rows()[0].performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, open.component?.className)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, open).setup().get()
        // The expected address ends with the article's slug and an isDark=0 query; the shared text
        // must be that same address.
        val url = "https://app.articles.example/api/blog/artigo-2?isDark=0"
        assertEquals(url, shadowOf(web.findViewById<WebView>(R.id.webViewArticle)).lastLoadedUrl)
        web.findViewById<View>(R.id.webViewShareButton).performClick()
        val chooser = shadowOf(web).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the plain-text SEND intent under EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", url), listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    /**
     * Reads the views field from the get task's result; the value is null when the field is
     * absent.
     */
    private fun views(id: String) = db.collection("blogVideos").document(id).get().result.data?.get("views")

    @Test
    fun blogVideoPlaysInYoutubeActivityAndCountsAView() {
        seed(2)
        openNovidades()
        expect(2, 1)
        // Row 0 is video 2, the newest; the tap is on its thumbnail.
        videos.rows()[0].findViewById<View>(R.id.contentMixVideoThumbnail).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(YoutubeVideoActivity::class.java.name, open.component?.className)
        // The tap is expected to add one view to v2, which had none.
        waitUntil { views("v2") == 1L }
        val player = Robolectric.buildActivity(YoutubeVideoActivity::class.java, open).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The player is expected to cue the document's idVideo value.
        assertEquals("yt2", player.findViewById<YouTubePlayerView>(R.id.youtubePlayerView).cuedVideoId)
    }

    @Test
    fun viewCounterAddsOnePerTapOnlyForPlayableVideos() {
        // v1 has a video id and 5 views; v2 has no idVideo. The timestamps 2 and 1 put v1 first.
        db.collection("blogVideos").document("v1").set(hashMapOf("active" to true, "idVideo" to "yt1", "views" to 5L,
            "name" to hashMapOf("ptbr" to "Vídeo 1"), "updatedAt" to Timestamp(2, 0)))
        db.collection("blogVideos").document("v2").set(hashMapOf("active" to true,
            "name" to hashMapOf("ptbr" to "Vídeo 2"), "updatedAt" to Timestamp(1, 0)))
        openNovidades()
        waitUntil { videos.adapter!!.itemCount == 2 }
        // Destructuring relies on that order: v1's thumbnail first, v2's second.
        val (playable, noVideo) = videos.rows().map { it.findViewById<View>(R.id.contentMixVideoThumbnail) }
        playable.performClick(); playable.performClick()
        // Two taps on the playable video add one each: 5 + 2 = 7.
        waitUntil { views("v1") == 7L }
        noVideo.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Tapping the video without an id writes no views field.
        assertNull(views("v2"))
        // generateSequence stops at the first null, so this drains every started activity; only
        // the two playable taps should have opened the player.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }
        assertEquals(2, started.count { it == YoutubeVideoActivity::class.java.name })
    }

    /**
     * Builds Article objects directly; a null category gives an article with no category.
     */
    private fun article(n: Int, category: String?) = Article(id = "a$n", slug = "artigo-$n", name = LanguageObject(ptbr = "Artigo $n"),
        category = category?.let { ArticleCategory(name = LanguageObject(ptbr = it)) })

    @Test
    fun categoryScreenListsOnlyThatCategorysArticles() {
        // Only articles 1 and 5 carry exactly "Saúde"; 3 differs in case, 4 has no category and 2
        // has another.
        val all = arrayListOf(article(1, "Saúde"), article(2, "Nutrição"), article(3, "saúde"), article(4, null), article(5, "Saúde"))
        val intent = Intent().putExtra("category", "Saúde").putParcelableArrayListExtra("articleList", all)
        val screen = Robolectric.buildActivity(UpdatesCategoryActivity::class.java, intent).setup().get()
        assertEquals("Saúde", screen.supportActionBar?.title)
        assertEquals("Publicados em Saúde", screen.findViewById<TextView>(R.id.tvCategoryText).text.toString())
        val list = screen.findViewById<RecyclerView>(R.id.rvUpdatesCategory)
        // Matching is expected to be exact, case included.
        assertEquals(listOf("Artigo 1", "Artigo 5"), list.texts(R.id.tvArticleTitlePreview))
        list.rows()[1].performClick()
        val open = shadowOf(screen).nextStartedActivity
        // Row 1 is article 5, opened with the Article parcelable under "article".
        assertEquals("artigo-5", open.getParcelableExtra<Article>("article")?.slug)
    }
}
