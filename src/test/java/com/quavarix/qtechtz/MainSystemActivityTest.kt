/*
 * Checks MainSystemActivity under Robolectric once a school is saved through TinyDB. The title and
 * first URL must come from the saved values, and the WebChromeClient must show and hide a progress
 * dialog. The WebViewClient must hand mailto and tel links to other apps, back must walk the
 * WebView history, and no network must stop loading.
 */
package com.quavarix.qtechtz

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProgressDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainSystemActivityTest {
    /**
     * The application context shares the default preferences that the activity reads.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun saveSchool() {
        // This must run before launch, since the title and first URL are expected to match these
        // values.
        TinyDB(context).putString("schoolUrl", "https://dar.example/")
        TinyDB(context).putString("schoolName", "Dar Academy")
    }

    private fun launch() = Robolectric.buildActivity(MainSystemActivity::class.java).setup().get()

    private fun webView(activity: MainSystemActivity) = activity.findViewById<WebView>(R.id.webView)

    @Test
    fun showsTheSavedSchoolWhileLoading() {
        val activity = launch()
        val web = shadowOf(webView(activity))
        assertEquals("Dar Academy", activity.supportActionBar!!.title)
        assertEquals("https://dar.example/", web.lastLoadedUrl)
        // A 100 while no dialog is showing must not fail. The following 40 must then show the
        // "Loading..." dialog, and the next 100 must hide it.
        web.webChromeClient.onProgressChanged(webView(activity), 100)
        web.webChromeClient.onProgressChanged(webView(activity), 40)
        val dialog = ShadowProgressDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Loading...", shadowOf(dialog as android.app.ProgressDialog).message)
        web.webChromeClient.onProgressChanged(webView(activity), 100)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun routesLinksInBothOverloads() {
        val activity = launch()
        val view = webView(activity)
        val client = shadowOf(view).webViewClient
        // Builds a minimal WebResourceRequest so that the request overload is checked alongside
        // the String one.
        val asRequest = { url: String ->
            object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
        }
        val opens = listOf<(String) -> Boolean>(
            { client.shouldOverrideUrlLoading(view, it) },
            { client.shouldOverrideUrlLoading(view, asRequest(it)) }
        )
        for (open in opens) {
            // Returning true keeps the WebView from loading the link. mailto must start
            // ACTION_SENDTO and tel ACTION_DIAL, each with the same URI.
            assertTrue(open("mailto:office@dar.example"))
            val mail = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertEquals("mailto:office@dar.example", mail.dataString)
            assertTrue(open("tel:255700000"))
            val call = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL, call.action)
            assertEquals("tel:255700000", call.dataString)
            // Web links also return true but load in the same WebView and start no other app.
            assertTrue(open("https://dar.example/news"))
            assertEquals("https://dar.example/news", shadowOf(view).lastLoadedUrl)
            assertNull(shadowOf(activity).nextStartedActivity)
        }
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no app
        // resolves an intent. Both overloads must catch it, still return true and toast instead.
        shadowOf(activity.application).checkActivities(true)
        for (open in opens) {
            assertTrue(open("mailto:office@dar.example"))
            assertTrue(open("tel:255700000"))
            assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun backStepsThroughHistoryThenCloses() {
        val activity = launch()
        val web = shadowOf(webView(activity))
        // Two entries make the first back call goBack. The shadow's goBack drops an entry, so the
        // second back finds no history and finishes the activity.
        web.pushEntryToHistory("https://dar.example/")
        web.pushEntryToHistory("https://dar.example/news")
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        val other = launch()
        // The toolbar's back item must finish a fresh activity too.
        shadowOf(other).clickMenuItem(R.id.action_back)
        assertTrue(other.isFinishing)
    }

    @Test
    fun toastsWithNoNetwork() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network is the no-connection case: the activity must toast and load no
        // URL.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = launch()
        assertEquals("There is NO INTERNET CONNECTION", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(webView(activity)).lastLoadedUrl)
    }
}
