/*
 * Compound view for one account row: construction inflates account_item_view into itself and binds
 * its title, subtitle, value and icon views, so they are usable right after the constructor.
 */
package ru.zenrenix.taxophone.ui.balance_detail.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView

class AccountItemView(
    context: Context,
    attrs: AttributeSet?
) : BaseView(context, attrs) {

    @BindView(R.id.title_text_view)
    lateinit var titleTextView: TextView

    @BindView(R.id.subtitle_text_view)
    lateinit var subtitleTextView: TextView

    @BindView(R.id.value_text_view)
    lateinit var valueTextView: TextView

    @BindView(R.id.icon_image_view)
    lateinit var iconImageView: ImageView

    init {
        initView()
    }

    private fun initView() {
        // Passing attachToRoot true makes the layout's views children of this view, which
        // ButterKnife needs before it can bind them.
        LayoutInflater.from(context).inflate(R.layout.account_item_view, this, true)
        ButterKnife.bind(this)
    }

    public override fun bind() {
    }
}
