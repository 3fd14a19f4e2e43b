// Stand-in for Flutter's embedding, which no registry here serves: only what MainActivity uses.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
