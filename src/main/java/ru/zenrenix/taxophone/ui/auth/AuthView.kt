/*
 * Builds the sign-in screen from one layout in which the phone, code and name fields share a
 * title, an error line, a progress bar and a submit button. Each show method switches the visible
 * field through showStep and then rebinds the submit button to its own callback, so a click goes
 * to the step shown last. displayState records that step for callers that read it through
 * getDisplayState. The phone mask watcher is created once and kept when the phone step is shown
 * again.
 */
package ru.zenrenix.taxophone.ui.auth

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.auth.AuthPageView
import base.ActionCallback
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.watchers.MaskFormatWatcher
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import topbar.BarBackgroundType

/**
 * The login screen: the phone number, then the SMS code, then the name and photo. One step is
 * shown at a time and the submit button sends the step's input.
 */
open class AuthView(context: Context) : BaseView(context), AuthPageView {

    enum class DisplayState {
        INPUT_PHONE,
        CHECK_CODE,
        CHECK_MAIL,
        MAIL_CONFIRMED,
        INPUT_INFO
    }

    private val titleView: TextView
    private val phoneEdit: EditText
    private val codeEdit: EditText
    private val resendView: TextView
    private val nameEdit: EditText
    private val photoView: ImageView
    private val errorView: TextView
    private val progressBar: ProgressBar
    private val submitButton: Button

    /**
     * Starts at INPUT_PHONE before any show method runs.
     */
    private var displayState = DisplayState.INPUT_PHONE
    /**
     * Kept so that the mask is installed on the phone field only once, even if showPhoneInput is
     * called again.
     */
    private var phoneWatcher: MaskFormatWatcher? = null

    init {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_auth_view, this, false))
        titleView = findViewById<TextView>(R.id.auth_title)!!
        phoneEdit = findViewById<EditText>(R.id.auth_phone)!!
        codeEdit = findViewById<EditText>(R.id.auth_code)!!
        resendView = findViewById<TextView>(R.id.auth_resend)!!
        nameEdit = findViewById<EditText>(R.id.auth_name)!!
        photoView = findViewById<ImageView>(R.id.auth_photo)!!
        errorView = findViewById<TextView>(R.id.auth_error)!!
        progressBar = findViewById<ProgressBar>(R.id.auth_progress)!!
        submitButton = findViewById<Button>(R.id.auth_submit)!!
        // The done key does what the button does.
        listOf(phoneEdit, codeEdit, nameEdit).forEach { edit ->
            edit.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) submitButton.isEnabled && submitButton.performClick() else false
            }
        }
    }

    override fun getDisplayState(): DisplayState = displayState

    override fun setupTopBar(topBarView: TopBarView, callback: ActionCallback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonVisibility(true, false)
        topBarView.setTitleLargeStyle()
        topBarView.setBackgroundType(BarBackgroundType.WHITE)
        topBarView.setBackBackgroundType(BarBackgroundType.WHITE)
        topBarView.setClickListener { callback?.call() }
        topBarView.setTitle(context.getString(R.string.auth_view_title))
        topBarView.refresh()
    }

    override fun showPhoneInput(mask: String?, prefix: String?, onSubmit: (String) -> Unit) {
        showStep(DisplayState.INPUT_PHONE, phoneEdit)
        titleView.setText(R.string.auth_view_phone_title)
        // A null mask leaves the field unmasked, and once a watcher exists any later mask is
        // ignored.
        if (phoneWatcher == null && mask != null) {
            // '#' becomes '_', the digit slot that UnderscoreDigitSlotsParser reads, so '###-##'
            // parses as five digit slots around a literal dash.
            val slots = UnderscoreDigitSlotsParser().parseSlots(mask.replace('#', '_'))
            phoneWatcher = MaskFormatWatcher(MaskImpl.createTerminated(slots)).also { it.installOn(phoneEdit) }
        }
        // The prefix is filled in only when the field is empty, so a number typed earlier stays
        // when the step is shown again.
        if (phoneEdit.text.isNullOrEmpty()) {
            phoneEdit.setText(prefix)
            phoneEdit.setSelection(phoneEdit.text.length)
        }
        // The text is read at click time and therefore includes any formatting the mask added.
        submitButton.setOnClickListener { onSubmit(phoneEdit.text.toString()) }
    }

    override fun showCodeInput(phone: String, onCode: (String) -> Unit, onResend: () -> Unit) {
        showStep(DisplayState.CHECK_CODE, codeEdit)
        titleView.text = context.getString(R.string.auth_view_code_title, phone)
        resendView.visibility = View.VISIBLE
        resendView.setOnClickListener { onResend() }
        submitButton.setOnClickListener { onCode(codeEdit.text.toString()) }
    }

    override fun showProfileInput(name: String, onPhotoClick: () -> Unit) {
        showStep(DisplayState.INPUT_INFO, nameEdit)
        titleView.setText(R.string.activity_auth_title_after)
        nameEdit.setText(name)
        photoView.visibility = View.VISIBLE
        photoView.setOnClickListener { onPhotoClick() }
        // Submitting the profile step only triggers the activity's back press, and does nothing if
        // the context is not an Activity; the typed name stays readable through getName.
        submitButton.setOnClickListener { (context as? Activity)?.onBackPressed() }
    }

    override fun setCode(code: String) {
        codeEdit.setText(code)
        codeEdit.setSelection(code.length)
    }

    override fun clearCode() {
        codeEdit.setText("")
    }

    override fun getName(): String = nameEdit.text.toString()

    override fun setPhoto(bitmap: Bitmap) {
        photoView.setImageBitmap(bitmap)
    }

    override fun setResendState(timeLeft: String, enabled: Boolean) {
        resendView.isEnabled = enabled
        // While resend is disabled the line shows the remaining time; for example a timeLeft of
        // '0:42' is placed into the timer string.
        resendView.text = if (enabled) {
            context.getString(R.string.auth_view_resend)
        } else {
            context.getString(R.string.auth_view_resend_timer, timeLeft)
        }
    }

    override fun setProgressVisible(visible: Boolean) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
        // The button is disabled while progress shows, and the done key checks isEnabled first, so
        // neither sends a step while a request is running.
        submitButton.isEnabled = !visible
    }

    override fun showError(message: String) {
        // The error stays visible until the next showStep hides it.
        errorView.text = message
        errorView.visibility = View.VISIBLE
    }

    /**
     * Shows the field of the step and hides the others and the last error.
     */
    private fun showStep(state: DisplayState, field: EditText) {
        displayState = state
        listOf(phoneEdit, codeEdit, nameEdit).forEach { it.visibility = if (it === field) View.VISIBLE else View.GONE }
        // Resend and photo are hidden here, and showCodeInput and showProfileInput make them
        // visible again only after calling showStep, so that order matters.
        resendView.visibility = View.GONE
        photoView.visibility = View.GONE
        errorView.visibility = View.GONE
        // Focus moves to the shown field, so typing and the done key go to the current step.
        field.requestFocus()
    }
}
