/*
 * Shows the current video source for an episode and lets the user switch to another one through a
 * pop-up list. setDramaBean must come first, because updateSelection builds the list from it.
 * Tapping the view builds the pop-up from that list, and picking a row other than the current one
 * posts a PlayerEpisodeSelectedEvent. selectSource records the new choice, closes the pop-up,
 * re-marks the list and swaps the label text partway through a shrink-and-fade animation.
 */
package com.galvivo.module.player.menus

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.base.BaseLayout
import com.galvivo.bird.R
import com.galvivo.event.PlayerEpisodeSelectedEvent
import com.galvivo.net.data.DramaBean
import com.galvivo.net.data.DramaVideosBean
import com.galvivo.views.popmenu.PopMenuAdapter
import com.galvivo.views.popmenu.PopMenuManager
import com.galvivo.views.popmenu.PopMenuView
import com.galvivo.views.widgets.TextDrawableView
import org.greenrobot.eventbus.EventBus
import kotlin.math.abs

class SourceMenuView(context: Context, attrs: AttributeSet) :
    BaseLayout(context, attrs) {

    /**
     * Source of the per-episode video list; while it is null, updateSelection sets videoList to
     * null and the pop-up opens with no rows.
     */
    private var dramaBean: DramaBean? = null
    private var videoList: List<DramaVideosBean>? = null
    /**
     * Last source passed to selectSource; it is compared by equality to skip repeated selections
     * and to ignore taps on the current row.
     */
    private var selectedVideo: DramaVideosBean? = null
    /**
     * Kept so that selectSource can close the pop-up once a choice is made.
     */
    private var popMenu: PopMenuView<DramaVideosBean>? = null
    private var animator: ValueAnimator? = null
    /**
     * Set when an animation starts and cleared when its mid-point action runs, so the action fires
     * at most once per animation.
     */
    private var animating = false

    override fun getLayoutId(): Int {
        return R.layout.source_menu_view
    }

    fun setDramaBean(bean: DramaBean?) {
        this.dramaBean = bean
    }

    fun getDramaBean(): DramaBean? {
        return dramaBean
    }

    /**
     * Replaces the list with the sources for bean's episode, marks the entries equal to bean as
     * selected and clears the rest; bindView draws selected entries bold and coloured.
     */
    fun updateSelection(bean: DramaVideosBean) {
        videoList = dramaBean?.parseVideoListForEpisode(bean.episode.toString())
        videoList?.forEach {
            it.isSelected = it == bean
        }
    }

    override fun setupClickListener(layout: View?) {
        // A new menu view and adapter are built on every tap, so the pop-up shows the list as it
        // stands at that moment.
        setOnClickListener {
            val menuView = object : PopMenuView<DramaVideosBean>(context) {
                override fun createLayoutParams(): LinearLayout.LayoutParams? {
                    // Makes the pop-up exactly as wide as this view.
                    return LinearLayout.LayoutParams(this@SourceMenuView.width, LinearLayout.LayoutParams.WRAP_CONTENT)
                }

                override fun getLayoutId(): Int {
                    return R.layout.source_menu_selector_layout
                }
            }
            val adapter = object : PopMenuAdapter<DramaVideosBean>() {
                override fun createItemView(): View {
                    return LayoutInflater.from(context).inflate(R.layout.source_menu_selector_layout_item, null)
                }

                override fun bindView(itemView: View, data: DramaVideosBean, position: Int) {
                    val titleView = itemView.findViewById<TextView>(R.id.tv_1)
                    val sourceView = itemView.findViewById<TextView>(R.id.tv_2)
                    titleView.text = data.titleOld ?: "未知"
                    sourceView.text = data.source
                    titleView.isSelected = data.isSelected
                    sourceView.isSelected = data.isSelected
                    if (data.isSelected) {
                        titleView.typeface = Typeface.DEFAULT_BOLD
                        titleView.setTextColor(resources.getColor(R.color.color_white))
                        sourceView.typeface = Typeface.DEFAULT_BOLD
                        sourceView.setTextColor(resources.getColor(R.color.color_red))
                        titleView.textSize = 12f
                        sourceView.textSize = 18f
                    } else {
                        titleView.typeface = Typeface.DEFAULT
                        titleView.setTextColor(resources.getColor(R.color.color_ff666666))
                        sourceView.typeface = Typeface.DEFAULT
                        sourceView.setTextColor(resources.getColor(R.color.color_ff666666))
                        titleView.textSize = 10f
                        sourceView.textSize = 14f
                    }
                    val lineView = itemView.findViewById<View>(R.id.view_line)
                    // Hides the divider under the last row; with no data the size falls back to 1,
                    // so only row 0 hides it.
                    lineView.visibility = if (position == (this.data?.size ?: 1) - 1) View.GONE else View.VISIBLE
                }

                override fun onItemClick(view: View, data: DramaVideosBean, position: Int) {
                    // Tapping the row already chosen does nothing; the pop-up stays open here and
                    // is closed in selectSource.
                    if (selectedVideo == data) {
                        return
                    }
                    EventBus.getDefault().post(PlayerEpisodeSelectedEvent(data))
                }
            }
            // With no list, adapter.data is left unset.
            videoList?.let { adapter.data = it }
            // The returned pop-up is kept in popMenu so that selectSource can dismiss it later.
            popMenu = PopMenuManager.getInstance().show(
                this,
                0,
                -(unitSize * 10),
                0,
                menuView,
                adapter)
        }
    }

    /**
     * A repeated call with the same source returns at once, so neither the list nor the animation
     * is redone.
     */
    fun selectSource(videosBean: DramaVideosBean) {
        if (selectedVideo == videosBean) return

        // On the first selection the label is filled at once, so it shows the source before the
        // animation reaches its mid-point.
        if (selectedVideo == null) {
            val sourceView = getCachedView(R.id.tv_source_name) as TextDrawableView?
            sourceView?.text = "${videosBean.titleOld ?: "未知"}·${videosBean.source}"
        }

        selectedVideo = videosBean
        popMenu?.dismiss()
        updateSelection(videosBean)

        // The non-null cast means the layout must contain tv_source_name.
        val sourceView = getCachedView(R.id.tv_source_name) as TextDrawableView
        // The label text is swapped while the view is shrunk and faded, so the animation hides the
        // change.
        animateThenRun(sourceView, 200L) {
            val view = getCachedView(R.id.tv_source_name) as TextDrawableView?
            view?.text = "${videosBean.titleOld ?: "未知"}·${videosBean.source}"
        }
    }

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Looks up each view by id once and reuses it. A null lookup is also stored, but it is looked
     * up again on the next call because only non-null entries are returned from the map.
     */
    fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    private fun animateThenRun(target: View, duration: Long, action: () -> Unit) {
        // Cancelling the running animation first keeps two animators from driving the same view.
        animator?.cancel()
        animating = true

        // Values run from 0 to 2 over the duration, and the update listener maps each value to a
        // scale.
        val animator = ValueAnimator.ofFloat(0.0f, 2.0f)
        animator.duration = duration
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            // The action runs on the first frame past 0.5, where the scale is just below 0.75,
            // before the view reaches its smallest size.
            if (value > 0.5f && animating) {
                animating = false
                action()
            }
            // Maps 0 to 1.0, 1 to 0.5 and 2 back to 1.0, so the view shrinks and fades to half and
            // then returns; for example, a value of 0.5 gives 0.75.
            val scale = abs(value - 1.0f) / 2.0f + 0.5f
            target.scaleX = scale
            target.scaleY = scale
            target.alpha = scale
        }
        animator.start()
        this.animator = animator
    }
}
