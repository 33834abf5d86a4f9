/*
 * Rewrites each outgoing OkHttp request to https on port 443 at the stored host, keeping its path
 * and query, unless no host is set or the host is the demo host. setUrl must run first; until
 * then, requests pass through unchanged. Any exception from the rest of the chain becomes a
 * synthetic response rather than a thrown error: 408 for socket timeouts and 400 otherwise.
 */
package gov.va.vamf.vavideoconnect.services.retrofit

import java.net.SocketTimeoutException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class VsisConnection : Interceptor {
    private val port: Int = 443
    val scheme: String = "https"
    var host: String? = null
        private set

    companion object {
        private const val SANDBOX = "pexip.sandbox.example"
        const val DEMO = "pexip.demo.example"
        fun getMappedHost(host: String): String {
            return host
        }
    }

    fun setUrl(url: String) {
        // Throws NullPointerException if the text does not parse as an HTTP URL; getMappedHost
        // returns its input, so only the parsed host is kept.
        this.host = getMappedHost(url.toHttpUrlOrNull()!!.host)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request: Request = chain.request()
        // Redirect the request to the mapped host, except for the demo host
        if (!host.isNullOrBlank() && host != DEMO) {
            val builder = request.url.newBuilder().scheme(this.scheme)
            val url = builder.host(host!!).port(this.port).build()
            request = request.newBuilder().url(url).build()
        }
        return try {
            chain.proceed(request)
        } catch (e: Exception) {
            val code = if (e is SocketTimeoutException) 408 else 400
            val message = if (e is SocketTimeoutException) "Socket timeout error" else "Request error"
            Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message(message)
                .body("{$e}".toResponseBody()).build()
        }
    }
}
