/*
 * Hosts the Find screen's four list pages in a ViewPager and draws a bitmap indicator under the
 * selected title. initPagers builds the pages in a fixed order and gives each a title and an int
 * tag, which the pages read back through getPagerTag. Once the view is posted, it selects the
 * default page from the "f7" tab setting and marks that page visible, so it starts its first load.
 * While the pager scrolls, the index helper calls drawIndicator on this fragment to paint the
 * bitmap decoded in onViewCreated.
 */
package com.galvivo.module.find;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.galvivo.TabHelper;
import com.galvivo.bird.R;
import com.galvivo.net.data.HomeTabs;
import com.galvivo.utils.GlobalApp;
import com.galvivo.utils.system.SystemProperty;
import com.galvivo.utils.utils.BitmapUtils;
import com.galvivo.views.fragment.PagerHostFragment;
import com.galvivo.views.fragment.PagerIndexHelper;
import com.galvivo.views.fragment.PagerListFragment;
import com.galvivo.views.fragment.PagerTag;
import com.galvivo.views.fragment.PagerTitleScroller;

import java.util.ArrayList;

/**
 * 发现Fragment
 */
public class FragmentFindHost extends PagerHostFragment<FindTitleView> implements PagerIndexHelper.OnCovertCallback {

    // 指示器画笔
    private Paint         indicatorPaint;
    /**
     * Created in initPagers; onPageScrolled draws nothing while this is null.
     */
    private PagerIndexHelper indexHelper;
    /**
     * Decoded in onViewCreated; drawIndicator skips painting while it is null.
     */
    private Bitmap        indicatorBitmap;

    @Override
    protected void initPagers() {
        // List order fixes the pager positions 0 to 3, and getDefaultTabIndex returns a position
        // in this list.
        fragments = new ArrayList<>();
        fragments.add(new FragmentFindNewstPagerList());
        fragments.add(new FragmentFindRecommendPagerList());
        fragments.add(new FragmentFindHotPagerList());
        fragments.add(new FragmentFindRandomPagerList());

        // The second argument is the int each page gets back from getTagId and puts on its cards
        // as extra. Positions 1 and 2 carry tags 2 and 1, so a tag is not the page's position.
        fragments.get(0).setPagerTag(new PagerTag("新片", 0));
        fragments.get(1).setPagerTag(new PagerTag("热点", 2));
        fragments.get(2).setPagerTag(new PagerTag("排行", 1));
        fragments.get(3).setPagerTag(new PagerTag("发现", 3));

        // Must exist before scrolling begins, because onPageScrolled checks it for null.
        indexHelper = new PagerIndexHelper();
        setFragments(fragments);

        // 动态获取默认选中的页面index
        getView().post(() -> {
            // Runs on the view's message queue, after the current pass, with the index from
            // config. For example, a value of "2" selects the page at position 2.
            int index = getDefaultTabIndex();
            // A new ViewPager already shows position 0, so it is only moved for other indexes. The
            // chosen page is still marked visible either way, which sets off its one-time first
            // load.
            if (index != 0) {
                pagerHolder.viewPager.setCurrentItem(index, false);
            }
            ((PagerListFragment) fragments.get(index)).setUserVisibleHint(true);
        });
    }

    /**
     * Returns 0 unless tab "f7" exists and its value is non-empty and all digits. For example, "3"
     * gives 3, while "", "x1" and "-1" all give 0.
     */
    public int getDefaultTabIndex() {
        HomeTabs tabs = TabHelper.getTab("f7");
        int position = 0;
        if (tabs != null && !TextUtils.isEmpty(tabs.getValue()) && TextUtils.isDigitsOnly(tabs.getValue()))
            position = Integer.parseInt(tabs.getValue());

        return position;
    }

    @Override
    public void onPageScrolled(
            PagerTitleScroller scroller, Canvas c, int position, float offset,
            int positionOffsetPixels) {
        if (indexHelper != null) {
            // Hands the current position and scroll offset to the helper, then registers this
            // fragment as the callback it uses to paint the indicator.
            indexHelper.draw(scroller, c, position, offset);
            indexHelper.setOnCovertCallback(this);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        indicatorBitmap = BitmapUtils.decodeResource(R.drawable.xml_find_tab_indicator);

        // 设置上下Padding
        view.setPadding(0, SystemProperty.getStatusBarHeight(GlobalApp.getContext()), 0, TabHelper.getBottomTabHeight(getActivity()));

        // A limit of 4 keeps all four pages alive off-screen, so their loaded flags and lists
        // survive swiping.
        ViewPager pager = view.findViewById(R.id.view_pager);
        pager.setOffscreenPageLimit(4);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_find_host;
    }

    @Override
    public void drawIndicator(Canvas canvas, int left, int top, int right, int bottom) {
        // The paint is built once and reused on every later frame.
        if (indicatorPaint == null) {
            indicatorPaint = new Paint();
            indicatorPaint.setColor(getResources().getColor(R.color.colorRed));
            indicatorPaint.setStrokeWidth(density * 24);
            indicatorPaint.setAntiAlias(true);
            indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        if (indicatorBitmap != null) {
            // Centres the bitmap on the title's box and lifts it by half the title view's height.
            // For example, left=100, right=200 and a bitmap 40 wide give beginX=100+50-20=130.
            // With top=120, a title 80 high and a bitmap 10 high, beginY=120-40-5=75.
            int beginX = left + (right - left) / 2 - indicatorBitmap.getWidth() / 2;
            int beginY =
                top - pagerHolder.titleView.getMeasuredHeight() / 2
                        - indicatorBitmap.getHeight() / 2;

            canvas.drawBitmap(indicatorBitmap, beginX, beginY, indicatorPaint);
        }
    }
}
