// Stand-in for the Flutter engine's FlutterEngine, which no registry here serves: the type alone, so that
// FlutterPlugin compiles. A real app gets it from the Flutter engine.
package io.flutter.embedding.engine;

/** Stands for the engine that runs a Flutter app. */
public class FlutterEngine {
}
