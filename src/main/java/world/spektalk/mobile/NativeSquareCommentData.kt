/*
 * Holds one comment as the dialog shows it. The `var` fields are changed in place while the dialog
 * is open, by a send, a translate toggle or a reply load. `replyList` nests comments of the same
 * type.
 */
package world.spektalk.mobile

internal data class NativeSquareCommentData(
    val rawId: Int,
    val topId: Int,
    val toId: Int,
    val authorUserId: String,
    val authorName: String,
    val avatarUrl: String,
    val countryFlag: String,
    val countryIconUrl: String,
    val toUserName: String,
    val originalContent: String,
    var content: String,
    var translateText: String,
    val timeText: String,
    val isVip: Boolean,
    val isSelf: Boolean,
    var isTranslated: Boolean,
    var nextTotal: Int,
    val replyList: MutableList<NativeSquareCommentData>,
    var isLoadingReplies: Boolean = false,
    var isTranslating: Boolean = false
)
