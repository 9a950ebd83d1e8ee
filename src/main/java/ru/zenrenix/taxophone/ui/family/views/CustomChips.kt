/*
 * Chip list view: bind rebuilds one TextView per Chip from list, styling it by checked and tagging
 * it with the chip index, and clicks only report that index to the ChipListener. Selection state
 * lives in the list, so a caller changes it by replacing list and calling bind again.
 */
package ru.zenrenix.taxophone.ui.family.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView

class CustomChips(context: Context, attrs: AttributeSet?) : BaseView(context, attrs) {

    @BindView(R.id.chips_root_view)
    lateinit var rootView: LinearLayout

    var list: List<Chip>? = null

    // Index of the first checked chip, or 0 when none is checked
    val selectedChip: Int
        get() {
            val chips = this.list ?: return 0
            for (item in chips) {
                if (item.checked) {
                    return item.index
                }
            }
            return 0
        }

    private var listener: ChipListener? = null

    init {
        initView()
    }

    private fun createChipView(): View {
        // Inflated with no parent, so the item layout's own layout parameters are dropped and
        // addView applies default ones.
        return (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.custom_chips_item_view, null)
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.custom_chips_view, this, true)
        ButterKnife.bind(this)
    }

    fun setListener(listener: ChipListener) {
        this.listener = listener
    }

    public override fun bind() {
        // Clearing first keeps repeated bind calls from stacking duplicate chips; a null list
        // leaves the view empty.
        rootView.removeAllViews()
        this.list?.forEach { item ->
            createChipView().let { view ->
                (view as? TextView)?.apply {
                    text = item.name
                    tag = item.index
                    setBackgroundResource(
                        if (item.checked) {
                            R.drawable.chip_selected_background
                        } else {
                            R.drawable.chip_unselected_background
                        }
                    )
                    // The click does not change backgrounds; with no listener set it does nothing.
                    setOnClickListener {
                        listener?.onChipSelected(item.index)
                    }
                    this@CustomChips.rootView.addView(view)
                }
            }
        }
    }

    interface ChipListener {
        fun onChipSelected(index: Int)
    }

    data class Chip(
        val name: String,
        val index: Int,
        val checked: Boolean
    )
}
