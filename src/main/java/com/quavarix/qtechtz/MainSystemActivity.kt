/*
 * Shows a school's website inside a WebView. The action-bar title comes from TinyDB under
 * "schoolName" and the URL to load comes from "schoolUrl". onCreate installs a chrome client that
 * drives one shared progress dialog. It then loads the page through loadWebsite, but only when a
 * network is reported. MyBrowser keeps ordinary links inside the WebView. The back key walks page
 * history, while the menu's back item closes the activity outright.
 */
package com.quavarix.qtechtz

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MainSystemActivity : AppCompatActivity() {
    /**
     * Created lazily by showLoading and then reused; it stays null until the first progress report
     * below 100.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Assigned in onCreate before any other use, so later reads in this class never meet an
     * uninitialised value.
     */
    lateinit var tinyDB:TinyDB
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_system)
        tinyDB = TinyDB(this)
        supportActionBar!!.setTitle(tinyDB.getString("schoolName"))

        // Installed before loadWebsite runs, so progress for the very first page already reaches
        // it. Reports below 100 keep calling showLoading, which does nothing while the dialog is
        // up, so a single dialog covers a whole load.
        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if (newProgress == 100) {
                    if (progressDialog?.isShowing == true) {
                        progressDialog!!.dismiss()
                    }
                } else {
                    showLoading()
                }
            }
        }

        // Without a network the URL is never loaded, so the WebView stays blank and only the toast
        // tells the user why.
        if (isConnected()) {
            loadWebsite(tinyDB.getString("schoolUrl"))
        } else {
            Toast.makeText(this, "There is NO INTERNET CONNECTION", Toast.LENGTH_SHORT).show()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.back_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The menu's back item finishes the activity even when the WebView still has history, unlike
     * the back key in onBackPressed.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item!!.itemId

        if (id == R.id.action_back) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only checks that some network is reported as active, not that it actually reaches the
     * internet or the school's site.
     */
    private fun isConnected(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null
    }

    /**
     * Builds the indeterminate dialog on first use and shows it only when hidden, so repeated
     * progress callbacks never stack dialogs.
     */
    private fun showLoading() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
            progressDialog!!.setMessage("Loading...")
            progressDialog!!.isIndeterminate = true
        }
        if (!progressDialog!!.isShowing) {
            progressDialog!!.show()
        }
    }

    private fun changeStatusBarColor(colorString: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor(colorString)
        }
    }

    /**
     * Applies every WebView setting before loadUrl so the first page already loads with them. Each
     * step looks the view up again by id.
     */
    private fun loadWebsite(url: String) {
        findViewById<WebView>(R.id.webView)!!.webViewClient = MyBrowser()
        findViewById<WebView>(R.id.webView)!!.settings.loadsImagesAutomatically = true
        findViewById<WebView>(R.id.webView)!!.settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView)!!.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY)

        findViewById<WebView>(R.id.webView)!!.settings.setAppCachePath(applicationContext.cacheDir.absolutePath)
        findViewById<WebView>(R.id.webView)!!.settings.allowFileAccess = true
        // Local files may be opened, but scripts running in a file: page cannot read other files
        // or other origins.
        findViewById<WebView>(R.id.webView)!!.settings.allowFileAccessFromFileURLs = false
        findViewById<WebView>(R.id.webView)!!.settings.allowUniversalAccessFromFileURLs = false
        findViewById<WebView>(R.id.webView)!!.settings.setAppCacheEnabled(true)

        findViewById<WebView>(R.id.webView)!!.settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView)!!.settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webView)!!.settings.databaseEnabled = true
        findViewById<WebView>(R.id.webView)!!.settings.allowContentAccess = true

        findViewById<WebView>(R.id.webView)!!.settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.webView)!!.settings.setSupportMultipleWindows(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<WebView>(R.id.webView)!!.settings.safeBrowsingEnabled = false
        }

        findViewById<WebView>(R.id.webView)!!.settings.setGeolocationEnabled(true)
        // KitKat and later get a hardware layer, Honeycomb through Jelly Bean MR2 a software
        // layer, and older releases keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById<WebView>(R.id.webView)!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else if (Build.VERSION.SDK_INT in Build.VERSION_CODES.HONEYCOMB..Build.VERSION_CODES.JELLY_BEAN_MR2) {
            findViewById<WebView>(R.id.webView)!!.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        findViewById<WebView>(R.id.webView)!!.settings.cacheMode = WebSettings.LOAD_DEFAULT
        findViewById<WebView>(R.id.webView)!!.loadUrl(url)
    }

    /**
     * The back key steps through WebView history first and closes the activity only when no
     * earlier page is left.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webView)!!.canGoBack()) {
            findViewById<WebView>(R.id.webView)!!.goBack()
        } else {
            finish()
        }
    }

    // Hands mailto: and tel: links to the system, loads everything else in the WebView. With no app
    // for such a link it shows a toast.
    private inner class MyBrowser : WebViewClient() {
        /**
         * String-based callback used by platforms before the request-based overload. Returning
         * true means the client handles every URL itself, so plain links are reloaded into the
         * same view.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            try {
                when {
                    // ACTION_SENDTO opens a mail composer and ACTION_DIAL opens the dialer with
                    // the number filled in, without placing the call.
                    url.startsWith("mailto:") -> startActivity( Intent( Intent.ACTION_SENDTO, Uri.parse( url ) ) )
                    url.startsWith("tel:") -> startActivity( Intent( Intent.ACTION_DIAL, Uri.parse( url ) ) )
                    else -> view.loadUrl(url)
                }
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this@MainSystemActivity, "No app found to open this link", Toast.LENGTH_SHORT).show()
            }
            return true
        }


        /**
         * Same routing as the string variant, but it hands the request's Uri straight to the
         * intents instead of parsing the string again.
         */
        override fun shouldOverrideUrlLoading( view: WebView, request: WebResourceRequest ): Boolean
        {
            val url = request.url
            try {
                if (url.toString().startsWith("mailto:")){
                    startActivity( Intent( Intent.ACTION_SENDTO, url ) )
                }
                else if (url.toString().startsWith("tel:"))
                    startActivity( Intent( Intent.ACTION_DIAL, url ) )
                else
                {
                    view.loadUrl(url.toString())
                }
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this@MainSystemActivity, "No app found to open this link", Toast.LENGTH_SHORT).show()
            }
            return true
        }
    }
}
