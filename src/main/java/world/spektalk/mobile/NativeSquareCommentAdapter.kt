/*
 * Backs a RecyclerView of comments in which each adapter item is one top-level comment, and that
 * comment's loaded replies are drawn inside its row rather than as separate items. Callers change
 * the list through submit, append, prependComment, insertReply and removeComment. Each of these
 * edits commentItems, or the reply lists of the shared data objects in place, and then issues the
 * matching notify call. While isLoadingMore is true, one extra loading row sits after the last
 * comment. Binding goes through CommentRowView, which builds reply rows recursively and routes
 * every tap to the constructor callbacks. Stable ids come from rawId, so top-level rawIds are
 * expected to be distinct.
 */
package world.spektalk.mobile

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * 原生动态评论列表。
 *
 * 顶层评论和回复评论都用同一套行视图 `CommentRowView` 绘制，通过 isReply 区分尺寸：
 * - false = 顶层评论（较大头像）
 * - true = 回复评论（较小头像）
 *
 * `onToggleTranslate/onReplyClick/onMoreRepliesClick/onAvatarClick/onMoreClick`
 * 分别把用户动作交给调用方处理。
 */
internal class NativeSquareCommentAdapter(
    private val replyText: String,
    private val moreRepliesText: String,
    private val onMoreRepliesClick: (NativeSquareCommentData) -> Unit,
    private val onToggleTranslate: (NativeSquareCommentData) -> Unit,
    private val onMoreClick: (NativeSquareCommentData) -> Unit,
    private val onAvatarClick: (NativeSquareCommentData) -> Unit,
    private val onReplyClick: (NativeSquareCommentData) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Positions 0 until size map one-to-one to these comments; when the loading row is shown it
     * sits at position size.
     */
    private val commentItems = mutableListOf<NativeSquareCommentData>()
    /**
     * Adds one trailing row to getItemCount; it is changed only in setLoadingMore, so the count
     * and the insert/remove notifications stay in step.
     */
    private var isLoadingMore = false

    companion object {
        /**
         * View types are chosen purely by position (see getItemViewType), not stored per item.
         */
        private const val TYPE_COMMENT = 1
        private const val TYPE_LOADING = 2

        /** removeComment 返回值：评论被删除的层级。 */
        const val REMOVE_NONE = 0      // 未找到
        /**
         * Result codes of removeComment, which let the caller tell whether a whole row disappeared
         * or only a nested reply inside a row.
         */
        const val REMOVE_TOP = 1       // 顶层评论已删除
        const val REMOVE_REPLY = 2     // 回复评论已删除
    }

    init {
        // With stable ids, RecyclerView can keep matching holders to comments across
        // notifyDataSetChanged; this relies on getItemId returning distinct values.
        setHasStableIds(true)
    }

    /** 用顶层评论列表替换当前评论区，并立即通知 RecyclerView 刷新。 */
    fun submit(items: List<NativeSquareCommentData>) {
        // Only references are copied into the adapter's own list, so later edits to the caller's
        // list are not seen, while the comment objects themselves stay shared.
        commentItems.clear()
        commentItems.addAll(items)
        notifyDataSetChanged()
    }

    /** 在列表末尾追加顶层评论。 */
    fun append(items: List<NativeSquareCommentData>) {
        // An empty batch returns early, so no zero-length range is notified.
        if (items.isEmpty()) {
            return
        }
        // The old size is the first new position and also where the loading row was; for example,
        // with 10 comments and a loader, appending 5 inserts positions 10..14 and the loader moves
        // to 15.
        val start = commentItems.size
        commentItems.addAll(items)
        notifyItemRangeInserted(start, items.size)
    }

    /** 返回当前评论列表。 */
    fun items(): List<NativeSquareCommentData> {
        // Returns the backing list itself, not a copy, so it reflects every later edit made by the
        // adapter.
        return commentItems
    }

    /** 在列表末尾显示或隐藏“加载更多评论”占位行。 */
    fun setLoadingMore(loading: Boolean) {
        // Skipping repeated calls prevents a second insert or remove notification that would no
        // longer match getItemCount.
        if (isLoadingMore == loading) {
            return
        }
        // The loader position is always commentItems.size, read before the flag flips, so the
        // notification targets the row being added or removed.
        val position = commentItems.size
        isLoadingMore = loading
        if (loading) {
            notifyItemInserted(position)
        } else {
            notifyItemRemoved(position)
        }
    }

    /** 把新评论插入列表头部。 */
    fun prependComment(comment: NativeSquareCommentData) {
        // Existing rows shift down by one; the loading row, if shown, stays last.
        commentItems.add(0, comment)
        notifyItemInserted(0)
    }

    /** 把新回复插入到指定顶层评论的回复列表头部。 */
    fun insertReply(topId: Int, reply: NativeSquareCommentData): Boolean {
        // Only top-level comments are matched, so a reply cannot be attached to another reply
        // here.
        val index = commentItems.indexOfFirst { it.rawId == topId }
        if (index < 0) {
            return false
        }
        val topComment = commentItems[index]
        // Mutates the shared data object. Because nextTotal is bumped along with the list, the
        // unloaded count stays the same: with nextTotal 5 and 2 loaded, 3 remain; after the insert
        // it is 6 and 3, and 3 still remain.
        topComment.replyList.add(0, reply)
        topComment.nextTotal += 1
        // The whole top-level row rebinds, since its replies are rendered inside it.
        notifyItemChanged(index)
        return true
    }

    /** 刷新包含指定评论的顶层行。 */
    fun notifyCommentChanged(rawId: Int) {
        // Searches each top-level tree recursively, so an edit to a reply at any depth refreshes
        // the row that contains it.
        val index = commentItems.indexOfFirst { _containsComment(it, rawId) }
        if (index >= 0) {
            notifyItemChanged(index)
        }
    }

    /** 删除评论时同时查找顶层评论和已加载回复。 */
    fun removeComment(rawId: Int): Int {
        // Top-level matches are tried first, removing the entire adapter item.
        val topIndex = commentItems.indexOfFirst { it.rawId == rawId }
        if (topIndex >= 0) {
            commentItems.removeAt(topIndex)
            notifyItemRemoved(topIndex)
            return REMOVE_TOP
        }

        // The predicate removes the reply as a side effect, and indexOfFirst stops at the first
        // tree where removal succeeded, so at most one comment is removed.
        val topCommentIndex = commentItems.indexOfFirst { _removeReplyComment(it, rawId) }
        if (topCommentIndex >= 0) {
            notifyItemChanged(topCommentIndex)
            return REMOVE_REPLY
        }
        return REMOVE_NONE
    }

    /**
     * Depth-first search over the comment and all nested replyLists.
     */
    private fun _containsComment(comment: NativeSquareCommentData, rawId: Int): Boolean {
        if (comment.rawId == rawId) {
            return true
        }
        return comment.replyList.any { _containsComment(it, rawId) }
    }

    /**
     * Removes from the replyList of whichever comment directly holds the match, and lowers that
     * comment's nextTotal clamped at 0; for a deeper reply, the top-level comment's own count is
     * unchanged.
     */
    private fun _removeReplyComment(comment: NativeSquareCommentData, rawId: Int): Boolean {
        val replyIndex = comment.replyList.indexOfFirst { it.rawId == rawId }
        if (replyIndex >= 0) {
            comment.replyList.removeAt(replyIndex)
            comment.nextTotal = maxOf(0, comment.nextTotal - 1)
            return true
        }
        // any short-circuits, so recursion stops at the first subtree where a removal happened.
        return comment.replyList.any { _removeReplyComment(it, rawId) }
    }

    override fun getItemCount(): Int {
        return commentItems.size + if (isLoadingMore) 1 else 0
    }

    /**
     * Long.MIN_VALUE cannot equal any rawId converted from Int, so the loading row's id never
     * collides with a comment's id.
     */
    override fun getItemId(position: Int): Long {
        if (position >= commentItems.size) {
            return Long.MIN_VALUE
        }
        return commentItems[position].rawId.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return if (position >= commentItems.size) TYPE_LOADING else TYPE_COMMENT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_LOADING) {
            // The loading row is a bare full-width ProgressBar 54dp high; it has no state to bind.
            val progressBar = ProgressBar(parent.context)
            val height = parent.context.dp(54)
            progressBar.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                height
            )
            return LoadingHolder(progressBar)
        }

        // 顶层评论容器（竖向排列评论行和分隔线）
        val container = LinearLayout(parent.context)
        container.orientation = LinearLayout.VERTICAL
        val pad = parent.context.dp(16)
        container.setPadding(pad, pad, pad, 0)
        container.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        return CommentHolder(container)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading holders are skipped because they carry no data.
        if (holder is CommentHolder) {
            holder.bind(commentItems[position])
        }
    }

    /**
     * Builds one top-level CommentRowView and divider per holder; rebinding reuses them and only
     * replaces their contents.
     */
    private inner class CommentHolder(
        private val root: LinearLayout
    ) : RecyclerView.ViewHolder(root) {
        // 顶层评论行
        private val commentRow = CommentRowView(root.context, false)
        private val divider = View(root.context).apply {
            // A faint translucent white line separating consecutive top-level comments.
            setBackgroundColor(Color.argb(15, 255, 255, 255))
        }

        init {
            root.addView(commentRow)
            root.addView(divider, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                root.context.dp(1)
            ).apply {
                // Indented 48dp from the container's padded edge, so the line starts right of the
                // avatar column rather than spanning the whole row.
                leftMargin = root.context.dp(48)
                topMargin = root.context.dp(18)
            })
        }

        fun bind(comment: NativeSquareCommentData) {
            commentRow.bind(comment)
        }
    }

    /**
     * 统一评论行：顶层和回复复用，由 isReply 控制尺寸。
     */
    inner class CommentRowView(
        context: Context,
        private val isReply: Boolean
    ) : LinearLayout(context) {
        /**
         * Avatar is 36dp for top-level rows and 24dp for replies; the frame adds a 2dp ring on
         * each side, giving 40dp and 28dp.
         */
        private val avatarSize = context.dp(if (isReply) 24 else 36)
        private val avatarRingWidth = context.dp(2)
        private val avatarFrameSize = avatarSize + avatarRingWidth * 2
        private val avatarFrame = FrameLayout(context)
        private val avatarImageView = ImageView(context)
        private val countryFrame = FrameLayout(context)
        private val countryImageView = ImageView(context)
        private val contentColumn = LinearLayout(context)
        private val authorNameView = TextView(context)
        private val moreButton = TextView(context)
        private val contentTextView = TextView(context)
        private val timeTextView = TextView(context)
        private val replyButton = TextView(context)
        private val replyArea = LinearLayout(context)
        private val moreRepliesButton = TextView(context)

        init {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = HORIZONTAL
            gravity = Gravity.TOP

            avatarFrame.layoutParams = LayoutParams(avatarFrameSize, avatarFrameSize)
            // Padding equal to the ring width leaves a band of the frame's background, set in
            // bindAvatar, visible around the image.
            avatarFrame.setPadding(avatarRingWidth, avatarRingWidth, avatarRingWidth, avatarRingWidth)
            avatarImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            avatarFrame.addView(avatarImageView, FrameLayout.LayoutParams(
                avatarSize,
                avatarSize,
                Gravity.CENTER
            ))
            // Country badge: a white box with 3dp corners and a 1dp inset, so the flag image shows
            // with a thin white border.
            countryFrame.background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = context.dp(3).toFloat()
            }
            countryFrame.setPadding(
                context.dp(1), context.dp(1),
                context.dp(1), context.dp(1)
            )
            countryImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            countryFrame.addView(countryImageView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            // The badge overlaps the avatar's bottom-end corner at 16x11dp, or 14x10dp on reply
            // rows.
            avatarFrame.addView(countryFrame, FrameLayout.LayoutParams(
                context.dp(if (isReply) 14 else 16),
                context.dp(if (isReply) 10 else 11),
                Gravity.BOTTOM or Gravity.END
            ))
            addView(avatarFrame)

            contentColumn.orientation = VERTICAL
            // Zero width with weight 1 lets the content column take all width left after the
            // avatar.
            addView(contentColumn, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                leftMargin = context.dp(if (isReply) 9 else 12)
            })

            // The row builders configure the member views once; bind later changes only their
            // text, colors and listeners.
            contentColumn.addView(buildAuthorRow())

            contentTextView.setTextColor(Color.WHITE)
            contentTextView.setTextSize(if (isReply) 13f else 14f)
            contentTextView.setIncludeFontPadding(false)
            // LinkMovementMethod is what routes taps to the ClickableSpan added in bindContent;
            // the transparent highlight hides the tap flash.
            contentTextView.movementMethod = LinkMovementMethod.getInstance()
            contentTextView.highlightColor = Color.TRANSPARENT
            contentColumn.addView(contentTextView, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = context.dp(6)
            })

            contentColumn.addView(buildMetaRow(), LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = context.dp(7)
            })

            // Holds nested reply rows and the more-replies button; its children are rebuilt on
            // every bind.
            replyArea.orientation = VERTICAL
            replyArea.setPadding(
                context.dp(12),
                context.dp(12),
                context.dp(12),
                context.dp(10)
            )
            // 回复区有浅色背景和圆角
            val replyAreaBg = GradientDrawable()
            replyAreaBg.setColor(Color.argb(13, 255, 255, 255))
            replyAreaBg.cornerRadius = context.dp(12).toFloat()
            replyArea.background = replyAreaBg

            contentColumn.addView(replyArea, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = context.dp(12)
            })
        }

        /**
         * Every bind overwrites text, colors and click listeners, so a recycled row never keeps
         * handlers that point at a previous comment.
         */
        fun bind(comment: NativeSquareCommentData) {
            bindAvatar(comment)
            bindAuthor(comment)
            bindContent(comment)

            timeTextView.text = comment.timeText
            replyButton.setOnClickListener { onReplyClick(comment) }
            bindReplyArea(comment)
        }

        /**
         * The name takes the remaining width and ellipsizes, so the "..." button is never pushed
         * off the row.
         */
        private fun buildAuthorRow(): LinearLayout {
            return LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL

                authorNameView.setTextSize(if (isReply) 12f else 13f)
                authorNameView.setTypeface(Typeface.DEFAULT_BOLD)
                authorNameView.setMaxLines(1)
                authorNameView.ellipsize = TextUtils.TruncateAt.END
                authorNameView.setIncludeFontPadding(false)
                addView(authorNameView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

                moreButton.text = "..."
                moreButton.setTextColor(Color.argb(97, 255, 255, 255))
                moreButton.setTextSize(if (isReply) 14f else 16f)
                moreButton.gravity = Gravity.CENTER
                moreButton.setIncludeFontPadding(false)
                moreButton.layoutParams = LayoutParams(
                    moreButton.context.dp(if (isReply) 28 else 32),
                    moreButton.context.dp(if (isReply) 20 else 22)
                )
                addView(moreButton)
            }
        }

        private fun buildMetaRow(): LinearLayout {
            return LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL

                timeTextView.setTextColor(Color.argb(89, 255, 255, 255))
                timeTextView.setTextSize(11f)
                timeTextView.setIncludeFontPadding(false)
                addView(timeTextView)

                replyButton.text = replyText
                replyButton.setTextColor(Color.argb(158, 255, 255, 255))
                replyButton.setTextSize(11f)
                replyButton.setTypeface(Typeface.DEFAULT_BOLD)
                replyButton.setIncludeFontPadding(false)
                // Vertical and end padding enlarge the tap area without moving the text.
                replyButton.setPadding(0, replyButton.context.dp(4), replyButton.context.dp(8), replyButton.context.dp(4))
                addView(replyButton, LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    leftMargin = context.dp(12)
                })
            }
        }

        private fun bindAvatar(comment: NativeSquareCommentData) {
            // VIP authors get a gold ring; others get a translucent lavender ring that is more
            // transparent on reply rows.
            val ringColor = if (comment.isVip) Color.rgb(255, 204, 51) else Color.argb(if (isReply) 148 else 199, 168, 155, 245)
            avatarFrame.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ringColor)
            }
            avatarFrame.setOnClickListener { onAvatarClick(comment) }
            avatarImageView.loadCircle(comment.avatarUrl)
            // The badge is shown only when a country icon URL exists; otherwise it is hidden and
            // clearImage is called on its view, because rows are reused across comments.
            countryFrame.visibility = if (comment.countryIconUrl.isNotEmpty()) VISIBLE else GONE
            if (comment.countryIconUrl.isNotEmpty()) {
                countryImageView.loadPlain(comment.countryIconUrl)
            } else {
                countryImageView.clearImage()
            }
        }

        private fun bindAuthor(comment: NativeSquareCommentData) {
            // The "@toUserName" suffix is added only on reply rows, for example "Ann  @Bob";
            // top-level rows always show the plain author name.
            val name = if (comment.toUserName.isNotEmpty() && isReply)
                comment.authorName + "  @" + comment.toUserName
            else
                comment.authorName
            authorNameView.text = name
            authorNameView.setTextColor(if (comment.isVip) Color.rgb(255, 204, 51) else Color.argb(158, 255, 255, 255))
            moreButton.setOnClickListener { onMoreClick(comment) }
        }

        private fun bindContent(comment: NativeSquareCommentData) {
            // Builds the text as content, two spaces, an optional spinner, then the translate
            // label; for example, while translating it reads "Hi" + "  " + " "(spinner) + " " +
            // translateText.
            contentTextView.text = SpannableStringBuilder(comment.content).apply {
                append("  ")
                if (comment.isTranslating) {
                    // The spinner span covers exactly one space character; LoadingCircleSpan gets
                    // the TextView and a size of 10dp, or 9dp on replies.
                    val start = length
                    append(" ")
                    setSpan(
                        LoadingCircleSpan(contentTextView, context.dp(if (isReply) 9 else 10)),
                        start,
                        length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    append(" ")
                }
                // All four spans below cover the same range, which is just the translateText
                // label.
                val start = length
                append(comment.translateText)
                setSpan(
                    ForegroundColorSpan(
                        if (comment.isTranslating) {
                            Color.argb(153, 255, 255, 255)
                        } else {
                            Color.rgb(168, 155, 245)
                        }
                    ),
                    start,
                    length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // The true flag means the size is in dp: 12 on top-level rows and 11 on replies.
                setSpan(AbsoluteSizeSpan(if (isReply) 11 else 12, true), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // 点击翻译文字后交给调用方切换翻译。
                        onToggleTranslate(comment)
                    }

                    // Overriding updateDrawState removes the link underline and repeats the
                    // ForegroundColorSpan color, so the clickable label keeps its grey or lavender
                    // look.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                        ds.color = if (comment.isTranslating) {
                            Color.argb(153, 255, 255, 255)
                        } else {
                            Color.rgb(168, 155, 245)
                        }
                    }
                }, start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        private fun bindReplyArea(comment: NativeSquareCommentData) {
            // Shown when replies are loaded, or on top-level rows when unloaded replies exist; a
            // reply row with a nextTotal but an empty replyList stays hidden.
            val visible = comment.replyList.isNotEmpty() || (!isReply && comment.nextTotal > 0)
            replyArea.visibility = if (visible) VISIBLE else GONE
            if (!visible) {
                // Cleared even when hidden, so no stale nested rows remain in a recycled view.
                replyArea.removeAllViews()
                return
            }

            replyArea.removeAllViews()
            comment.replyList.forEachIndexed { index, reply ->
                val row = CommentRowView(context, true)
                row.bind(reply)
                replyArea.addView(row, LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    // Gives 12dp between reply rows, with no gap above the first.
                    if (index > 0) topMargin = context.dp(12)
                })
            }

            // Unloaded count is nextTotal minus loaded replies; for example, 7 total with 3 loaded
            // gives 4. No button is added when none remain.
            val remainingCount = remainingReplyCount(comment)
            if (remainingCount <= 0) {
                return
            }

            // The single moreRepliesButton is re-added after removeAllViews above, which is what
            // detaches it from its previous parent. It shows "..." while replies are loading.
            moreRepliesButton.text = if (comment.isLoadingReplies) "..." else formatMoreRepliesText(comment)
            moreRepliesButton.setTextColor(Color.rgb(168, 155, 245))
            moreRepliesButton.setTextSize(12f)
            moreRepliesButton.setTypeface(Typeface.DEFAULT_BOLD)
            moreRepliesButton.setIncludeFontPadding(false)
            // A 36dp start padding indents the button past the reply avatars.
            moreRepliesButton.setPadding(context.dp(36), context.dp(5), context.dp(8), context.dp(5))
            moreRepliesButton.setOnClickListener { onMoreRepliesClick(comment) }
            replyArea.addView(moreRepliesButton, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = context.dp(10)
            })
        }

        private fun formatMoreRepliesText(comment: NativeSquareCommentData): String {
            val remainingCount = remainingReplyCount(comment)
            // Every "@count" in the template is replaced; for example, "View @count more" with 4
            // remaining becomes "View 4 more".
            return moreRepliesText.replace("@count", remainingCount.toString())
        }

        private fun remainingReplyCount(comment: NativeSquareCommentData): Int {
            // Clamped at 0, so more loaded replies than nextTotal never yields a negative count.
            return maxOf(0, comment.nextTotal - comment.replyList.size)
        }
    }

    /**
     * Only wraps the loading ProgressBar so it can be returned for TYPE_LOADING.
     */
    private class LoadingHolder(view: View) : RecyclerView.ViewHolder(view)
}
