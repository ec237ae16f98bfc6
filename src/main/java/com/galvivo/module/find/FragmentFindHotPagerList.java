/*
 * Shows a ranked drama list whose sort order is picked by four period tabs: day, week, month and
 * all-time. Tapping a tab stores its order value, reloads page 1 and restyles the tabs. The stored
 * order is added to every request through getRequestParams. Each parsed item becomes card type 43,
 * carrying the page's tag int as extra. The first load happens only the first time the page is
 * shown, and errors show a retry view in this page's own state layout.
 */
package com.galvivo.module.find;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvivo.CardFactoryImpl;
import com.galvivo.adapter.core.CardItemData;
import com.galvivo.adapter.core.ICardItemFactory;
import com.galvivo.bird.R;
import com.galvivo.net.data.RespDrama;
import com.galvivo.utils.DeviceCompatHelper;
import com.galvivo.utils.utils.GsonHelper;
import com.galvivo.views.StatefulLayout;
import com.galvivo.views.fragment.PagerListFragment;
import com.galvivo.views.widgets.TextDrawableView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentFindHotPagerList extends PagerListFragment implements View.OnClickListener {

	private ViewHolder viewHolder;
	private GridLayoutManager layoutManager;

	/**
	 * Filled in by getTagId; 0 when the page has no tag.
	 */
	private int tagId; // 分类标识：1、排行；2、热点
	/**
	 * Starts on the daily order, matching the day tab that initViews highlights.
	 */
	private String orderBy = "vod_hits_day";

	/**
	 * Set after the first visible load so later visibility changes do not reload.
	 */
	private boolean loaded = false;
	/**
	 * Unboxes the tag's obj as an int and caches it in tagId; returns 0 when no tag is set.
	 */
	private int getTagId() {
		pagerTag = getPagerTag();
		if (pagerTag == null) return 0;

		tagId = (int) pagerTag.obj;
		return tagId;
	}

	@Override
	public void initViews() {
		// Wires all four period tabs to onClick, then highlights the day tab to match the default
		// orderBy.
		viewHolder = new ViewHolder(getContentView());
		viewHolder.dayTitle.setOnClickListener(this);
		viewHolder.weekTitle.setOnClickListener(this);
		viewHolder.monthTitle.setOnClickListener(this);
		viewHolder.allTitle.setOnClickListener(this);
		highlightTab(viewHolder.dayTitle);
		viewHolder.stateLayout.setProgressFadeOutEnable(true);
	}

	@Override
	public List<CardItemData> parseResponse(String jsonResp) {
		// A null response, data or list gives an empty result. Otherwise every entry becomes a
		// type-43 card with the tag int as extra.
		List<CardItemData> items = new ArrayList<>();
		RespDrama resp = GsonHelper.getInstance().fromJson(jsonResp, RespDrama.class);
		if (resp != null && resp.getData() != null && resp.getData().getList() != null) {
			for (int i=0; i<resp.getData().getList().size(); i++) {
				CardItemData item = new CardItemData(43, resp.getData().getList().get(i));
				item.setExtra(getTagId());
				items.add(item);
			}
		}
		return items;
	}

	@Override
	public ICardItemFactory getCardFactory() {
		return CardFactoryImpl.getInstance();
	}

	@Override
	public View getHeaderView() {
		return LayoutInflater.from(getContext()).inflate(R.layout.adv_card_view_pos_13, null);
	}

	@Override
	public RecyclerView.LayoutManager getLayoutManager() {
		// Builds a new grid manager on each call and keeps the latest one in the field.
		layoutManager = new GridLayoutManager(getContext(), DeviceCompatHelper.getInstance().getSpanCount(1));
		return layoutManager;
	}

	@Override
	public Map<String, String> getRequestParams() {
		Map<String, String> params = super.getRequestParams();
		// Adds the current sort order to the base parameters, so refreshes and retries both use
		// the selected tab.
		params.put("orderBy", orderBy);
		return params;
	}

	@Override
	public void onClick(View v) {
		// Stores the order before onRefresh so the reload request uses it. For example, tapping
		// tv_title_2 requests "vod_hits_week"; ids outside the four are ignored.
		if (v.getId() == R.id.tv_title_1) {
			orderBy = "vod_hits_day";
			onRefresh();
			highlightTab((TextDrawableView) v);
		} else if (v.getId() == R.id.tv_title_2) {
			orderBy = "vod_hits_week";
			onRefresh();
			highlightTab((TextDrawableView) v);
		} else if (v.getId() == R.id.tv_title_3) {
			orderBy = "vod_hits_month";
			onRefresh();
			highlightTab((TextDrawableView) v);
		} else if (v.getId() == R.id.tv_title_4) {
			orderBy = "vod_hits";
			onRefresh();
			highlightTab((TextDrawableView) v);
		}
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// Shows the loading state, then requests page 1 again with the current orderBy.
		viewHolder.stateLayout.showLoading();
		listHelper.loadPage(1, true);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// listHelper is still null before the list is set up; loaded stays false then, so a later
		// visible call can still load.
		if (isVisibleToUser && listHelper != null && !loaded) {
			listHelper.loadPage(1, true);
			loaded = true;
		}
	}

	@Override
	public boolean isRefreshEnabled() {
		return true;
	}

	@Override
	public boolean isLazyLoadEnabled() {
		return true;
	}

	@Override
	public boolean isPreloadEnabled() {
		return false;
	}

	@Override
	public String getRequestUrl() {
		return "api/v3/drama/list";
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_find_hot_pager_list;
	}

	/**
	 * 高亮顶部Tab
	 * @param view 要高亮的Tab
	 */
	public void highlightTab(TextDrawableView view) {
		Drawable selected = getContext().getResources().getDrawable(R.drawable.xml_red_round_line);
		Drawable normal = getContext().getResources().getDrawable(R.drawable.xml_ffffff_round_rect_bg);

		// Every tab is reset first because the chosen view is one of these four; resetting
		// afterwards would wipe its highlight.
		viewHolder.dayTitle.setDrawableBottom(normal);
		viewHolder.weekTitle.setDrawableBottom(normal);
		viewHolder.monthTitle.setDrawableBottom(normal);
		viewHolder.allTitle.setDrawableBottom(normal);

		viewHolder.dayTitle.setTextColor(getContext().getResources().getColor(R.color.color_ff999999));
		viewHolder.weekTitle.setTextColor(getContext().getResources().getColor(R.color.color_ff999999));
		viewHolder.monthTitle.setTextColor(getContext().getResources().getColor(R.color.color_ff999999));
		viewHolder.allTitle.setTextColor(getContext().getResources().getColor(R.color.color_ff999999));

		viewHolder.dayTitle.setTextSize(12);
		viewHolder.weekTitle.setTextSize(12);
		viewHolder.monthTitle.setTextSize(12);
		viewHolder.allTitle.setTextSize(12);

		view.setTextColor(getContext().getResources().getColor(R.color.colorRed));
		// Size matches the others, so only the red colour and the underline drawable mark the
		// selected tab.
		view.setTextSize(12);

		view.setDrawableBottom(selected);
	}

	@Override
	public void onLoadError(int errorNo, Throwable e) {
		// Only error codes 0 and 1 show the error view. Its retry shows loading and reloads page
		// 1; other codes leave the view as it is.
		if (errorNo == 0 || errorNo == 1) {
			viewHolder.stateLayout.showError(view -> {
				viewHolder.stateLayout.showLoading();
				listHelper.loadPage(1, true);
			});
		}
	}

	/**
	 * The id order (tv_title_1 to 4 for day, week, month, all) must match the order values set in
	 * onClick.
	 */
	static class ViewHolder {
		TextDrawableView allTitle; // 总排行
		TextDrawableView dayTitle; // 今日排行
		TextDrawableView weekTitle; // 周排行
		TextDrawableView monthTitle; // 月排行

		StatefulLayout stateLayout;

		ViewHolder(View root) {
			dayTitle = root.findViewById(R.id.tv_title_1);
			weekTitle = root.findViewById(R.id.tv_title_2);
			monthTitle = root.findViewById(R.id.tv_title_3);
			allTitle = root.findViewById(R.id.tv_title_4);

			stateLayout = root.findViewById(R.id.layout_state);
		}
	}
}
