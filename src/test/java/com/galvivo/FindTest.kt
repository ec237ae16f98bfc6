/*
 * Drives the find host, a ViewPager of four PagerListFragment pages fed by drama/list requests to
 * the stub server. open() starts the host inside a CommonFragmentActivity and idles 100 ms. The
 * pages and pager getters read host again on each use, so they follow it after a reopen or a
 * rotation. lists() filters the stub's recorded requests, which lets tests count loads and read
 * parameters such as page, orderBy or randomEnable. show() moves the pager to a page and waits for
 * that page's data.
 */
package com.galvivo

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.galvivo.base.CommonFragmentActivity
import com.galvivo.bird.R
import com.galvivo.global.GlobalConfig
import com.galvivo.module.find.FragmentFindHost
import com.galvivo.net.data.DramaBean
import com.galvivo.stub.StubServer
import com.galvivo.utils.system.SystemProperty
import com.galvivo.views.fragment.PagerListFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FindTest : AppTest() {
    private lateinit var host: FragmentFindHost
    private val pages get() = host.pages.map { it as PagerListFragment }
    private val pager get() = host.view!!.findViewById<ViewPager>(R.id.view_pager)

    private fun open() {
        CommonFragmentActivity.start(Support.app, FragmentFindHost::class.java, null)
        // The host is the first fragment of the newly started activity.
        host = (Support.next() as FragmentActivity).supportFragmentManager.fragments[0] as FragmentFindHost
        Support.idle(100)
    }

    private fun lists() = stub.requests.filter { it.contains("drama/list") }

    /**
     * Reads each row's DramaBean name in list order.
     */
    private fun names(page: Int) = pages[page].data.map { (it.data as DramaBean).name }

    private fun show(page: Int) {
        pager.currentItem = page
        Support.waitUntil { pages[page].data.isNotEmpty() }
    }

    private fun view(page: Int, id: Int) = pages[page].view!!.findViewById<View>(id)

    @Test
    fun thePagesLoadOnceAsTheyShow() {
        open()
        assertEquals(listOf("新片", "热点", "排行", "发现"), (0..3).map { (host.titleViews[it].getChildAt(0) as TextView).text.toString() })
        // Opening loads only the first two pages, two requests in all. The others wait until they
        // are shown.
        Support.waitUntil { pages[0].data.size == 20 && pages[1].data.isNotEmpty() }
        assertEquals(2, lists().size)
        show(2)
        show(3)
        show(0)
        // Showing pages 2, 3 and then 0 adds two requests, not three, because a page that has
        // loaded once does not load again.
        assertEquals(4, lists().size)
        // The host pads its top by the status bar height and its bottom by the bottom tab height.
        assertEquals(SystemProperty.getStatusBarHeight(Support.app), host.view!!.paddingTop)
        assertEquals(Support.app.resources.getDimensionPixelSize(R.dimen.bottom_tab_height), host.view!!.paddingBottom)
    }

    @Test
    fun theListsStayAndLoadAfterTurningTheScreen() {
        open()
        Support.waitUntil { pages[0].data.size == 20 }
        Support.rotate("+land")
        assertTrue(view(0, R.id.recycler_view).isShown)
        // The 20 rows survive rotation, and page 2 still loads when shown afterwards.
        assertEquals(20, pages[0].data.size)
        show(2)
    }

    @Test
    fun theConfiguredTabOpensFirst() {
        // A home tab entry with key f7 and value "2" makes page 2 open first.
        GlobalConfig.getInstance().set("config.home.tabs", listOf(mapOf("key" to "f7", "value" to "2")))
        open()
        Support.waitUntil { pages[2].data.isNotEmpty() }
        assertEquals(2, pager.currentItem)
    }

    @Test
    fun theNewestShowUnderTheAdWithTheirCovers() {
        open()
        Support.waitUntil { pages[0].data.size == 20 }
        assertEquals(listOf("萤火森林", "白夜行者", "城南旧事新编"), names(0).take(3))
        // On the newest page every row has type 800.
        assertTrue(pages[0].data.all { it.type == 800 })
        val list = view(0, R.id.recycler_view) as RecyclerView
        Support.byText(list, "广告位")
        // Finds a row by its name and takes the first child of the text's parent as the cover
        // image.
        val cover = { name: String -> ((Support.byText(list, name).parent as android.view.ViewGroup).getChildAt(0) as ImageView).drawable }
        Support.waitUntil { cover("萤火森林") is BitmapDrawable }
        // Scrolls down so later rows are bound and their covers are set.
        list.scrollToPosition(7)
        Support.idle(500)
        assertTrue("第七号列车 has no cover", cover("第七号列车") is ColorDrawable)
    }

    @Test
    fun recommendedShowsTheConfiguredIdsOnly() {
        open()
        // With a recommend config, page 1 holds just the 4 configured dramas, in that order, all
        // of type 43.
        Support.waitUntil { pages[1].data.size == 4 }
        assertEquals(listOf("雾港谜案", "长安月", "夏日回声", "江湖夜雨"), names(1))
        assertTrue(pages[1].data.all { it.type == 43 })
        Support.closeAll()
        GlobalConfig.getInstance().set("config.find.recommend", null)
        // Clearing the log leaves lists() seeing only the requests of the second open.
        stub.requests.clear()
        open()
        // Without that config the page falls back to a full list of 20 and sends no vodIds
        // parameter.
        Support.waitUntil { pages[1].data.size == 20 }
        assertFalse(lists().any { it.contains("vodIds") })
    }

    @Test
    fun theRankingReloadsInEachOrderAndMovesTheHighlight() {
        open()
        show(2)
        val titles = listOf(R.id.tv_title_1, R.id.tv_title_2, R.id.tv_title_3, R.id.tv_title_4).map { view(2, it) as TextView }
        val tops = listOf("机械之心", "追光少年", "极地来信", "潮汐之间")
        // For each order the title at the same index is clicked, except the first, which is
        // already active. The last request must carry orderBy=<order>& and the first row must be
        // that order's top drama.
        listOf("vod_hits_day", "vod_hits_week", "vod_hits_month", "vod_hits").forEachIndexed { i, order ->
            if (i > 0) titles[i].performClick()
            Support.waitUntil { lists().last().contains("orderBy=$order&") && names(2).firstOrNull() == tops[i] }
            Support.idle(100)
            titles.forEachIndexed { j, title ->
                assertEquals(if (j == i) 0xFFE53935.toInt() else 0xFF999999.toInt(), title.currentTextColor)
            }
            // Index 3 is the bottom compound drawable, the highlight under the active title.
            assertNotNull(titles[i].compoundDrawables[3])
        }
    }

    @Test
    fun theRefreshIconSpinsWhileANewPickLoads() {
        open()
        show(3)
        // The fourth page asks for a random pick with randomEnable=true.
        assertTrue(lists().last().contains("randomEnable=true"))
        val icon = view(3, R.id.iv_refresh)
        icon.performClick()
        // The click starts a spin animation, which clears once the second randomEnable request has
        // loaded.
        assertNotNull(icon.animation)
        Support.waitUntil { lists().count { it.contains("randomEnable") } == 2 && icon.animation == null }
        assertEquals(20, pages[3].data.size)
    }

    @Test
    fun moreRefreshAndErrorsWithRetry() {
        open()
        Support.waitUntil { pages[0].data.size == 20 }
        (view(0, R.id.recycler_view) as RecyclerView).scrollBy(0, 1_000_000)
        // Scrolling to the end appends page 2, 5 more rows, for 25 in all.
        Support.waitUntil { pages[0].data.size == 25 }
        assertTrue(lists().last().contains("page=2"))
        // A refresh resets the list to the 20 rows of page 1 and stops the refresh indicator.
        pages[0].onRefresh()
        Support.waitUntil { pages[0].data.size == 20 }
        assertFalse((view(0, R.id.layout_refresh) as SwipeRefreshLayout).isRefreshing)
        // With failStatus 500 every request fails, so a refresh shows the retry button.
        stub.failStatus = 500
        pages[0].onRefresh()
        Support.waitUntil { view(0, R.id.btn_retry).isShown }
        stub.failStatus = 0
        view(0, R.id.btn_retry).performClick()
        // Retry hides the list at once and shows it again when page 1 has loaded.
        assertFalse(view(0, R.id.recycler_view).isShown)
        Support.waitUntil { view(0, R.id.recycler_view).isShown }
        assertTrue(lists().last().contains("page=1"))
        // Closing the stub gives a connection failure, which also ends at the retry button.
        stub.close()
        pages[0].onRefresh()
        Support.waitUntil { view(0, R.id.btn_retry).isShown }
    }
}
