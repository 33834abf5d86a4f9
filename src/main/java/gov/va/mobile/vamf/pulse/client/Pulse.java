/*
 * Records app usage by turning each lifecycle, screen, event, login, logout or log call into one
 * JSON trace and handing it to a PulseHttpClient for an asynchronous POST. The Builder holds every
 * setting, build() hands it to the Pulse as its only state, and each trace reads those settings
 * afresh. The session id is not kept here: onLogin stores it as a cookie in the http client, each
 * trace reads it back from there, and onLogout clears it after sending its own trace.
 */
package gov.va.mobile.vamf.pulse.client;

import gov.va.mobile.vamf.pulse.client.http.HttpHeader;
import gov.va.mobile.vamf.pulse.client.http.PulseHttpClient;
import gov.va.mobile.vamf.pulse.client.log.PulseLogger;
import gov.va.mobile.vamf.pulse.client.utils.JsonWriter;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Usage metrics client. Each call sends one trace, a JSON object describing the application,
 * the device and what happened, to {url}/pulse/v1/traces. A login starts a session whose id
 * travels as a cookie and in every trace until the logout.
 */
public class Pulse {
    public static final String TRACES_PATH = "/pulse/v1/traces";
    private static final String SESSION_COOKIE = "pulse_session";
    /**
     * One immutable list shared by every trace, asking only for a JSON reply.
     */
    private static final List<HttpHeader> HEADERS =
            Collections.singletonList(new HttpHeader("Accept", "application/json"));

    /**
     * The builder itself is kept, not a copy, so setters called on it after build() change the
     * traces sent afterwards.
     */
    private final Builder config;

    private Pulse(Builder config) {
        this.config = config;
    }

    /**
     * The cookie is set before the trace is built, so the login trace already carries the new
     * session id. A fresh random id is drawn on every call, and the jwt travels as the trace's
     * message.
     */
    public Pulse onLogin(String jwt) {
        config.httpClient.setLoginCookie(config.url, UUID.randomUUID().toString(), SESSION_COOKIE, config.logger);
        return trace("login", null, jwt);
    }

    /**
     * The logout trace is sent first so it still carries the session id. Clearing the cookies
     * afterwards means later traces carry whatever getSessionId returns once the cookie is gone.
     */
    public Pulse onLogout() {
        trace("logout", null, null);
        config.httpClient.clearCookies();
        return this;
    }

    public Pulse onApplicationHidden() {
        return trace("applicationHidden", null, null);
    }

    public Pulse onApplicationShown() {
        return trace("applicationShown", null, null);
    }

    public Pulse onScreenShown(String screenName) {
        return trace("screenShown", screenName, null);
    }

    public Pulse onEvent(String eventId) {
        return trace("event", eventId, null);
    }

    /**
     * The level's name, for example ERROR, travels in the name field and the text in message. A
     * null logLevel throws NullPointerException.
     */
    public Pulse log(LogLevel logLevel, String message) {
        return trace("log", logLevel.name(), message);
    }

    /**
     * Reads every setting and the current session id at call time and returns this for chaining.
     * The enum fields are sent by name, or as null when unset, and timestamp is epoch milliseconds
     * written as a string.
     */
    private Pulse trace(String type, String name, String message) {
        String body = new JsonWriter().startRootObject()
                .addAttribute("appId", config.appId)
                .addAttribute("appVersion", config.applicationVersion)
                .addAttribute("deviceTypeClass", config.deviceTypeClass == null ? null : config.deviceTypeClass.name())
                .addAttribute("operatingSystemClass", config.operatingSystemClass == null ? null : config.operatingSystemClass.name())
                .addAttribute("operatingSystemType", config.operatingSystemType == null ? null : config.operatingSystemType.name())
                .addAttribute("operatingSystemVersion", config.operatingSystemVersion)
                .addAttribute("mobileClient", config.mobileClient)
                .addAttribute("sessionId", config.httpClient.getSessionId(SESSION_COOKIE))
                .addAttribute("timestamp", String.valueOf(System.currentTimeMillis()))
                .addAttribute("type", type)
                .addAttribute("name", name)
                .addAttribute("message", message)
                .endObject().toString();
        // The post is asynchronous, so trace returns before the request has completed.
        config.httpClient.asynchronousPost(config.url + TRACES_PATH, body, HEADERS, config.logger);
        return this;
    }

    public static class Builder {
        private final String url;
        private final String appId;
        private String applicationVersion;
        private DeviceTypeClass deviceTypeClass;
        private OperatingSystemClass operatingSystemClass;
        private OperatingSystemType operatingSystemType;
        private String operatingSystemVersion;
        /**
         * Boxed so that it stays null until mobileClient() is called.
         */
        private Boolean mobileClient;
        /**
         * build() checks nothing, so this must be set before any event method runs, because each
         * of them calls it.
         */
        private PulseHttpClient httpClient;
        private PulseLogger logger;

        /**
         * @param url the Pulse host, e.g. https://host (traces go to url + TRACES_PATH)
         * @param appId the application's id at Pulse
         */
        public Builder(String url, String appId) {
            this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
            this.appId = appId;
        }

        public Builder applicationVersion(String applicationVersion) {
            this.applicationVersion = applicationVersion;
            return this;
        }

        public Builder deviceTypeClass(DeviceTypeClass deviceTypeClass) {
            this.deviceTypeClass = deviceTypeClass;
            return this;
        }

        public Builder operatingSystemClass(OperatingSystemClass operatingSystemClass) {
            this.operatingSystemClass = operatingSystemClass;
            return this;
        }

        public Builder operatingSystemType(OperatingSystemType operatingSystemType) {
            this.operatingSystemType = operatingSystemType;
            return this;
        }

        public Builder operatingSystemVersion(String operatingSystemVersion) {
            this.operatingSystemVersion = operatingSystemVersion;
            return this;
        }

        public Builder mobileClient(boolean mobileClient) {
            this.mobileClient = mobileClient;
            return this;
        }

        public Builder httpClient(PulseHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public Builder logger(PulseLogger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * Traces are sent with the httpClient and reported to the logger given here.
         */
        public Pulse build() {
            return new Pulse(this);
        }
    }
}
