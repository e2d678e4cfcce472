// Stand-in for AMap's MapsInitializer (the AMap SDK can't be had here): records the privacy
// consent; a map reports loaded only once privacy was shown and agreed. The key goes nowhere.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
  static boolean privacyShown;
  static boolean privacyAgreed;

  private MapsInitializer() {}

  public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    privacyShown = isContains && isShow;
  }

  public static void updatePrivacyAgree(Context context, boolean isAgree) {
    privacyAgreed = isAgree;
  }

  public static void setApiKey(String key) {}
}
