/*
 * Starts MainActivity through AppHost and checks what start-up leaves in place: the three device
 * plugins on the Capacitor bridge, mixed content always allowed, EnrollWebViewClient installed,
 * the local page loaded and the engine service started.
 */
package ua.galvonia.pos

import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startRegistersPluginsInstallsClientAndStartsEngine() {
        val app = AppHost()
        val bridge = app.activity.bridge
        for (name in listOf("PrinterPlugin", "ScalePlugin", "PayTerminalPlugin")) assertNotNull(name, bridge.getPlugin(name))
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, app.webView.settings.mixedContentMode)
        assertTrue(shadowOf(app.webView).webViewClient is EnrollWebViewClient)
        assertEquals("https://localhost", shadowOf(app.webView).lastLoadedUrl)
        // The start is read from the application's queue of started services.
        val started = shadowOf(app.activity.application).nextStartedService
        assertEquals(EngineService::class.java.name, started.component?.className)
    }
}
