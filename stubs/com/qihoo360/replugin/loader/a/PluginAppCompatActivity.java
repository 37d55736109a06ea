package com.qihoo360.replugin.loader.a;

import android.support.v7.app.AppCompatActivity;

/**
 * Stand-in for the RePlugin host app's activity base class. Outside a RePlugin host it is a plain
 * AppCompatActivity.
 */
public class PluginAppCompatActivity extends AppCompatActivity {
}
