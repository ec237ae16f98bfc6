/*
 * Builds the player screen in code: a fixed-height player with an overlay on top, and below it a
 * container for the detail fragment, which receives the player and overlay once the screen starts.
 * The fragment's pages, a detail list and a comment list, sit in a tabbed ViewPager. The overlay
 * and pages reach the rest of the app through EventBus events rather than direct references,
 * posting unlock, download, comment and input requests. Comments load through the API service on
 * the io scheduler and are drawn on the main thread.
 */
package com.galvivo.module.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.galvivo.adapter.core.CardItemData
import com.galvivo.bird.R
import com.galvivo.event.CommentDetailEvent
import com.galvivo.event.DramaDownloadEvent
import com.galvivo.event.MovieFreeEvent
import com.galvivo.event.ShowDanmuInputViewEvent
import com.galvivo.module.personal.ActivityShare
import com.galvivo.module.player.player.BirdVideoPlayer
import com.galvivo.net.RxTransformer
import com.galvivo.net.api.BirdApiService
import com.galvivo.net.data.CommentBean
import com.galvivo.net.data.DramaBean
import com.galvivo.net.data.DramaVideosBean
import com.galvivo.player.HiveVideoPlayer
import com.galvivo.utils.BirdVipControl
import com.galvivo.utils.OnHttpStateListener
import com.galvivo.utils.utils.IntentUtils
import com.galvivo.views.DetailTopScrollTextView
import com.galvivo.views.fragment.PagerTag
import com.galvivo.views.widgets.CommonToast
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import org.greenrobot.eventbus.EventBus

/** The player's screen: the player with its overlay on top and PlayerDetailFragment below. */
class ActivityPlayer : AppCompatActivity() {
    private lateinit var player: BirdVideoPlayer
    private lateinit var extraView: PlayerExtraView
    private lateinit var fragment: PlayerDetailFragment
    /**
     * Guards onStart so the drama loads only on the first start, not again each time the screen
     * comes back to the foreground.
     */
    private var loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        player = BirdVideoPlayer(this)
        extraView = PlayerExtraView(this)
        // The overlay is added as the player's child, so PlayerExtraView.bindDrama finds the
        // player as its parent when it sets the title.
        player.addView(extraView)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        // The player gets a fixed height from the dimension resource. The container below has zero
        // height and weight 1, so it fills whatever is left.
        root.addView(player, ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.player_detail_min_hieght))
        root.addView(FrameLayout(this).apply { id = R.id.layout_container }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        fragment = PlayerDetailFragment()
        // commitNow adds the fragment at once instead of queuing it, so it is already attached
        // when onStart runs.
        supportFragmentManager.beginTransaction().add(R.id.layout_container, fragment).commitNow()
    }

    override fun onStart() {
        super.onStart()
        // The fragment's views exist from here on.
        if (loaded) return
        loaded = true
        fragment.attachPlayer(player)
        fragment.setExtraView(extraView)
        // A missing id reads as -1, and a missing or null path as an empty string. The player and
        // overlay are handed to the fragment before the load begins.
        fragment.loadDrama(intent.getIntExtra(KEY_ID, -1), intent.getStringExtra(KEY_PATH) ?: "")
    }

    override fun onBackPressed() {
        // The fragment gets the first say; the activity closes as usual only when the fragment
        // returns false.
        if (!fragment.onBackPressed()) super.onBackPressed()
    }

    companion object {
        private const val KEY_ID = "drama_id"
        private const val KEY_PATH = "path"

        /**
         * A null path is stored as a null extra, which onStart then reads as an empty string.
         */
        @JvmStatic
        fun start(context: Context, dramaId: Int, path: String?) =
            IntentUtils.startActivity(context, Intent(context, ActivityPlayer::class.java).putExtra(KEY_ID, dramaId).putExtra(KEY_PATH, path))
    }
}

