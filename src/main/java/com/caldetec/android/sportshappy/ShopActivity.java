/*
 * Two-page shop screen. A ViewPager holds a VipCardsBuyFragment at position 0 and a
 * VipCardsContinueFragment at position 1, with two text tabs above it. Tapping a tab moves the
 * pager, and every page change recolors the tabs through selectTab. The pager position therefore
 * alone decides which tab is highlighted.
 */
package com.caldetec.android.sportshappy;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.caldetec.android.sportshappy.fragments.VipCardsBuyFragment;
import com.caldetec.android.sportshappy.fragments.VipCardsContinueFragment;

public class ShopActivity extends BaseActivity {

    private TextView buyTab;
    private TextView continueTab;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop);

        buyTab = findViewById(R.id.shop_buyTab);
        continueTab = findViewById(R.id.shop_continueTab);
        viewPager = findViewById(R.id.shop_viewPager);

        // FragmentPagerAdapter calls getItem only when the manager has no fragment for that
        // position yet, so each page fragment is created once and then reused.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new VipCardsBuyFragment();
                }
                return new VipCardsContinueFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any view other than the buy tab maps to page 1; this listener is attached only
                // to the two tabs.
                viewPager.setCurrentItem(v.getId() == R.id.shop_buyTab ? 0 : 1);
            }
        };
        buyTab.setOnClickListener(l);
        continueTab.setOnClickListener(l);
        // The page listener fires only on changes, so the first page's highlight is applied
        // directly here.
        selectTab(0);
    }

    /**
     * Exactly one tab gets the highlight color. For position 1, buy turns dark gray and continue
     * turns to the highlight color.
     */
    private void selectTab(int position) {
        buyTab.setTextColor(position == 0 ? Color.parseColor("#1E88E5") : Color.DKGRAY);
        continueTab.setTextColor(position == 1 ? Color.parseColor("#1E88E5") : Color.DKGRAY);
    }
}
