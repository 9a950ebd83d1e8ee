/*
 * Row showing a fixed arrow, a caller-supplied icon and a text label, inflated into itself when
 * constructed. Callers set image and text, then call updateViews to push them into the bound
 * views.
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
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.base.BaseView

/**
 * View со стрелкой, иконкой и текстом
 */

class LinkToProfilePart(context: Context, attrs: AttributeSet?) : BaseView(context, attrs) {

    /**
     * Plain holders: assigning them changes nothing on screen until updateViews runs.
     */
    var image: Drawable? = null
    var text: String? = null

    init {
        initView()
    }

    @BindView(R.id.arrow_image_view)
    lateinit var arrowImageView: ImageView
    @BindView(R.id.icon_image_view)
    lateinit var iconImageView: ImageView
    @BindView(R.id.text_view)
    lateinit var textView: TextView

    /**
     * Инициализация вью
     */
    private fun initView() {
        // With attachToRoot true, the layout's children become children of this view, which
        // ButterKnife.bind(this) then searches by id, so binding must follow inflation.
        LayoutInflater.from(context).inflate(R.layout.link_to_profile_part_view, this, true)
        ButterKnife.bind(this)
        initArrowIcon()
    }

    /**
     * Настраиваем иконку стрелки
     */
    private fun initArrowIcon() {
        // The arrow is set only here, so updateViews never changes it.
        arrowImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrow_back))
    }

    /**
     * Обновление вью
     */
    public override fun updateViews() {
        textView.text = text
        iconImageView.setImageDrawable(image)
    }

}
