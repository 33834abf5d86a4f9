/*
 * Pairs a feature name with one value each for web, Android and iOS; the type parameter lets it
 * hold raw strings or parsed versions.
 */
package gov.va.vamf.vavideoconnect.services.config

import com.google.gson.annotations.SerializedName

import gov.va.vamf.vavideoconnect.utils.JSONConvertable

data class VersionAwarenessConsul<T>(

  @SerializedName("feature")
  val feature: String,

  @SerializedName("VVC_WEB")
  val VVC_WEB: T,

  @SerializedName("VVC_ANDROID")
  val VVC_ANDROID: T,

  @SerializedName("VVC_IOS")
  val VVC_IOS: T

) : JSONConvertable
