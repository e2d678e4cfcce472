// Stand-in for Flutter's FlutterActivity: onCreate makes the engine, lets the subclass configure
// it and shows the Flutter view, a plain FrameLayout holding the platform views.
package io.flutter.embedding.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout flutterView = new FrameLayout(this);
    flutterView.setBackgroundColor(Color.rgb(17, 14, 29));
    flutterEngine = new FlutterEngine(flutterView);
    configureFlutterEngine(flutterEngine);
    setContentView(flutterView);
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
