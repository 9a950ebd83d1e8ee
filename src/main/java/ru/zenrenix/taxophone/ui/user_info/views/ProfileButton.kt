/*
 * Row of icon, title and value text inflated into itself on construction, with no click handling
 * of its own. Callers fill title, image and value and then call updateViews, which copies all
 * three into the bound views, so a null field clears its view.
 */
package ru.zenrenix.taxophone.ui.user_info.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView

/**
 * View кнопки (не обрабатывает нажатий)
 */

class ProfileButton (context: Context, attrs: AttributeSet?) : BaseView(context, attrs) {

    var title: String? = null
    var image: Drawable? = null
    var value: String? = null

    /**
     * Runs after the null initializers above it, and the lateinit views below have no initializer,
     * so the views bound here are not overwritten afterwards.
     */
    init {
        initView()
    }

    @BindView(R.id.icon_image_view)
    lateinit var iconImageView: ImageView
    @BindView(R.id.title_text_view)
    lateinit var titleTextView: TextView
    @BindView(R.id.value_text_view)
    lateinit var valueTextView: TextView

    /**
     * Инициализация вью
     */
    private fun initView() {
        // Bind must come after inflate because the bound ids come from this layout.
        LayoutInflater.from(context).inflate(R.layout.profile_button_view, this, true)
        ButterKnife.bind(this)
    }

    /**
     * Обновление вью
     */
    public override fun updateViews() {
        titleTextView.text = title
        valueTextView.text = value
        iconImageView.setImageDrawable(image)
    }

}
