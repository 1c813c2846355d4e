// Stand-in for React Native's activity: hands its creation to the delegate, and back to
// invokeDefaultOnBackPressed, as JavaScript handles no back press here.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Delegate made and dropped here; React Native's keeps it for later lifecycle calls.
    createReactActivityDelegate().onCreate(savedInstanceState);
  }

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
