/*
 * Carries the version-awareness settings for one client as Gson-mapped JSON fields: required and
 * available versions, their messages, a store link and a retry limit, all nullable.
 */
package gov.va.vamf.vavideoconnect.services.config

import com.google.gson.annotations.SerializedName

import gov.va.vamf.vavideoconnect.utils.JSONConvertable

data class VersionAwareness(

  @SerializedName("RequiredVersion")
  val requiredVersion: String?,

  @SerializedName("RequiredMsg")
  val requiredMsg: String?,

  @SerializedName("AvailableVersion")
  val availableVersion: String?,

  @SerializedName("AvailableMsg")
  val availableMsg: String?,

  @SerializedName("StoreLink")
  val storeLink: String?,

  @SerializedName("MaxAvailableRetries")
  val maxAvailableRetries: Int?

) : JSONConvertable
