/*
 * Drives the download pickers reached from the player: a type picker that leads either to a source
 * list for the current episode or to a batch episode grid. request() opens the player for a drama,
 * clicks 下载 and asserts the type picker is the latest dialog. batch() continues through the batch
 * button and waits until the grid has cells. cells() reads only the RecyclerView's attached
 * children, so it sees rows that are laid out, and cellText() takes each cell's first TextView.
 * Tests check AriaDownloadHandler's list to see whether a pick turned into tasks.
 */
package com.galvivo

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.bird.R
import com.galvivo.download.aria.AriaDownloadHandler
import com.galvivo.module.download.aria.ActivityDownloadAria
import com.galvivo.module.player.ActivityPlayer
import com.galvivo.stub.StubServer
import com.galvivo.utils.BirdVipControl
import com.galvivo.views.DialogDownloadEpisodeSelector
import com.galvivo.views.DialogDownloadSelector
import com.galvivo.views.DialogDownloadTypeSelector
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

@RunWith(RobolectricTestRunner::class)
class PickersTest : AppTest() {
    /**
     * A getter, so every use asks AriaDownloadHandler.getInstance() again.
     */
    private val handler get() = AriaDownloadHandler.getInstance()



    /** Opens the player and its download request, as the detail card's button does. */
    private fun request(drama: Int): Dialog {
        val activity = Support.openPlayer(drama)
        click(Support.byText(activity.window.decorView, "下载"))
        return ShadowDialog.getLatestDialog().also { assertTrue(it is DialogDownloadTypeSelector) }
    }

    private fun batch(drama: Int): Dialog {
        click(request(drama).findViewById(R.id.btn_batch_download))
        return ShadowDialog.getLatestDialog().also { dialog ->
            assertTrue(dialog is DialogDownloadEpisodeSelector)
            Support.waitUntil { cells(dialog).isNotEmpty() }
        }
    }

