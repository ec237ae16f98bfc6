/*
 * Shows a horizontal row of selectable text tabs, built from comma-separated name and value lists
 * read from XML attributes, and reports clicks to a listener. readAttributes fills valueList and
 * calls rebuildItems, which throws away every child and creates a fresh ItemView for each pair.
 * setValue and a tab click both change selectedValue and then rebuild in the same way. Each
 * ItemView reads the shared unit, tabTextColor and tabBackground fields, so these must be set
 * before rebuildItems runs. Selection is matched by value, so several tabs with the same value all
 * appear selected.
 */
package com.galvivo.views.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.galvivo.utils.GlobalApp
import com.galvivo.views.R

/**
 *@描述        标签切换组件
 * 1.可以使用类似
    app:tabDefaultValue = "now"
    app:tabValueList = "total,today,yesterday,3day,week,month,day1,day2,day3,day4,day5,day6,day7,custom,now,tomorrow,today,day2,day3,day4,day5,day6,day7"
    app:tabNameList = "总计,今天,昨天,近3天,近7天,本月,自定义,当前,今天,今天,2天,3天,4天,5天,6天,7天"
   使用
   2.监听onTabSelectedChangedListener事件可进行业务逻辑处理
 */
class SelectorTabView constructor(
    context: Context?,
    attrs: AttributeSet?
) : LinearLayout(context, attrs) {

    // 属性
    private val unit = GlobalApp.dpUnit
    /**
     * Default text colors. If the resource cannot be loaded, this is null and tabs keep the
     * platform text color. When XML attributes are present, readAttributes replaces it with the
     * tabTxtColor attribute, which is null if that attribute is missing.
     */
    private var tabTextColor = loadColorStateList(R.drawable.xml_selector_round_tab_item_view_color)
    private var tabBackground = R.drawable.xml_selector_round_tab_item_view

    /**
     * Holds the value (second element of a pair) of the selected tab. If it is null or matches no
     * value, no tab is selected.
     */
    private var selectedValue: String? = null
    /**
     * 这两个必须成对使用
     * 名称
     * 值
     */
    var valueList = mutableListOf<Pair<String?, String?>>()

    /**
     * Orientation is set before the attributes are read, because reading them may already add the
     * tab views.
     */
    init {
        orientation = HORIZONTAL
        readAttributes(attrs)
    }

    /**
     * Tab names set the tab count. Each name is paired with the value at the same index, and a
     * missing value becomes an empty string: names "a,b" with values "1" give (a,1) and (b,"").
     * Extra values are ignored. If there is no tabNameList, nothing is added or built. Each call
     * appends to valueList instead of replacing it.
     */
    fun readAttributes(attrs: AttributeSet?) {
        attrs?.let {
            val ta =
                context.obtainStyledAttributes(attrs, R.styleable.SelectorTabView)
            selectedValue = ta.getString(R.styleable.SelectorTabView_tabDefaultValue)
            tabTextColor = ta.getColorStateList(R.styleable.SelectorTabView_tabTxtColor)
            tabBackground =
                ta.getResourceId(
                    R.styleable.SelectorTabView_tabBackground,
                    R.drawable.xml_selector_round_tab_item_view
                )

            // split keeps any whitespace around commas, so "a, b" yields the name " b".
            val tabNames = ta.getString(R.styleable.SelectorTabView_tabNameList)?.split(",")
                ?.toList()
            val tabValues = ta.getString(R.styleable.SelectorTabView_tabValueList)?.split(",")
                ?.toList()
            // 加载tab数据
            tabNames?.let { names ->
                names.forEachIndexed { index, name ->
                    // 防止2个数居不一致导致失败
                    val value: String = tabValues?.getOrNull(index) ?: ""
                    valueList.add(Pair(name, value))
                }
                rebuildItems()
            }
            // The TypedArray must not be read after recycle, so every attribute is read above this
            // line.
            ta.recycle()
        }
    }

    /**
     * Views are never reused. Any change to the selection, the data or the style shows up only
     * after this rebuild.
     */
    private fun rebuildItems() {
        removeAllViews()
        valueList.forEach { data ->
            val view = ItemView()
            view.setBackgroundResource(tabBackground)// 背景
            // The margins are 2 units left and right, 1 unit top and bottom.
            addView(view, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(unit * 2, unit * 1, unit * 2, unit * 1)
            })
            // Must come before bind, because bind reads isSelected to choose the bold or normal
            // typeface.
            view.isSelected = selectedValue == data.second
            view.bind(data)
        }
    }

    /**
     * Prints the exception and returns null if the resource is missing or cannot be parsed.
     */
    fun loadColorStateList(id: Int): ColorStateList? = try {
        ResourcesCompat.getColorStateList(resources, id, null)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * Changes the selection from code without calling onTabSelectedChangedListener.
     */
    fun setValue(value: String) {
        this.selectedValue = value
        rebuildItems()
    }

    var onTabSelectedChangedListener: OnTabSelectedChangedListener? = null

    /**
     * The rebuild happens before the listener is called, so the new selection is already drawn.
     * Clicking the tab that is already selected still rebuilds and notifies.
     */
    private fun onItemSelected(value: Pair<String?, String?>) {
        selectedValue = value.second
        rebuildItems()// 重构数据
        // 切换完成通知外层
        onTabSelectedChangedListener?.onTabSelected(value)
    }

    /**
     * Receives the (name, value) pair of the clicked tab.
     */
    interface OnTabSelectedChangedListener {
        fun onTabSelected(token: Pair<String?, String?>?)
    }

    // 自定义内部
    inner class ItemView : AppCompatTextView(this@SelectorTabView.context) {

        /**
         * Set by bind. The click listener reads it, so bind must run before the view can be
         * clicked.
         */
        lateinit var mData: Pair<String?, String?>

        init {
            // The single-argument setTextSize uses sp.
            this.setTextSize(13f)
            // Each side is n * unit + unit: 9 units left and right, 3 units top and bottom. For
            // example, a unit of 3 gives 27 and 9.
            this.setPadding(8 * unit + unit, 2 * unit + unit, 8 * unit + unit, 2 * unit + unit)
            this.gravity = Gravity.CENTER
            tabTextColor?.let {
                setTextColor(it)
            }
            setOnClickListener {
                onItemSelected(mData)
            }
        }

        fun bind(data: Pair<String?, String?>) {
            mData = data
            text = mData.first
            // The selected tab is drawn bold and the others with the default typeface.
            this.typeface = if (!isSelected) {
                Typeface.DEFAULT
            } else Typeface.DEFAULT_BOLD
        }
    }
}
