// Stand-in for the Flutter engine's PlatformViewRegistry, which no registry here serves: the type alone, so that
// FlutterPlugin compiles. A real app gets it from the Flutter engine.
package io.flutter.plugin.platform;

/** Stands for the registry of an engine's platform views. */
public interface PlatformViewRegistry {
}
