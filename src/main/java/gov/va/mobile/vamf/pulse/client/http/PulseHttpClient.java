/*
 * Declares an HTTP client for sending traces: asynchronous posts with or without a body, counts of
 * pending and unprocessed traces, and setting, clearing and reading login cookies by name.
 */
package gov.va.mobile.vamf.pulse.client.http;

import gov.va.mobile.vamf.pulse.client.log.PulseLogger;

import java.util.List;

/**
 * An HTTP client for transmitting traces to Pulse.
 */
public interface PulseHttpClient {
    void asynchronousPost(final String url, final List<HttpHeader> headers, final PulseLogger logger);

    void asynchronousPost(final String url, final String body, final List<HttpHeader> headers, final PulseLogger logger);

    int getPendingTraceCount();

    int getUnprocessedTraceCount();

    void setLoginCookie(String domainServerUrl, String sessionId, String loginCookieName, PulseLogger logger);

    void clearCookies();

    String getSessionId(String loginCookieName);
}
