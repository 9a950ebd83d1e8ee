/*
 * Builds the account deletion form from its layout and passes input back through the callbacks
 * that the AccountDeleteView2 methods receive. setupPhoneInput installs an optional digit mask and
 * fills in a default number and its error. It then reports each later edit to changeListener and
 * the keyboard's done action to confirmAction. The caller decides when the delete button is
 * enabled and what its click does. This view only shows the hint, the helper line and the button
 * state.
 */
package ru.zenrenix.taxophone.ui.account_delete

import account.delete.AccountDeleteView2
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import base.ActionCallback
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.watchers.MaskFormatWatcher
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import topbar.BarBackgroundType

/**
 * The account deletion form: the client types the account's phone number, and the delete button
 * works once it matches.
 */
class AccountDeleteView(context: Context) : BaseView(context), AccountDeleteView2 {

    private val hintView: TextView
    private val phoneEdit: EditText
    private val helperView: TextView
    private val deleteButton: Button

    /**
     * The layout is inflated without attaching and then added, so each findViewById below searches
     * this view, and a missing id fails at once through !!.
     */
    init {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_account_delete_view, this, false))
        hintView = findViewById<TextView>(R.id.account_delete_hint)!!
        phoneEdit = findViewById<EditText>(R.id.account_delete_phone)!!
        helperView = findViewById<TextView>(R.id.account_delete_helper)!!
        deleteButton = findViewById<Button>(R.id.account_delete_button)!!
    }

    override fun setupTopBar(topBarView: TopBarView, callback: ActionCallback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonVisibility(true, false)
        topBarView.setTitleLargeStyle()
        topBarView.setBackgroundType(BarBackgroundType.WHITE)
        topBarView.setBackBackgroundType(BarBackgroundType.WHITE)
        // A back click calls the callback if one was given; with a null callback it does nothing.
        topBarView.setClickListener { callback?.call() }
        topBarView.setTitle(context.getString(R.string.top_menu_layout_account_delete_text))
        topBarView.refresh()
    }

    override fun setPhoneHint(hint: String) {
        hintView.text = hint
    }

    /**
     * The mask uses '#' for a digit; an empty mask leaves the number as typed. The prefilled
     * number keeps its error shown until the first edit.
     */
    override fun setupPhoneInput(
        mask: String,
        default: String?,
        defaultError: String?,
        changeListener: (String) -> Unit,
        confirmAction: () -> Unit
    ) {
        if (mask.isNotEmpty()) {
            // UnderscoreDigitSlotsParser reads underscores as digit slots, so each '#' is turned
            // into '_'; for example '(###) ###' becomes '(___) ___'. createTerminated stops input
            // once every slot is filled.
            val slots = UnderscoreDigitSlotsParser().parseSlots(mask.replace('#', '_'))
            MaskFormatWatcher(MaskImpl.createTerminated(slots)).installOn(phoneEdit)
        }
        // The default is set before the change listener is added, so it is not reported to
        // changeListener, and a null default leaves the field empty.
        phoneEdit.setText(default)
        phoneEdit.setSelection(phoneEdit.text.length)
        setHelperText(defaultError)
        phoneEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Each edit, including reformatting by the mask, passes the whole current text, and a
            // null Editable is sent as an empty string.
            override fun afterTextChanged(s: Editable?) {
                changeListener(s?.toString() ?: "")
            }
        })
        // Returning true consumes the done action, so the keyboard's default handling is skipped;
        // other actions fall through.
        phoneEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                confirmAction()
                true
            } else {
                false
            }
        }
    }

    /**
     * Null or empty hides the line.
     */
    override fun setHelperText(text: String?) {
        helperView.text = text
        helperView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun setDeleteButtonState(enabled: Boolean) {
        deleteButton.isEnabled = enabled
    }

    override fun setButtonClickHandler(handler: () -> Unit) {
        deleteButton.setOnClickListener { handler() }
    }

    override fun getEditView(): View = phoneEdit
}
