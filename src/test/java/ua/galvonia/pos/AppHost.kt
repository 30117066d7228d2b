package ua.galvonia.pos

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * MainActivity started under Robolectric as the system starts it, talked to as its web page does:
 * messages to the `androidBridge` interface, answers read back from `window.Capacitor.fromNative`.
 */
class AppHost {
    val activity: MainActivity
    val webView: WebView get() = activity.bridge.webView

    init {
        RecordingWebView.loads.clear()
        RecordingWebView.scripts.clear()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0" })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Posts a plugin call as the page does; returns its callback id. */
    fun post(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val id = nextId.incrementAndGet().toString()
        val message = JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", plugin).put("methodName", method).put("options", options)
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        return id
    }

    /** Calls a plugin method and waits for its answer: `data` when resolved, `error` when rejected. */
    fun call(plugin: String, method: String, options: JSONObject = JSONObject(), timeoutMs: Long = 20_000): JSONObject {
        val id = post(plugin, method, options)
        val answer = await(timeoutMs) { answers(id).firstOrNull() }
        return answer.optJSONObject("data") ?: answer.getJSONObject("error")
    }

    /** Every answer the page got under [callbackId], oldest first. */
    fun answers(callbackId: String): List<JSONObject> = RecordingWebView.scripts
        .filter { it.startsWith(FROM_NATIVE) }
        .map { JSONObject(it.removePrefix(FROM_NATIVE).removeSuffix(")")) }
        .filter { it.optString("callbackId") == callbackId }

    companion object {
        private const val FROM_NATIVE = "window.Capacitor.fromNative("
        private val nextId = AtomicInteger()

        /** Runs the main looper until [check] gives a value, as the app's threads post to it. */
        fun <T> await(timeoutMs: Long = 20_000, check: () -> T?): T {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                check()?.let { return it }
                Thread.sleep(10)
            }
            fail("timed out")
            throw AssertionError()
        }
    }
}

/** Keeps every URL loaded and script evaluated in a WebView; ShadowWebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        loads.add(url)
        super.loadUrl(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val loads = CopyOnWriteArrayList<String>()
        val scripts = CopyOnWriteArrayList<String>()
    }
}

/** Robolectric doesn't shadow ServiceWorkerController, which Capacitor's Bridge asks for. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}
