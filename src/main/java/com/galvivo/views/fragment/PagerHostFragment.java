/*
 * Hosts page fragments in a ViewPager and builds one title view per page by reflection for the
 * title strip. The subclass's initPagers runs from initView after the holder exists and must call
 * setFragments. setFragments wires title taps to the pager, feeds scroll offsets to the strip and
 * to each title, and tells every title when a page is selected. The strip calls onPageScrolled
 * back while drawing, so subclasses can paint there.
 */
package com.galvivo.views.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvivo.base.BaseFragment;
import com.galvivo.bird.R;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages in a ViewPager under a title strip. The layout holds R.id.title_view (a
 * PagerTitleScroller) and R.id.view_pager; the titles are instances of T, made with T(Context).
 */
public abstract class PagerHostFragment<T extends PagerTitleView> extends BaseFragment {

    /**
     * setFragments replaces it with a copy, so later changes to the caller's list do not reach the
     * adapter.
     */
    protected List<IPagerFragment> fragments = new ArrayList<>();

    protected PagerHolder pagerHolder;

    /** The px size of 1 dp. */
    protected int density;

    private final List<T> titleViews = new ArrayList<>();

    public static class PagerHolder {
        public final ViewPager viewPager;
        public final PagerTitleScroller titleView;

        PagerHolder(View root) {
            viewPager = root.findViewById(R.id.view_pager);
            titleView = root.findViewById(R.id.title_view);
        }
    }

    /** Builds the pages and hands them to setFragments. */
    protected abstract void initPagers();

    @Override
    protected void initView() {
        // Rounded, so a density of 2.75 gives 3.
        density = Math.round(getResources().getDisplayMetrics().density);
        pagerHolder = new PagerHolder(getRootView());
        // The strip keeps the host so its onDraw can call onPageScrolled.
        pagerHolder.titleView.setHost(this);
        initPagers();
    }

    public void setFragments(List<? extends IPagerFragment> pages) {
        fragments = new ArrayList<>(pages);
        titleViews.clear();
        for (int i = 0; i < fragments.size(); i++) {
            T title = createTitleView();
            title.bindPagerTag(fragments.get(i).getPagerTag());
            final int index = i;
            // index is a final copy of i for the lambda: a tap on title 2 selects page 2.
            title.setOnClickListener(v -> pagerHolder.viewPager.setCurrentItem(index));
            titleViews.add(title);
        }
        pagerHolder.titleView.setTitles(new ArrayList<>(titleViews));
        pagerHolder.viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Every page must be a Fragment as well as an IPagerFragment, or this cast throws.
                return (Fragment) fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        pagerHolder.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            private int selected = 0;

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                pagerHolder.titleView.onPageScrolled(position, offset, offsetPixels);
                for (int i = 0; i < titleViews.size(); i++) {
                    // Each title gets how near the scroll position is to it. At position 1 with
                    // offset 0.25, title 1 gets 0.75, title 2 gets 0.25 and the rest 0.
                    titleViews.get(i).onScrolling(Math.max(0f, 1f - Math.abs(position + offset - i)));
                }
            }

            @Override
            public void onPageSelected(int position) {
                for (T title : titleViews) {
                    // isLeft is true when the new page lies left of the previous one, e.g. moving
                    // from 2 to 0. selected starts at 0 and changes only after every title is
                    // told.
                    title.onPageSelected(position < selected, fragments.get(position).getPagerTag());
                }
                selected = position;
            }
        });
        for (int i = 0; i < titleViews.size(); i++) {
            // Starting state before any scroll: page 0 fully shown.
            titleViews.get(i).onScrolling(i == 0 ? 1f : 0f);
        }
    }

    @SuppressWarnings("unchecked")
    private T createTitleView() {
        // Reads T from the runtime class's direct generic superclass. The concrete fragment must
        // therefore extend PagerHostFragment with a concrete class for T, and T needs a public
        // constructor taking a Context.
        Class<T> type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            return type.getConstructor(Context.class).newInstance(getContext());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("title view " + type, e);
        }
    }

    /** Called as the title strip draws, with the pager's scroll position. */
    public void onPageScrolled(PagerTitleScroller scroller, Canvas c, int position, float offset, int positionOffsetPixels) {
    }

    public List<T> getTitleViews() {
        // The live list, cleared and refilled by setFragments.
        return titleViews;
    }

    public List<IPagerFragment> getPages() {
        return fragments;
    }

    public Fragment getCurrentFragment() {
        // Null before initView or when there are no pages.
        if (pagerHolder == null || fragments.isEmpty()) return null;
        return (Fragment) fragments.get(pagerHolder.viewPager.getCurrentItem());
    }
}
