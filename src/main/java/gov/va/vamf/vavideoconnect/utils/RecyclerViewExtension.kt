package gov.va.vamf.vavideoconnect.utils

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

//Function that will add a divider to the recycler in the form of <RecyclerView>.setDivider(<Drawable>)
fun RecyclerView.setDivider(drawableRes: Int) {
    val divider = DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL)
    val drawable = ContextCompat.getDrawable(this.context, drawableRes)
    // If the drawable does not resolve, no divider is added at all.
    drawable?.let {
        divider.setDrawable(it)
        addItemDecoration(divider)
    }
}
