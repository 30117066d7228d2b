/*
 * Tests the engine service and the enrollment flow under Robolectric. The service is expected to
 * serve enrollment posts on a loopback HTTP port, store them as JSON in filesDir and stop serving
 * once destroyed. The navigation tests hand the activity's WebView client a main-frame redirect
 * and then read which URL it loads next from RecordingWebView's list. Tests that start an engine
 * destroy it in finally, so the port is free for the tests after them.
 */
package ua.galvonia.pos

import android.app.NotificationManager
import android.net.Uri
import android.webkit.WebResourceRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone

/**
 * Toast text expected whenever enrollment fails, both when the engine refuses the token and when
 * no engine is running.
 */
private const val ENROLL_FAILED = "Не вдалося зареєструвати пристрій — спробуйте ще раз"

@RunWith(RobolectricTestRunner::class)
class EngineTest {

    /**
     * Returns the HTTP status of a JSON post to the enrollment endpoint; with no engine listening,
     * the connection attempt throws ConnectException instead of returning.
     */
    private fun post(body: String): Int {
        val conn = URL("http://127.0.0.1:8787/api/v1/device/enroll").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toByteArray()) }
        return conn.responseCode
    }

    /**
     * Asks the WebView client, as the WebView would for a main-frame redirect, whether it takes
     * over [url]. The load list is cleared first so that awaitLoad sees only what the client loads
     * in response.
     */
    private fun navigate(app: AppHost, url: String): Boolean {
        RecordingWebView.loads.clear()
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return shadowOf(app.webView).webViewClient.shouldOverrideUrlLoading(app.webView, request)
    }

    private fun awaitLoad() = AppHost.await { RecordingWebView.loads.firstOrNull() }

    @Test
    fun serviceRunsEngineInForegroundUntilDestroyed() {
        val controller = Robolectric.buildService(EngineService::class.java).create()
        val service = controller.get()
        assertNotNull(service.getSystemService(NotificationManager::class.java).getNotificationChannel("pos_engine_channel"))
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // A body with baseUrl and ssoToken gets 200 and is stored with the device's time zone
        // added; a body without ssoToken gets 400.
        assertEquals(200, post("""{"baseUrl":"https://a.saas.acme.example","ssoToken":"T"}"""))
        val store = JSONObject(File(service.filesDir, "spike.db").readText())
        assertEquals(TimeZone.getDefault().id, store.getString("timezone"))
        assertEquals(400, post("""{"baseUrl":"https://a.saas.acme.example"}"""))

        // Once the service is destroyed the port refuses connections, so any post throws.
        controller.destroy()
        assertThrows(ConnectException::class.java) { post("{}") }
    }

    @Test
    fun ssoRedirectEnrollsDeviceThenLoadsApp() {
        // The engine is created before navigating because the client enrolls against it;
        // afterwards the store holds the redirect's scheme and host and the token from the query.
        val engine = Robolectric.buildService(EngineService::class.java).create()
        try {
            val app = AppHost()
            assertTrue(navigate(app, "https://shop1.saas.acme.example/auth/sso?token=T1"))
            assertEquals("https://localhost", awaitLoad())
            val store = JSONObject(File(app.activity.filesDir, "spike.db").readText())
            assertEquals("https://shop1.saas.acme.example", store.getString("baseUrl"))
            assertEquals("T1", store.getString("ssoToken"))
        } finally {
            engine.destroy()
        }
    }

    @Test
    fun refusedOrUnreachableEnrollmentGoesBackToLogin() {
        val app = AppHost()
        val engine = Robolectric.buildService(EngineService::class.java).create()
        try {
            // Empty token with the engine running means enrollment is refused; after destroy, a
            // valid token cannot reach the engine. Both cases fall back to the login page with the
            // same toast.
            assertTrue(navigate(app, "https://shop1.saas.acme.example/auth/sso?token="))
            assertEquals("https://login.acme.example", awaitLoad())
            assertEquals(ENROLL_FAILED, ShadowToast.getTextOfLatestToast())
        } finally {
            engine.destroy()
        }
        // Cleared so that the second check cannot pass on the first toast.
        ShadowToast.reset()
        assertTrue(navigate(app, "https://shop1.saas.acme.example/auth/sso?token=T1"))
        assertEquals("https://login.acme.example", awaitLoad())
        assertEquals(ENROLL_FAILED, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginAndOtherPagesAreLeftToWebViewAndCapacitor() {
        val app = AppHost()
        // Login pages return false and are loaded by the WebView itself; other hosts return true
        // and are handed to another activity with the URL as intent data.
        assertFalse(navigate(app, "https://login.acme.example/signin"))
        assertTrue(navigate(app, "https://example.org/help"))
        assertEquals("https://example.org/help", shadowOf(app.activity).nextStartedActivity.dataString)
    }
}
