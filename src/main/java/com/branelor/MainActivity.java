package com.branelor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * MainActivity
 * The app's start: shows the page that the intent's ARG_PAGE_FRAGMENT_INFO names.
 */
public class MainActivity extends BaseActivity {

    public static final String ARG_PAGE_FRAGMENT_INFO = "ARG_PAGE_FRAGMENT_INFO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityRegistry.getInstance().register(this);
        if (savedInstanceState == null) {
            showPage(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showPage(intent);
    }

    private void showPage(Intent intent) {
        FragmentInfo fragmentInfo = intent.getParcelableExtra(ARG_PAGE_FRAGMENT_INFO);
        if (fragmentInfo == null) {
            return;
        }
        Fragment fragment = Fragment.instantiate(this, fragmentInfo.getClassName(), fragmentInfo.getArguments());
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }
}
