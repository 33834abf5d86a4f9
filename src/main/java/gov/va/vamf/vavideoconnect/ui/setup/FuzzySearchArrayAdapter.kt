/*
 * Feeds fuzzy location-search results to an autocomplete list. After either loading method runs,
 * the last entry is a manual-entry suggestion. Callers fill searchResults through
 * fromFuzzySearchResponse or showManualEntryOnly. The custom filter ignores the typed text and
 * republishes whatever searchResults holds at that moment. getCount and getItem read searchResults
 * directly instead of the ArrayAdapter's own list.
 */
package gov.va.vamf.vavideoconnect.ui.setup

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import androidx.core.content.ContextCompat
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchAddress
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchResponse
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchResults

class FuzzySearchArrayAdapter(ctx: Context, resource: Int): ArrayAdapter<FuzzySearchResults>(ctx, resource) {
  companion object {
    const val  MANUAL_ENTRY = "AUTOCOMPLETE_MANUAL_ENTRY"
    const val MANUAL_ENTRY_TEXT = "Enter location details manually..."
  }

  /**
   * This list is shared by the filter, getItem, getCount and both loading methods. It is the
   * single source the list shows.
   */
  private val searchResults: ArrayList<FuzzySearchResults> by lazy { ArrayList<FuzzySearchResults>() }

  private val fuzzyFilter =
    object: Filter() {
      // The constraint is not used. The result is the current contents of searchResults, whatever
      // text was typed.
      override fun performFiltering(constraint: CharSequence): FilterResults {

        //returns the search results from the last call of fromFuzzySearchResponse(...)
        return FilterResults().apply {
          values = searchResults
          count = searchResults.size
        }
      }

      override fun publishResults(constraint: CharSequence, results: FilterResults) {
        // Copies searchResults into the ArrayAdapter's own storage, then notifies observers so the
        // dropdown redraws.
        this@FuzzySearchArrayAdapter.clear()
        this@FuzzySearchArrayAdapter.addAll(searchResults)
        notifyDataSetChanged()
      }

      override fun convertResultToString(resultValue: Any): CharSequence {
        // This is the text placed in the field when a suggestion is picked. It is empty when the
        // result has no address or no freeform text.
        return (resultValue as FuzzySearchResults).address?.freeformAddress ?: ""
      }
    }

  override fun getFilter(): Filter = fuzzyFilter

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val labelView = super.getView(position, convertView, parent) as TextView
    val item = getItem(position)

    // Only the manual-entry row is colored blue, matched by its id.
    if (item?.id == MANUAL_ENTRY) labelView.setTextColor(ContextCompat.getColor(context, R.color.blue))
    return labelView
  }

  /**
   * Out-of-range positions return null instead of throwing. For example, with three items,
   * position 3 gives null.
   */
  override fun getItem(position: Int) = if (position in 0 until count) { searchResults[position] } else { null }
  override fun getCount() = searchResults.size


  fun fromFuzzySearchResponse(response: FuzzySearchResponse?) {
    // Clearing first keeps earlier results from lingering. A null response leaves only the manual
    // entry. A response with two results gives a count of 3, with the manual entry at index 2.
    searchResults.clear()

    response?.let { fuzzySearchResponse ->
      fuzzySearchResponse.results.forEach { searchResult ->
        searchResults.add(searchResult)
      }
    }

    searchResults.add(createManualEntry())
  }

  /**
   * Displays "Enter location details manually..." as the only suggestion
   */
  fun showManualEntryOnly(){
    when {
      // This reduces to count == 1 with the first entry's type equal to MANUAL_ENTRY. If that
      // single entry is a real result, or the count is 0 or 2 or more, the list is replaced by the
      // manual entry.
      count == 1 && (count != 1 || searchResults[0].type == MANUAL_ENTRY) -> {} //do nothing, we're already showing "Enter location details manually..."
      else -> {
        searchResults.clear()
        searchResults.add(createManualEntry())
      }
    }
  }

  /**
  * Creates "Enter location details manually..." result to show when no valid autocomplete could be found
  */
  private fun createManualEntry() = FuzzySearchResults(MANUAL_ENTRY, MANUAL_ENTRY, 0f, 0f,
    FuzzySearchAddress("", "", "", "", "", "", "",
      "", "", "", "", "", "", MANUAL_ENTRY_TEXT,
      "", "", ""), null)
}
