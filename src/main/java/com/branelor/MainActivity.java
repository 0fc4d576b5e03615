package com.branelor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branelor.modules.scalarm.ModuleDelegate;

/**
 * MainActivity
 * The app's start: shows the page that the intent's ARG_PAGE_FRAGMENT_INFO names,
 * by default the alarm page; a new intent naming the page already shown keeps it.
 */
public class MainActivity extends BaseActivity {

    public static final String ARG_PAGE_FRAGMENT_INFO = "ARG_PAGE_FRAGMENT_INFO";
    private static final String ALARM_PAGE_ID = "scalarm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityRegistry.getInstance().register(this);
        if (savedInstanceState == null) {
            FragmentInfo fragmentInfo = getIntent().getParcelableExtra(ARG_PAGE_FRAGMENT_INFO);
            if (fragmentInfo == null) {
                fragmentInfo = new ModuleDelegate().getPageFragmentInfo(this, new PageInfo(ALARM_PAGE_ID));
            }
            showPage(fragmentInfo);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        FragmentInfo fragmentInfo = intent.getParcelableExtra(ARG_PAGE_FRAGMENT_INFO);
        Fragment shown = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // the page already shown is kept: the activity just comes to the front
        if (fragmentInfo != null && (shown == null || !shown.getClass().getName().equals(fragmentInfo.getClassName()))) {
            showPage(fragmentInfo);
        }
    }

    private void showPage(FragmentInfo fragmentInfo) {
        Fragment fragment = Fragment.instantiate(this, fragmentInfo.getClassName(), fragmentInfo.getArguments());
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }
}
