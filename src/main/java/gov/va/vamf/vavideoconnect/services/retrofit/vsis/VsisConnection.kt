/*
 * An OkHttp interceptor that can send each request to a different host and turns any exception
 * thrown while proceeding into a generated HTTP response. setUrl must run first. Until it does,
 * host is null and requests pass through unchanged. After it runs, only one of the two passthrough
 * hosts in getVsisHost causes chain to rewrite the URL.
 */
package gov.va.vamf.vavideoconnect.services.retrofit.vsis

import gov.va.vamf.vavideoconnect.utils.AppSettings
import java.net.SocketTimeoutException

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class VsisConnection : Interceptor {

    var host: String? = null
        private set

    val scheme = "https"

    private val port = 443

    companion object{
        /**
         * The two listed hosts keep their own name, and every other value, including an empty one,
         * becomes the fixed default host.
         */
        fun getVsisHost(host: String): String{
            return when(host){
                "pexip.mobilehealthdemo.com", "pexip.mapsandbox.net" -> host
                else -> "veteran.apps.va.gov"
            }
        }
    }


    /**
     * toHttpUrl throws IllegalArgumentException for anything that is not an http or https URL, and
     * host then keeps its previous value.
     */
    fun setUrl(url: String) {
        val url = url.toHttpUrl()
        host = getVsisHost(url.host)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var originalRequest = chain.request()
        if (host != null && !host!!.isBlank() && host.equals("pexip.mapsandbox.net")) {
            originalRequest = chain(originalRequest)
        }
        // Catching every Exception means callers get a response instead of a throw. A socket
        // timeout becomes 408 and anything else becomes 400, with the exception text wrapped in
        // braces as the body.
        return try {
            chain.proceed(originalRequest)
        } catch (e: Exception) {
            val message: String
            val code: Int
            if (e is SocketTimeoutException) {
                message = "Socket timeout error"
                code = 408
            } else {
                message = "Request error"
                code = 400
            }
            Response.Builder()
                    .request(originalRequest)
                    .protocol(Protocol.HTTP_1_1)
                    .code(code)
                    .message(message)
                    .body("{$e}".toResponseBody())
                    .build()
        }
    }

    private fun chain(original: Request): Request {
        // Scheme, host and port are replaced (by those a setting gives for the host, if any); path
        // and query are kept. host is non-null here because intercept checks it before calling.
        val target = AppSettings.url("$scheme://$host").toHttpUrl()
        val newUrl = original.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
        return original.newBuilder().url(newUrl).build()
    }
}
