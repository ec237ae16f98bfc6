/*
 * Sets up and tears down every test and gives the tests shared helpers. AppTest gets a new
 * StubServer per test instance and has Support.prepare point the app at it before each test. After
 * each test it resets static flags, removes downloads, destroys opened activities and closes the
 * server. Support.opened is the shared state: every activity built through open or next, and any
 * host a test adds, is kept there until closeAll. Work posted to the main looper runs as idle
 * moves its clock, and waitUntil polls work done on other threads.
 */
package com.galvivo

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.galvivo.module.personal.ActivityShare
import com.galvivo.module.player.ActivityPlayer
import com.galvivo.module.player.PlayerDetailFragment
import com.galvivo.utils.BirdVipControl
import org.junit.After
import org.junit.Before
import com.galvivo.download.aria.AriaDownloadHandler
import com.galvivo.module.translate.GoogleTranslateImpl
import com.galvivo.net.api.BirdApiService
import com.galvivo.stub.StubServer
import com.galvivo.utils.BaseConst
import com.galvivo.utils.global.SPTools
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** A test against the stub server, leaving no download, screen or paid user behind. */
abstract class AppTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own server.
     */
    protected val stub = StubServer()

    @Before
    fun prepareApp() = Support.prepare(stub)

    /** A video file of the stub server. */
    protected fun url(drama: Int, episode: Int, source: Int) = stub.baseUrl + "video/$drama/$episode/$source.mp4"

    /** Clicks the view and lets what it started run for half a second. */
    protected fun click(view: View) {
        // performClick runs the listener at once, and the idle then runs what it posted within the
        // next 500 ms.
        view.performClick()
        Support.idle(500)
    }

    @After
    fun closeApp() {
        // Static flags outlive the test instance, so they are reset here.
        BirdVipControl.paid = false
        ActivityShare.shareSuccess = false
        // Downloads are removed while the stub server is still open; the server is closed last.
        Support.clearDownloads()
        Support.closeAll()
        stub.close()
    }
}

/** What the run command and the tests do as the host: settings, permissions, media, clocks and views. */
object Support {
    val app get() = RuntimeEnvironment.getApplication()

    /** Points the app at the stub server, grants its permissions, and gives storage and media info. */
    fun prepare(stub: StubServer) {
        // Stored before any screen is opened, so that the app's requests and translations go to
        // the stub.
        SPTools.getInstance().putString(BirdApiService.KEY_API_BASE, stub.baseUrl)
        SPTools.getInstance().putString(GoogleTranslateImpl.KEY_TRANSLATE_URL, stub.translateUrl)
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.INTERNET)
        // Total, free and available block counts: 1 shl 20 is 1,048,576 blocks, and 1 shl 19,
        // 524,288 of them, are free and available, so half of the download folder's storage is
        // reported free.
        ShadowStatFs.registerStats(BaseConst.getDownloadDir(), 1 shl 20, 1 shl 19, 1 shl 19)
        // Every data source gets a 60,000 ms duration and a 10 ms preparation delay unless a test
        // replaces the provider.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(60_000, 10) }
    }

    /** Runs what the main looper holds, moving its clock on by ms. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles until the condition holds; fails after the timeout. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // The timeout is in wall-clock time; each round moves the looper clock 50 ms and sleeps 20
        // ms so that work on other threads can progress, and check throws IllegalStateException
        // once time is up.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(50)
            Thread.sleep(20)
        }
    }

    /**
     * Controllers of every activity built here, in order; rotate uses the last and closeAll ends
     * them all.
     */
    val opened = ArrayList<ActivityController<out Activity>>()

    /** Starts the activity of the intent and brings it to resumed. */
    fun open(intent: Intent): Activity {
        // The class comes from the intent's component, which must be set; setup takes the activity
        // through create, start and resume and makes it visible.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()
    }

    /** Removes every download, so that none is left for the next test. */
    fun clearDownloads() = waitUntil {
        // While the list still holds tasks, this sleeps 600 ms, past the 500 ms window, asks for a
        // remove-all and lets the next round check again.
        AriaDownloadHandler.getInstance().downloadList.isNullOrEmpty().also {
            // Aria ignores a remove-all that comes within 500 ms of its last bulk command.
            if (!it) Thread.sleep(600).also { AriaDownloadHandler.getInstance().clearTasks() }
        }
    }

    /** The task's stored record, which Aria writes once it has handled the task's change of state. */
    fun record(url: String) = AriaDownloadHandler.getInstance().downloadList?.find { it.url == url }

    /** Downloads the episode's URL for the drama, and waits until it is stored as complete. */
    fun download(url: String, drama: String) {
        AriaDownloadHandler.getInstance().addTask(url, drama, url)
        // record is null until Aria stores the task, and == true counts that as not yet complete.
        waitUntil { record(url)?.isComplete == true }
    }

    /** Destroys what was opened, so that nothing stays registered for the next test. */
    fun closeAll() {
        // Each step runs in runCatching, so one that throws, such as pausing an activity the test
        // already stopped, does not skip the steps and controllers after it.
        opened.forEach { c -> listOf({ c.pause() }, { c.stop() }, { c.destroy() }).forEach { runCatching(it) } }
        opened.clear()
    }

    /** Opens the player screen on the drama and path, and waits until it plays unless told not to. */
    fun openPlayer(drama: Int, path: String = "", playing: Boolean = true): FragmentActivity {
        ActivityPlayer.start(app, drama, path)
        // next fails if the app asked to start no activity.
        val activity = next() as FragmentActivity
        if (playing) waitUntil { playerOf(activity).getPlayer().isPlaying() }
        return activity
    }

    /**
     * Throws NoSuchElementException if the activity holds no PlayerDetailFragment.
     */
    fun playerOf(activity: FragmentActivity) =
        (activity.supportFragmentManager.fragments.first { it is PlayerDetailFragment } as PlayerDetailFragment).player

    /** Turns the screen of the activity opened last, as a rotation to the qualifiers ("+land"). */
    fun rotate(qualifiers: String) {
        RuntimeEnvironment.setQualifiers(qualifiers)
        // Hands the activity its resources' configuration after the qualifiers change, then runs
        // 300 ms of posted work.
        opened.last().let { it.configurationChange(it.get().resources.configuration) }
        idle(300)
    }

    /** The activity the app asked to start last. */
    fun next(): Activity = open(shadowOf(app).nextStartedActivity)

    /**
     * Depth-first, with the root before its children.
     */
    fun all(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

    /** The shown view whose text is exactly this. */
    fun byText(root: View, text: String): View =
        all(root).first { it is TextView && it.isShown && it.text.toString() == text }

    /** Each view on screen with an id or a text: "id: text". */
    fun dump(root: View): String = all(root).filter { it.isShown && it.getGlobalVisibleRect(android.graphics.Rect()) }.mapNotNull { view ->
        val id = if (view.id ushr 24 in 1..0x7f && view.id shr 16 and 0xff > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
        // A name is looked up only for ids whose package byte is 1 to 0x7f and whose type byte is
        // nonzero, as in 0x7f0a0123, so NO_ID (-1) and 0 show as "-". Views with neither a name
        // nor text are dropped, and selected views are marked.
        if (id == null && text == null) null else "${id ?: "-"}: ${text ?: ""}${if (view.isSelected) " (selected)" else ""}"
    }.joinToString("\n")
}
