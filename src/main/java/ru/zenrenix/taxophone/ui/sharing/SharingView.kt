/*
 * Fills the sharing layout through the SharingView2 calls that the presenter makes. The init block
 * inflates the layout into this view and binds the fields, and every setter below relies on that
 * having run. The optional pieces (the hint, each label/value row and the link) are set to GONE
 * when their data is missing, so the layout closes up instead of leaving blank space.
 */
package ru.zenrenix.taxophone.ui.sharing

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.sharing.SharingView2
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView

/**
 * The invite-friends screen: the client's code with its hint, up to four label/value lines about
 * the bonus, a link to the rules and the share button.
 */
class SharingView(context: Context) : BaseView(context), SharingView2 {

    @BindView(R.id.code_sharing_share)
    lateinit var shareButton: Button

    @BindView(R.id.code_sharing_title)
    lateinit var titleTextView: TextView

    @BindView(R.id.code_sharing_code)
    lateinit var codeTextView: TextView

    @BindView(R.id.code_sharing_hint)
    lateinit var codeHintTextView: TextView

    @BindView(R.id.line_1_value)
    lateinit var lineFirstValueTextView: TextView

    @BindView(R.id.line_1_label)
    lateinit var lineFirstLabelTextView: TextView

    @BindView(R.id.line_2_value)
    lateinit var lineSecondValueTextView: TextView

    @BindView(R.id.line_2_label)
    lateinit var lineSecondLabelTextView: TextView

    @BindView(R.id.line_3_value)
    lateinit var lineThirdValueTextView: TextView

    @BindView(R.id.line_3_label)
    lateinit var lineThirdLabelTextView: TextView

    @BindView(R.id.line_4_value)
    lateinit var lineFourValueTextView: TextView

    @BindView(R.id.line_4_label)
    lateinit var lineFourLabelTextView: TextView

    @BindView(R.id.code_sharing_link)
    lateinit var sharingMoreTextView: TextView

    init {
        // attachToRoot is false and the inflated root is then added explicitly, which makes it a
        // child of this view.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_sharing_view, this, false))
        // Runs after the inflate so that the bound ids are found inside the added child.
        ButterKnife.bind(this)
    }

    override fun setTitle(title: String) {
        titleTextView.text = title
    }

    override fun setCode(code: String, hint: String?) {
        codeTextView.text = code
        codeHintTextView.text = hint
        // isNullOrEmpty hides the hint for both null and an empty string. The text is set first,
        // so a hidden hint still holds the value that was passed.
        codeHintTextView.visibility = if (hint.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun showLines(lines: List<Pair<String, String>>) {
        // Rows are matched to lines index by index. With two lines, rows 0 and 1 show their label
        // and value, and rows 2 and 3 are cleared and hidden. Any lines past the fourth are
        // ignored.
        val rows = listOf(
            lineFirstLabelTextView to lineFirstValueTextView,
            lineSecondLabelTextView to lineSecondValueTextView,
            lineThirdLabelTextView to lineThirdValueTextView,
            lineFourLabelTextView to lineFourValueTextView
        )
        // The parent of each label is taken as the row and is what gets hidden, so each label and
        // its value must share that parent in the layout.
        rows.forEachIndexed { index, (label, value) ->
            val line = lines.getOrNull(index)
            label.text = line?.first
            value.text = line?.second
            (label.parent as View).visibility = if (line != null) View.VISIBLE else View.GONE
        }
    }

    override fun setLink(link: String?, onClick: () -> Unit) {
        sharingMoreTextView.text = link
        sharingMoreTextView.setOnClickListener { onClick() }
        // Only null hides the link. An empty string keeps it visible with no text. Each call
        // replaces the earlier click listener.
        sharingMoreTextView.visibility = if (link == null) View.GONE else View.VISIBLE
    }

    override fun setShareClickListener(onShare: () -> Unit) {
        // Each call replaces the earlier listener, and the lambda runs on every tap.
        shareButton.setOnClickListener { onShare() }
    }
}
