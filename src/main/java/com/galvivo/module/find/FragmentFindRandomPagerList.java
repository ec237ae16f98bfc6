/*
 * Shows a random drama list, asking the list endpoint with randomEnable=true, and lays out type-43
 * cards tagged with the page int. A tap on the refresh icon shows loading, spins the icon and
 * reloads page 1. The spin is stopped when the base class ends its refresh animation and when a
 * load fails. The first load happens once, the first time the page is shown.
 */
package com.galvivo.module.find;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvivo.CardFactoryImpl;
import com.galvivo.adapter.core.CardItemData;
import com.galvivo.adapter.core.ICardItemFactory;
import com.galvivo.anim.AnimUtils;
import com.galvivo.bird.R;
import com.galvivo.net.data.RespDrama;
import com.galvivo.utils.DeviceCompatHelper;
import com.galvivo.utils.utils.GsonHelper;
import com.galvivo.views.fragment.PagerListFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentFindRandomPagerList extends PagerListFragment implements View.OnClickListener {

	private GridLayoutManager layoutManager;
	private int tagId;
	/**
	 * Looked up in initViews; onClick spins it, and stopRefreshAnim and onLoadError stop it.
	 */
	private ImageView refreshIcon; // 刷新Icon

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
		// Must run before onClick, stopRefreshAnim or onLoadError, since they all use this icon.
		refreshIcon = getContentView().findViewById(R.id.iv_refresh);
		refreshIcon.setOnClickListener(this);
		listHolder.statefulLayout.setProgressFadeOutEnable(true);
	}

	@Override
	public List<CardItemData> parseResponse(String jsonResp) {
		List<CardItemData> items = new ArrayList<>();
		RespDrama resp = GsonHelper.getInstance().fromJson(jsonResp, RespDrama.class);
		// A null response, data or list gives no cards; otherwise every entry becomes a type-43
		// card tagged with the page int.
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
		return LayoutInflater.from(getContext()).inflate(R.layout.adv_card_view_pos_15, null);
	}

	@Override
	public RecyclerView.LayoutManager getLayoutManager() {
		layoutManager = new GridLayoutManager(getContext(), DeviceCompatHelper.getInstance().getSpanCount(1));
		return layoutManager;
	}

	@Override
	public void stopRefreshAnim() {
		// Stops the icon as well when the base class ends its refresh animation.
		super.stopRefreshAnim();
		AnimUtils.stopAnimation(refreshIcon);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_refresh) {
			// Shows loading and starts the spin before the request, so both are visible while page
			// 1 reloads.
			listHolder.statefulLayout.showLoading();
			AnimUtils.startRotation(refreshIcon, 300L, true);
			listHelper.loadPage(1, true);
		}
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
		// The query flag is part of the URL itself, not of the request parameters.
		return "api/v3/drama/list?randomEnable=true";
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_random_pager;
	}

	@Override
	public void onLoadError(int errorNo, Throwable e) {
		// Keeps the base error handling rather than the retry view used by sibling pages, and
		// stops the icon so it does not keep spinning after a failure.
		super.onLoadError(errorNo, e);
		AnimUtils.stopAnimation(refreshIcon);
	}
}
