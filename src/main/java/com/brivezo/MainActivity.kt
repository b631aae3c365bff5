/*
 * Hosts a full-screen landscape WebView that loads a web app from a fixed virtual HTTPS origin. A
 * WebViewAssetLoader answers requests on that origin through a path handler that reads the current
 * WebAppStore directory. Page script gets a bridge object named "Spark" that can close the app or
 * start other activities. Native signals such as render stalls, memory trimming, visual readiness
 * and back presses go back into the page as DOM events through evaluateJavascript. The one WebView
 * lives in webViewRef, which the Compose factory sets and disposal clears, so lifecycle callbacks
 * that run outside that window do nothing.
 */
package com.brivezo

import android.annotation.SuppressLint
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.Process
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.graphics.Bitmap

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.webkit.WebViewRenderProcess
import androidx.webkit.WebViewRenderProcessClient

class MainActivity : ComponentActivity() {

    // ======= Identidad =======
    private val localDomain = "appassets.androidplatform.net"
    /**
     * The entry page is on the asset loader's domain, so it and every same-origin subresource go
     * through shouldInterceptRequest and the loader.
     */
    private val webAppUrl = "https://$localDomain/index.html"

    /**
     * Builds a one-line user agent from the fixed app prefix and version, the Android release, the
     * API level and the WebView version. For example, API 33 with release "13" and WebView
     * "120.0.6099.230" ends in "android=13 api=33 wv=webview/120.0.6099.230".
     */
    private fun buildAppUserAgent(): String {
        val appVer = "1.3".trim().ifEmpty { "0" }
        // A null or blank release becomes "sdk" plus the API level, for example "sdk34", so the
        // token is never empty.
        val androidRel = Build.VERSION.RELEASE?.trim()?.ifEmpty { "sdk${Build.VERSION.SDK_INT}" } ?: "sdk${Build.VERSION.SDK_INT}"
        val sdkInt = Build.VERSION.SDK_INT
        val wvVerRaw = getWebViewVersionName()?.trim()?.ifEmpty { "unknown" } ?: "unknown"
        // Adds the "webview/" prefix only when it is absent, so a value that already carries it is
        // not prefixed twice.
        val wvVer = if (wvVerRaw.startsWith("webview/")) wvVerRaw else "webview/$wvVerRaw"
        return "SparkTVAndroid/$appVer vc=5 android=$androidRel api=$sdkInt wv=$wvVer"
    }

