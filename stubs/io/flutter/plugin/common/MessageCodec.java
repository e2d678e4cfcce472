// Stand-in for Flutter's MessageCodec; the stand-in engine hands values over as they are.
package io.flutter.plugin.common;

public interface MessageCodec<T> {}
