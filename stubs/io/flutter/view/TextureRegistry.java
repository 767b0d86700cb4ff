// Stand-in for the Flutter engine's TextureRegistry, which no registry here serves: the type alone, so that
// FlutterPlugin compiles. A real app gets it from the Flutter engine.
package io.flutter.view;

/** Stands for the registry of an engine's textures. */
public interface TextureRegistry {
}
