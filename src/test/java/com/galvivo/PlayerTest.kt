/*
 * Drives the player screen end to end: each test opens ActivityPlayer through Support for a drama
 * id and an optional video path, and usually waits until the CoreVideoPlayer plays. It then clicks
 * cards, menus and dialogs and checks the URL playing, toasts, database rows and layout. Videos
 * come from ShadowMediaPlayer, which Support.prepare makes 60 s long, and a test may swap its info
 * provider to script ends and errors. Playback positions and timers advance only as the test idles
 * the main looper, and AppTest resets the stub server, downloads and opened screens around each
 * test.
 */
package com.galvivo

import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.galvivo.bird.R
import com.galvivo.db.BirdDbHelper
import com.galvivo.db.service.VideoFollowService
import com.galvivo.db.service.VideoRecordService
import com.galvivo.download.aria.AriaDownloadHandler
import com.galvivo.module.player.ActivityPlayer
import com.galvivo.module.player.PlayerDetailFragment
import com.galvivo.module.player.player.PlayerControllerLayoutForHor
import com.galvivo.net.data.DramaBean
import com.galvivo.player.CoreVideoPlayer
import com.galvivo.stub.StubServer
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
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTest() {
    private lateinit var activity: FragmentActivity
    /**
     * Looked up afresh on each use from the PlayerDetailFragment of the activity set by open,
     * which must run first.
     */
    private val player get() = Support.playerOf(activity)


    /**
     * With playing false the open returns without waiting for playback, for dramas not expected to
     * start; otherwise it waits up to 15 s and fails if nothing plays.
     */
    private fun open(drama: Int, path: String = "", playing: Boolean = true) {
        activity = Support.openPlayer(drama, path, playing)
    }


    /**
     * Throws NoSuchElementException when no shown TextView has exactly this text, so a bare call
     * asserts that the text is on screen.
     */
    private fun text(text: String) = Support.byText(activity.window.decorView, text)

    private fun shown(id: Int) = activity.findViewById<View>(id).isShown

    @Test
    fun theDramaLoadsIntoItsCardsAndPages() {
        // A completed download of episode 1, source 0 makes the player pick the local file, whose
        // path is checked below, instead of the stub URL.
        Support.download(url(1, 1, 0), "长安月")
        open(1)
        listOf("简介", "评论", "长安月", "标签：科幻,冒险").forEach { text(it) }
        val local = handler().getDownloadEntity(url(1, 1, 0)).filePath
        assertEquals(local, player.getCurrentPlayUrl())
        // The source label is polled, as it may be set after playback has begun.
        Support.waitUntil { activity.findViewById<TextView>(R.id.tv_source_name).text.toString() == "已下载·本地文件" }
    }

    @Test
    fun aDramaWithoutVideosAndAFailedRequestShowTheErrorAndRetryLoads() {
        open(24, playing = false)
        Support.waitUntil { shown(R.id.btn_retry) }
        assertEquals("该影片暂无播放地址!", ShadowToast.getTextOfLatestToast())
        // failStatus makes the next retry's request fail; it is reset before the retry after it.
        stub.failStatus = 500
        click(activity.findViewById(R.id.btn_retry))
        // One detail request came from opening and one from this retry, and the button must show
        // again after it.
        Support.waitUntil { stub.requests.count { it.contains("drama/detail") } == 2 && shown(R.id.btn_retry) }
        stub.failStatus = 0
        click(activity.findViewById(R.id.btn_retry))
        Support.waitUntil { stub.requests.count { it.contains("drama/detail") } == 3 && shown(R.id.btn_retry) }
        // The last retry still asks for the same drama id.
        assertTrue(stub.requests.last { it.contains("drama/detail") }.contains("id=24"))
    }

    @Test
    fun theRequestedPathPlaysAndItsProgressIsKept() {
        open(1, url(1, 2, 1))
        assertEquals(url(1, 2, 1), player.getCurrentPlayUrl())
        Support.waitUntil { activity.findViewById<TextView>(R.id.tv_source_name).text.toString() == "第2集·线路B" }
        text("正在播放：第2集")
        // A record at position 0 exists as soon as the path plays, and it is the only row in
        // play_record.
        assertEquals(0, VideoRecordService.getPlayPosition(1, url(1, 2, 1)))
        assertEquals(1, BirdDbHelper.use { it.rawQuery("SELECT COUNT(*) FROM play_record", null).use { c -> c.moveToFirst(); c.getInt(0) } })
        // A follow row with an empty path, so the check below can see the played URL written into
        // it.
        BirdDbHelper.use { it.execSQL("INSERT INTO follow (drama_id, name, path) VALUES (?, ?, ?)", arrayOf<Any>(1, "长安月", "")) }
        // Advances the main looper, and with it the shadow player's position, by 5 s.
        Support.idle(5000)
        // The checks below expect pausing and stopping the activity to have saved the position and
        // updated the follow row.
        Support.opened.last().pause().stop()
        assertTrue(VideoRecordService.getPlayPosition(1, url(1, 2, 1)) >= 5000)
        assertEquals(url(1, 2, 1), VideoFollowService.findFollow(1)!!.path)
    }

    @Test
    fun aSavedPositionResumes() {
        // A record at 30 s of a 60 s video; the toast shows the position as mm:ss.
        VideoRecordService.saveRecord(DramaBean().apply { id = 1 }, url(1, 1, 0), 30_000, 60_000)
        open(1, url(1, 1, 0))
        assertEquals("上次播放到00:30", ShadowToast.getTextOfLatestToast())
        assertTrue(player.getPlayer().getCurrentPosition() >= 30_000)
    }

    @Test
    fun episodesAndSourcesSwitchFromTheCardsAndMenus() {
        open(1, url(1, 1, 0))
        // Counts comment requests, so that picking the episode already playing can be shown to
        // reload nothing.
        val comments = { stub.requests.count { it.contains("comment/list") } }
        val before = comments()
        click(text("第1集"))
        assertEquals("the episode playing was picked again", before, comments())
        click(text("第2集"))
        assertEquals(url(1, 2, 0), player.getCurrentPlayUrl())
        text("正在播放：第2集")
        click(activity.findViewById(R.id.source_menu_view))
        val menu = shadowOf(Support.app).latestPopupWindow.contentView
        // The click goes to the label's parent, the menu row, not to the label.
        click(Support.byText(menu, "线路B").parent as View)
        assertEquals(url(1, 2, 1), player.getCurrentPlayUrl())
        click(activity.findViewById(R.id.btn_episodes))
        // The third item picks episode 3, and the source chosen before, index 1, is kept.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(2)
        Support.idle(300)
        assertEquals(url(1, 3, 1), player.getCurrentPlayUrl())
        click(activity.findViewById(R.id.btn_sources))
        // The first item picks source 0 for the same episode.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        Support.idle(300)
        assertEquals(url(1, 3, 0), player.getCurrentPlayUrl())
        click(activity.findViewById(R.id.btn_speed))
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(4)
        Support.idle(300)
        // The speed field is private, so it is read by reflection; the fifth item of the speed
        // dialog sets 1.5.
        assertEquals(1.5f, CoreVideoPlayer::class.java.getDeclaredField("speed").apply { isAccessible = true }.get(player.getPlayer()))
    }

    @Test
    fun theEndPlaysTheNextEpisodeAndAnErrorTheNextSource() {
        val broken = listOf(url(1, 2, 0), url(1, 2, 1)).map { DataSource.toDataSource(it) }
        // Every video lasts 60 s with a 10 ms preparation delay, and both sources of episode 2
        // raise an error 1000 ms after playback starts.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 10).apply { if (it in broken) scheduleErrorAtOffset(1000, 1, 0) } }
        open(1, url(1, 1, 0))
        // 60.5 s passes the end of episode 1, so episode 2 starts on source 0.
        Support.idle(60_500)
        assertEquals("开始播放下一集", ShadowToast.getTextOfLatestToast())
        assertEquals(url(1, 2, 0), player.getCurrentPlayUrl())
        // Source 0 errors after 1 s and the player moves on to source 1.
        Support.idle(1000)
        assertEquals("播放源出错，自动选择其他播放源…", ShadowToast.getTextOfLatestToast())
        assertEquals(url(1, 2, 1), player.getCurrentPlayUrl())
        // 1.5 s covers the second error, 1 s after source 1 starts.
        Support.idle(1500)
        assertTrue("no source left: the retry button shows", shown(R.id.retry_btn))
        // Healthy media again, so the retry can play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 10) }
        click(activity.findViewById(R.id.retry_btn))
        Support.waitUntil { player.getPlayer().isPlaying() }
        assertFalse(shown(R.id.retry_btn))
    }

    @Test
    fun backClosesThePreviewTheDrawerAndLandscapeInTurn() {
        open(1)
        // The first child of the info card opens the image preview.
        click(activity.findViewById<ViewGroup>(R.id.movie_info_card).getChildAt(0))
        assertTrue(PreviewImageView.isShowing())
        activity.onBackPressed()
        Support.idle(500)
        assertFalse(PreviewImageView.isShowing())
        click(text("简介 >"))
        Support.idle(500)
        assertEquals(DrawerView.STATE.UP, activity.findViewById<DrawerView>(R.id.drawer_view).state)
        activity.onBackPressed()
        Support.idle(500)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_drawer).visibility)
        // In landscape the controller becomes the horizontal one and the player fills the height.
        Support.rotate("+land")
        assertTrue(player.getController() is PlayerControllerLayoutForHor)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.layoutParams.height)
        activity.onBackPressed()
        // Back in landscape only asks for portrait and the activity stays open; the rotation
        // itself is applied by hand below.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        Support.rotate("+port")
        // Back in portrait, the player returns to the fixed minimum height from resources.
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.player_detail_min_hieght), player.layoutParams.height)
        click(activity.findViewById(R.id.image_download))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The download dialog is dismissed so that the last back closes the activity.
        ShadowDialog.getLatestDialog().dismiss()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // Destroying the screen must stop playback.
        Support.closeAll()
        assertFalse(player.getPlayer().isPlaying())
    }

    private fun handler() = AriaDownloadHandler.getInstance()
}
