/*
 * Drives the native comment dialog through a Robolectric host. Each test opens the dialog over the
 * comments channel with a fixed thread of two top comments, where the first holds one loaded
 * reply. It then taps views and checks both the rendered texts and the calls sent to Dart. Dart's
 * answers are preset in host.answers before the tap that triggers them, and host.idle advances the
 * clock so those delayed replies land. The open call's reply is kept in a field so tests can check
 * when, and how often, the native side answers it.
 */
package world.spektalk.mobile

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp-mdpi")
class NativeSquareCommentDialogTest {
    /**
     * Shared harness for one test instance; tearDown closes it after every test.
     */
    private val host = Host()
    /**
     * Reply handle of the latest open call. Each open reassigns it, so a test that opens twice
     * must copy the first handle beforehand.
     */
    private lateinit var reply: Host.Reply

    @After
    fun tearDown() = host.close()

    /**
     * Builds the map form of a comment. Only rawId 1 is marked as the user's own, and toId copies
     * topId. nextTotal acts as the full reply count: with 3 and one entry in replyList, the dialog
     * shows "View 2 more".
     */
    private fun comment(rawId: Int, content: String, topId: Int = 0, nextTotal: Int = 0, replies: List<Map<String, Any?>> = emptyList()) = mapOf(
        "rawId" to rawId, "topId" to topId, "toId" to topId, "authorUserId" to "user$rawId", "authorName" to "Name$rawId",
        "content" to content, "translateText" to "Translate", "timeText" to "1m", "isSelf" to (rawId == 1),
        "nextTotal" to nextTotal, "replyList" to replies,
    )

    /**
     * Opens the dialog with the fixed thread. hasMore decides whether reaching the end of the list
     * may ask Dart for more comments. The front view is returned only after the dialog has had 20
     * ms to show.
     */
    private fun open(hasMore: Boolean = false): View {
        reply = host.call(MainActivityTest.COMMENTS, "open", mapOf(
            "postId" to "p9", "title" to "12 comments", "hasMore" to hasMore, "replyText" to "Reply",
            "moreRepliesText" to "View @count more", "inputHint" to "Say something", "sendText" to "Send",
            "comments" to listOf(
                comment(1, "First", nextTotal = 3, replies = listOf(comment(11, "Reply one", topId = 1))),
                comment(2, "Second"),
            ),
        ))
        host.idle(20)
        return host.front()
    }

    /**
     * Gives the arguments of the newest Dart call with this method name, and fails with
     * NoSuchElementException if no such call was made.
     */
    private fun lastCall(method: String) = host.dartCalls.last { it.second == method }.third

    /**
     * Fires the clickable span as a tap would. The span comes from the first shown TextView whose
     * text ends with label; single() fails the test if that text holds no span or more than one.
     */
    private fun clickSpan(view: View, label: String) {
        val textView = view.all().filterIsInstance<android.widget.TextView>().first { it.isShown && it.text.toString().endsWith(label) }
        val text = textView.text as Spanned
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(textView)
    }

    @Test
    fun showsTheThreadAndAnswersWhenClosed() {
        val root = open()
        val texts = root.texts()
        // "View 2 more" comes from the @count template, filled with nextTotal 3 minus the one
        // reply already loaded.
        assertTrue(texts.containsAll(listOf("12 comments", "Name1", "Name2", "Name11", "View 2 more", "Reply")))
        root.all().filterIsInstance<CloseIconView>().single().performClick()
        host.idle(20)
        // The close icon both dismisses the dialog and answers the pending open call with a
        // success entry of null.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(mapOf("success" to null), reply.value)
    }

