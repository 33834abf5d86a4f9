/*
 * Delivers Pulse traces as JSON POSTs queued on OkHttp's dispatcher, keeps the login cookie in an
 * in-memory list, and counts traces still in flight and traces that failed or were refused.
 * setLoginCookie, clearCookies and getSessionId change or read the list under its lock.
 * asynchronousPost copies the matching cookies into a Cookie header before it queues the request.
 * The two counters are atomic because the OkHttp callbacks that update them run on threads other
 * than the caller's.
 */
package gov.va.mobile.vamf.pulse.client.http;

import gov.va.mobile.vamf.pulse.client.log.PulseLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends Pulse traces with OkHttp on its own threads. The login cookie is kept in memory and sent
 * with every trace to its host, as it stands when the trace is queued. A trace is pending while
 * its request runs, and unprocessed when it could not be delivered.
 */
public class OkHttpPulseClient implements PulseHttpClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Guarded by synchronizing on the list itself. It holds at most one cookie per name, because
     * setLoginCookie removes the old one first.
     */
    private final List<Cookie> cookies = new ArrayList<>();
    private final AtomicInteger pending = new AtomicInteger();
    private final AtomicInteger unprocessed = new AtomicInteger();

    /**
     * Called only directly by asynchronousPost, because the OkHttpClient below is built without
     * it. saveFromResponse drops every cookie a server sends, so setLoginCookie is the only way a
     * cookie gets in.
     */
    private final CookieJar cookieJar = new CookieJar() {
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> received) {
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            // Matches are copied under the lock so the caller can iterate them while other threads
            // change the list.
            List<Cookie> matching = new ArrayList<>();
            synchronized (cookies) {
                for (Cookie cookie : cookies) {
                    if (cookie.matches(url)) {
                        matching.add(cookie);
                    }
                }
            }
            return matching;
        }
    };
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public void asynchronousPost(final String url, final List<HttpHeader> headers, final PulseLogger logger) {
        // Posts an empty body that is still typed as JSON.
        asynchronousPost(url, "", headers, logger);
    }

    @Override
    public void asynchronousPost(final String url, final String body, final List<HttpHeader> headers, final PulseLogger logger) {
        Request.Builder request = new Request.Builder().url(url).post(RequestBody.create(body, JSON));
        for (HttpHeader header : headers) {
            // header() replaces any earlier value of the same name, so when the list has duplicate
            // names the last one wins.
            request.header(header.getName(), header.getValue());
        }
        // The cookies are read now, not when the request runs, so a trace queued just before a
        // logout clears them still carries its session.
        StringBuilder cookieHeader = new StringBuilder();
        // HttpUrl.get throws IllegalArgumentException for a malformed url, before the pending
        // count is raised. Two cookies a=1 and b=2 give the header a=1; b=2.
        for (Cookie cookie : cookieJar.loadForRequest(HttpUrl.get(url))) {
            cookieHeader.append(cookieHeader.length() == 0 ? "" : "; ").append(cookie.name()).append('=').append(cookie.value());
        }
        if (cookieHeader.length() > 0) {
            request.header("Cookie", cookieHeader.toString());
        }
        // Raised before enqueue so the count already covers a request that completes at once.
        pending.incrementAndGet();
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // unprocessed is raised before pending drops, so a reader never sees the trace in
                // neither count.
                unprocessed.incrementAndGet();
                pending.decrementAndGet();
                logger.error("Pulse trace not sent to " + url, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any non-2xx code counts as unprocessed, and the response is then closed to free
                // its connection.
                if (response.isSuccessful()) {
                    logger.debug("Pulse trace sent: " + response.code());
                } else {
                    unprocessed.incrementAndGet();
                    logger.error("Pulse trace refused: " + response.code());
                }
                response.close();
                pending.decrementAndGet();
            }
        });
    }

    @Override
    public int getPendingTraceCount() {
        return pending.get();
    }

    @Override
    public int getUnprocessedTraceCount() {
        return unprocessed.get();
    }

    @Override
    public void setLoginCookie(String domainServerUrl, String sessionId, String loginCookieName, PulseLogger logger) {
        HttpUrl url = HttpUrl.parse(domainServerUrl);
        // HttpUrl.parse returns null for a url it cannot parse, and in that case the earlier
        // cookies stay as they were.
        if (url == null) {
            logger.error("Pulse login cookie not set, not a URL: " + domainServerUrl);
            return;
        }
        // domain() makes a domain cookie, so it also matches subdomains of the host, and path /
        // matches every path.
        Cookie cookie = new Cookie.Builder().domain(url.host()).path("/").name(loginCookieName).value(sessionId).build();
        synchronized (cookies) {
            cookies.removeIf(c -> c.name().equals(loginCookieName));
            cookies.add(cookie);
        }
        logger.info("Pulse login cookie set for " + url.host());
    }

    @Override
    public void clearCookies() {
        synchronized (cookies) {
            // Removes every cookie, not only the login one.
            cookies.clear();
        }
    }

    @Override
    public String getSessionId(String loginCookieName) {
        synchronized (cookies) {
            for (Cookie cookie : cookies) {
                if (cookie.name().equals(loginCookieName)) {
                    return cookie.value();
                }
            }
        }
        // Returns null when no cookie has that name, as before a login or after clearCookies.
        return null;
    }
}
