package gov.va.vamf.vavideoconnect.services.config

import android.content.Context
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.model.CloseCaptionTimes
import gov.va.vamf.vavideoconnect.utils.UriService
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Config Service is responsible for loading configuration settings from Consul
 */
class ConfigService(private val context: Context) {
    companion object {
        private const val TAG = "ConfigService"
        private const val DEMO = "demo.host.example"
    }
    /**
     * The major part of this string picks the consul path: "1.12.11" gives "1", so requests go to
     * ".../vvc-android/v1/consul-values".
     */
    private val version = "1.12.11"
    // Base URL for the consul server.
    private val baseUrl = "https://config.host.example"
    private val sharedPref = context.getSharedPreferences(
        context.getString(R.string.app_shared_prefs),
        Context.MODE_PRIVATE
    )

    /**
     * Persisted in shared preferences, so it survives restarts and reads false until first set.
     */
    var isRequestPermissionFinal
        get() = sharedPref.getBoolean(context.getString(R.string.request_permission_final), false)
        set(value) = with(sharedPref.edit()) {
            putBoolean(context.getString(R.string.request_permission_final), value)
            apply()
        }
    /**
     * Placeholder until getInitConsulVars succeeds; nothing else in this class assigns it.
     */
    var versionAwareness: VersionAwareness = VersionAwareness("", "", "", "", "", 1)

    /**
     * Performs the call to Consul to get current values.
     */
    fun getConsulVars(requestQueue: RequestQueue,  host:String = baseUrl, done: (fetched:Boolean) -> Unit = {}) {
        // The major version selects the consul values path
        val versionArr = version.split(".")
        val majorVersion = versionArr[0]

        val url = URL("${UriService.getHostUrl(host)}/config/v1/vvc-android/v$majorVersion/consul-values")
        Log.d(TAG, "getConsulVars from: $url")

        // The response carries the config as a JSON string under "value", so it is parsed a second
        // time in the listener.
        val jsonRequest = object : JsonObjectRequest(
                Request.Method.GET,
                url.toString(),
                null,
                Response.Listener { jsonResponse ->
                    Log.d(TAG, "getConsulVars success: $jsonResponse")
                    val parsedFeatureObject = JSONObject(jsonResponse.optString("value"))
                    // done is not called here; getFeatureConsulVars calls it on every path, and
                    // its flag reports whether the feature value was fetched.
                    getFeatureConsulVars(requestQueue, host, parsedFeatureObject, done)
                },
                Response.ErrorListener { error ->
                    Log.d(TAG, "getConsulVars fail: ${error.message}")
                    done(false)
                }) {}

        // 5 s initial timeout, 2 retries, multiplier 1: Volley doubles the timeout each retry,
        // giving at most 5 s, 10 s and 20 s attempts.
        jsonRequest.retryPolicy = DefaultRetryPolicy(5000, 2, 1f)
        requestQueue.add(jsonRequest)
    }


    fun getInitConsulVars(requestQueue: RequestQueue, host:String = baseUrl, done: () -> Unit = {}) {
        // The major version selects the consul values path
        val versionArr = version.split(".")
        val majorVersion = versionArr[0]

        val url = URL("${UriService.getHostUrl(host)}/config/v1/vvc-android/v$majorVersion/consul-values")
        Log.d(TAG, "getConsulVars from: $url")

        val jsonRequest = object : JsonObjectRequest(
            Request.Method.GET,
            url.toString(),
            null,
            Response.Listener { response ->
                Log.d(TAG, "getConsulVars success: $response")

                // store the response
                val jsonResponse = JSONObject(response.optString("value"))
                // The whole object is stored before VersionAwareness is read, so the getters below
                // see the new values.
                with(sharedPref.edit()) {
                    putString(context.getString(R.string.consul_vars), jsonResponse.toString())
                    apply()
                }

                // "VersionAwareness" is a different key from the "versionAwareness" list that
                // getFeatureConsulVars stores.
                val updatedVars = jsonResponse.optString("VersionAwareness")
                val gson =  Gson()
                val parsedVars: VersionAwareness? = gson.fromJson(updatedVars,VersionAwareness::class.java)
                if (parsedVars != null) this@ConfigService.versionAwareness = parsedVars
                done()
            },
            Response.ErrorListener { error ->
                Log.d(TAG, "getConsulVars fail: ${error.message}")
                done()
            }) {}

        jsonRequest.retryPolicy = DefaultRetryPolicy(5000, 2, 1f)
        requestQueue.add(jsonRequest)
    }

