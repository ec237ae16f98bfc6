/*
 * Chooses the screen from the screen property, which defaults to find. arg is the drama id for
 * player (default 1), the text for translate and the tab names for tabs. Every screen is opened
 * after Support.prepare has pointed the app at a stub server that is closed when the run ends. An
 * unknown name throws and lists the valid names.
 */
package com.galvivo.run

import android.app.Activity
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.Support
import com.galvivo.base.CommonFragmentActivity
import com.galvivo.download.FragmentAriaSetting
import com.galvivo.module.FragmentSetting
import com.galvivo.module.download.aria.ActivityDownloadAria
import com.galvivo.module.find.FragmentFindHost
import com.galvivo.module.player.ActivityPlayer
import com.galvivo.module.translate.TranslateDialogGoogle
import com.galvivo.stub.StubServer
import com.galvivo.views.R
import com.galvivo.views.widgets.SelectorTabView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * README's run command, not a test: opens one screen of the app (-Dscreen, with -Darg) under
 * Robolectric against the stub server, idles while it loads and prints its shown views.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // a phone's height, so that the player's cards show below it
class ScreenLauncher {
    @Test
    fun run() {
        val screen = System.getProperty("screen", "find")
        val arg = System.getProperty("arg")
        StubServer().use { stub ->
            Support.prepare(stub)
            val app = Support.app
            val activity: Activity = when (screen) {
                "settings" -> FragmentSetting.start(app).let { Support.next() }
                "download-settings" -> CommonFragmentActivity.start(app, FragmentAriaSetting::class.java, null).let { Support.next() }
                "downloads" -> ActivityDownloadAria.start(app).let { Support.next() }
                "find" -> CommonFragmentActivity.start(app, FragmentFindHost::class.java, null).let { Support.next() }
                "player" -> ActivityPlayer.start(app, arg?.toInt() ?: 1, "").let { Support.next() }
                "translate" -> host().also { TranslateDialogGoogle.showTranslation(it, arg ?: "Good morning") }
                "tabs" -> host().also {
                    val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tabNameList, arg ?: "全部,今天,本周")
                        .addAttribute(R.attr.tabValueList, "all,today").addAttribute(R.attr.tabDefaultValue, "today").build()
                    it.setContentView(FrameLayout(it).apply { addView(SelectorTabView(it, attrs)) })
                }
                else -> error("unknown screen $screen: settings, download-settings, downloads, find, player, translate, tabs")
            }
            // 60 rounds of 100 ms of looper time and a 50 ms sleep give 6 s of clock and at least
            // 3 s of real time for requests to be answered.
            repeat(60) {
                Support.idle(100)
                Thread.sleep(50)
            }
            println("== $screen ==")
            println(Support.dump(activity.window.decorView))
            // The latest dialog is printed only while it is showing, as for translate.
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("== dialog ==\n" + Support.dump(it.window!!.decorView)) }
        }
    }

    /**
     * This host is not added to Support.opened.
     */
    private fun host() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
}
