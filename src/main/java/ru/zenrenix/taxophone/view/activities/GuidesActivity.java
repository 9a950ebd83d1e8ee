/*
 * Shows a swipeable guide pager with a dot indicator and a close button that leads to the next
 * screen. onCreate binds the views and attaches MainFragmentPagerAdapter. It also logs whether the
 * guide opened automatically, read from the boolean extra that start() puts in the intent.
 * Reaching the last page logs an event. Closing opens NewsActivity when images are loaded, news
 * exists and the user is authorized; otherwise it opens MainActivity as the only screen. Either
 * way the guide then finishes.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import images.ImageRepository;

import analytics.Analytics;

import screens.Screens;

import news.NewsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseFragmentActivity;
import ru.zenrenix.taxophone.view.adapters.MainFragmentPagerAdapter;

import auth.AuthProvider;

public class GuidesActivity extends BaseFragmentActivity {
    private static final String START_MODE_KEY = "start_mode";

    private ViewPager guidesPager;
    private TabLayout dotsIndicator;
    private TextView closeButton;

    private void setupCloseButton() {
        closeButton.setText(R.string.email_informing_available_dialog_negative);
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void setupPager() {
        // autoRefresh true makes the TabLayout rebuild its dots when the adapter changes, so
        // binding before setAdapter still gives one dot per page.
        dotsIndicator.setupWithViewPager(guidesPager, true);
        MainFragmentPagerAdapter adapter = new MainFragmentPagerAdapter(getSupportFragmentManager());
        guidesPager.setAdapter(adapter);
    }

    private void addPageListener() {
        guidesPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                PagerAdapter adapter = guidesPager.getAdapter();
                // Example: with 4 pages the event fires on selecting position 3, and again each
                // time that page is selected after leaving it.
                if (adapter != null && position == adapter.getCount() - 1) {
                    Analytics.getInstance().logEvent("on_guides_scroll_to_end", new Bundle());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Defaults to false, a manual open, when the intent or its extras are missing or the key is
     * absent.
     */
    private boolean readStartMode(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                return bundle.getBoolean(START_MODE_KEY);
            }
        }
        return false;
    }

    private void onCloseClicked(View view) {
        // All three checks must pass for the news screen; if any one fails, for example images not
        // loaded yet, the main screen opens instead.
        if (ImageRepository.getInstance().isLoaded() && NewsManager.getInstance().hasNews() && AuthProvider.getInstance().isAuthorized()) {
            NewsActivity.start(this, false, 1, -1, true);
        } else {
            MainActivity.startAsOnlyScreen(this);
        }
        finish();
        Analytics.getInstance().logEvent("on_guides_closed", new Bundle());
    }

    private void trackScreenOpen() {
        Analytics.getInstance().trackScreen(this, Screens.GUIDES, getClass(), new Bundle());
    }

    private void trackOpenMode(boolean isAuto) {
        if (isAuto) {
            Analytics.getInstance().logEvent("on_guides_auto_open", new Bundle());
        } else {
            Analytics.getInstance().logEvent("on_guides_manually_open", new Bundle());
        }
    }

    public static void start(Context context, boolean isAuto) {
        Intent intent = new Intent(context, GuidesActivity.class);
        intent.putExtra(START_MODE_KEY, isAuto);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guides);

        guidesPager = findViewById(R.id.guides_pager);
        dotsIndicator = findViewById(R.id.guides_dots);
        closeButton = findViewById(R.id.guides_close);

        setupPager();
        setupCloseButton();
        addPageListener();
        trackOpenMode(readStartMode(getIntent()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, before the screen is tracked; the close button's routing later
        // depends on ImageRepository.isLoaded().
        ImageRepository.getInstance().refresh();
        trackScreenOpen();
    }
}
