/*
 * Panel that shows fixed headers plus the driver and partner text of createdOrder's crew. Headers
 * are filled once, after the layout is inflated and bound. Callers set createdOrder and call
 * updateViews. For each section, it shows the title, content and divider together when the crew's
 * text is non-empty and hides all three otherwise. A missing order or crew hides both sections.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order
import ru.zenrenix.taxophone.view.view.base.BaseView
import crews.Crew

/**
 * View  для отображения информации по экипажу.
 */
class TransporterInfoView(context: Context, attrs: AttributeSet?) : BaseView(context, attrs) {

    @BindView(R.id.header)
    lateinit var header: TextView
    @BindView(R.id.driver_info_content)
    lateinit var driverInfoContent: TextView
    @BindView(R.id.driver_info_divider)
    lateinit var driverInfoDivider: View
    @BindView(R.id.driver_info_title)
    lateinit var driverInfoTitle: TextView
    @BindView(R.id.partner_info_content)
    lateinit var partnerInfoContent: TextView
    @BindView(R.id.partner_info_divider)
    lateinit var partnerInfoDivider: View
    @BindView(R.id.partner_info_title)
    lateinit var partnerInfoTitle: TextView
    @BindView(R.id.payment_divider)
    lateinit var paymentDivider: View

    /**
     * Read only by updateViews; assigning it alone does not refresh the panel.
     */
    var createdOrder: Order? = null

    init {
        initView()
    }

    /**
     * Hides the title, content and divider of both the driver and partner rows, leaving the header
     * and payment divider untouched.
     */
    private fun hideInfoRows() {
        driverInfoContent.visibility = View.GONE
        driverInfoTitle.visibility = View.GONE
        driverInfoDivider.visibility = View.GONE
        partnerInfoContent.visibility = View.GONE
        partnerInfoTitle.visibility = View.GONE
        partnerInfoDivider.visibility = View.GONE
    }

    /**
     * Инициализация вью
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_transporter_info_view, this, true)
        ButterKnife.bind(this)
        // The header strings do not depend on the order, so they are set once here rather than on
        // each update.
        setHeaderTexts()
    }

    /**
     * Обновление информации
     */
    private fun updateInfo() {
        // For example, a crew with driverInfo "X" and an empty partnerInfo shows the driver row
        // and hides the partner row. A null order or null crew falls through the elvis operators
        // to hideInfoRows, while a non-null crew yields Unit and skips them.
        createdOrder?.let {
            it.crew?.let { crew ->
                setDriverInfo(crew)
                setPartnerInfo(crew)
            } ?: hideInfoRows()
        } ?: hideInfoRows()
    }

    /**
     * Обновление заголовков
     */
    private fun setHeaderTexts() {
        header.text = context.getText(R.string.transporter_view_header)
        driverInfoTitle.text = context.getText(R.string.transporter_view_driver_header)
        partnerInfoTitle.text = context.getText(R.string.transporter_view_partner_header)
    }

    /**
     * Обновление информации по водителю
     */
    private fun setDriverInfo(crew: Crew?) {
        // A null crew, a null driverInfo and an empty driverInfo all reach the hiding code below.
        crew?.let {
            it.driverInfo?.let { p ->
                if (p.isNotEmpty()) {
                    driverInfoContent.text = it.driverInfo
                    driverInfoContent.visibility = View.VISIBLE
                    driverInfoTitle.visibility = View.VISIBLE
                    driverInfoDivider.visibility = View.VISIBLE
                    // The early return skips the hiding below, so this is the only place the
                    // driver views become visible.
                    return
                }
            }
        }

        // Needed because the row may have been shown by an earlier update.
        driverInfoContent.visibility = View.GONE
        driverInfoTitle.visibility = View.GONE
        driverInfoDivider.visibility = View.GONE
    }

    /**
     * Обновление информации по партнеру
     */
    private fun setPartnerInfo(crew: Crew?) {
        // Mirrors setDriverInfo for partnerInfo: the row is shown only for non-empty text, and its
        // three views are hidden otherwise.
        crew?.let {
            it.partnerInfo?.let { p ->
                if (p.isNotEmpty()) {
                    partnerInfoContent.text = it.partnerInfo
                    partnerInfoContent.visibility = View.VISIBLE
                    partnerInfoTitle.visibility = View.VISIBLE
                    partnerInfoDivider.visibility = View.VISIBLE
                    return
                }
            }
        }

        partnerInfoContent.visibility = View.GONE
        partnerInfoTitle.visibility = View.GONE
        partnerInfoDivider.visibility = View.GONE
    }

    /**
     * Обновление вью по данным.
     */
    override fun updateViews() {
        // Re-evaluates both rows on every call, so visibility from an earlier order does not carry
        // over.
        updateInfo()
    }

}
