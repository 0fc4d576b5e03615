package com.branelor;

import android.support.v7.app.AppCompatActivity;

/**
 * BaseActivity
 * The activity every page host and module screen of the app extends.
 */
public class BaseActivity extends AppCompatActivity {
}
