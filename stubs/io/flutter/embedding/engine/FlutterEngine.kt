// Stand-in for the Flutter engine's Android embedding, which no registry here serves: only what
// MainActivity calls. It runs no Dart.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
