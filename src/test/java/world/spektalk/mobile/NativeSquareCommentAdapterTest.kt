package world.spektalk.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeSquareCommentAdapterTest {
    private val adapter = NativeSquareCommentAdapter("Reply", "View @count more", {}, {}, {}, {}, {})

    private fun comment(rawId: Int, nextTotal: Int = 0, vararg replies: NativeSquareCommentData) = NativeSquareCommentData(
        rawId, 0, 0, "u", "n", "", "", "", "", "", "c", "t", "", false, false, false, nextTotal, replies.toMutableList()
    )

    @Test
    fun loadingRowSitsAfterTheCommentsAndAppendGoesBeforeIt() {
        adapter.submit(listOf(comment(1), comment(2)))
        adapter.setLoadingMore(true)
        adapter.setLoadingMore(true)
        assertEquals(3, adapter.itemCount)
        assertEquals(Long.MIN_VALUE, adapter.getItemId(2))
        adapter.append(listOf(comment(3)))
        assertEquals(3L, adapter.getItemId(2))
        adapter.setLoadingMore(false)
        assertEquals(3, adapter.itemCount)
    }

    @Test
    fun insertReplyMatchesTopCommentsOnlyAndKeepsTheUnloadedCount() {
        val top = comment(1, 5, comment(11), comment(12))
        adapter.submit(listOf(top))
        assertFalse(adapter.insertReply(11, comment(20)))
        adapter.insertReply(1, comment(21))
        assertEquals(listOf(21, 11, 12), top.replyList.map { it.rawId })
        assertEquals(6 - 3, top.nextTotal - top.replyList.size)
    }

    @Test
    fun removeCommentTellsTopFromNestedReply() {
        val nested = comment(11, 1, comment(111))
        val top = comment(1, 2, nested)
        adapter.submit(listOf(top, comment(2)))
        assertEquals(NativeSquareCommentAdapter.REMOVE_REPLY, adapter.removeComment(111))
        assertEquals(0, nested.nextTotal)
        assertEquals(2, top.nextTotal)
        assertEquals(NativeSquareCommentAdapter.REMOVE_REPLY, adapter.removeComment(11))
        assertEquals(1, top.nextTotal)
        assertEquals(NativeSquareCommentAdapter.REMOVE_TOP, adapter.removeComment(2))
        assertEquals(NativeSquareCommentAdapter.REMOVE_NONE, adapter.removeComment(99))
        assertEquals(listOf(1), adapter.items().map { it.rawId })
    }
}
