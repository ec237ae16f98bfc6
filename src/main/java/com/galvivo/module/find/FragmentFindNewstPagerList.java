/*
 * Shows the newest-drama list as type-800 cards laid out on the device's default span count, with
 * an ad header. Each card carries the page's tag int as extra. It loads page 1 the first time the
 * page is shown. Load errors 0 and 1 show a retry view in the base list's state layout.
 */
package com.galvivo.module.find;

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
import com.galvivo.views.fragment.PagerListFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentFindNewstPagerList extends PagerListFragment {
	private GridLayoutManager layoutManager;

	private int tagId; // 分类标识：1、排行；2、热点
	/**
	 * Keeps the first-visibility load to a single request.
	 */
	private boolean loaded = false;

	/**
	 * Unboxes the tag's obj as an int and caches it; 0 when no tag is set.
	 */
	private int getTagId() {
		pagerTag = getPagerTag();
		if (pagerTag == null) return 0;

		tagId = (int) pagerTag.obj;
		return tagId;
	}

	@Override
	public void initViews() {
		listHolder.statefulLayout.setProgressFadeOutEnable(true);
	}

	@Override
	public List<CardItemData> parseResponse(String jsonResp) {
		List<CardItemData> items = new ArrayList<>();
		RespDrama resp = GsonHelper.getInstance().fromJson(jsonResp, RespDrama.class);
		if (resp != null && resp.getData() != null && resp.getData().getList() != null) {
			for (int i=0; i<resp.getData().getList().size(); i++) {
				// A null response, data or list gives no cards; otherwise every entry becomes a
				// type-800 card tagged with the page int.
				CardItemData item = new CardItemData(
						800, resp.getData().getList().get(i));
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
		return LayoutInflater.from(getContext()).inflate(R.layout.adv_card_view_pos_12, null);
	}

	@Override
	public RecyclerView.LayoutManager getLayoutManager() {
		// Uses the default span count rather than a tag-specific one.
		layoutManager = new GridLayoutManager(getContext(), DeviceCompatHelper.getInstance().getDefaultSpanCount());
		return layoutManager;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Skipped while listHelper is null; loaded stays false then, so a later call still loads.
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
		return R.layout.fragment_find_pager;
	}

	@Override
	public void onLoadError(int errorNo, Throwable e) {
		// Only codes 0 and 1 get a retry view, and the retry reloads page 1.
		if (errorNo == 0 || errorNo == 1) {
			listHolder.statefulLayout.showError(view -> {
				listHolder.statefulLayout.showLoading();
				listHelper.loadPage(1, true);
			});
		}
	}
}
