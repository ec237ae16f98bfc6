/*
 * Drives a paged card list inside a pager page. initView builds the BaseListHelper over the
 * recycler view and state layout and wires pull-to-refresh. It then loads page 1 at once or waits
 * for the page to become visible. Page 1 with true is the reload path, used by the first load, a
 * pull to refresh and the error view's retry; only network-backed lists ask for further pages.
 * Subclasses tune it through the overridable hooks and receive card events through onItemAction.
 */
package com.galvivo.views.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvivo.adapter.core.AbsCardItemView;
import com.galvivo.adapter.core.CardItemData;
import com.galvivo.base.BaseFragment;
import com.galvivo.base.BaseListHelper;
import com.galvivo.bird.R;
import com.galvivo.views.StatefulLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A pager page holding a card list (BaseListHelper) in a StatefulLayout and a SwipeRefreshLayout.
 * The layout holds R.id.layout_state, R.id.layout_refresh and R.id.recycler_view. A lazy page
 * loads when it becomes visible; an empty request URL means the page builds its cards itself.
 */
public abstract class PagerListFragment extends BaseFragment
        implements IPagerFragment, BaseListHelper.Host, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Must be set before the page is given to PagerHostFragment.setFragments, which reads it for
     * the title.
     */
    protected PagerTag pagerTag;

    protected ListHolder listHolder;

    protected BaseListHelper listHelper;

    /** The px size of 1 dp. */
    protected int density;

    public static class ListHolder {
        public final RecyclerView recyclerView;
        public final SwipeRefreshLayout refreshLayout;
        public final StatefulLayout statefulLayout;

        ListHolder(View root) {
            recyclerView = root.findViewById(R.id.recycler_view);
            refreshLayout = root.findViewById(R.id.layout_refresh);
            statefulLayout = root.findViewById(R.id.layout_state);
        }
    }

    @Override
    public void setPagerTag(PagerTag tag) {
        pagerTag = tag;
    }

    @Override
    public PagerTag getPagerTag() {
        return pagerTag;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pager_list;
    }

    @Override
    protected void initView() {
        density = Math.round(getResources().getDisplayMetrics().density);
        listHolder = new ListHolder(getRootView());
        listHelper = new BaseListHelper(this, listHolder.recyclerView, listHolder.statefulLayout,
                hasHeader() ? getHeaderView() : null, hasFooter());
        listHolder.refreshLayout.setEnabled(isRefreshEnabled());
        listHolder.refreshLayout.setOnRefreshListener(this);
        initViews();
        if (!isLazyLoadEnabled()) {
            listHelper.loadPage(1, true);
        } else if (getUserVisibleHint()) {
            // The page became visible before its view existed.
            setUserVisibleHint(true);
        }
    }

    public void initViews() {
    }

    public View getContentView() {
        return getRootView();
    }

    public List<CardItemData> getData() {
        // Null before initView has built the helper.
        return listHelper == null ? null : listHelper.getData();
    }

    /** Redraws the rows, e.g. after their selection changed. */
    public void refreshData() {
        if (listHelper != null) listHelper.getAdapter().notifyDataSetChanged();
    }

    /**
     * By default a new empty map on every call.
     */
    public Map<String, String> getRequestParams() {
        return new HashMap<>();
    }

    public boolean isLazyLoadEnabled() {
        return true;
    }

    public boolean hasHeader() {
        return true;
    }

    /** A row under the list that tells of the next page. */
    public boolean hasFooter() {
        return true;
    }

    public View getHeaderView() {
        return null;
    }

    @Override
    public void loadNextPage() {
        if (getRequestType() == BaseListHelper.RequestType.REQUEST_NET) {
            // Asks for the page after the helper's current one, with false instead of the true
            // used for reloads. Other request types never load further pages.
            listHelper.loadPage(listHelper.getPage() + 1, false);
        }
    }

    @Override
    public void onLoadError(int errorNo, Throwable e) {
        // The retry shows the spinner first, then reloads page 1 as a refresh does.
        listHolder.statefulLayout.showError(v -> {
            listHolder.statefulLayout.showLoading();
            listHelper.loadPage(1, true);
        });
    }

    @Override
    public void stopRefreshAnim() {
        listHolder.refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        listHelper.loadPage(1, true);
    }

    @Override
    public void onCardEvent(int eventType, Object eventObj, AbsCardItemView itemView) {
        // Cards report events through the helper; this passes them unchanged to onItemAction.
        onItemAction(eventType, eventObj, itemView);
    }

    public void onItemAction(int type, Object o, AbsCardItemView view) {
    }
}
