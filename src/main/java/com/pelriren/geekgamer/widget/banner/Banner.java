/*
 * With N pictures, the adapter has N+2 pages. Position p shows picture (p + N - 1) % N, so for N =
 * 3 positions 0..4 show pictures 2, 0, 1, 2, 0. When scrolling settles on page 0 or N+1, the pager
 * jumps without animation to page N or page 1, which show the same picture. autoPlay advances one
 * page every DELAY ms on the main thread. Titles follow the page shown.
 */
package com.pelriren.geekgamer.widget.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.gun.BannerImageLoader;

/**
 * A picture pager for the guides. Pages 1..N are the pictures; page 0 and N+1 repeat the last
 * and first so a loop can pass the ends. It plays by itself until stopAutoPlay.
 */
public class Banner extends FrameLayout {
    private static final long DELAY = 3000;
    public final ViewPager viewPager;
    /**
     * Updated by onPageSelected, so it tracks swipes as well as autoPlay steps.
     */
    public int currentItem;
    private final TextView title;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<?> images = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private BannerImageLoader loader;
    private boolean scrollable = true;
    private final Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            if (images.size() > 1) {
                // For N = 3, page 3 becomes 3 % 4 + 1 = 4, the repeated first picture; the settle
                // jump then moves to 1. If the jump has not happened yet, 4 % 4 + 1 = 1.
                currentItem = currentItem % (images.size() + 1) + 1;
                viewPager.setCurrentItem(currentItem);
                // The runnable re-posts itself only while there are two or more pictures; with
                // fewer the loop ends until start is called again.
                handler.postDelayed(this, DELAY);
            }
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context) {
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // When scrolling is off, the && skips super entirely, so swipes are neither
                // handled nor intercepted.
                return scrollable && super.onTouchEvent(ev);
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return scrollable && super.onInterceptTouchEvent(ev);
            }
        };
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        title = new TextView(context);
        title.setTextColor(0xFFFFFFFF);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentItem = position;
                int n = images.size();
                // Page 0 is treated as picture N and page N+1 as picture 1, so the title matches
                // the picture shown; for N = 3, position 4 gives page 1 and titles[0].
                int page = position == 0 ? n : position == n + 1 ? 1 : position;
                // The range check leaves the title empty when there are fewer titles than
                // pictures.
                title.setText(page >= 1 && page <= titles.size() ? titles.get(page - 1) : "");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                int n = images.size();
                // The jump waits for the idle state so it does not cut into a running scroll; with
                // no pictures there is nothing to jump to.
                if (state == ViewPager.SCROLL_STATE_IDLE && n > 0) {
                    if (currentItem == 0) {
                        viewPager.setCurrentItem(n, false);
                    } else if (currentItem == n + 1) {
                        viewPager.setCurrentItem(1, false);
                    }
                }
            }
        });
    }

    public void setBannerTitles(List<String> titles) {
        this.titles = titles;
    }

    public void setViewPagerIsScroll(boolean scroll) {
        scrollable = scroll;
    }

    /**
     * The images are read when the adapter built in start asks for pages, so these setters belong
     * before start.
     */
    public Banner setImages(List<?> images) {
        this.images = images;
        return this;
    }

    public Banner setImageLoader(BannerImageLoader loader) {
        this.loader = loader;
        return this;
    }

    /** Shows the first picture and starts playing. */
    public void start() {
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // An empty list gives zero pages, so instantiateItem never runs with N = 0, where
                // its modulo would divide by zero.
                return images.isEmpty() ? 0 : images.size() + 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                int n = images.size();
                int index = (position + n - 1) % n;
                ImageView view = new ImageView(container.getContext());
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (loader != null) {
                    loader.displayImage(container.getContext(), images.get(index), view);
                }
                container.addView(view);
                // The view itself is the page key, which is why isViewFromObject compares by
                // identity.
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        currentItem = 1;
        // Page 1 is the first real picture; false places it without a scroll animation.
        viewPager.setCurrentItem(1, false);
        title.setText(titles.isEmpty() ? "" : titles.get(0));
        // Removing first keeps a repeated start from running two autoPlay loops at once.
        handler.removeCallbacks(autoPlay);
        handler.postDelayed(autoPlay, DELAY);
    }

    public void stopAutoPlay() {
        handler.removeCallbacks(autoPlay);
    }
}
