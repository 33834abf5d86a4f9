/*
 * Lists the actions that can apply to a single recording, each paired with a lowercase title
 * string.
 */
package com.dorsazo.ekoconnect.data.entities.recording

enum class AuthorizableRecordingAction(val title: String) {
  SHOW("show"),
  UPDATE("update"),
  DELETE("delete"),
  PDF("pdf"),
  SOUND("sound"),
  ANALYSIS("analysis"),
  PUBLIC_URL("public_url");
}
