/*
 * Runs MainActivity under Robolectric against a local HTTP server that answers from a temporary
 * folder. The tests cover the school list, circular logos, search, swipe refresh, taps and error
 * toasts. Each test writes schools.json through serve, launches the activity, then polls with
 * waitFor, because the list fills only after the HTTP reply arrives. The folder lasts the whole
 * run, so every test rewrites schools.json before it launches.
 */
package com.quavarix.qtechtz

import SchoolsServer
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.time.Duration
import javax.imageio.ImageIO

/**
 * NATIVE graphics makes bitmaps hold real pixels, which the alpha checks on the drawn logo need.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    companion object {
        /** The stand-in schools server, started once; Config.baseUrl is read once. */
        val dir: File = Files.createTempDirectory("schools").toFile()

        init {
            System.setProperty("qtechtz.baseUrl", SchoolsServer.start(dir.toPath(), 0))
            File(dir, "images").mkdir()
            // This is a black, opaque 80x60 PNG. Being wider than tall exercises the centred crop,
            // and its alpha is 255 wherever the circle covers it.
            ImageIO.write(BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", File(dir, "images/a.png"))
        }
    }

    private fun serve(vararg schools: String) {
        File(dir, "schools.json").writeText(schools.joinToString(",", "[", "]") {
            val (name, logo) = it.split("|")
            """{"schoolName":"$name","schoolUrl":"https://$logo.example/","schoolLogo":"$logo"}"""
        })
    }

    private fun launch(): MainActivity {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Each of up to 250 rounds runs 50 ms of queued main-looper work, then sleeps 20 ms so the
     * HTTP threads progress, about 5 s of real time in all. The final check fails with "timed
     * out".
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    private fun rows(activity: MainActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.schools_listview)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun names(activity: MainActivity) =
        rows(activity).map { it.findViewById<TextView>(R.id.tvCategoryName).text.toString() }

    private fun logo(row: View) = row.findViewById<ImageView>(R.id.schoolLogoImageView).drawable

    private fun swipe(activity: MainActivity) = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)

    @Test
    fun showsTheServersSchoolsWithCircularLogos() {
        serve("Dar Academy|a.png", "Mbeya School|NA")
        val activity = launch()
        waitFor { names(activity).size == 2 && logo(rows(activity)[0]) != null }
        assertEquals(listOf("Dar Academy", "Mbeya School"), names(activity))
        assertFalse(swipe(activity).isRefreshing)
        val bitmap = (logo(rows(activity)[0]) as BitmapDrawable).bitmap
        // The source was 80x60 yet the logo is 50 wide, so it is resized before the circle cut.
        // The corner lies outside the radius-25 circle and has alpha 0, while the centre lies
        // inside and has alpha 255.
        assertEquals(50, bitmap.width)
        assertEquals(0, bitmap.getPixel(0, 0) ushr 24)
        assertEquals(0xff, bitmap.getPixel(25, 25) ushr 24)
        assertNull(logo(rows(activity)[1]))
        activity.onQueryTextSubmit("mbeya")
        waitFor { names(activity) == listOf("Mbeya School") }
        // The row that showed the first logo now shows Mbeya School and must not keep that image.
        assertNull(logo(rows(activity)[0]))
    }

    @Test
    fun swipeReloadsFromTheServer() {
        serve(*Array(30) { "School $it|NA" })
        val activity = launch()
        waitFor { names(activity).firstOrNull() == "School 0" }
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private
        // mListener field that setOnRefreshListener fills.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        listener.isAccessible = true
        val refresh = listener.get(swipe(activity)) as SwipeRefreshLayout.OnRefreshListener
        File(dir, "schools.json").writeText("[]")
        refresh.onRefresh()
        waitFor { ShadowToast.getTextOfLatestToast() == "No Schools List found, try again" }
        activity.findViewById<RecyclerView>(R.id.schools_listview).scrollBy(0, 5000)
        assertEquals(emptyList<String>(), names(activity))
        serve("Arusha School|NA", "Mbeya School|NA")
        refresh.onRefresh()
        // isRefreshing must be set before the looper runs at all, and cleared once the new list
        // shows.
        assertTrue(swipe(activity).isRefreshing)
        waitFor { names(activity) == listOf("Arusha School", "Mbeya School") }
        assertFalse(swipe(activity).isRefreshing)
    }

    @Test
    fun submittedSearchKeepsMatchingNamesIgnoringCase() {
        serve("Dar Academy|NA", "Mbeya School|NA", "Kidar High|NA")
        val activity = launch()
        waitFor { names(activity).size == 3 }
        // Submitting "DAR" keeps the names that contain it in any case, Dar Academy and Kidar
        // High, and drops Mbeya School.
        activity.findViewById<SearchView>(R.id.action_search).setQuery("DAR", true)
        waitFor { names(activity) == listOf("Dar Academy", "Kidar High") }
    }

    @Test
    fun tapSavesTheSchoolAndOpensIt() {
        serve("Dar Academy|NA", "Mbeya School|NA")
        val activity = launch()
        waitFor { names(activity).size == 2 }
        rows(activity)[1].performClick()
        assertEquals(MainSystemActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The url comes from serve's logo part, NA. A new TinyDB reads the same default
        // preferences that the tap wrote to.
        assertEquals("https://NA.example/", TinyDB(activity).getString("schoolUrl"))
        assertEquals("Mbeya School", TinyDB(activity).getString("schoolName"))
    }

    @Test
    fun toastsWhenTheListIsEmptyOrFailsToLoad() {
        // The three cases are an empty array, invalid JSON, and no file at all, which the server
        // answers with 404.
        for ((json, message) in listOf(
            "[]" to "No Schools List found, try again",
            "not json" to "Failed loading Schools List, try gain",
            null to "Failed loading Schools List, try gain"
        )) {
            File(dir, "schools.json").delete()
            json?.let { File(dir, "schools.json").writeText(it) }
            // Clears toasts so that one from the previous case can't satisfy the wait.
            ShadowToast.reset()
            val activity = launch()
            waitFor { ShadowToast.getTextOfLatestToast() == message }
            activity.findViewById<SearchView>(R.id.action_search).setQuery("DAR", true)
            assertFalse(swipe(activity).isRefreshing)
        }
    }
}
