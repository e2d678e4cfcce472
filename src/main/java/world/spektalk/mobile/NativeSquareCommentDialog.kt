/*
 * Builds one native comment bottom sheet from the map that Dart passes to `open`, and parses its
 * comments into NativeSquareCommentData. Each row action runs `invoke`, and Dart's reply updates
 * the data object in place. Closure-local loading flags block a second request while one is in
 * flight, and `onDone` clears them. The adapter is then notified with the changed comment's rawId.
 * Image-loading and dp helpers for the comment views follow the class.
 */
package world.spektalk.mobile

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Native bottom sheet of a post's comments. MainActivity hands it every `open` call of the
 * comment-dialog channel; the call is answered when the dialog closes. Every user action goes to
 * Dart through invokeMethod on the same channel name, and Dart's reply is applied to the list with
 * NativeSquareCommentAdapter's own calls. An error or missing reply leaves the list as it was.
 */
internal class NativeSquareCommentDialog(
    private val context: Context,
    messenger: BinaryMessenger
) {
    private val channel = MethodChannel(messenger, CHANNEL_NAME)
    /**
     * The dialog now showing; the dismiss listener sets it back to null.
     */
    private var dialog: Dialog? = null

    /**
     * One dialog at a time: an open dialog is closed, and its call answered, before the next one
     * shows.
     */
    fun open(args: Map<*, *>, result: MethodChannel.Result) {
        // The old dialog's dismiss listener may run after `dialog` already holds the new one. That
        // is why the listener clears the field only when it still holds itself.
        dialog?.dismiss()
        // `postId` goes back to Dart untouched, as whatever type Dart sent.
        val postId = args["postId"]
        // These two locals belong to this one dialog and are shared with the scroll listener's
        // closure. A missing or non-Boolean `hasMore` means no paging.
        var hasMore = args["hasMore"] as? Boolean ?: false
        var isLoadingMore = false
        // The comment that the next send replies to; null sends a top-level comment.
        var replyTarget: NativeSquareCommentData? = null
        // Kept so that the hint can come back after a successful send or a reply target change.
        val inputHint = args.readString("inputHint")

        val input = EditText(context).apply {
            hint = inputHint
            textSize = 14f
            setTextColor(Color.WHITE)
            setHintTextColor(Color.argb(97, 255, 255, 255))
            background = GradientDrawable().apply {
                setColor(Color.argb(20, 255, 255, 255))
                cornerRadius = context.dp(18).toFloat()
            }
            setPadding(context.dp(14), context.dp(8), context.dp(14), context.dp(8))
            maxLines = 4
        }
        // The callbacks below refer to `adapter`, so it must be declared before it is built. The
        // callbacks only run on user taps, after it has been set.
        lateinit var adapter: NativeSquareCommentAdapter
        adapter = NativeSquareCommentAdapter(
            replyText = args.readString("replyText"),
            moreRepliesText = args.readString("moreRepliesText"),
            onMoreRepliesClick = { comment ->
                if (!comment.isLoadingReplies) {
                    comment.isLoadingReplies = true
                    adapter.notifyCommentChanged(comment.rawId)
                    invoke("loadReplies", mapOf("postId" to postId, "rawId" to comment.rawId), { reply ->
                        comment.replyList.addAll(parseComments(reply))
                    }) {
                        comment.isLoadingReplies = false
                        adapter.notifyCommentChanged(comment.rawId)
                    }
                }
            },
            onToggleTranslate = { comment ->
                if (!comment.isTranslating) {
                    comment.isTranslating = true
                    adapter.notifyCommentChanged(comment.rawId)
                    val request = mapOf("rawId" to comment.rawId, "isTranslated" to comment.isTranslated)
                    invoke("toggleTranslate", request, { reply ->
                        val state = reply as? Map<*, *> ?: return@invoke
                        comment.content = state["content"]?.toString() ?: comment.content
                        comment.translateText = state["translateText"]?.toString() ?: comment.translateText
                        comment.isTranslated = state["isTranslated"] as? Boolean ?: comment.isTranslated
                    }) {
                        comment.isTranslating = false
                        adapter.notifyCommentChanged(comment.rawId)
                    }
                }
            },
            onMoreClick = { comment ->
                invoke("moreTap", mapOf("rawId" to comment.rawId, "isSelf" to comment.isSelf), { reply ->
                    // Dart answers true when it removed the comment.
                    if (reply == true) adapter.removeComment(comment.rawId)
                })
            },
            onAvatarClick = { comment ->
                invoke("avatarTap", mapOf("userId" to comment.authorUserId))
            },
            onReplyClick = { comment ->
                replyTarget = comment
                input.hint = "@${comment.authorName}"
                input.requestFocus()
            }
        )
        adapter.submit(parseComments(args["comments"]))

        val listView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // `canScrollVertically(1)` is false once the list can't scroll further down.
                    // `onScrolled` also fires after layout with dx and dy of 0, so a first page
                    // that doesn't fill the list starts a load without any scroll.
                    if (!hasMore || isLoadingMore || recyclerView.canScrollVertically(1)) return
                    isLoadingMore = true
                    adapter.setLoadingMore(true)
                    invoke("loadMoreComments", mapOf("postId" to postId), { reply ->
                        val page = reply as? Map<*, *> ?: return@invoke
                        hasMore = page["hasMore"] as? Boolean ?: false
                        adapter.setLoadingMore(false)
                        adapter.append(parseComments(page["comments"]))
                    }) {
                        isLoadingMore = false
                        adapter.setLoadingMore(false)
                    }
                }
            })
        }

        val sendView = TextView(context).apply {
            text = args.readString("sendText")
            textSize = 14f
            setTextColor(0xFFA89BF5.toInt())
            paint.isFakeBoldText = true
            gravity = Gravity.CENTER
            setPadding(context.dp(14), 0, context.dp(4), 0)
            setOnClickListener {
                val content = input.text.toString()
                // Empty and blank input sends nothing.
                if (content.isBlank()) return@setOnClickListener
                // The target is read once, so the request and the insert agree even if the user
                // taps Reply while the send is in flight.
                val target = replyTarget
                // A reply to a top-level comment files under it; a reply to a reply files under
                // that reply's top comment.
                val topId = when {
                    target == null -> 0
                    // Only top-level comments sit in `adapter.items()`, and the check is by
                    // identity. Replying to top comment 7 sends topId 7 and toId 7. Replying to
                    // its reply 42 sends topId 7 and toId 42.
                    adapter.items().any { it === target } -> target.rawId
                    else -> target.topId
                }
                val request = mapOf(
                    "postId" to postId,
                    "content" to content,
                    "topId" to topId,
                    "toId" to (target?.rawId ?: 0)
                )
                invoke("sendComment", request, { reply ->
                    val comment = (reply as? Map<*, *>)?.let(::parseComment) ?: return@invoke
                    if (topId == 0) {
                        adapter.prependComment(comment)
                        listView.scrollToPosition(0)
                    } else {
                        adapter.insertReply(topId, comment)
                    }
                    input.setText("")
                    input.hint = inputHint
                    replyTarget = null
                })
            }
        }

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.rgb(23, 20, 38))
                val radius = context.dp(16).toFloat()
                // Radii go in pairs: top-left, top-right, bottom-right, bottom-left. Only the top
                // corners are rounded.
                cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
            }
            addView(FrameLayout(context).apply {
                addView(TextView(context).apply {
                    text = args.readString("title")
                    textSize = 15f
                    setTextColor(Color.WHITE)
                    paint.isFakeBoldText = true
                }, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                ))
                addView(CloseIconView(context).apply {
                    // This goes through the dismiss listener like every other way of closing.
                    setOnClickListener { dialog?.dismiss() }
                }, FrameLayout.LayoutParams(context.dp(36), context.dp(36), Gravity.END or Gravity.CENTER_VERTICAL))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(52)))
            // Height 0 with weight 1 gives the list all the space between the 52dp header and the
            // input row.
            addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(context.dp(16), context.dp(8), context.dp(12), context.dp(12))
                addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(sendView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, context.dp(36)))
            })
        }

        dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(root)
            setCanceledOnTouchOutside(true)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setGravity(Gravity.BOTTOM)
            // The sheet is 72% of the screen height, so 2400px gives 1728px.
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (context.resources.displayMetrics.heightPixels * 0.72f).toInt()
            )
            // Back, the close icon, an outside tap and dispose all end here, and the open call is
            // answered once.
            setOnDismissListener {
                if (dialog === this) dialog = null
                // Dart's `open` call stays pending for as long as the sheet is shown.
                result.success(null)
            }
            show()
        }
    }

    /**
     * This answers any pending `open` call through the dismiss listener.
     */
    fun dispose() {
        dialog?.dismiss()
    }

    /**
     * onReply runs only for a success reply; onDone runs after every reply, error and
     * notImplemented included, to clear loading state.
     */
    private fun invoke(
        method: String,
        arguments: Map<String, Any?>,
        onReply: (Any?) -> Unit = {},
        onDone: () -> Unit = {}
    ) {
        // If Dart never replies, neither callback runs and any loading flag stays set.
        channel.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                onReply(result)
                onDone()
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = onDone()

            override fun notImplemented() = onDone()
        })
    }

    /**
     * A non-list value gives an empty list, and entries that aren't maps are dropped.
     */
    private fun parseComments(value: Any?): List<NativeSquareCommentData> =
        (value as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map(::parseComment)

    /**
     * Keys are NativeSquareCommentData's property names; replyList holds maps of the same shape.
     */
    private fun parseComment(map: Map<*, *>): NativeSquareCommentData = NativeSquareCommentData(
        rawId = map.readInt("rawId"),
        topId = map.readInt("topId"),
        toId = map.readInt("toId"),
        authorUserId = map.readString("authorUserId"),
        authorName = map.readString("authorName"),
        avatarUrl = map.readString("avatarUrl"),
        countryFlag = map.readString("countryFlag"),
        countryIconUrl = map.readString("countryIconUrl"),
        toUserName = map.readString("toUserName"),
        originalContent = map.readString("originalContent"),
        content = map.readString("content"),
        translateText = map.readString("translateText"),
        timeText = map.readString("timeText"),
        isVip = map["isVip"] as? Boolean ?: false,
        isSelf = map["isSelf"] as? Boolean ?: false,
        isTranslated = map["isTranslated"] as? Boolean ?: false,
        nextTotal = map.readInt("nextTotal"),
        replyList = parseComments(map["replyList"]).toMutableList()
    )

    companion object {
        // The same name is used for incoming `open` calls and outgoing action calls.
        const val CHANNEL_NAME = "world.spektalk.mobile/native_square_comment_dialog"
    }
}

/**
 * A blank URL shows a plain placeholder colour. A real URL sets the background back to
 * transparent, because a reused view may still carry the placeholder.
 */
internal fun ImageView.loadCircle(url: String) {
    if (url.isBlank()) {
        clearImage()
        setBackgroundColor(Color.rgb(35, 32, 54))
        return
    }
    setBackgroundColor(Color.TRANSPARENT)
    Glide.with(this)
        .load(url)
        .dontAnimate()
        .circleCrop()
        .into(this)
}

/**
 * Unlike `loadCircle`, the background is never touched.
 */
internal fun ImageView.loadPlain(url: String) {
    if (url.isBlank()) {
        clearImage()
        return
    }
    Glide.with(this)
        .load(url)
        .dontAnimate()
        .centerCrop()
        .into(this)
}

internal fun ImageView.clearImage() {
    // Clearing stops a pending Glide load from landing later in a view that is now showing
    // something else.
    Glide.with(this).clear(this)
    setImageDrawable(null)
}

/**
 * The result is truncated, so 16dp at density 2.75 gives 44px.
 */
internal fun Context.dp(value: Int): Int =
    (value * resources.displayMetrics.density).toInt()
