/*
 * Drives the download screen's two tabs, unfinished and completed, against the stub server under
 * Robolectric. Each test first seeds Aria's task store: completed() runs a real download of a stub
 * video, and failed() adds a task for a URL the server lacks. Only then does it open the screen,
 * so the first load of each tab already sees those tasks. setUp clears all downloads before every
 * test, which keeps counts such as one task per tab or 21 unfinished exact. Some steps sleep past
 * Aria's 500 ms guard between adds or resume-alls, because without the sleep the second call would
 * be ignored.
 */
package com.galvivo

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.bird.R
import com.galvivo.download.aria.AriaDownloadHandler
import com.galvivo.module.download.aria.ActivityDownloadAria
import com.galvivo.module.download.aria.FragmentDownloadHost
import com.galvivo.module.download.aria.FragmentDownloadPager
import com.galvivo.stub.StubServer
import com.galvivo.views.widgets.guide.GuideBuilder
import com.galvivo.views.widgets.guide.GuideConfigData
import com.galvivo.views.widgets.drawer.DrawerView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsTest : AppTest() {
    /**
     * A getter, so every use asks AriaDownloadHandler.getInstance() again instead of holding one
     * instance for the class.
     */
    private val handler get() = AriaDownloadHandler.getInstance()

    @Before
    fun setUp() = Support.clearDownloads()

    /**
     * The last path segment is always 0.mp4. For example, n = 3 gives baseUrl + "video/3/1/0.mp4",
     * which is why the finished file is named 0.mp4.
     */
    private fun video(n: Int) = stub.baseUrl + "video/$n/1/0.mp4"

    private fun completed(n: Int, drama: String) = Support.download(video(n), drama)

    /** A task whose URL the server does not know: it fails and stays unfinished. */
    private fun failed(n: Int) {
        // The file name "missing$n.mp4" is the text the unfinished tab shows for this row.
        handler.addTask(stub.baseUrl + "missing/$n.mp4", "missing$n.mp4", "")
        // Waiting for state 0 proves the task has already failed before the screen opens. A task
        // still running would fit neither tab's assertions.
        Support.waitUntil { Support.record(stub.baseUrl + "missing/$n.mp4")?.state == 0 }
    }

    private fun open(): FragmentActivity {
        ActivityDownloadAria.start(Support.app)
        // The 300 ms idle lets the host attach its fragments, so pages() can find them right away.
        return (Support.next() as FragmentActivity).also { Support.idle(300) }
    }

    private fun pages(activity: FragmentActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.fragment_download_host) as FragmentDownloadHost).pages.map { it as FragmentDownloadPager }

    /**
     * Gathers the text of every TextView under the page, so assertions need not know the row
     * layout.
     */
    private fun texts(pager: FragmentDownloadPager) = Support.all(pager.view!!).mapNotNull { (it as? TextView)?.text?.toString() }

    /** Opens the screen once each tab lists its one task. */
    private fun openWithOneTaskEach(): Pair<FragmentActivity, List<FragmentDownloadPager>> {
        val activity = open()
        val (unfinished, done) = pages(activity)
        // Once both tabs hold their one task, the pages are looked up again for the caller.
        Support.waitUntil { unfinished.data?.size == 1 && done.data?.size == 1 }
        return activity to pages(activity)
    }

    private fun dialogButton(id: Int) = click(ShadowDialog.getLatestDialog().findViewById(id))

    @Test
    fun bothTabsListTheirTasks() {
        completed(1, "长安月")
        failed(1)
        val (activity, tabs) = openWithOneTaskEach()
        val (unfinished, done) = tabs
        Support.idle(100)
        // The failed task shows its file name and failed label, and the finished one shows its
        // drama name and done label.
        assertTrue(texts(unfinished).containsAll(listOf("missing1.mp4", "下载失败")))
        assertTrue(texts(done).containsAll(listOf("长安月", "已完成")))
        // The title view in the view dump carries the completed count, here 1.
        assertTrue(Support.dump(activity.window.decorView).contains("tv_title: 已下载(1)"))
    }

    @Test
    fun aUrlBecomesADownloadThatCompletes() {
        val activity = open()
        click(activity.findViewById(R.id.iv_add))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming with an empty field must toast a prompt, keep the dialog open and add
        // nothing, so downloadList is still null.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals("请输入下载地址", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertNull(handler.downloadList)
        Support.all(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(video(3))
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        assertFalse(dialog.isShowing)
        val (unfinished, done) = pages(activity)
        // Finished means the task has moved to the completed tab and the unfinished tab is empty.
        Support.waitUntil { done.data?.size == 1 && unfinished.data?.isEmpty() == true }
        val file = File(handler.getDownloadEntity(video(3)).filePath)
        assertEquals(File(com.galvivo.utils.BaseConst.getDownloadDir(), "0.mp4"), file)
        assertTrue(file.length() > 0)
    }

    @Test
    fun aUrlSentToTheScreenBecomesATaskAndWithoutAFileNameAnUnknownFile() {
        // The URL passed to startWithUrl becomes a task as the screen starts.
        ActivityDownloadAria.startWithUrl(Support.app, video(9))
        Support.next()
        Support.waitUntil { Support.record(video(9))?.isComplete == true }
        Thread.sleep(600) // Aria ignores an add within 500 ms of the last one.
        // The bare base URL has no file segment. The running activity receives it through
        // newIntent instead of a fresh start.
        ActivityDownloadAria.startWithUrl(Support.app, stub.baseUrl)
        Support.opened.last().newIntent(shadowOf(Support.app).nextStartedActivity)
        Support.waitUntil { handler.downloadList?.size == 2 }
        // A URL without a file name falls back to the unknown-file label.
        assertEquals("未知文件", Support.record(stub.baseUrl)!!.fileName)
    }

    @Test
    fun startAllAndTheGuideResumeUnfinishedTasks() {
        failed(2)
        // The first request came from failed(2), so a count of 2 means one resume and 3 means a
        // second one.
        val requests = { stub.requests.count { it.contains("missing/2.mp4") } }
        val activity = open()
        // Opening with an unfinished task shows the guide tip asking whether to continue.
        Support.waitUntil { Support.all(activity.window.decorView).any { (it as? TextView)?.text?.toString() == "还有未完成任务，是否继续下载？" } }
        // Showing the tip raises its stored count under download_tips to 1.
        assertEquals(1, GuideConfigData.find(null, "download_tips")!!.count)
        click(Support.byText(activity.window.decorView, "继续下载"))
        Support.waitUntil { requests() == 2 }
        Thread.sleep(600) // Aria ignores a second resume-all within 500 ms.
        // Start-all asks for confirmation first, and only the confirm click resumes the task, seen
        // as the third request.
        click(activity.findViewById(R.id.iv_start))
        dialogButton(R.id.tv_confirm)
        Support.waitUntil { requests() == 3 }
    }

    @Test
    fun editSelectsAndDeletesTheSelectedTasks() {
        completed(4, "北境之王")
        failed(4)
        val (activity, tabs) = openWithOneTaskEach()
        val (unfinished, done) = tabs
        val edit = activity.findViewById<TextView>(R.id.iv_edit)
        val all = activity.findViewById<TextView>(R.id.tv_btn_all)
        // Edit mode turns the button into 完成 and raises the drawer holding select-all and delete.
        // The 500 ms idle lets the drawer settle.
        click(edit)
        Support.idle(500)
        assertEquals("完成", edit.text.toString())
        assertEquals(DrawerView.STATE.UP, activity.findViewById<DrawerView>(R.id.drawer_view).state)
        // Two clicks select everything and then clear it, so the delete that follows is refused
        // with a toast.
        click(all)
        click(all)
        assertEquals("全选", all.text.toString())
        click(activity.findViewById(R.id.tv_btn_delete))
        assertEquals("至少选中一项！", ShadowToast.getTextOfLatestToast())
        click(all)
        assertEquals("全不选", all.text.toString())
        assertTrue((unfinished.data + done.data).all { it.isSelected })
        click(activity.findViewById(R.id.tv_btn_delete))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        // The page reloads 200 ms after the delete: that long, Aria removes the task on its own thread.
        repeat(50) { if (Support.record(stub.baseUrl + "missing/4.mp4") != null) Thread.sleep(20) }
        // The unfinished tab's reload shows it empty once the record is gone.
        Support.waitUntil { unfinished.data?.isEmpty() == true }
        // Both rows were selected, yet the completed task's record is expected to remain in Aria's
        // list.
        assertEquals(listOf(video(4)), handler.downloadList!!.map { it.url })
        // Leaving edit mode restores the label and hides the drawer.
        click(edit)
        Support.idle(500)
        assertEquals("编辑", edit.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.drawer_view).visibility)
    }

    @Test
    fun aRowsDeleteRemovesItsTaskAndFile() {
        completed(5, "夏日回声")
        // The path is taken before the delete so the file's absence can be checked afterwards.
        val file = File(handler.getDownloadEntity(video(5)).filePath)
        val activity = open()
        val done = pages(activity)[1]
        Support.waitUntil { done.data?.size == 1 }
        // Clicks the row's own delete label, the first TextView with that text in the completed
        // tab.
        click(Support.all(done.view!!).first { (it as? TextView)?.text?.toString() == "删除" })
        assertEquals("确认删除“夏日回声”?", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_content).text.toString())
        dialogButton(R.id.tv_confirm)
        // Both the success toast and the empty tab are awaited, because the reload follows the
        // delete.
        Support.waitUntil { ShadowToast.getTextOfLatestToast() == "删除成功!" && done.data?.isEmpty() == true }
        assertFalse(file.exists())
    }

    @Test
    fun scrollingToTheEndAppendsTheNextPage() {
        (1..21).forEach { failed(100 + it) }
        // 21 failed tasks are one more than a page of 20, so the 21st arrives only through the
        // next-page load.
        val activity = open()
        val unfinished = pages(activity)[0]
        Support.waitUntil { unfinished.data?.size == 20 }
        Support.idle(100)
        // A reload whose page the screen has not taken yet, when the next page is asked for.
        org.greenrobot.eventbus.EventBus.getDefault().post(com.galvivo.event.CreateDownloadTaskEvent())
        // Sleeps in 10 ms steps while the main looper is idle, up to about a second, until the
        // posted reload has queued work.
        repeat(100) { if (shadowOf(android.os.Looper.getMainLooper()).isIdle) Thread.sleep(10) }
        // Scrolling far past the end asks for the next page while that reload result is still
        // pending.
        unfinished.view!!.findViewById<RecyclerView>(R.id.recycler_view).scrollBy(0, 100_000)
        Thread.sleep(300) // Both loads are done before the screen takes either.
        Support.waitUntil { unfinished.data?.size == 21 }
        // 21 distinct URLs show that neither load duplicated rows when both results arrived.
        assertEquals(21, unfinished.data.map { (it.data as com.arialyy.aria.core.download.DownloadEntity).url }.distinct().size)
    }

    @Test
    fun theCompletedTabPagesWithoutRepeats() {
        (1..22).forEach { completed(200 + it, "剧$it") }
        // 22 finished tasks make a first page of 20 and a second page of 2.
        val done = pages(open())[1]
        Support.waitUntil { done.data?.size == 20 }
        Support.idle(100)
        done.view!!.findViewById<RecyclerView>(R.id.recycler_view).scrollBy(0, 100_000)
        Support.waitUntil { done.data?.size == 22 }
        Support.idle(500)
        // Counting distinct URLs after extra idle would expose any repeated append.
        assertEquals(22, done.data.map { (it.data as com.arialyy.aria.core.download.DownloadEntity).url }.distinct().size)
    }

    @Test
    fun aRunningRowFollowsItsProgress() {
        // A delay on each stub video piece keeps the task running long enough for a percentage to
        // show.
        stub.videoPieceDelayMs = 100
        handler.addTask(video(6), "慢速剧", video(6))
        val unfinished = pages(open())[0]
        // The pattern matches 1% to 99%, so 0% or 100% does not count as progress.
        Support.waitUntil { texts(unfinished).any { it.matches(Regex("[1-9][0-9]?%")) } }
        stub.videoPieceDelayMs = 0 // A task cancelled mid-download stays in Aria's queue: let it finish.
        Support.waitUntil { Support.record(video(6))?.isComplete == true }
    }

    @Test
    fun bothTabsStillListAfterTurningTheScreen() {
        completed(7, "转屏剧")
        failed(7)
        val activity = openWithOneTaskEach().first
        Support.rotate("+land")
        val (unfinished, done) = pages(activity)
        assertTrue(texts(unfinished).contains("missing7.mp4") && texts(done).contains("转屏剧"))
        completed(8, "新剧")
        // The event makes the completed tab reload and take in the new task.
        org.greenrobot.eventbus.EventBus.getDefault().post(com.galvivo.event.CreateDownloadTaskEvent())
        Support.waitUntil { done.data?.size == 2 }
    }

    @Test
    fun theGuideHonoursItsShowLimitExpiryAndOffset() {
        // A bare activity with an empty FrameLayout hosts the guide. It is added to
        // Support.opened.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { Support.opened += it }.setup().get()
        activity.setContentView(android.widget.FrameLayout(activity))
        // Each call builds and shows a guide keyed "tip" with limit 2, a 1 s expiry and offsets of
        // 10 and 20.
        val guide = { GuideBuilder().setTipKey("tip").setText("tip").setShowLimit(2).setExpireSeconds(1).setOffset(10, 20, 0, 0).build(activity).also { it.show() } }
        val shown = guide()
        Support.idle(100)
        assertEquals(1, GuideConfigData.find(null, "tip")!!.count)
        val (tip, box) = shown.getAnchorView()!! to shown.getContainer()!!
        // The tip is centred in the container, then shifted by x 10. For example, box 480 and tip
        // 100 give 240 - 50 + 10 = 200.
        assertEquals((box.width / 2 - tip.width / 2f).toInt() + 10, tip.x.toInt())
        // The tip sits at the container's bottom edge, pushed down by y 20.
        assertEquals(box.height - tip.height + 20, tip.y.toInt())
        guide()
        Support.idle(100)
        assertEquals("shown again before it expired", 1, GuideConfigData.find(null, "tip")!!.count)
        // 2.1 s passes the 1 s expiry, so the next show counts.
        Thread.sleep(2100)
        guide()
        Support.idle(100)
        assertEquals(2, GuideConfigData.find(null, "tip")!!.count)
        // After a second expiry the next show would be the third, so the limit of 2 keeps the
        // count at 2.
        Thread.sleep(2100)
        guide()
        Support.idle(100)
        assertEquals("shown past its limit", 2, GuideConfigData.find(null, "tip")!!.count)
    }
}