/** The overlay on the player: back, and the cover that ends the free time with its unlock choices. */
class PlayerExtraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Called by bindDrama after the drama is stored, with that same drama, which may be null.
     */
    fun interface OnBindListener {
        fun onBind(drama: DramaBean?)
    }

    /**
     * Looks the views up once in the inflated layout; a layout without these ids makes
     * construction fail.
     */
    class Holder(view: View) {
        @JvmField val backButton: View = view.findViewById(R.id.iv_back)
        @JvmField val coverLayout: View = view.findViewById(R.id.layout_cover)
    }

    @JvmField val holder: Holder
    /**
     * Set only by bindDrama. The share and unlock buttons read it at click time, so a click before
     * binding passes null.
     */
    private var drama: DramaBean? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.player_extra_view, this)
        holder = Holder(this)
        // Only an Activity context can go back; in any other context the click does nothing.
        holder.backButton.setOnClickListener { (context as? Activity)?.onBackPressed() }
        findViewById<View>(R.id.btn_share).setOnClickListener { ActivityShare.start(context, drama) }
        findViewById<View>(R.id.btn_vip).setOnClickListener {
            // Success is broadcast over EventBus rather than applied here; failure shows the
            // consumer's message as a toast.
            BirdVipControl.consumeForDrama(drama, object : BirdVipControl.OnConsumeListener {
                override fun onConsumeSuccess() {
                    EventBus.getDefault().post(MovieFreeEvent(3))
                }

                override fun onConsumeFailure(msg: String?) = CommonToast.showToast(msg)
            })
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden button takes no space.
     */
    fun setBackButtonVisibly(visible: Boolean) {
        holder.backButton.visibility = if (visible) VISIBLE else GONE
    }

    companion object {
        /** 1: the free time is over and the cover shows; 2: unlocked. */
        @JvmStatic
        fun updateFreeState(view: PlayerExtraView?, state: Int, drama: DramaBean?) {
            // Any state other than 1, including 2, hides the cover; a null view does nothing.
            view?.holder?.coverLayout?.visibility = if (state == 1) VISIBLE else GONE
        }

        /** The screen stays on while a video plays. */
        @JvmStatic
        fun setPlaying(view: PlayerExtraView?, playing: Boolean) {
            // keepScreenOn holds the screen on only while this view is attached and visible in its
            // window.
            view?.keepScreenOn = playing
        }

        /** Binds the drama, then lets its playback start. */
        @JvmStatic
        fun bindDrama(view: PlayerExtraView?, drama: DramaBean?, listener: OnBindListener) {
            // The drama is stored before the listener runs, so clicks handled from onBind on
            // already see it. The title is set only when the overlay's parent is a
            // HiveVideoPlayer, as it is in ActivityPlayer.
            view?.drama = drama
            (view?.parent as? HiveVideoPlayer)?.title = drama?.name
            // Runs even for a null view, so a missing overlay never holds playback back.
            listener.onBind(drama)
        }
    }
}

/** A page of MovieHostLayout, titled by its PagerTag. */
abstract class MoviePager(context: Context) : FrameLayout(context) {
    /**
     * Read by MovieHostLayout.setPagers as the tab label; null gives an empty tab.
     */
    var pagerTag: PagerTag? = null
}