    /**
     * Returns the first non-empty result of three sources, in order: the current WebView package
     * (API 26 and up), then the installed versionName of a fixed list of WebView package names,
     * then the Chrome version taken from the default user agent. Returns null when all three fail.
     */
    private fun getWebViewVersionName(): String? {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val pi = WebView.getCurrentWebViewPackage()
                val v = pi?.versionName?.trim()
                if (!v.isNullOrEmpty()) return v
            }
        } catch (_: Throwable) { }
        val candidates = arrayOf(
            "com.google.android.webview",
            "com.android.webview",
            "com.samsung.android.webview"
        )
        for (p in candidates) {
            val v = getPackageVersionNameOrNull(p)
            if (!v.isNullOrEmpty()) return v
        }
        // If the default user agent cannot be read, the empty string gives no regex match and the
        // method returns null.
        val ua = try { WebSettings.getDefaultUserAgent(this) } catch (_: Throwable) { "" }
        // Captures the digits and dots after "Chrome/", so "Chrome/120.0.6099.230 Mobile" yields
        // "120.0.6099.230".
        val m = Regex("Chrome/([0-9.]+)").find(ua)
        return m?.groupValues?.getOrNull(1)
    }

    /**
     * Returns the trimmed versionName of an installed package, or null. An uninstalled package
     * makes getPackageInfo throw, and the catch turns that into null. API 33 and up use the
     * PackageInfoFlags overload.
     */
    private fun getPackageVersionNameOrNull(pkg: String): String? {
        return try {
            val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION") packageManager.getPackageInfo(pkg, 0)
            }
            pi.versionName?.trim()
        } catch (_: Throwable) { null }
    }

    /**
     * Computed on first use during WebView setup, so the package and WebView queries run once.
     * onResume reapplies the same cached string.
     */
    private val appUserAgent: String by lazy { buildAppUserAgent() }

    private lateinit var prefs: SharedPreferences
    /**
     * Effective web app version at the last load; onResume reloads the page when WebAppStore
     * reports a different one.
     */
    private var lastSeenWebAppVersion: String? = null

    /**
     * Both locks are set to non-reference-counted. Repeated acquisition from onStart, onResume and
     * focus gain is therefore undone by the single release in onStop.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    @Suppress("DEPRECATION")
    private var wifiLock: WifiManager.WifiLock? = null

    // ====== LocalContentUrl ======
    private var assetLoader: WebViewAssetLoader? = null

    private inner class JsBridge {
        @JavascriptInterface fun exitApp() { runOnUiThread { closeAppHard() } }

        /**
         * Ignores null or blank input. Otherwise it starts UpdaterActivity with the trimmed
         * manifest URL as an extra and swallows any launch failure.
         */
        @JavascriptInterface
        fun openUpdater(manifestUrl: String?) {
            val url = (manifestUrl ?: "").trim()
            if (url.isEmpty()) return
            runOnUiThread {
                try { startActivity(Intent(this@MainActivity, UpdaterActivity::class.java).apply { putExtra(UpdaterActivity.EXTRA_MANIFEST_URL, url) }) } catch (_: Throwable) {}
            }
        }

        /**
         * Sends the trimmed URL to whatever app handles ACTION_VIEW, in a new task. Failures such
         * as no matching activity are dropped silently. Unlike the other launchers, this runs
         * directly on the bridge thread.
         */
        @JavascriptInterface
        fun openExternal(url: String?) {
            val u = url?.trim() ?: return
            if (u.isEmpty()) return
            try {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(u)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                startActivity(i)
            } catch (_: Throwable) {}
        }

        /**
         * A trimmed, non-empty URL is handed to a runnable that starts NativePlayerActivity on the
         * UI thread.
         */
        @JavascriptInterface
        fun openNativePlayer(hlsUrl: String?) {
            val u = hlsUrl?.trim() ?: return
            if (u.isEmpty()) return
            runOnUiThread(MainActivityJsBridgeNativePlayerRunnable(this@MainActivity, u))
        }

        @JavascriptInterface
        fun openRetro() {
            runOnUiThread(MainActivityJsBridgeRetroRunnable(this@MainActivity))
        }
    }

    /**
     * Set by onShowCustomView while video is full screen, with the WebView hidden at that time.
     * onKeyDown checks fullScreenView to send Back to onHideCustomView first.
     */
    private var fullScreenView: View? = null
    private var fullScreenCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * The only reference to the WebView. It is set in the Compose factory and nulled on dispose,
     * and every lifecycle method reads it through safe calls.
     */
    private var webViewRef: WebView? = null

    private fun physicalWidthRPlus(): Int {
        val wm = getSystemService(WindowManager::class.java)
        val metrics = wm.currentWindowMetrics
        val bounds = metrics.bounds
        val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
            WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
        )
        val widthMinusInsets = bounds.width() - insets.left - insets.right
        return if (widthMinusInsets > 0) widthMinusInsets else bounds.width()
    }

    private fun physicalWidthLegacy(): Int {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(dm)
        return dm.widthPixels
    }

    private fun getPhysicalWidthPx(): Int {
        val w = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) physicalWidthRPlus() else physicalWidthLegacy()
        return when {
            w < 640 -> 640
            w > 7680 -> 7680
            else -> w
        }
    }

    /**
     * Returns early once built, so repeat calls keep the first loader. The handler is mounted at
     * "/" on localDomain, so every path on the virtual origin goes to HybridWebAppPathHandler. The
     * handler receives "webapp" and a lambda that reads WebAppStore.currentWebAppDir whenever the
     * handler invokes it.
     */
    private fun ensureAssetLoader() {
        if (assetLoader != null) return
        val handler = HybridWebAppPathHandler(this, "webapp") { WebAppStore.currentWebAppDir(this) }
        assetLoader = WebViewAssetLoader.Builder()
            .setDomain(localDomain)
            .addPathHandler("/", handler)
            .build()
    }

    /**
     * Does nothing on WebView builds without the renderer-client feature, and then the page never
     * gets stall events. Callbacks run on the main executor, so evalJs runs on the UI thread. It
     * sends 'native-render-stall' when the renderer stops responding and 'native-render-ok' when
     * it recovers.
     */
    private fun bindRenderProcessClient(wv: WebView) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE)) return
        WebViewCompat.setWebViewRenderProcessClient(
            wv,
            ContextCompat.getMainExecutor(this),
            object : WebViewRenderProcessClient() {
                override fun onRenderProcessUnresponsive(view: WebView, renderer: WebViewRenderProcess?) {
                    evalJs("(function(){var e=new CustomEvent('native-render-stall');window.dispatchEvent(e);})();")
                }

                override fun onRenderProcessResponsive(view: WebView, renderer: WebViewRenderProcess?) {
                    evalJs("(function(){var e=new CustomEvent('native-render-ok');window.dispatchEvent(e);})();")
                }
            }
        )
    }

    /**
     * Request id 1 is fixed. onComplete fires once the page content present when this is posted is
     * ready to draw, and then the page receives 'native-visual-ready'. Both page commit and the
     * initial load or restore post this, so a page can get the event more than once.
     */
    private fun postVisualReady(wv: WebView) {
        wv.postVisualStateCallback(1L, object : WebView.VisualStateCallback() {
            override fun onComplete(requestId: Long) {
                evalJs("""(function(){var e=new CustomEvent('native-visual-ready');window.dispatchEvent(e);})();""")
            }
        })
    }

    /**
     * Always targets webViewRef, not a passed view. It does nothing when the WebView is gone and
     * swallows script errors.
     */
    private fun evalJs(js: String) {
        try {
            webViewRef?.evaluateJavascript(js, null)
        } catch (_: Throwable) {}
    }

    /**
     * Lets content draw under the system bars, hides them, and lets a swipe reveal them briefly.
     * It is called again on resume, focus gain, configuration change and on entering and leaving
     * full-screen video, because those can bring the bars back.
     */
    fun enterImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Each lock is created and acquired only when missing or not held, so repeat calls do not pile
     * up locks. The two try blocks are separate, so a failure on one lock, for example a
     * SecurityException, does not stop the other.
     */
    private fun acquireLocks() {
        try {
            if (wakeLock == null || wakeLock?.isHeld != true) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SparkOtt:CpuLock").apply {
                    setReferenceCounted(false)
                    acquire()
                }
            }
        } catch (_: Throwable) {}

        try {
            if (wifiLock == null || wifiLock?.isHeld != true) {
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                @Suppress("DEPRECATION")
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SparkOtt:WifiLock").apply {
                    setReferenceCounted(false)
                    acquire()
                }
            }
        } catch (_: Throwable) {}
    }

    /**
     * Releases only locks that are currently held. Errors are swallowed for each lock separately.
     */
    private fun releaseLocks() {
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Throwable) {}
        try { if (wifiLock?.isHeld == true) wifiLock?.release() } catch (_: Throwable) {}
    }

    /**
     * Adds one style element per document. The script sets window.__spark_perf_css, so later calls
     * on the same page return at once, while a new page starts without the flag. The rules force
     * black backgrounds, hide native video controls and scrollbars, and turn off tap highlights,
     * shadows, backdrop filters and will-change. The aggressive flag is written into the script as
     * a literal true or false, and true adds rules that zero transition durations. Every caller
     * here passes false.
     */
    private fun injectPerformanceCSS(view: WebView, aggressive: Boolean = false) {
        val base = """
        (function(){
          if (window.__spark_perf_css) return;
          var css = [
            'html,body{background:#000!important;scroll-behavior:auto!important;overscroll-behavior:none!important;-webkit-overflow-scrolling:auto!important;}',
            'video{background:#000!important;}',
            'video::-webkit-media-controls{display:none!important;}',
            'video::-webkit-media-controls-enclosure{display:none!important;}',
            'video::-webkit-media-controls-start-playback-button{display:none!important;}',
            'video::-webkit-media-controls-overlay-play-button{display:none!important;}',
            'video::-webkit-media-controls-panel{display:none!important;}',
            'video::-internal-media-controls-download-button{display:none!important;}',
            'video::-internal-media-controls-cast-button{display:none!important;}',
            '*,*::before,*::after{-webkit-tap-highlight-color:rgba(0,0,0,0)!important;}',
            '::-webkit-scrollbar{width:0!important;height:0!important;}',
            '*{scrollbar-width:none!important;}',
            '*,*::before,*::after{backdrop-filter:none!important;-webkit-backdrop-filter:none!important;box-shadow:none!important;text-shadow:none!important;perspective:none!important;will-change:auto!important;}'
          ];
          if (${if (aggressive) "true" else "false"}) {
            css = css.concat([
              '*,*::before,*::after{transition-property:opacity,visibility,color,background-color,border-color,outline-color!important;transition-duration:0s!important;animation:initial!important;animation-play-state:running!important;}'
            ]);
          }
          var s=document.createElement('style'); s.type='text/css';
          s.appendChild(document.createTextNode(css.join('')));
          document.documentElement.appendChild(s);
          window.__spark_perf_css = true;
        })();
    """.trimIndent()
        view.evaluateJavascript(base, null)
    }

    /**
     * Reconciles the web app store before reading the effective version, so the stored baseline
     * matches what the first load serves. The Compose factory builds the view tree and issues the
     * first load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ===== Reconcile + Versión efectiva =====
        WebAppStore.reconcileWithBase(this)
        prefs = WebAppStore.prefs(this)
        // Baseline for the version check in onResume.
        lastSeenWebAppVersion = WebAppStore.effectiveVersion(this)

        // Bloquear orientación en apaisado (landscape)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Mantener pantalla encendida
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Turns on WebView remote debugging only when the app is built debuggable.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        enterImmersiveMode()
        // Must run before setContent, because the factory's first load depends on assetLoader
        // being set for shouldInterceptRequest.
        ensureAssetLoader()

        setContent {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { _ ->
                    FrameLayout(this@MainActivity).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        setBackgroundColor(Color.BLACK)
                        val wv = WebView(this@MainActivity).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                            )
                            setBackgroundColor(Color.BLACK)
                            isVerticalScrollBarEnabled = false
                            isHorizontalScrollBarEnabled = false
                            overScrollMode = View.OVER_SCROLL_NEVER

                            // Gives the renderer important priority. Passing true lets that
                            // priority lapse while the WebView is not visible.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                try {
                                    setRendererPriorityPolicy(
                                        WebView.RENDERER_PRIORITY_IMPORTANT,
                                        true
                                    )
                                } catch (_: Throwable) { }
                            }

                            val s = settings
                            // The user agent is set before the first loadUrl, so the first request
                            // already carries it.
                            s.userAgentString = appUserAgent
                            s.javaScriptEnabled = true
                            s.domStorageEnabled = true
                            // Lets media start without a user tap.
                            s.mediaPlaybackRequiresUserGesture = false
                            s.useWideViewPort = true
                            s.loadWithOverviewMode = true
                            // Text zoom 100 and initial scale 100 keep the page at one-to-one,
                            // independent of the system font scale.
                            s.textZoom = 100
                            setInitialScale(100)
                            // Scripts cannot open windows, and with multiple windows off,
                            // target=_blank links load in this same WebView.
                            s.javaScriptCanOpenWindowsAutomatically = false
                            s.setSupportMultipleWindows(false)
                            s.loadsImagesAutomatically = true
                            s.offscreenPreRaster = false
                            s.setGeolocationEnabled(false)
                            s.setSupportZoom(false)
                            s.builtInZoomControls = false
                            s.displayZoomControls = false
                            // File and content URL access are off, so local web app files are
                            // reached only through the asset loader's HTTPS origin.
                            s.allowFileAccess = false
                            s.allowContentAccess = false
                            s.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                            s.cacheMode = WebSettings.LOAD_DEFAULT

                            // Turns off algorithmic darkening where supported, so page colors stay
                            // as the page sets them.
                            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                                @Suppress("DEPRECATION")
                                WebSettingsCompat.setAlgorithmicDarkeningAllowed(s, false)
                            }
                            if (WebViewFeature.isFeatureSupported(WebViewFeature.DISABLED_ACTION_MODE_MENU_ITEMS)) {
                                WebSettingsCompat.setDisabledActionModeMenuItems(
                                    s,
                                    WebSettings.MENU_ITEM_NONE
                                )
                            }

                            // Makes the bridge available as window.Spark to every page loaded in
                            // this WebView.
                            addJavascriptInterface(JsBridge(), "Spark")
                            // Accepts first-party cookies and refuses third-party cookies for this
                            // WebView.
                            CookieManager.getInstance().run {
                                setAcceptCookie(true)
                                setAcceptThirdPartyCookies(this@apply, false)
                            }

                            webViewClient = object : WebViewClient() {
                                override fun shouldInterceptRequest(
                                    view: WebView?,
                                    request: WebResourceRequest?
                                ): WebResourceResponse? {
                                    // A missing request, URL or loader, or any loader error,
                                    // returns null so the WebView loads the resource normally.
                                    if (request == null) return null
                                    val url = request.url ?: return null
                                    val loader = assetLoader ?: return null
                                    return try {
                                        // The loader returns null for URLs outside localDomain, so
                                        // only the virtual origin is served from local storage.
                                        loader.shouldInterceptRequest(url)
                                    } catch (_: Throwable) {
                                        null
                                    }
                                }

                                @SuppressLint("WebViewClientOnReceivedSslError")
                                override fun onReceivedSslError(
                                    view: WebView?,
                                    handler: SslErrorHandler?,
                                    error: SslError?
                                ) {
                                    // Any certificate error cancels the load, so no page with a
                                    // bad certificate is shown.
                                    try { handler?.cancel() } catch (_: Throwable) {}
                                }

                                // Runs when the new page first becomes visible. Injecting the CSS
                                // here applies it as early as possible, and the visual-ready
                                // callback tells the page when it has been drawn.
                                override fun onPageCommitVisible(view: WebView?, url: String?) {
                                    super.onPageCommitVisible(view, url)
                                    if (view != null) {
                                        injectPerformanceCSS(view, aggressive = false)
                                        view.settings.offscreenPreRaster = false
                                        postVisualReady(view)
                                    }
                                }

                                // Injects again after the load finishes. The page-side flag makes
                                // this a no-op when the commit callback has already added the
                                // style.
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    super.onPageFinished(view, url)
                                    if (view != null) {
                                        injectPerformanceCSS(view, aggressive = false)
                                        view.settings.offscreenPreRaster = false
                                    }
                                }

                                override fun shouldOverrideUrlLoading(
                                    view: WebView?,
                                    request: WebResourceRequest?
                                ): Boolean {
                                    val u = request?.url ?: return false
                                    val scheme = u.scheme
                                    if ("spark".equals(scheme, true)) {
                                        if ("exit".equals(u.host, true)) {
                                            closeAppHard()
                                            return true
                                        }
                                    } else if ("http".equals(scheme, true) || "https".equals(
                                            scheme,
                                            true
                                        )
                                    ) {
                                        val host = u.host
                                        if (localDomain.equals(
                                                host,
                                                true
                                            ) || "remote-app.example".equals(host, true)
                                        ) return false
                                    }
                                    return true
                                }
                            }

                            // A second request while a view is already full screen is refused by
                            // calling its callback at once. Otherwise the view is added at full
                            // size to the WebView's parent FrameLayout, and the WebView is set to
                            // GONE so only the video shows.
                            webChromeClient = object : WebChromeClient() {
                                override fun onShowCustomView(
                                    v: View?,
                                    callback: CustomViewCallback?
                                ) {
                                    if (fullScreenView != null) {
                                        callback?.onCustomViewHidden()
                                        return
                                    }
                                    v?.setBackgroundColor(Color.BLACK)
                                    fullScreenView = v
                                    fullScreenCallback = callback
                                    enterImmersiveMode()
                                    (this@apply.parent as ViewGroup).addView(
                                        fullScreenView,
                                        FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.MATCH_PARENT,
                                            FrameLayout.LayoutParams.MATCH_PARENT
                                        )
                                    )
                                    this@apply.visibility = View.GONE
                                }

                                // Reverses onShowCustomView: it removes the full-screen view,
                                // tells the WebView through the stored callback, shows the WebView
                                // and hides the bars again. Both the WebView and onKeyDown call
                                // it.
                                override fun onHideCustomView() {
                                    fullScreenView?.let { fs ->
                                        (fs.parent as? ViewGroup)?.removeView(fs)
                                    }
                                    fullScreenView = null
                                    fullScreenCallback?.onCustomViewHidden()
                                    fullScreenCallback = null
                                    this@apply.visibility = View.VISIBLE
                                    enterImmersiveMode()
                                }

                                // Answers every file chooser with null right away. Returning true
                                // marks the request as handled, so the page gets no files and the
                                // WebView is not left waiting.
                                override fun onShowFileChooser(
                                    webView: WebView?,
                                    filePathCallback: ValueCallback<Array<Uri>>?,
                                    fileChooserParams: FileChooserParams?
                                ): Boolean { filePathCallback?.onReceiveValue(null); return true }

                                // Copies page console messages to logcat under the WEB-CONSOLE
                                // tag.
                                override fun onConsoleMessage(msg: android.webkit.ConsoleMessage?): Boolean {
                                    Log.i("WEB-CONSOLE", msg?.message() ?: "")
                                    return super.onConsoleMessage(msg)
                                }

                                // Replaces the default video poster with a 2x2 black bitmap, so a
                                // black frame shows before video starts. If creating the bitmap
                                // fails, it falls back to the default poster.
                                override fun getDefaultVideoPoster(): Bitmap? {
                                    return try {
                                        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
                                    } catch (_: Throwable) { super.getDefaultVideoPoster() }
                                }
                            }

                            // Consuming long presses keeps selection and context menus from
                            // appearing; haptic feedback is turned off as well.
                            setOnLongClickListener { true }; isHapticFeedbackEnabled = false
                        }
                        // Stored before the renderer client is bound and the page loads, so
                        // callbacks that use evalJs find the WebView.
                        webViewRef = wv

                        bindRenderProcessClient(wv)

                        addView(wv)
                        // A fresh start loads the entry URL. A recreated activity restores WebView
                        // history from the bundle written in onSaveInstanceState. Both paths post
                        // a visual-ready callback.
                        if (savedInstanceState == null) {
                            wv.loadUrl(webAppUrl)
                            postVisualReady(wv)
                        } else {
                            try { wv.restoreState(savedInstanceState) } catch (_: Throwable) {}
                            postVisualReady(wv)
                        }
                        // Takes focus so key events reach the page.
                        wv.requestFocus()
                    }
                },
                update = {}
            )
            // When the composition leaves, this detaches the WebView and tears it down. Loading
            // about:blank, pausing and stopping come before destroy. webViewRef is nulled even if
            // teardown throws, so later lifecycle calls do nothing.
            DisposableEffect(Unit) {
                onDispose {
                    try {
                        val wv = webViewRef
                        if (wv != null) {
                            (wv.parent as? ViewGroup)?.removeView(wv)
                            wv.loadUrl("about:blank")
                            wv.onPause()
                            wv.pauseTimers()
                            wv.stopLoading()
                            wv.removeAllViews()
                            wv.destroy()
                        }
                    } catch (_: Throwable) {}
                    webViewRef = null
                }
            }
        }
    }

    /**
     * On focus gain it reapplies immersive mode, takes the locks, and resumes and refocuses the
     * WebView. On focus loss, for example under a system overlay, it pauses the WebView.
     * pauseTimers pauses JavaScript timers for all WebViews in the process, not just this one.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            enterImmersiveMode()
            acquireLocks()
            try { webViewRef?.onResume(); webViewRef?.resumeTimers(); webViewRef?.requestFocus() } catch (_: Throwable) {}
        } else {
            try { webViewRef?.onPause(); webViewRef?.pauseTimers() } catch (_: Throwable) {}
        }
    }

    /**
     * onStart takes the locks and resumes timers. onStop pauses timers first and then releases
     * both locks.
     */
    override fun onStart() { super.onStart(); acquireLocks(); try { webViewRef?.resumeTimers() } catch (_: Throwable) {} }
    override fun onStop() { try { webViewRef?.pauseTimers() } catch (_: Throwable) {}; releaseLocks(); super.onStop() }

    /**
     * Reconciles the store again and reloads the entry URL from scratch when the effective version
     * differs from the baseline. For example, a baseline of "1.0" and a current value of "1.1"
     * cause a reload and a new baseline of "1.1". It then resumes the WebView and reapplies the
     * CSS, which the page flag makes a no-op on an already styled page, along with the user agent
     * and the pre-raster setting.
     */
    override fun onResume() {
        super.onResume()
        enterImmersiveMode()
        acquireLocks()

        // ===== Recargar si cambió la versión efectiva =====
        WebAppStore.reconcileWithBase(this)
        val nowVersion = WebAppStore.effectiveVersion(this)
        if (nowVersion != lastSeenWebAppVersion) {
            lastSeenWebAppVersion = nowVersion
            try { webViewRef?.loadUrl(webAppUrl) } catch (_: Throwable) {}
        }

        try {
            webViewRef?.onResume()
            webViewRef?.resumeTimers()
            webViewRef?.let { wv ->
                injectPerformanceCSS(wv, aggressive = false)
                wv.settings.userAgentString = appUserAgent
                wv.settings.offscreenPreRaster = false
            }
        } catch (_: Throwable) {}
    }

    /**
     * Pauses the WebView and its process-wide timers before calling the superclass.
     */
    override fun onPause() { try { webViewRef?.onPause(); webViewRef?.pauseTimers() } catch (_: Throwable) {}; super.onPause() }

    /**
     * At RUNNING_LOW (10) and above, the page receives 'native-trim-memory' with the numeric level
     * in detail. At UI_HIDDEN (20) and above, timers are paused as well. For example, level 5 does
     * nothing, level 15 only sends the event, and level 20 does both.
     */
    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            evalJs("(function(){var e=new CustomEvent('native-trim-memory',{detail:{level:$level}});window.dispatchEvent(e);})();")
        }
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            try { webViewRef?.pauseTimers() } catch (_: Throwable) {}
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_ESCAPE -> {
                    val wv = webViewRef
                    if (fullScreenView != null && wv != null) { wv.webChromeClient?.onHideCustomView(); return true }
                    if (wv != null) {
                        wv.evaluateJavascript("""(function(){
  try{
    if (window.__onAndroidBack) window.__onAndroidBack();
    var evDown = new KeyboardEvent('keydown', { key:'Back', code:'Back', bubbles:true });
    var evUp   = new KeyboardEvent('keyup',   { key:'Back', code:'Back', bubbles:true });
    window.dispatchEvent(evDown);
    window.dispatchEvent(evUp);
    var cev = new CustomEvent('androidback', { detail:{source:'native'} });
    window.dispatchEvent(cev);
  }catch(e){}
})();""".trimIndent(), null)
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Re-requests sensor landscape and reapplies immersive mode after a configuration change that
     * did not recreate the activity.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        enterImmersiveMode()
    }

    /**
     * Writes WebView history into the same bundle that onCreate restores from.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); try { webViewRef?.saveState(outState) } catch (_: Throwable) {} }

    /**
     * Tries ways to close the app in order, and each next step runs only if the previous one
     * threw. Killing the process happens only if all four earlier calls throw.
     */
    private fun closeAppHard() {
        try { finishAndRemoveTask(); return } catch (_: Throwable) {}
        try { finishAffinity(); return } catch (_: Throwable) {}
        try { moveTaskToBack(true); return } catch (_: Throwable) {}
        try { finish(); return } catch (_: Throwable) {}
        try { Process.killProcess(Process.myPid()) } catch (_: Throwable) {}
    }
}
