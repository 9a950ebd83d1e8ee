/*
 * Row showing an employee's name and masked phone with a remove button whose visibility and click
 * handling the caller controls. The phone mask template comes from AuthProvider: with one, its
 * slot character is swapped and the text is parsed into phone slots; without one, a single
 * repeating slot is used. Since the class is open, subclasses inherit the inflate-and-bind done at
 * construction.
 */
package ru.zenrenix.taxophone.ui.family.views

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.slots.Slot

import auth.AuthProvider

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumbersHelper
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.view.view.base.BaseView

open class EmployeeItemView(context: Context) : BaseView(context) {

    @BindView(R.id.family_member_name)
    lateinit var familyMemberName: TextView

    @BindView(R.id.family_member_phone)
    lateinit var familyMemberPhone: TextView

    @BindView(R.id.family_member_remove)
    lateinit var familyMemberRemove: TextView

    var employee: ClientInfo.Employee? = null

    init {
        initView()
    }

    // Applies the phone mask template to the number; null for an empty number
    private fun formatPhone(phone: String): String? {
        return if (!TextUtils.isEmpty(phone)) {
            val maskTemplate = AuthProvider.getInstance().getPhoneMask()
            // The slot character replacement ignores case, and the result is turned into slots by
            // the underscore phone parser.
            val slots: Array<Slot> = if (maskTemplate == null) {
                PredefinedSlots.SINGLE_SLOT
            } else {
                PhoneNumberUnderscoreSlotsParser().parseSlots(
                    maskTemplate.replace(
                        PhoneNumbersHelper.PHONE_MASK_SLOT_TARGET.toString(),
                        PhoneNumbersHelper.PHONE_MASK_SLOT_REPLACEMENT.toString(),
                        true
                    )
                )
            }
            // A terminated mask cannot grow past its slots, so extra digits are dropped; the single
            // slot without a template repeats for the whole number.
            val mask: MaskImpl = if (maskTemplate == null) MaskImpl.createNonTerminated(slots) else MaskImpl.createTerminated(slots)
            // Inserting at the front feeds the raw number into the slots; toString then gives the
            // masked text.
            mask.insertFront(phone)
            mask.toString()
        } else {
            null
        }
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.employee_item_view, this, true)
        ButterKnife.bind(this)
        // The remove label is set at construction, right after binding, so it is ready before any
        // bind call.
        initRemoveButton()
    }

    private fun initRemoveButton() {
        familyMemberRemove.setText(R.string.order_history_delete_order)
    }

    override fun bind() {
        employee?.let { employee ->
            familyMemberName.text = employee.name
            // An empty phone gives null text, which shows as empty.
            familyMemberPhone.text = formatPhone(employee.phone)
        }
    }

    fun setRemoveVisible(visible: Boolean) {
        familyMemberRemove.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setOnRemoveEmployeeListener(removeListener: (Int) -> Unit) {
        // Call this after employee is set, otherwise no listener is attached; the id is read from
        // employee when clicked, not when attached.
        if (employee != null) {
            familyMemberRemove.setOnClickListener { removeListener(employee!!.id) }
        }
    }
}
