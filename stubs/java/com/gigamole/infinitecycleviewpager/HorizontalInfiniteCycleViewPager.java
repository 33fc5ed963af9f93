// Stand-in for the unavailable InfiniteCycleViewPager library: a ViewPager that cycles through its adapter's pages endlessly, scaling the pages beside the centre one.
package com.gigamole.infinitecycleviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class HorizontalInfiniteCycleViewPager extends ViewPager {
    private static final int CYCLES = 1000;
    private boolean mediumScaled;
    private float maxPageScale = 1f;
    private float minPageScale = 1f;
    private float centerPageScaleOffset;
    private float minPageScaleOffset;

    public HorizontalInfiniteCycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, this::transform);
    }

    /** Shows the adapter's pages over and over, starting in the middle so both directions go on. */
    @Override
    public void setAdapter(final PagerAdapter adapter) {
        super.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount() * CYCLES;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return adapter.instantiateItem(container, position % adapter.getCount());
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                adapter.destroyItem(container, position % adapter.getCount(), object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return adapter.isViewFromObject(view, object);
            }
        });
        setCurrentItem(adapter.getCount() * CYCLES / 2, false);
    }

    /**
     * A page at distance d (in pages) from the centre is scaled from maxPageScale down to
     * minPageScale (gradually when medium scaled, else at once) and moved towards the centre so
     * that centerPageScaleOffset dp (while moving) down to minPageScaleOffset dp (at rest) remain between them.
     */
    private void transform(View page, float position) {
        float d = Math.min(1f, Math.abs(position));
        float scale = mediumScaled ? maxPageScale - (maxPageScale - minPageScale) * d : d < 0.5f ? maxPageScale : minPageScale;
        float gap = (centerPageScaleOffset + (minPageScaleOffset - centerPageScaleOffset) * d) * getResources().getDisplayMetrics().density;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setTranslationX(-Math.signum(position) * Math.max(0, page.getWidth() * (maxPageScale - scale) / 2 - gap));
    }

    /** Page changes take this many milliseconds. */
    public void setScrollDuration(final int duration) {
        try {
            java.lang.reflect.Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setMediumScaled(boolean mediumScaled) {
        this.mediumScaled = mediumScaled;
    }

    public void setMaxPageScale(float maxPageScale) {
        this.maxPageScale = maxPageScale;
    }

    public void setMinPageScale(float minPageScale) {
        this.minPageScale = minPageScale;
    }

    public void setCenterPageScaleOffset(float centerPageScaleOffset) {
        this.centerPageScaleOffset = centerPageScaleOffset;
    }

    public void setMinPageScaleOffset(float minPageScaleOffset) {
        this.minPageScaleOffset = minPageScaleOffset;
    }
}
