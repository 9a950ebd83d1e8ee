package app.sharing

/**
 * View of the invite-friends screen: the client's code with a hint, up to four label/value lines,
 * a link and the share button.
 */
interface SharingView2 {

    fun setTitle(title: String)

    fun setCode(code: String, hint: String?)

    /**
     * Shows the first four pairs as label/value lines and hides the lines left over.
     */
    fun showLines(lines: List<Pair<String, String>>)

    /**
     * A null link hides the link line.
     */
    fun setLink(link: String?, onClick: () -> Unit)

    fun setShareClickListener(onShare: () -> Unit)
}
