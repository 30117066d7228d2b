package ua.galvonia.pos

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Toast
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/** Таймаут подключения и чтения для запроса enroll к engine. */
private const val ENROLL_TIMEOUT_MS = 65_000
/** Локальный эндпоинт enroll Go-движка. */
private const val LOCAL_ENROLL_URL = "http://127.0.0.1:8787/api/v1/device/enroll"
/** Страница логина; её загрузки webview обрабатывает сам. */
private const val LOGIN_URL = "https://login.acme.example"

/** SSO-редирект после входа, токен передаётся в ?token=. */
private val SSO_REDIRECT = Regex("""^https://[^/]+\.saas\.acme\.example/auth/sso\?token=""")

/** Хост страницы логина. */
private val LOGIN_HOST = LOGIN_URL.removePrefix("https://")

/**
 * Перехватывает SSO-редирект после входа и регистрирует устройство
 * через локальный engine; остальные загрузки идут обычным путём.
 */
class EnrollWebViewClient(bridge: Bridge) : BridgeWebViewClient(bridge) {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        if (uri.host == LOGIN_HOST) return false

        if (!SSO_REDIRECT.containsMatchIn(uri.toString())) return super.shouldOverrideUrlLoading(view, request)

        val baseUrl = "${uri.scheme}://${uri.authority}"
        val ssoToken = uri.getQueryParameter("token") ?: ""

        // Прямой HTTP-запрос на engine в отдельном потоке.
        // При ошибке возвращаемся на LOGIN_URL, пользователь повторит вход.
        Thread {
            var ok = false
            var conn: HttpURLConnection? = null
            try {
                conn = URL(LOCAL_ENROLL_URL).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = ENROLL_TIMEOUT_MS
                conn.readTimeout = ENROLL_TIMEOUT_MS
                conn.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().apply {
                    put("baseUrl", baseUrl)
                    put("ssoToken", ssoToken)
                }
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                ok = conn.responseCode == 200
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                conn?.disconnect()
            }

            view.post {
                // Ошибки в UI-потоке (например, webview уже уничтожен) только логируем
                try {
                    if (ok) {
                        // Устройство зарегистрировано — загружаем локальное приложение.
                        view.loadUrl("https://localhost")
                    } else {
                        Toast.makeText(view.context, "Не вдалося зареєструвати пристрій — спробуйте ще раз", Toast.LENGTH_LONG).show()
                        view.loadUrl(LOGIN_URL)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }.start()
        return true
    }
}
