/*
 * Checks the translation dialog and SelectorTabView on a bare AppCompatActivity host. translate
 * shows the dialog for a text and checks its original line. It then waits until the stub server
 * has received the translate request and returns the result view, which the caller may still poll.
 * tabs builds the tab view from an attribute set with three names but only two values.
 */
package com.galvivo

import android.graphics.Typeface
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.bird.R
import com.galvivo.module.translate.TranslateDialogGoogle
import com.galvivo.stub.StubServer
import com.galvivo.views.widgets.SelectorTabView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TranslateAndTabsTest : AppTest() {
    /**
     * Built on first use and added to Support.opened so that teardown destroys it.
     */
    private val host by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).also { Support.opened += it }.setup().get() }

    private fun translate(text: String): TextView {
        TranslateDialogGoogle.showTranslation(host, text)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(text, dialog.findViewById<TextView>(R.id.tv_untranslate).text.toString())
        Support.waitUntil { stub.requests.any { it.contains("translate_a") } }
        // Lets the answer's posted work run before the view is returned.
        Support.idle(300)
        return dialog.findViewById(R.id.tv_translate)
    }

    @Test
    fun aTextIsTranslatedIntoTheDeviceLanguage() {
        val result = translate("Good morning")
        // The default qualifiers give an en-US device language, sent as tl=en-US.
        Support.waitUntil { result.text.toString() == "[en-US] Good morning" }
        // single also proves that exactly one request went out.
        assertTrue(stub.requests.single().contains("client=gtx&sl=auto&tl=en-US&dt=t&q=Good+morning"))
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_btn_confirm).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun theLanguageGoesAsZhCnAndAShortResultIsShown() {
        // The qualifier zh-rCN reaches the request as zh-CN.
        val result = translate("Hi")
        assertTrue(stub.requests.single().contains("tl=zh-CN"))
        assertEquals("Hi", result.text.toString())
    }

    private fun tabs(): SelectorTabView {
        // The third name has no value and gets an empty one, and the default value picks the
        // second tab.
        val attrs = Robolectric.buildAttributeSet().addAttribute(com.galvivo.views.R.attr.tabNameList, "全部,今天,本周")
            .addAttribute(com.galvivo.views.R.attr.tabValueList, "all,today").addAttribute(com.galvivo.views.R.attr.tabDefaultValue, "today").build()
        return SelectorTabView(host, attrs)
    }

    private fun selected(view: SelectorTabView) = (0 until view.childCount).filter { view.getChildAt(it).isSelected }

    @Test
    fun theTabsComeFromTheAttributesAndATapSelectsAndTells() {
        val view = tabs()
        assertEquals(listOf("全部" to "all", "今天" to "today", "本周" to ""), view.valueList.map { it.first to it.second })
        assertEquals(listOf(1), selected(view))
        // The selected tab is drawn bold.
        assertEquals(Typeface.DEFAULT_BOLD, (view.getChildAt(1) as TextView).typeface)
        val told = ArrayList<Pair<String?, String?>?>()
        view.onTabSelectedChangedListener = object : SelectorTabView.OnTabSelectedChangedListener {
            override fun onTabSelected(token: Pair<String?, String?>?) {
                told += token
            }
        }
        view.getChildAt(0).performClick()
        assertEquals(listOf("全部" to "all"), told)
        assertEquals(listOf(0), selected(view))
        // setValue selects by value without calling the listener.
        view.setValue("today")
        assertEquals(listOf(1), selected(view))
        assertEquals("setValue tells nobody", 1, told.size)
    }
}
