/*
 * Shows a drama list whose card type and grid span count both depend on the page's int tag. Every
 * entry in a response gets the same card type, chosen once per response. Load errors 0 and 1 show
 * a retry that reloads page 1.
 */
package com.galvivo.module.find;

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
import java.util.Map;

public class FragmentFindPagerList extends PagerListFragment {
	private GridLayoutManager layoutManager;

	private int tagId; // 分类标识

	/**
	 * Tag 0 and unknown tags give card type 800, while tags 1, 2 and 3 give 43. For example, tag 2
	 * gives 43, and no tag at all reads as 0 and gives 800.
	 */
	private int getCardType() {
		switch (getTagId()) {
			case 0: // 新片
				return 800;
			case 1: // 排行
			case 2: // 热点
			case 3: // 发现
				return 43;
			default:
				return 800;
		}
	}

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
			// Worked out once before the loop, so every card in one response shares a type.
			int cardType = getCardType();
			for (int i=0; i<resp.getData().getList().size(); i++) {
				CardItemData item = new CardItemData(cardType, resp.getData().getList().get(i));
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
	public RecyclerView.LayoutManager getLayoutManager() {
		// The span count comes from the same tag int as the card type.
		layoutManager = new GridLayoutManager(getContext(), DeviceCompatHelper.getInstance().getSpanCount(getTagId()));
		return layoutManager;
	}

	@Override
	public Map<String, String> getRequestParams() {
		// Passes the base parameters through with nothing added.
		return super.getRequestParams();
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
	public String getRequestUrl() {
		return "api/v3/drama/list";
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_find_pager;
	}

	@Override
	public void onLoadError(int errorNo, Throwable e) {
		// Only codes 0 and 1 show the retry view; its action reloads page 1.
		if (errorNo == 0 || errorNo == 1) {
			listHolder.statefulLayout.showError(view -> {
				listHolder.statefulLayout.showLoading();
				listHelper.loadPage(1, true);
			});
		}
	}
}
