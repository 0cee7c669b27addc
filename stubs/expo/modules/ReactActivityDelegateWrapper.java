/*
 * Stand-in for Expo's ReactActivityDelegateWrapper. It passes each call on to the delegate that it
 * wraps; no Expo activity listener runs here.
 */
package expo.modules;

import android.os.Bundle;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactHost;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(ReactActivity activity, boolean isNewArchitectureEnabled,
      ReactActivityDelegate delegate) {
    super(activity, null);
    this.delegate = delegate;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    delegate.onCreate(savedInstanceState);
  }

  @Override
  public ReactHost getReactHost() {
    return delegate.getReactHost();
  }

  @Override
  public String getMainComponentName() {
    return delegate.getMainComponentName();
  }
}
