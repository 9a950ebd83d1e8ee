/*
 * Row showing an employee's name and phone with a radio-style mark; callers set employee and
 * checked, then call bind to redraw.
 */
package ru.zenrenix.taxophone.ui.family.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.base.BaseView

class CheckableEmployeeItemView(context: Context) : BaseView(context) {

    @BindView(R.id.family_member_name)
    lateinit var familyMemberName: TextView

    @BindView(R.id.family_member_phone)
    lateinit var familyMemberPhone: TextView

    @BindView(R.id.family_option_check)
    lateinit var familyOptionCheck: ImageView

    var employee: ClientInfo.Employee? = null

    var checked: Boolean = false

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.checkable_employee_item_view, this, true)
        ButterKnife.bind(this)
    }

    /**
     * With no employee nothing changes, and a changed checked value shows only after bind runs
     * again.
     */
    public override fun bind() {
        employee?.let {
            familyMemberName.text = it.name
            familyMemberPhone.text = it.phone
            // Checked shows the active icon, otherwise the empty inactive icon tinted with the
            // toolbar action color.
            familyOptionCheck.setImageDrawable(
                if (checked) {
                    BitmapUtils.getDrawable(R.drawable.icon_radio_button_active)
                } else {
                    BitmapUtils.getTintedDrawable(R.drawable.icon_radio_button_inactive_empty, R.color.auth_view_toolbar_action_color)
                }
            )
        }
    }

    /**
     * Reads the phone as displayed and trimmed, so it is empty until bind has run with an
     * employee.
     */
    val phone: String
        get() = familyMemberPhone.text.toString().trim()
}
