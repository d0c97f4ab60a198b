/*
 * Stand-in for RePlugin's plug-in activity base: standalone it is the support library's
 * FragmentActivity.
 */
package com.qihoo360.replugin.loader.a;

import android.support.v4.app.FragmentActivity;

public class PluginAppCompatActivity extends FragmentActivity {
}
