/*
 * Stand-in for React Native's ReactActivityDelegate. When the activity starts, it takes the
 * application's React host, which creates the native modules, and keeps the main component's name.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private ReactHost reactHost;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    reactHost = ((ReactApplication) activity.getApplication()).getReactHost();
  }

  public ReactHost getReactHost() {
    return reactHost;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }
}
