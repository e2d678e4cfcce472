// Stand-in for the Agora RTC Flutter plugin's picture-in-picture activity (the plugin can't be
// had here): a plain FlutterActivity.
package io.agora.agora_rtc_ng;

import io.flutter.embedding.android.FlutterActivity;

public class AgoraPIPFlutterActivity extends FlutterActivity {}
