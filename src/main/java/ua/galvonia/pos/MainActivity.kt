package ua.galvonia.pos

import android.content.Intent
import android.os.Bundle
import android.webkit.WebSettings
import androidx.core.content.ContextCompat
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Registrar el plugin antes de super.onCreate
        registerPlugin(PrinterPlugin::class.java)
        registerPlugin(ScalePlugin::class.java)
        registerPlugin(PayTerminalPlugin::class.java)
        super.onCreate(savedInstanceState)

        // Разрешаем http-запросы со страницы, загруженной по https
        bridge.webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        
        // Перехват SSO-редиректа для регистрации устройства
        bridge.setWebViewClient(EnrollWebViewClient(bridge))
        
        // Запуск фонового Go движка
        ContextCompat.startForegroundService(this, Intent(this, EngineService::class.java))
    }
}