    @Throws(MalformedURLException::class)
    fun getVetVars(requestQueue: RequestQueue, host:String = baseUrl, done: () -> Unit = {}) {
        val url = URL("${UriService.getHostUrl(host)}/config/v1/common/v1/vet-variables")
        Log.d(TAG, "getVetVars from: $url")

        val jsonRequest = object : JsonObjectRequest(
                Request.Method.GET,
                url.toString(),
                null,
                Response.Listener { response ->
                    Log.d(TAG, "getVetVars success: $response")
                    setValVars(JSONObject(response.optString("value")))
                    done()
                },
                Response.ErrorListener { error ->
                    Log.d(TAG, "getVetVars fail: ${error.message}")
                    // On failure the bundled defaults are stored instead, so vet variables are
                    // always written and done always runs.
                    setValVars(JSONObject(context.getString(R.string.vet_variables_default)))
                    done()
                }) {}

        // 3 s initial timeout, doubling per retry: 3 s, 6 s, 12 s.
        jsonRequest.retryPolicy = DefaultRetryPolicy(3000, 2, 1f)
        requestQueue.add(jsonRequest)
    }

    fun reset() {
        // Reset the stored consul values
        with(sharedPref.edit()) {
            // "{}" rather than removal, so consulVarsObj parses an empty object and every getter
            // returns its default.
            putString(context.getString(R.string.consul_vars), "{}")
            apply()
        }
    }

    /**
     * Gets the consulVars as a JSONObject from shared prefs. Base implementation
     * for all others.
     *
     * @return JSONObject typed version of the consulVars
     * @throws JSONException
     */
    private fun consulVarsObj () : JSONObject {
        return JSONObject(sharedPref.getString(context.getString(R.string.consul_vars), "{}") as String)
    }

    @Throws(JSONException::class)
    private fun vetVarsObj () : JSONObject {
        return JSONObject(sharedPref.getString(
                context.getString(R.string.vet_variables),
                context.getString(R.string.vet_variables_default)) as String)
    }

    /**
     * Gets the long value stored in the consulVars property. Defaults to the passed
     * in value.
     *
     * @param key - The identifier for the value.
     * @param defaultValue - What to use if the key is not found.
     * @return Long value that is a timing value. Defaults to the passed in value.
     */
    fun getLongValue(key: String, defaultValue: Long): Long {
        return consulVarsObj().optLong(key, defaultValue)
    }

    /**
     * Gets the String value stored in the consulVars property. Defaults to the passed
     * in value.
     *
     * @param key - The identifier for the value.
     * @param defaultValue - What to use if the key is not found.
     * @return String value that is a case ID. Defaults to the passed in value.
     */
    fun getStringValue(key: String, defaultValue: String):String {
        return consulVarsObj().optString(key, defaultValue)
    }

    /**
     * Checks the feature flags to see if the given featureFlag is enabled for the
     * provided domain.
     *
     * @param featureFlagKey - Identifies the feature in consul.
     * @param conference - The Pexip conference string which we will pull the domain from for env validation.
     * @param defaultValue - The fallback if we cant find the featureFlagStatus
     * @return Boolean indicator for the feature.
     */
    fun isFeatureFlagEnabled(
        featureFlagKey: String,
        conference: String = "",
        defaultValue: Boolean): Boolean {

        // "room@host" gives "host"; with no "@" the host is "", which falls through to the
        // "default" entry.
        val host = conference.substringAfter("@", "")
        Log.d(TAG, "Flag Host -" +" $host")
        val featureFlag = consulVarsObj().optJSONObject("featureFlags")
            ?.optJSONObject(featureFlagKey)
        // A missing flag returns defaultValue, but a flag with neither a host entry nor "default"
        // returns false.
        return if (featureFlag != null) {
            val isEnabled = featureFlag.optBoolean(host, featureFlag.optBoolean("default"))
            Log.d(TAG, "Flag -" +" $featureFlagKey: $isEnabled")
            isEnabled
        } else {
            defaultValue
        }
    }

