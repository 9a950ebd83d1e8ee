package family.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import dialogs.ConfirmDialog
import ru.zenrenix.taxophone.R

/**
 * Диалог с окном вопроса по удалению члена семьи из списка
 */
class FamilyMemberRemoveDialog : ConfirmDialog() {
    /**
     * имя удаляемого члена семьи
     */
    var memberName: String = ""

    /**
     * Прослушиваем пользовательский ввод, Положительный или отрицательный
     */
    private var listener: MemberRemoveListener? = null

    /**
     * Формирует сообщение о подтверждении удаления
     * @return строка с сообщением
     */
    private fun getMessage(): String {
        // memberName must be set before the dialog is created. An empty name leaves the
        // placeholder blank.
        val raw = getString(R.string.family_member_remove_dialog_msg)
        // создаем сообщение с вставленным именем пользователя
        var message: String = String.format(raw, memberName)
        return message
    }

    /**
     * The listener may be null. The buttons then only close the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // создаем Alert для окна, заполняем его данными,
        // щелчок по кнопке нужно просто обработать
        val builder = AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_alert_title)
                // создаем сообщение с вставленным именем пользователя
                .setMessage(getMessage())
                .setPositiveButton(R.string.app_yes) { dialog, id ->
                    listener?.memberRemoveDialogOnPositive()
                    // Диалог больше не отображается
                    showing = false
                    // dismiss also fires the dismiss listener, which sets showing to false again.
                    // The flag ends false on every path.
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.app_no) { dialog, id ->
                    listener?.memberRemoveDialogOnNegative()
                    // Диалог больше не отображается
                    showing = false
                    dialog.dismiss()
                }

        val dialog = builder.create()
        // Отслеживаем, отображается ли диалог
        dialog.setOnShowListener {
            // Отображаю
            showing = true
        }
        dialog.setOnDismissListener {
            // Не отображаю
            showing = false
        }
        // Cancelling with back or an outside tap calls neither listener method, only resets
        // showing.
        dialog.setOnCancelListener {
            // Не отображаю
            showing = false
        }

        return dialog
    }

    /**
     * Устанавливает прослушиватель нажатий кнопок диалога
     */
    fun setMemberRemoveListener(listener: MemberRemoveListener) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.listener = listener
    }

    /**
     * Интерфейс прослушиваетля
     * Нужен для обработки нажатий ДА или НЕТ с диалогового окна
     * positive - нажата кнопка ДА (Согласие)
     * negative - нажата кнопка НЕТ (Отказ)
     */
    interface MemberRemoveListener {
        /**
         * Пользователь нажал Да
         */
        fun memberRemoveDialogOnPositive()

        /**
         * Пользователь нажал Нет
         */
        fun memberRemoveDialogOnNegative()
    }

    companion object
}
