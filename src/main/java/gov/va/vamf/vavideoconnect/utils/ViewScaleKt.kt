/*
 * Data-binding adapter that pins a view to its ConstraintLayout parent's top-end corner, with
 * margins from ViewScale.marginInDp and the bound ViewScale's aspect ratio and height percent.
 */
@file:JvmName("ViewScaleKt")

package gov.va.vamf.vavideoconnect.utils

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.databinding.BindingAdapter

@BindingAdapter("layout_constraintDimensionRatio")
fun View.setLayoutConstraintRatio(scale: ViewScale?) {
    // A null scale leaves the view's layout untouched.
    if (scale == null) return
    // The parent must be a ConstraintLayout; any other parent throws ClassCastException.
    val layout = parent as ConstraintLayout
    val constraintSet = ConstraintSet()
    constraintSet.setMargin(this.id, ConstraintSet.TOP, ViewScale.marginInDp)
    constraintSet.setMargin(this.id, ConstraintSet.END, ViewScale.marginInDp)
    constraintSet.setDimensionRatio(this.id, scale.ratio)
    constraintSet.constrainPercentHeight(this.id, scale.percent)
    constraintSet.connect(this.id, ConstraintSet.END, layout.id, ConstraintSet.END)
    constraintSet.connect(this.id, ConstraintSet.TOP, layout.id, ConstraintSet.TOP)
    constraintSet.applyTo(layout)
}