    fun getCloseCaptionData(
        defaultDebounce: Long,
        defaultInterval: Long,
        defaultInactive: Long
    ) : CloseCaptionTimes {
        var debounce = defaultDebounce
        var throttle = defaultInterval
        var cachedTime = defaultInactive

        val ccData = consulVarsObj().optJSONObject("CloseCaptions")
        if (ccData != null) {
            // All three keys must be present and numeric; if any is not, all three revert to the
            // defaults, even ones already read.
            try {
                debounce = ccData.getLong("debounce")
                throttle = ccData.getLong("throttle")
                cachedTime = ccData.getLong("inactive")

                Timber.tag(TAG)
                    .d("CloseCaptions Timing Values. " +
                            "Debounce: $debounce, " +
                            "Throttle: $throttle, " +
                            "Inactive: $cachedTime"
                    )
                return CloseCaptionTimes(debounce, throttle, cachedTime)
            } catch (_: JSONException) {

            }
        }

        Timber.tag(TAG).w("Failed to Parse CloseCaptions from consul. Using defaults.")
        return CloseCaptionTimes(defaultDebounce, defaultInterval, defaultInactive)
    }

    @Throws(JSONException::class)
    fun getCrisisLine(): JSONObject {
        // Throws JSONException if "crisis-line" is absent, and ClassCastException if it is not an
        // object.
        return this.vetVarsObj()["crisis-line"] as JSONObject
    }

    fun hideSelfView(view: String): Boolean {
        // Matches these exact strings only; any other spelling returns false.
        return view == "1:33" ||
            view == "2:21" ||
            view == "4:0" ||
            view == "9:0" ||
            view == "16:0" ||
            view == "25:0"
    }

    fun getFeatureVersion():List<VersionAwarenessConsul<String>>{
        // Falls back to "[]" when the key is unset, giving an empty list.
        val consulVarString = getStringValue("versionAwareness", "[]")
        val gson = Gson()
        return gson.fromJson(consulVarString,object : TypeToken<List<VersionAwarenessConsul<String>>>() {}.type)
    }

    /**
     * Sets the vet variables in the shared preferences.
     *
     * @param valVars JSONObject of the vet variables
     */
    private fun setValVars(valVars: JSONObject) {
        with(sharedPref.edit()) {
            putString(
                context.getString(R.string.vet_variables),
                valVars.toString()
            )
            apply()
        }
    }

    /***
     * Checks if there is a FeatureVersionAwareness object in the original consul
     * response. If so, fetches the referenced key and adds it to the stored consul values.
     */
    @Throws(MalformedURLException::class, JSONException::class)
    private fun getFeatureConsulVars(
        requestQueue: RequestQueue,
        host: String,
        consulValueObj: JSONObject,
        done: (fetched: Boolean) -> Unit = {}
    ){
        val versionObj = consulValueObj.optJSONObject("FeatureVersionAwareness")
        if(versionObj==null){
            // leave quickly we aint got no restricted properties:)
            with(sharedPref.edit()) {
                // accumulate stores the string "[]" so getFeatureVersion parses an empty list; if
                // the key already exists, the two values become a JSONArray.
                putString(context.getString(R.string.consul_vars), consulValueObj.accumulate("versionAwareness","[]").toString())
                apply()
            }
            return done(false)
        }
        // Path is appended straight after the host, so it must begin with "/".
        var path = versionObj["Path"].toString()
        val consulKey = versionObj["Key"].toString()
        val url = URL(("${UriService.getHostUrl(host)}$path"))

        Log.d(TAG, "getFeatureConsulVars from: $url")

        val jsonRequest = object : JsonObjectRequest(
            Request.Method.GET,
            url.toString(),
            null,
            Response.Listener { response ->
                Log.d(TAG, "getFeatureConsulVars success: $response")
                val jsonResponse = JSONObject(response.optString("value"))
                // Throws JSONException if the fetched value lacks consulKey.
                val value = jsonResponse.getString(consulKey)
                with(sharedPref.edit()) {
                    // Consul values are written only once this second fetch succeeds; on failure
                    // nothing from the first response is stored.
                    putString(context.getString(R.string.consul_vars), consulValueObj.accumulate(consulKey,value).toString() )
                    apply()
                }
                return@Listener done(true)
            },
            Response.ErrorListener { error ->
                Log.d(TAG, "getFeatureConsulVars fail: ${error.message}")
               return@ErrorListener done(false)
            }) {}

        jsonRequest.retryPolicy = DefaultRetryPolicy(5000, 2, 1f)
        requestQueue.add(jsonRequest)
    }
}
