/*
 * Lists the languages the app offers and switches to the one the user taps. onCreate sets up the
 * top bar and the list, then loads the available languages on the io scheduler and hands them to
 * the adapter on the main thread. A tap switches the language through LanguageManager, starts
 * MainActivity as the only screen and closes this one.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.language.LanguageManager;

import app.locale.LanguageOption;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import logging.ErrorLogger;

import topbar.BarBackgroundType;

import analytics.Analytics;

import screens.Screens;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseFragmentActivity;
import ru.zenrenix.taxophone.view.adapters.LanguageAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class SelectLangActivity extends BaseFragmentActivity {
    private final CompositeDisposable disposables = new CompositeDisposable();

    private TopBarView topBarView;
    private LanguageAdapter languageAdapter;
    /**
     * Stays null until onLanguagesLoaded runs. Row positions from the adapter are used as indexes
     * into it.
     */
    private List<LanguageOption> languages;

    private void setupTopBar() {
        topBarView = findViewById(R.id.top_bar_view);
        // A click on the bar goes back, the same as the system back button.
        topBarView.setClickListener(this::onTopBarClick);
        topBarView.setBackButtonVisibility(true, false);
        topBarView.setShouldShowTitle(true);
        updateTitle();
        topBarView.setBackgroundType(BarBackgroundType.WHITE);
        topBarView.setBackBackgroundType(BarBackgroundType.WHITE);
        topBarView.setTitleLargeStyle();
        topBarView.refresh();
    }

    private void setupRecycler() {
        languageAdapter = new LanguageAdapter();
        languageAdapter.setOnItemClickListener(this::onLanguageSelected);

        RecyclerView selectLangRecycler = findViewById(R.id.select_lang_recycler);
        selectLangRecycler.setLayoutManager(new LinearLayoutManager(this));
        selectLangRecycler.setAdapter(languageAdapter);
    }

    private void onTopBarClick(View view) {
        onBackPressed();
    }

    private void onLanguageSelected(int selectedItem) {
        // The position is looked up in the list stored by onLanguagesLoaded, which is the same
        // list given to the adapter.
        LanguageOption language = languages.get(selectedItem);
        LanguageManager.getInstance().switchLanguage(language);

        // After the switch, MainActivity starts as the only screen and this activity finishes.
        MainActivity.startAsOnlyScreen(this);
        finish();
    }

    /**
     * The raw List from the load is stored both here and in the adapter, so the clicks and the
     * rows refer to the same items.
     */
    private void onLanguagesLoaded(List list) throws Exception {
        languages = list;
        languageAdapter.setLanguages(list);
    }

    /**
     * A load failure is only logged.
     */
    private static void onLoadError(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
    }

    private void loadLanguages() {
        LanguageManager languageManager = LanguageManager.getInstance();
        Disposable disposable = languageManager.loadAvailableLanguages()
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(this::onLanguagesLoaded,
                                                            SelectLangActivity::onLoadError);
        // The subscription is kept in the composite so that onDestroy can clear it.
        disposables.add(disposable);
    }

    private void logScreenOpened() {
        Analytics.getInstance().trackScreen(this, Screens.SELECT_LANG, getClass(), new Bundle());
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, SelectLangActivity.class);

        context.startActivity(starter);
    }

    private void updateTitle() {
        if (topBarView != null) {
            topBarView.setTitle(getString(R.string.activity_select_lang_title));
            topBarView.refresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_lang);

        setupTopBar();

        setupRecycler();

        loadLanguages();

        logScreenOpened();
    }

    @Override
    protected void onDestroy() {
        // clear disposes the pending load but leaves the composite usable.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen view is logged on every resume, as well as in onCreate.
        logScreenOpened();
    }
}
