/*
 * Base classes that inflate a layout and call an init hook in a fixed order. It also holds list
 * containers that build a BaseListHelper with themselves as host, the LocalListHost defaults that
 * make such a list build its cards instead of requesting them, and an activity that shows any
 * fragment by its class name.
 */
package com.galvivo.base

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.adapter.core.CardItemData
import com.galvivo.bird.R
import com.galvivo.utils.utils.IntentUtils

/** Inflates getLayoutId() and calls initView() once the fragment's view exists. */
abstract class BaseFragment : Fragment() {
    var rootView: View? = null
        private set

    protected abstract fun getLayoutId(): Int

    protected abstract fun initView()

    /**
     * Inflated without attaching, because the fragment manager adds the view itself; rootView
     * stays null until then.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false).also { rootView = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so rootView and its children already exist.
        initView()
    }
}

/** Sets getLayoutId() as the content and calls initViews(); unitSize is the px size of 1 dp. */
abstract class BaseFragmentActivity : AppCompatActivity() {
    protected var unitSize = 1

    abstract fun getLayoutId(): Int

    abstract fun initViews(bundle: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rounded, so a density of 2.75 gives 3 and 1.5 gives 2.
        unitSize = Math.round(resources.displayMetrics.density)
        setContentView(getLayoutId())
        initViews(savedInstanceState)
    }
}

/** A view that inflates getLayoutId() into itself and then lets the subclass wire its clicks. */
abstract class BaseLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    protected val unitSize = Math.round(resources.displayMetrics.density)

    /**
     * Runs while the subclass is still being constructed, before its own properties are set, so
     * overrides of getLayoutId and setupClickListener must not read them.
     */
    init {
        val root = LayoutInflater.from(context).inflate(getLayoutId(), this, false)
        addView(root)
        setupClickListener(root)
    }

    abstract fun getLayoutId(): Int

    open fun setupClickListener(layout: View?) {}
}

/** A dialog holding a card list: the layout needs R.id.recycler_view, and may hold R.id.layout_state. */
abstract class BaseListDialog(context: Context, themeResId: Int) : Dialog(context, themeResId), LocalListHost {
    protected lateinit var mListHelper: BaseListHelper
    protected var itemHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        // 40 dp in pixels for subclasses to size rows with; at density 3 this is 120.
        itemHeight = Math.round(40 * context.resources.displayMetrics.density)
        // Made after setContentView so both ids resolve; layout_state may be absent, and then no
        // state view is switched.
        mListHelper = BaseListHelper(this, findViewById(R.id.recycler_view), findViewById(R.id.layout_state))
        initViews()
    }

    abstract fun getLayoutResId(): Int
}

/** A card list as a view, with the same hooks as BaseListDialog. */
abstract class BaseListLayout(context: Context) : FrameLayout(context), LocalListHost {
    @JvmField var mListHelper: BaseListHelper? = null

    init {
        val recyclerView = RecyclerView(context)
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The helper calls getLayoutManager here, and initViews follows, both before the
        // subclass's own properties are set.
        mListHelper = BaseListHelper(this, recyclerView, null)
        initViews()
    }
}

/** The hooks of a list whose cards its owner builds (createCardItems) instead of requesting them. */
interface LocalListHost : BaseListHelper.Host {
    /**
     * Finishes the setup of BaseListDialog and BaseListLayout once the helper exists.
     */
    fun initViews() {}

    fun createCardItems(s: String?): MutableList<CardItemData>?

    override fun parseResponse(response: String?): List<CardItemData>? = createCardItems(response)

    fun isPullRefreshEnabled() = false

    override fun isRefreshEnabled() = isPullRefreshEnabled()

    /**
     * Fixed, so a URL returned by the owner never leads to a request.
     */
    override fun getRequestType() = BaseListHelper.RequestType.REQUEST_LOCAL
}

/** Hosts one fragment, named by its class, with its arguments. */
class CommonFragmentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container has a fixed id so that a restored fragment finds its place.
        setContentView(FrameLayout(this).apply { id = R.id.layout_container })
        // On recreation the fragment manager restores the fragment itself, and adding it again
        // would make a second one.
        if (savedInstanceState == null) {
            // The class name must be in the extras, as start puts it there; without it the
            // activity throws.
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, intent.getStringExtra(KEY_FRAGMENT)!!)
            fragment.arguments = intent.getBundleExtra(KEY_ARGS)
            supportFragmentManager.beginTransaction().add(R.id.layout_container, fragment).commit()
        }
    }

    companion object {
        private const val KEY_FRAGMENT = "fragment"
        private const val KEY_ARGS = "args"

        @JvmStatic
        fun start(context: Context?, fragment: Class<out Fragment>, args: Bundle?) {
            context ?: return
            val intent = Intent(context, CommonFragmentActivity::class.java).putExtra(KEY_FRAGMENT, fragment.name).putExtra(KEY_ARGS, args)
            IntentUtils.startActivity(context, intent)
        }
    }
}
