/*
 * Robolectric test of how MainActivity routes pages. The page's class name and arguments travel in
 * a FragmentInfo extra, and each test page sets the activity title from its "title" argument when
 * it resumes. The title therefore shows which fragment instance is in front.
 */
package com.branelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The title is set on resume, so it changes only when a fragment resumes, not when an intent
     * merely arrives.
     */
    public static class TitledPage extends BaseFragment {
        @Override
        public void onResume() {
            super.onResume();
            setTitle(getArguments().getString("title"));
        }
    }

    public static class OtherPage extends TitledPage {
    }

    /**
     * Public so other tests can build the same page intent.
     */
    public static Intent pageIntent(String className, Bundle arguments) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra(MainActivity.ARG_PAGE_FRAGMENT_INFO, new FragmentInfo(className, arguments));
        return intent;
    }

    private static Intent titledPage(Class<?> page, String title) {
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        return pageIntent(page.getName(), arguments);
    }

    @Test
    public void showsThePageTheExtraNamesAlsoOnNewIntent() {
        // setup runs create, start and resume, so the first page has resumed and set its title
        // before the checks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, titledPage(TitledPage.class, "First")).setup();
        MainActivity activity = controller.get();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(page instanceof TitledPage);
        assertEquals("First", activity.getTitle().toString());

        // a new intent naming the page shown keeps it; another page is shown
        controller.pause().newIntent(titledPage(TitledPage.class, "Second")).resume();
        assertSame(page, activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
        // The "Second" arguments are never read because no new fragment is made, so the title
        // stays "First".
        assertEquals("First", activity.getTitle().toString());

        // A different page class replaces the fragment, and its onResume sets the title from the
        // new arguments.
        controller.pause().newIntent(titledPage(OtherPage.class, "Other")).resume();
        page = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(page instanceof OtherPage);
        assertEquals("Other", activity.getTitle().toString());
    }
}
