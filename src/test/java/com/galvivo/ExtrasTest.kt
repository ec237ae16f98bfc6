/*
 * Covers the player screen's extras under Robolectric: the free-time cover that stops unpaid
 * playback, unlocking by share or VIP, casting, comments, the detail drawer, the cover preview,
 * and the search and feedback buttons. setUp gives every ShadowMediaPlayer a 600 000 ms duration,
 * so idling for seconds moves playback far enough to reach the free-time limits. open() stores the
 * opened activity in a field that player, text() and cover() all read, so it must run before any
 * of them. stoppedAfter() advances time, then reports whether the cover shows while the player has
 * stopped.
 */
package com.galvivo

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.galvivo.bird.R
import com.galvivo.db.service.VideoRecordService
import com.galvivo.global.GlobalConfig
import com.galvivo.module.player.ActivityPlayer
import com.galvivo.module.personal.ActivityShare
import com.galvivo.module.player.MovieHostLayout
import com.galvivo.module.player.PlayerDetailFragment
import com.galvivo.module.search.ActivitySearch
import com.galvivo.net.data.DramaBean
import com.galvivo.plugin.ComponentManager
import com.galvivo.plugin.provider.ICastProvider
import com.galvivo.plugin.provider.IDanmuManagerProvider
import com.galvivo.stub.CastDeviceStub
import com.galvivo.stub.StubServer
import com.galvivo.utils.BirdVipControl
import com.galvivo.utils.ShareHelper
import com.galvivo.utils.global.SPTools
import com.galvivo.views.PreviewImageView
import com.galvivo.views.widgets.drawer.DrawerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExtrasTest : AppTest() {
    /**
     * Set only by open(). Reading it before the first open throws.
     */
    private lateinit var activity: FragmentActivity
    /**
     * A getter, so it follows the activity after each reopen.
     */
    private val player get() = Support.playerOf(activity)

    @Before
    fun setUp() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 10) }


    private fun open(drama: Int, path: String = "", playing: Boolean = true) {
        // The path and playing flags go straight to Support.openPlayer, which defaults them to ""
        // and true.
        activity = Support.openPlayer(drama, path, playing)
    }


    private fun text(text: String) = Support.byText(activity.window.decorView, text)

    private fun cover() = activity.findViewById<View>(R.id.layout_cover)

    /** Plays on for the seconds and tells whether the free-time cover stopped it. */
    private fun stoppedAfter(seconds: Long): Boolean {
        Support.idle(seconds * 1000)
        // Both must hold: a visible cover alone, or a paused player alone, does not count as
        // stopped.
        return cover().isShown && !player.getPlayer().isPlaying()
    }

    @Test
    fun freeTimeStopsUnpaidPlaybackAtTheDramasOwnLimit() {
        open(2)
        // Drama 2 still plays at 50 s. Another 15 s brings it to 65 s, past its 60 s limit and far
        // below the global 300 s.
        assertFalse(stoppedAfter(50))
        assertTrue("the drama's 60 s, not the global 300 s", stoppedAfter(15))
        // A finger's tap where 播放 lies under the cover.
        val play = activity.findViewById<View>(R.id.btn_play)
        // Finds the play button's window position so the touch lands on its centre, which lies
        // under the cover.
        val at = IntArray(2).also { play.getLocationInWindow(it) }
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // The touch is dispatched through the decor view, so the cover laid over the button
            // receives it first.
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, at[0] + play.width / 2f, at[1] + play.height / 2f, 0))
        }
        assertTrue("a tap on the cover resumed", stoppedAfter(1))
    }

    @Test
    fun freeTimeSpareSharedDramasAndWhenSwitchedOff() {
        // Marking drama 2 as shared lets it play past its 60 s limit.
        ShareHelper.setShared(DramaBean().apply { id = 2 })
        open(2)
        assertFalse(stoppedAfter(70))
        Support.closeAll()
        // With freeConfig switched off in the global config, drama 1 plays past the 300 s limit.
        GlobalConfig.getInstance().set("config.system.common", mapOf("freeConfig" to mapOf("isEnabled" to false)))
        open(1)
        assertFalse(stoppedAfter(310))
    }

    @Test
    fun sharingOrUnlockingLetsPlaybackGoOn() {
        open(2)
        assertTrue(stoppedAfter(65))
        // Each share opens the share activity and optionally marks it successful. It then pauses
        // and resumes the first opened activity, which is where the player rechecks the share.
        val share = { shared: Boolean ->
            click(activity.findViewById(R.id.btn_share))
            Support.next()
            if (shared) ActivityShare.shareSuccess = true
            Support.opened[0].pause().resume()
        }
        share(false)
        assertTrue("a share that did not go through unlocked it", stoppedAfter(1))
        share(true)
        assertEquals("您可以继续观看啦", ShadowToast.getTextOfLatestToast())
        assertFalse(cover().isShown)
        assertTrue(ShareHelper.isShared(DramaBean().apply { id = 2 }))
        Support.closeAll()
        // Zeroing the stored share value for drama 2 locks it again for the VIP part of the test.
        SPTools.getInstance().putInt("sp_key_shared_2", 0)
        open(2, playing = false)
        // It resumes from the position saved when it closed, which is past the free time.
        Support.waitUntil { cover().isShown }
        click(activity.findViewById(R.id.btn_vip))
        assertEquals("请先开通VIP", ShadowToast.getTextOfLatestToast())
        // The VIP button unlocks only once paid is set.
        BirdVipControl.paid = true
        click(activity.findViewById(R.id.btn_vip))
        assertEquals("您可以继续观看啦", ShadowToast.getTextOfLatestToast())
        assertTrue(player.getPlayer().isPlaying())
        assertFalse(stoppedAfter(30))
    }

    @Test
    fun castingHandsPlaybackToTheDevice() {
        // Saves a record for episode 2 at 30 000 ms of 600 000, which that episode later resumes
        // from on the device.
        VideoRecordService.saveRecord(DramaBean().apply { id = 1 }, url(1, 2, 0), 30_000, 600_000)
        open(1, url(1, 1, 0))
        Support.idle(3000)
        click(activity.findViewById(R.id.btn_cast))
        assertTrue(activity.findViewById<View>(R.id.layout_dlna).isShown)
        assertFalse(player.getPlayer().isPlaying())
        val device = ComponentManager.getInstance().getProvider(ICastProvider::class.java) as CastDeviceStub
        // The device receives episode 1's URL, the drama title and the player's current position,
        // compared in one list.
        assertEquals(listOf(url(1, 1, 0), "长安月", player.getPlayer().getCurrentPosition()), listOf(device.url, device.title, device.position))
        assertTrue(device.position >= 3000)
        // One cast raises the stored cast task counter to 1.
        assertEquals(1, SPTools.getInstance().getInt("sp_key_task_MOVIE_CAST", 0))
        click(text("第2集"))
        // Switching to episode 2 while casting sends its URL and its saved 30 000 ms position to
        // the device, and local playback stays stopped.
        assertEquals(listOf(url(1, 2, 0), "长安月", "30000"), listOf(device.url, device.title, device.position.toString()))
        assertFalse(player.getPlayer().isPlaying())
        click(activity.findViewById(R.id.btn_dlna_exit))
        assertFalse(activity.findViewById<View>(R.id.layout_dlna).isShown)
    }

    @Test
    fun commentsListPostAndOpenInTheirDrawer() {
        open(1, url(1, 1, 0))
        // The danmu provider's config carries the drama id and the episode title, and the title
        // later follows an episode change.
        val danmu = (ComponentManager.getInstance().getProvider(IDanmuManagerProvider::class.java) as IDanmuManagerProvider).getConfig()
        assertEquals(listOf("1", "第1集"), listOf(danmu.dramaId.toString(), danmu.title))
        Support.waitUntil { Support.all(activity.window.decorView).any { (it as? TextView)?.text?.toString() == "小鱼：开头就很抓人" } }
        click(activity.findViewById(R.id.danmu_comment_view))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // An empty comment only toasts a prompt; no comment/add request reaches the stub.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast())
        assertFalse(stub.requests.any { it.contains("comment/add") })
        Support.all(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("好剧")
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        Support.waitUntil { !dialog.isShowing && Support.all(activity.window.decorView).any { (it as? TextView)?.text?.toString() == "我：好剧" } }
        // After posting, the host's pager shows page 1.
        assertEquals(1, activity.findViewById<MovieHostLayout>(R.id.movie_host_layout).viewPager.currentItem)
        click(text("小鱼：开头就很抓人"))
        assertEquals(DrawerView.STATE.UP, activity.findViewById<DrawerView>(R.id.drawer_comment_view).state)
        val detail = activity.findViewById<ViewGroup>(R.id.comment_detail_layout)
        // Child 2 of the detail layout holds the comment body without the name prefix.
        assertEquals("开头就很抓人", (detail.getChildAt(2) as TextView).text.toString())
        // Child 0 closes the detail and hides the drawer layout.
        click(detail.getChildAt(0))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_drawer).visibility)
        click(text("第2集"))
        assertEquals("第2集", danmu.title)
    }

    @Test
    fun theDetailDrawerAndTheTopTexts() {
        open(1)
        click(text("简介 >"))
        assertEquals(DrawerView.STATE.UP, activity.findViewById<DrawerView>(R.id.drawer_view).state)
        text("长安月的故事简介。")
        // Child 0 of the detail card closes the drawer.
        click((activity.findViewById<ViewGroup>(R.id.movie_detail_card)).getChildAt(0))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_drawer).visibility)
        click(text("新剧每周更新，记得追剧哦"))
        // The notice text starts an ACTION_VIEW intent carrying its link as data.
        val link = shadowOf(Support.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://galvivo.example/notice/1", link.action to link.dataString)
    }

    @Test
    fun theCoverPreviewLoadsAndCloses() {
        open(1)
        val cover = activity.findViewById<ViewGroup>(R.id.movie_info_card).getChildAt(0)
        // The preview is closed twice, once through the close icon and once by tapping the image
        // itself.
        for (close in listOf(R.id.iv_close, R.id.image_touch_view)) {
            click(cover)
            val image = activity.findViewById<android.widget.ImageView>(R.id.image_touch_view)
            Support.waitUntil { image.drawable is BitmapDrawable }
            click(activity.findViewById(close))
            assertFalse(PreviewImageView.isShowing())
        }
        click(cover)
        // Closes the preview and reopens it at once, while the fade-out is still running.
        activity.findViewById<View>(R.id.iv_close).performClick()
        click(cover)
        assertTrue("a preview opened while the last one faded out stays", PreviewImageView.isShowing())
    }

    @Test
    fun searchAndFeedbackNameTheDrama() {
        open(1)
        // The download_btn button opens search for the drama's name.
        click(activity.findViewById(R.id.download_btn))
        val search = Support.next()
        assertTrue(search is ActivitySearch)
        Support.byText(search.window.decorView, "搜索：长安月")
        click(activity.findViewById(R.id.feed_back_btn))
        Support.waitUntil { ShadowToast.getTextOfLatestToast() == "感谢反馈，我们会尽快处理" }
        // Feedback sends the drama id as a string, together with its name, and sends it exactly
        // once.
        assertEquals(mapOf("vodId" to "1", "name" to "长安月"), stub.feedback.single())
    }
}
