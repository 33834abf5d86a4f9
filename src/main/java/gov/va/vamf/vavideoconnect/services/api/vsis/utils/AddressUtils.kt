package gov.va.vamf.vavideoconnect.services.api.vsis.utils

import android.content.Context
import gov.va.vamf.vavideoconnect.R

class AddressUtils {

    companion object {

        /**
         * Determines whether the supplied string is included in the "states" string array resource.
         *
         * @param context: A Context object used for resource retrieval.
         * @param input: The string we want to validate.
         *
         * @return Boolean.
         */
        fun isStateValid(context: Context, input: String): Boolean = context
            .resources
            .getStringArray(R.array.states)
            .any { it == input }

        /**
         * Determines whether the supplied string is a country label that is included in the
         * "location_labels" string array resource.
         *
         * @param context: A Context object used for resource retrieval.
         * @param input: The string we want to validate.
         *
         * @return Boolean.
         */
        fun isCountryValid(context: Context, input: String): Boolean = context
            .resources
            .getStringArray(R.array.location_labels)
            .any { it == input }

        /**
         * Returns a normalized state code, i.e. input as-is when the input is valid, an empty string otherwise.
         *
         * @param context: A Context object used for resource retrieval.
         * @param input: The input string we want to validate and normalize.
         *
         * @return String
         */
        fun normalizeStateCode(
            context: Context,
            input: String,
        ): String {
            // Matching is exact and case-sensitive, so a code that differs only in case or spacing
            // becomes an empty string.
            return when (isStateValid(context, input)) {
                true -> input
                false -> ""
            }
        }

        /**
         * Retrieves a country label based on the supplied country value. Labels and values are matched
         * by position in the location_labels and location_values resource arrays.
         *
         * @param context: A Context object used for resource retrieval.
         * @param value: A country value from the location_values resource array.
         *
         * @return String: The label matching the supplied country value, or an empty string when none matches.
         */
        fun getLocationLabel(context: Context, value: String?): String {
            // Both arrays are read from resources on every call. Labels and values must stay the
            // same length and order, or a matched index points at the wrong label or goes out of
            // bounds.
            val labels = context.resources.getStringArray(R.array.location_labels)
            val values = context.resources.getStringArray(R.array.location_values)
            // A null value never matches, so it returns an empty string.
            val index = values.indexOfFirst { it == value }
            return when {
                index >= 0 -> labels[index]
                else -> ""
            }
        }

        /**
         * Retrieves a country value based on a valid country label.
         *
         * @param context: A Context object used for resource retrieval.
         * @param label: A country label from the location_labels resource array.
         *
         * @return String: The country value corresponding to the supplied label, or "USA" when none matches.
         */
        fun getLocationValue(context: Context, label: String): String {
            val labels = context.resources.getStringArray(R.array.location_labels)
            val values = context.resources.getStringArray(R.array.location_values)
            // An unmatched label falls back to "USA", so callers cannot tell a bad label from a
            // real match.
            val index = labels.indexOfFirst { it == label }
            return when {
                index >= 0 -> values[index]
                else -> "USA"
            }
        }
        /**
         * Retrieves a country label based on a valid ISO 3166-1 alpha-3 mapped location.
         *
         * @param context: A Context object used for resource retrieval.
         * @param iso3Location: An ISO 3166-1 alpha-3 mapped location.
         *
         * @return String: The label matching the supplied location, or the first label when none matches.
         */
        fun mapISO3Location(context: Context, iso3Location: String?): String {
            val labels = context.resources.getStringArray(R.array.location_labels)
            val iso3Values = context.resources.getStringArray(R.array.location_ISO3_values)
            // A null or unknown code returns the first label. location_ISO3_values must line up
            // with location_labels, and an empty label array makes first() throw.
            val index = iso3Values.indexOfFirst { it == iso3Location }
            return when {
                index >= 0 -> labels[index]
                else -> labels.first()
            }
        }
    }
}
