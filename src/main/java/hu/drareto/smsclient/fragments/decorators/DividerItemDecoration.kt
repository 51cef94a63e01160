/*
 * Wraps the AndroidX divider decoration and, when showLastDivider is false, gives the adapter's
 * last item an empty offset so no divider space is reserved below it.
 */
package hu.drareto.smsclient.fragments.decorators

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The AndroidX divider, with the choice whether the last item gets one too.
 */
class DividerItemDecoration(context: Context?, orientation: Int, private val showLastDivider: Boolean) :
    androidx.recyclerview.widget.DividerItemDecoration(context!!, orientation) {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // With 5 items, position 4 equals itemCount - 1 and gets a zero rect; the other positions
        // take the normal divider offset.
        if (!showLastDivider && parent.getChildAdapterPosition(view) == state.itemCount - 1) {
            outRect.setEmpty()
            return
        }
        super.getItemOffsets(outRect, view, parent, state)
    }
}
