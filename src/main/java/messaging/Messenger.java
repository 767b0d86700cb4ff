package messaging;

/** Carries messages between an engine and a plugin; FlutterPlugin.PluginBinding hands it on. */
public interface Messenger {
}