    private fun cells(dialog: Dialog) = dialog.findViewById<RecyclerView>(R.id.recycler_view).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as android.view.ViewGroup }
    }

    private fun cellText(cell: android.view.ViewGroup) = (cell.getChildAt(0) as TextView).text.toString()

    @Test
    fun theTypePickerClosesOrOpensTheNextPicker() {
        // Both branches reopen a fresh picker through request(1).
        var picker = request(1)
        click(picker.findViewById(R.id.iv_close))
        assertFalse(picker.isShowing)
        picker = request(1)
        click(picker.findViewById(R.id.btn_current_download))
        assertFalse(picker.isShowing)
        assertTrue(ShadowDialog.getLatestDialog() is DialogDownloadSelector)
    }

    @Test
    fun theCurrentEpisodeListsItsSourcesAndDownloadsThePickedOne() {
        click(request(1).findViewById(R.id.btn_current_download))
        var dialog = ShadowDialog.getLatestDialog()
        // The single-episode picker's title names the episode number.
        assertEquals("下载第1集", dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        val rows = Support.all(dialog.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        // It lists one row per source for episode 1.
        assertTrue(rows.containsAll(listOf("线路A · 第1集", "线路B · 第1集")))
        // The clickable row is the parent of the source text.
        val row = Support.byText(dialog.window!!.decorView, "线路B · 第1集").parent as View
        click(row)
        // An unpaid pick only toasts the VIP prompt. The dialog stays open and no task is added.
        assertEquals("请先开通VIP", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing && handler.downloadList.isNullOrEmpty())
        BirdVipControl.paid = true
        click(row)
        assertFalse(dialog.isShowing)
        Support.waitUntil { handler.getDownloadEntity(url(1, 1, 1)) != null }
        // The task is stored under the picked source's URL with this file name.
        assertEquals("长安月-video-1-1-1.mp4", handler.getDownloadEntity(url(1, 1, 1)).fileName)
        click(request(1).findViewById(R.id.btn_current_download))
        dialog = ShadowDialog.getLatestDialog()
        // Clicking the content's first child, outside the list rows, dismisses the picker.
        click(dialog.window!!.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theBatchGridSortsFiltersAndSelects() {
        Support.download(url(1, 1, 0), "长安月")
        val dialog = batch(1)
        val submit = dialog.findViewById<Button>(R.id.btn_submit)
        // Episode 1 is already downloaded, so its cell carries 已下载 and picking it leaves submit
        // disabled.
        assertEquals(listOf("1\n已下载", "2", "3"), cells(dialog).map(::cellText))
        assertEquals("请选择后下载", submit.text.toString())
        assertFalse(submit.isEnabled)
        click(cells(dialog)[0])
        assertEquals("an episode already downloaded is not pickable", "请选择后下载", submit.text.toString())
        click(dialog.findViewById(R.id.btn_sort))
        // Sorting reverses the grid so episode 3 comes first, and the button switches to 降序.
        Support.waitUntil { cellText(cells(dialog)[0]) == "3" }
        assertEquals("降序", dialog.findViewById<TextView>(R.id.btn_sort).text.toString())
        click(dialog.findViewById(R.id.tv_source))
        val menu = shadowOf(Support.app).latestPopupWindow.contentView
        // The source menu offers the default source and the two sources.
        assertEquals(listOf("默认下载源", "线路A", "线路B"), Support.all(menu).filterIsInstance<TextView>().map { it.text.toString() })
        click(Support.byText(menu, "线路B").parent as View)
        Support.waitUntil { dialog.findViewById<TextView>(R.id.tv_source).text.toString() == "线路B" }
        // Switching to 线路B keeps the descending order.
        assertEquals(listOf("3", "2", "1"), cells(dialog).map(::cellText))
        click(dialog.findViewById(R.id.tv_btn_all))
        // Select-all relabels its button, enables submit and changes submit's text.
        assertEquals("全不选", dialog.findViewById<TextView>(R.id.tv_btn_all).text.toString())
        assertEquals("加入下载", submit.text.toString())
        assertTrue(submit.isEnabled)
    }

    @Test
    fun submitIsRefusedWithoutAPickOverFiftyOrUnpaid() {
        // Drama 25 has enough episodes that select-all goes past the limit of 50.
        var dialog = batch(25)
        click(dialog.findViewById(R.id.btn_submit))
        assertEquals("您还未选择下载集数！", ShadowToast.getTextOfLatestToast())
        click(dialog.findViewById(R.id.tv_btn_all))
        click(dialog.findViewById(R.id.btn_submit))
        assertEquals("每次同时下载不能超过50个！", ShadowToast.getTextOfLatestToast())
        dialog.dismiss()
        dialog = batch(1)
        // Cell 1 is episode 2, not yet downloaded. An unpaid submit is refused and the grid stays
        // open with no tasks.
        click(cells(dialog)[1])
        click(dialog.findViewById(R.id.btn_submit))
        assertEquals("请先开通VIP", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.findViewById<View>(R.id.recycler_view).isShown)
        assertTrue(handler.downloadList.isNullOrEmpty())
    }

    @Test
    fun aPaidSubmitAddsExactlyThePickedEpisodes() {
        BirdVipControl.paid = true
        val dialog = batch(1)
        click(cells(dialog)[0])
        // In ascending order cells 0 and 2 are episodes 1 and 3.
        click(cells(dialog)[2])
        click(dialog.findViewById(R.id.btn_submit))
        Support.waitUntil { !dialog.isShowing }
        // The progress message reaches 2/2, and then the download screen is started.
        assertEquals("加入下载列表  2/2", dialog.findViewById<TextView>(R.id.tv_progress_msg).text.toString())
        assertEquals(ActivityDownloadAria::class.java.name, shadowOf(Support.app).nextStartedActivity.component!!.className)
        // Exactly the two picked URLs are in the download list, with nothing extra.
        assertEquals(setOf(url(1, 1, 0), url(1, 3, 0)), handler.downloadList!!.map { it.url }.toSet())
    }
}