    @Test
    fun aSecondOpenClosesTheFirstAndEachCallIsAnsweredOnce() {
        open()
        val first = reply
        open()
        // Opening again answers the first call at once, without any idle.
        assertEquals(mapOf("success" to null), first.value)
        // The second call stays unanswered while its dialog is still showing.
        assertEquals(Host.Reply.NONE, reply.value)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun loadsMoreAtTheEndWithTheLoadingRow() {
        // Preset before the scroll, so Dart's reply adds comment 3 and ends paging.
        host.answers["loadMoreComments"] = mapOf("comments" to listOf(comment(3, "Third")), "hasMore" to false)
        val root = open(hasMore = true)
        val list = root.all().filterIsInstance<RecyclerView>().single()
        // hasMore alone triggers nothing; only reaching the end of the list does.
        assertTrue(host.dartCalls.none { it.second == "loadMoreComments" })
        list.scrollBy(0, 10_000)
        assertEquals(mapOf("postId" to "p9"), lastCall("loadMoreComments"))
        // The loading row shows until Dart's reply.
        assertEquals(3, list.adapter!!.itemCount)
        host.idle(20)
        // After the reply, the loading row is gone and comment 3 takes its slot, so the count is
        // still 3.
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals(listOf(1, 2, 3), (list.adapter as NativeSquareCommentAdapter).items().map { it.rawId })
        host.idle(100)
        // With hasMore now false, further scrolling time brings no second request.
        assertEquals(1, host.dartCalls.count { it.second == "loadMoreComments" })
    }

    @Test
    fun anUnansweredLoadMoreClearsTheLoadingRow() {
        val root = open(hasMore = true)
        val list = root.all().filterIsInstance<RecyclerView>().single()
        list.scrollBy(0, 10_000)
        assertEquals(3, list.adapter!!.itemCount)
        host.idle(20)
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun loadsRemainingReplies() {
        // Dart's answer holds the two missing replies of comment 1.
        host.answers["loadReplies"] = listOf(comment(12, "Reply two", topId = 1), comment(13, "Reply three", topId = 1))
        val root = open()
        root.textView("View 2 more").performClick()
        assertEquals(mapOf("postId" to "p9", "rawId" to 1), lastCall("loadReplies"))
        host.idle(0)
        // Right after the tap, with no time passed, the link shows "..." while the replies load.
        assertTrue(root.texts().contains("..."))
        host.idle(20)
        val texts = root.texts()
        assertTrue(texts.containsAll(listOf("Name12", "Name13")))
        // Once all three replies are loaded, no "View … more" link remains.
        assertFalse(texts.any { it.startsWith("View") })
    }

    @Test
    fun translationShowsTheSpinnerUntilDartAnswers() {
        host.answers["toggleTranslate"] = mapOf("content" to "Erste", "translateText" to "Original", "isTranslated" to true)
        val root = open()
        clickSpan(root, "Translate")
        // The request carries the state before the toggle: comment 1, not yet translated.
        assertEquals(mapOf("rawId" to 1, "isTranslated" to false), lastCall("toggleTranslate"))
        // Laid out at once, before Dart's reply is due.
        val list = root.all().filterIsInstance<RecyclerView>().single()
        // Forces a layout pass so the spinner span is measurable before the 50 ms idle lets Dart's
        // answer arrive.
        list.measure(
            View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY)
        )
        list.layout(list.left, list.top, list.right, list.bottom)
        val spinners = { root.all().filterIsInstance<android.widget.TextView>().map { it.text }.filterIsInstance<Spanned>()
            .sumOf { it.getSpans(0, it.length, LoadingCircleSpan::class.java).size } }
        assertEquals(1, spinners())
        host.idle(50)
        assertEquals(0, spinners())
        val done = root.all().filterIsInstance<android.widget.TextView>().first { it.text.startsWith("Erste") }.text as Spanned
        // Translated content, then two spaces, then the new translateText label.
        assertEquals("Erste  Original", done.toString())
    }

    @Test
    fun avatarAndMoreTapsGoToDartAndARemovedCommentLeaves() {
        // Answering moreTap with true makes the dialog remove that comment.
        host.answers["moreTap"] = true
        val root = open()
        val rows = root.all().filterIsInstance<NativeSquareCommentAdapter.CommentRowView>()
        rows.first().getChildAt(0).performClick()
        assertEquals(mapOf("userId" to "user1"), lastCall("avatarTap"))
        // Index 1 is the second "..." button, which belongs to reply 11, as the next assertion
        // confirms.
        root.all().filterIsInstance<android.widget.TextView>().filter { it.text == "..." }[1].performClick()
        assertEquals(mapOf("rawId" to 11, "isSelf" to false), lastCall("moreTap"))
        host.idle(20)
        // Removing the reply leaves its top comment in place.
        assertFalse(root.texts().contains("Name11"))
        assertTrue(root.texts().contains("Name1"))
    }

    @Test
    fun sendsCommentsAndRepliesButNotBlankText() {
        val root = open()
        val input = root.all().filterIsInstance<EditText>().single()
        val send = root.textView("Send")
        // Whitespace-only input never reaches Dart.
        input.setText("   ")
        send.performClick()
        assertTrue(host.dartCalls.none { it.second == "sendComment" })

        host.answers["sendComment"] = comment(20, "New top")
        input.setText("New top")
        send.performClick()
        // A top-level comment has topId and toId of 0.
        assertEquals(mapOf("postId" to "p9", "content" to "New top", "topId" to 0, "toId" to 0), lastCall("sendComment"))
        host.idle(20)
        val list = root.all().filterIsInstance<RecyclerView>().single()
        // The new comment goes to the head of the list.
        assertEquals(listOf(20, 1, 2), (list.adapter as NativeSquareCommentAdapter).items().map { it.rawId })
        assertEquals("", input.text.toString())

        // A reply to a reply files under its top comment.
        host.answers["sendComment"] = comment(21, "Answer", topId = 1)
        // Takes the Reply link nested in two comment rows, which is the one on reply 11 inside
        // comment 1.
        root.all().filterIsInstance<android.widget.TextView>().filter { it.isShown && it.text == "Reply" }
            .first { view -> generateSequence(view.parent) { it.parent }.filterIsInstance<NativeSquareCommentAdapter.CommentRowView>().count() == 2 }
            .performClick()
        // The hint names the author of the comment being answered.
        assertEquals("@Name11", input.hint)
        input.setText("Answer")
        send.performClick()
        // topId is the top comment 1, while toId is the reply 11 being answered.
        assertEquals(mapOf("postId" to "p9", "content" to "Answer", "topId" to 1, "toId" to 11), lastCall("sendComment"))
        host.idle(20)
        val first = (list.adapter as NativeSquareCommentAdapter).items().first { it.rawId == 1 }
        // The new reply goes first among comment 1's replies.
        assertEquals(listOf(21, 11), first.replyList.map { it.rawId })
        // The unloaded count stays: 4 total, 2 loaded.
        host.idle(50)
        assertTrue(root.texts().contains("View 2 more"))
        // After sending, the hint falls back to inputHint.
        assertEquals("Say something", input.hint)
    }
}
