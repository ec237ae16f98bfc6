package com.galvivo.module.find;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvivo.CardFactoryImpl;
import com.galvivo.adapter.core.CardItemData;
import com.galvivo.adapter.core.ICardItemFactory;
import com.galvivo.bird.R;
import com.galvivo.global.GlobalConfig;
import com.galvivo.net.data.ConfigFindRecommend;
import com.galvivo.net.data.RespDrama;
import com.galvivo.utils.DeviceCompatHelper;
import com.galvivo.utils.utils.GsonHelper;
import com.galvivo.views.fragment.PagerListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发现页推荐Fragment
 */
public class FragmentFindRecommendPagerList extends PagerListFragment {

	/**
	 * Replaced on each getLayoutManager call.
	 */
	private GridLayoutManager layoutManager;

	private int       tagId; // 分类标识：1、排行；2、热点
	/**
	 * Keeps the first-visibility load to a single request.
	 */
	private boolean   loaded = false;
	/**
	 * Re-read from global config on every getRequestParams call, so each request uses the current
	 * value.
	 */
	private ConfigFindRecommend recommendConfig;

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
		// A null response, data or list gives no cards; otherwise every entry becomes a type-43
		// card tagged with the page int.
		List<CardItemData> items = new ArrayList<>();
		RespDrama resp = GsonHelper.getInstance().fromJson(jsonResp, RespDrama.class);
		if (resp != null && resp.getData() != null && resp.getData().getList() != null) {
			for (int i = 0; i < resp.getData().getList().size(); i++) {
				CardItemData item =
						new CardItemData(
								43, resp.getData().getList().get(i));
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
		return LayoutInflater.from(getContext()).inflate(R.layout.adv_card_view_pos_14, null);
	}

	@Override
	public RecyclerView.LayoutManager getLayoutManager() {
		layoutManager = new GridLayoutManager(getContext(), DeviceCompatHelper.getInstance().getSpanCount(1));
		return layoutManager;
	}

	@Override
	public Map<String, String> getRequestParams() {
		Map<String, String> params = super.getRequestParams();
		// Guards against a null map from the base class so the put below always has a target.
		if (params == null) params = new HashMap<>();

		// 把推荐配置中的vodIds传给服务端
		recommendConfig = GlobalConfig.getInstance().getConfig("config.find.recommend", ConfigFindRecommend.class, null);
		// vodIds is sent only when the config exists and the value is non-empty; otherwise the
		// request goes out with only the base parameters.
		if (recommendConfig != null && !TextUtils.isEmpty(recommendConfig.getVodIds())) {
			params.put("vodIds", recommendConfig.getVodIds());
		}

		return params;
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
		// The only page in this package that turns lazy loading off, though it still does its own
		// one-time load on first visibility.
		return false;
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
		// Only codes 0 and 1 show the retry view; the retry rebuilds the parameters and so
		// re-reads the recommend config.
		if (errorNo == 0 || errorNo == 1) {
			listHolder.statefulLayout.showError(view -> {
				listHolder.statefulLayout.showLoading();
				listHelper.loadPage(1, true);
			});
		}
	}
}