/** The detail and comment pages under tabs. */
class MovieHostLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val tabs = LinearLayout(context)
    val viewPager = ViewPager(context).apply { id = View.generateViewId() }

    init {
        orientation = VERTICAL
        // The tab row is 40 dp converted to pixels, e.g. 110 px at density 2.75.
        addView(tabs, LayoutParams.MATCH_PARENT, Math.round(40 * resources.displayMetrics.density))
        // Zero height with weight 1 gives the pager all the remaining height.
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun setPagers(pagers: List<*>) {
        // Every element must be a MoviePager; any other element throws ClassCastException here,
        // before the adapter is replaced.
        val pages = pagers.map { it as MoviePager }
        viewPager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size
            // instantiateItem returns the page itself, so the key object and the view are the same
            // instance.
            override fun isViewFromObject(view: View, item: Any) = view === item
            override fun instantiateItem(container: ViewGroup, position: Int) = pages[position].also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
        }
        // The tabs are rebuilt on each call so they match the new pages one to one, each tab
        // taking an equal share of the width.
        tabs.removeAllViews()
        pages.forEachIndexed { i, page ->
            tabs.addView(TextView(context).apply {
                text = page.pagerTag?.name
                gravity = android.view.Gravity.CENTER
                // Tapping tab i selects page i, and the page change listener then recolours the
                // tabs.
                setOnClickListener { viewPager.currentItem = i }
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        val highlight = { selected: Int ->
            for (i in 0 until tabs.childCount) (tabs.getChildAt(i) as TextView).setTextColor(if (i == selected) Color.RED else Color.GRAY)
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = highlight(position)
        })
        // Colours the tabs once for the page already shown, because onPageSelected fires only on
        // later changes.
        highlight(viewPager.currentItem)
    }
}

/** The detail page: the marquee at the top and, in a list, the header of the drama's cards. */
class MovieDetailPager(context: Context) : MoviePager(context) {
    private val header: View
    private var dramaId = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.movie_detail_pager, this)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Inflated with the list as parent but not attached, so it gets the list's layout params
        // and is attached later by the adapter.
        header = LayoutInflater.from(context).inflate(R.layout.movie_detail_header, recyclerView, false)
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // A single row whose view is always the same header, so onBindViewHolder has nothing
            // to set.
            override fun getItemCount() = 1
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(header) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        findViewById<DetailTopScrollTextView>(R.id.detail_top_text).recyclerView = recyclerView
    }

    fun getHeaderLayout() = header

    /** The drama's id, bound while its detail loads. */
    fun bindData(data: CardItemData) {
        // null, or any value that is not an Int, becomes -1.
        dramaId = data.data as? Int ?: -1
    }

    fun showDownloadMenu() {
        // The menu is shown by whichever subscriber handles the event, not by this page.
        EventBus.getDefault().post(DramaDownloadEvent())
    }
}

/** The comments of the playing video; a tap on one opens it in the drawer. */
class MovieCommentPager(context: Context) : MoviePager(context) {
    /**
     * Holds the comment rows and is rebuilt on every load; it sits in a ScrollView under the
     * write-comment prompt.
     */
    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Set by setHostLayout. onCommentAdded uses it to switch tabs and does nothing while it is
     * null.
     */
    private var hostLayout: MovieHostLayout? = null
    private var video: DramaVideosBean? = null

    init {
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.addView(TextView(context).apply {
            text = "写评论"
            setPadding(24, 24, 24, 24)
            // Tapping the prompt asks for the input view over EventBus; no input is handled here.
            setOnClickListener { EventBus.getDefault().post(ShowDanmuInputViewEvent()) }
        })
        column.addView(ScrollView(context).apply { addView(list) })
        addView(column)
    }

    fun setHostLayout(hostLayout: MovieHostLayout?) {
        this.hostLayout = hostLayout
    }

    fun setVideo(drama: DramaBean?, video: DramaVideosBean?) {
        // Loads the new video's comments at once; a null video leaves the current list as it is.
        this.video = video
        loadComments()
    }

    /** A comment was posted: the list reloads and its page shows. */
    fun onCommentAdded(position: Int) {
        loadComments()
        // Page 1 is the comment page only when this pager is second in the list passed to
        // setPagers.
        hostLayout?.viewPager?.currentItem = 1
    }

    private fun loadComments() {
        val video = video ?: return
        // The element type is built at runtime because the List generic type is erased; call wraps
        // it in BaseResult for parsing.
        val type = TypeToken.getParameterized(List::class.java, CommentBean::class.java).type
        // The request is made inside the callable, so it runs only on subscription, on the io
        // scheduler set by ioToMain. The episode is sent along with the drama id.
        Observable.fromCallable { BirdApiService.getInstance().call<List<CommentBean>>("api/v3/comment/list", mapOf("vodId" to video.dramaId, "episode" to video.episode), type) }
            .compose(RxTransformer.ioToMain())
            .subscribe(object : OnHttpStateListener<List<CommentBean>>() {
                override fun onSuccess(data: List<CommentBean>?) {
                    // Cleared first so a reload replaces the rows rather than adding to them; null
                    // data leaves the list empty.
                    list.removeAllViews()
                    data?.forEach { comment ->
                        list.addView(TextView(context).apply {
                            text = "${comment.user}：${comment.content}"
                            setPadding(24, 16, 24, 16)
                            // The whole CommentBean travels as the event's data, with show set to
                            // true.
                            setOnClickListener { EventBus.getDefault().post(CommentDetailEvent(true, comment)) }
                        })
                    }
                }

                override fun onError(e: Throwable) = true
            })
    }
}
