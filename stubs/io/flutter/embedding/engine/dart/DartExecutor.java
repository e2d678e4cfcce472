// Stand-in for Flutter's DartExecutor, the engine's messenger. With no Dart VM here, Dart's part is
// played by whoever calls callFromDart and sets `dart` (the start runner and the tests): a call from
// Dart reaches the handler that native code set for that channel (no handler: notImplemented), and
// a native invokeMethod reaches `dart` (none: notImplemented). Dart's replies come back on the main
// thread a moment later, as they do from a real engine.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public final class DartExecutor implements BinaryMessenger {
  /** Dart's side of every channel. */
  public interface Dart {
    void onMethodCall(String channel, MethodCall call, MethodChannel.Result reply);
  }

  public static final long DART_REPLY_DELAY_MS = 16L;
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  public Dart dart;

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public void send(String channel, MethodCall call, MethodChannel.Result callback) {
    MethodChannel.Result reply = new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        later(() -> callback.success(result));
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        later(() -> callback.error(errorCode, errorMessage, errorDetails));
      }

      @Override
      public void notImplemented() {
        later(() -> callback.notImplemented());
      }

      private void later(Runnable runnable) {
        if (callback != null) {
          mainHandler.postDelayed(runnable, DART_REPLY_DELAY_MS);
        }
      }
    };
    if (dart == null) {
      reply.notImplemented();
    } else {
      dart.onMethodCall(channel, call, reply);
    }
  }

  /**
   * A call from Dart: the handler's exceptions become an "error" reply, and a second answer to one
   * call is refused, as in Flutter.
   */
  public void callFromDart(String channel, MethodCall call, MethodChannel.Result dartReply) {
    MethodChannel.Result reply = new MethodChannel.Result() {
      private boolean submitted;

      @Override
      public void success(Object result) {
        submit();
        dartReply.success(result);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        submit();
        dartReply.error(errorCode, errorMessage, errorDetails);
      }

      @Override
      public void notImplemented() {
        submit();
        dartReply.notImplemented();
      }

      private void submit() {
        if (submitted) {
          throw new IllegalStateException("Reply already submitted");
        }
        submitted = true;
      }
    };
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
      return;
    }
    try {
      handler.onMethodCall(call, reply);
    } catch (RuntimeException e) {
      reply.error("error", e.getMessage(), null);
    }
  }
}
