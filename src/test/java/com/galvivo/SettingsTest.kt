/*
 * Exercises the settings screen: each test opens it through FragmentSetting.start and
 * Support.next, then clicks rows and answers the confirm dialogs they raise. Results are read back
 * from SPTools, from files on disk, from Aria's task list and from the activity the app asked to
 * start. SPTools, GlobalConfig and Aria's config outlive a single screen, which is why young mode
 * and screen lock are checked again on a reopened screen and the Aria speed is put back after its
 * test.
 */
package com.galvivo

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.galvivo.base.CommonFragmentActivity
import com.galvivo.bird.R
import com.galvivo.download.FragmentAriaSetting
import com.galvivo.download.aria.AriaDownloadHandler
import com.galvivo.global.GlobalConfig
import com.galvivo.module.FragmentSetting
import com.galvivo.module.personal.ActivityLoginV2
import com.galvivo.plugin.ComponentManager
import com.galvivo.plugin.provider.IThunderProvider
import com.galvivo.stub.StubServer
import com.galvivo.stub.ThunderEngineStub
import com.galvivo.third.screen_lock.ScreenLockHelper
import com.galvivo.user.UserBindActivity
import com.galvivo.utils.BaseConst
import com.galvivo.utils.global.SPTools
import com.galvivo.views.widgets.SwitchView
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {

    /**
     * start only asks the app to start an activity; next builds and resumes it from Robolectric's
     * queue, and idle runs what its creation posted.
     */
    private fun open(): Activity {
        FragmentSetting.start(Support.app)
        return Support.next().also { Support.idle() }
    }

    /**
     * Clicks a view of the dialog shown last, such as its confirm or cancel button.
     */
    private fun answer(id: Int) = click(ShadowDialog.getLatestDialog().findViewById(id))

    /**
     * Writes one file into each of the download, video, cache and temp folders and then into the
     * thunder engine's cache folder, so the thunder file comes last.
     */
    private fun cacheFiles(): List<File> {
        // The cast fails unless the registered provider is the ThunderEngineStub.
        val thunder = ComponentManager.getInstance().getProvider(IThunderProvider::class.java) as ThunderEngineStub
        val folders = listOf(BaseConst.getDownloadDir(), BaseConst.getVideoDir(), BaseConst.getCacheDir(), BaseConst.getTempDir())
        return (folders.map { File(it) } + thunder.cacheDir).map { File(it, "cached.tmp").apply { writeText("x") } }
    }

    @Test
    fun backClosesTheScreenAndTheVersionShows() {
        val activity = open()
        assertEquals("V4.4.47", activity.findViewById<TextView>(R.id.tv_version).text.toString())
        click(activity.findViewById(R.id.iv_back))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun clearCacheEmptiesTheCachesAndKeepsTheFolders() {
        val handler = AriaDownloadHandler.getInstance()
        // A finished download, so the clearing must also empty Aria's task list, which is checked
        // at the end.
        handler.addTask(stub.baseUrl + "video/1/1/0.mp4", "clear.mp4", "")
        Support.waitUntil { handler.completedCount > 0 }
        val files = cacheFiles()
        val activity = open()
        click(activity.findViewById(R.id.layout_clear))
        Thread.sleep(600) // Aria ignores a remove-all within 500 ms of its last bulk command.
        answer(R.id.tv_confirm)
        // showedToast looks at every toast shown, as the success toast may already have replaced
        // this one.
        assertTrue(ShadowToast.showedToast("正在后台清理"))
        Support.waitUntil { ShadowToast.getTextOfLatestToast() == "清理成功！" }
        files.forEach { assertFalse(it.path, it.exists()) }
        // The four app folders must survive the clearing; the thunder folder, last in the list, is
        // not checked.
        files.dropLast(1).forEach { assertTrue(it.parentFile!!.isDirectory) }
        // Aria's list is polled until the removal has reached it.
        Support.waitUntil { handler.downloadList.isNullOrEmpty() }
    }

    @Test
    fun cancellingTheClearDeletesNothing() {
        val files = cacheFiles()
        val activity = open()
        click(activity.findViewById(R.id.layout_clear))
        answer(R.id.tv_cancel)
        // Cancel closes the dialog without clearing, so every file written before stays.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        files.forEach { assertTrue(it.exists()) }
    }

    @Test
    fun youngModeTogglesAndIsReadBackAfterReopening() {
        var activity = open()
        val switch = activity.findViewById<SwitchView>(R.id.switch_young)
        assertFalse(switch.isOpened)
        click(switch)
        assertTrue(switch.isOpened)
        assertEquals("青少年模式已打开", ShadowToast.getTextOfLatestToast())
        // On is stored as 1 under this key; the default 0 makes a missing key fail the check.
        assertEquals(1, SPTools.getInstance().getInt("sp_key_young_mode", 0))
        // The state must survive closing and reopening the screen.
        activity.finish()
        activity = open()
        assertTrue(activity.findViewById<SwitchView>(R.id.switch_young).isOpened)
        click(activity.findViewById(R.id.switch_young))
        assertEquals("青少年模式已关闭", ShadowToast.getTextOfLatestToast())
        // Default 1, so only a stored 0 passes.
        assertEquals(0, SPTools.getInstance().getInt("sp_key_young_mode", 1))
    }

    @Test
    fun screenLockRowFollowsTheConfigAndKeepsTheChoice() {
        var activity = open()
        val row = activity.findViewById<View>(R.id.layout_screen_lock)
        assertEquals(View.VISIBLE, row.visibility)
        click(row)
        answer(R.id.tv_confirm)
        // The default -1 tells a stored 0 apart from no value: confirm stores 1 and cancel stores
        // 0.
        assertEquals(1, SPTools.getInstance().getInt(ScreenLockHelper.KEY, -1))
        click(row)
        answer(R.id.tv_cancel)
        assertEquals(0, SPTools.getInstance().getInt(ScreenLockHelper.KEY, -1))
        // With the config key cleared, a newly opened screen hides the row.
        GlobalConfig.getInstance().set("config.app.screenlock", null)
        activity = open()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_screen_lock).visibility)
    }

    @Test
    fun accountAndLoginOpenTheirScreens() {
        val activity = open()
        click(activity.findViewById(R.id.layout_account))
        // nextStartedActivity takes the start off the queue, so the second check sees only the
        // login start.
        assertEquals(UserBindActivity::class.java.name, shadowOf(Support.app).nextStartedActivity.component!!.className)
        click(activity.findViewById(R.id.layout_login))
        assertEquals(ActivityLoginV2::class.java.name, shadowOf(Support.app).nextStartedActivity.component!!.className)
    }

    @Test
    fun downloadSettingsShowAriasConfig() {
        val config = AriaDownloadHandler.getInstance().mAriaManager.downloadConfig
        // A non-default speed, so that the last field shows a value set by the test; the config
        // belongs to the Aria singleton and is put back to 0 in finally for later tests.
        config.setMaxSpeed(256)
        try {
            CommonFragmentActivity.start(Support.app, FragmentAriaSetting::class.java, null)
            val activity = Support.next()
            // Ids in the same order as the config values compared below.
            val shown = listOf(R.id.setting_max_task, R.id.setting_max_thread, R.id.setting_max_try_count,
                R.id.setting_over_time, R.id.setting_try_gap_time, R.id.setting_max_speed)
                .map { activity.findViewById<TextView>(it).text.toString() }
            assertEquals(listOf(config.maxTaskNum, config.threadNum, config.reTryNum, config.connectTimeOut, config.reTryInterval, 256)
                .map { it.toString() }, shown)
        } finally {
            config.setMaxSpeed(0)
        }
    }
}
