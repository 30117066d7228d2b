// Stand-in for the binding of the app's local Go engine (package mobile), which is not in this
// repository. It does the part of the engine that this app uses: it keeps the device's time zone,
// opens its store (a plain file) and serves the one endpoint the app calls on 127.0.0.1:8787,
// device enrollment. The SaaS sign-in service that would check the token is not rebuilt.
package mobile

import fi.iki.elonen.NanoHTTPD
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/** Port of the engine's local HTTP API. */
private const val PORT = 8787

/** The enrollment endpoint that EnrollWebViewClient posts to. */
private const val ENROLL_PATH = "/api/v1/device/enroll"

/** Starts and stops the engine; one engine per process, as the binding has. */
object Mobile {
    private var timezone = ""
    private var server: NanoHTTPD? = null

    fun setTimezone(id: String) {
        timezone = id
    }

    /** Opens the store at [dbPath] and serves the local API until [stop]. */
    fun start(dbPath: String) {
        val store = File(dbPath).apply { createNewFile() }
        server = EngineServer(store).also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) }
    }

    fun stop() {
        server?.stop()
        server = null
    }

    /** The engine's local API: enrollment writes base URL, token and time zone to the store. */
    private class EngineServer(private val store: File) : NanoHTTPD("127.0.0.1", PORT) {
        override fun serve(session: IHTTPSession): Response {
            if (session.method != Method.POST || session.uri != ENROLL_PATH) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found")
            }
            val body = HashMap<String, String>()
            session.parseBody(body)
            val request = try {
                JSONObject(body["postData"] ?: "")
            } catch (e: JSONException) {
                JSONObject()
            }
            val baseUrl = request.optString("baseUrl")
            val ssoToken = request.optString("ssoToken")
            if (baseUrl.isBlank() || ssoToken.isBlank()) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "baseUrl and ssoToken are required")
            }
            store.writeText(JSONObject().put("baseUrl", baseUrl).put("ssoToken", ssoToken).put("timezone", timezone).toString())
            return newFixedLengthResponse(Response.Status.OK, "application/json", "{}")
        }
    }
}
