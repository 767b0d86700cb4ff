/*
 * Defines the contract between a plugin and a Flutter engine. The engine side builds a
 * PluginBinding that holds its context, messenger, texture and platform-view registries and asset
 * resolver. That binding is then handed to the attach and detach callbacks.
 */
package plugin.binding;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

import messaging.Messenger;

/** Plugin that is attached to and detached from a Flutter engine. */
public interface FlutterPlugin {

    /**
     * The binding passed here is how the plugin reaches the engine's messenger, registries and
     * assets.
     */
    void onAttachedToEngine(PluginBinding binding);

    void onDetachedFromEngine(PluginBinding binding);

    interface AssetPathResolver {
        /**
         * Resolves the given {@code assetPath} to another path.
         */
        String resolve(String assetPath);
    }

    /**
     * Every field is final and set only in the constructor, so a binding's contents never change.
     * Each getter returns the stored reference as given, so a null passed in comes back as null.
     */
    class PluginBinding {

        private final Context context;
        private final FlutterEngine flutterEngine;
        private final Messenger messenger;
        private final TextureRegistry textureRegistry;
        private final PlatformViewRegistry platformViewRegistry;
        private final AssetPathResolver assetResolver;

        public PluginBinding(Context context, FlutterEngine flutterEngine, Messenger messenger, TextureRegistry textureRegistry, PlatformViewRegistry platformViewRegistry, AssetPathResolver assetResolver) {
            this.context = context;
            this.flutterEngine = flutterEngine;
            this.messenger = messenger;
            this.textureRegistry = textureRegistry;
            this.platformViewRegistry = platformViewRegistry;
            this.assetResolver = assetResolver;
        }

        public Context getContext() {
            return context;
        }

        public Messenger getMessenger() {
            return messenger;
        }

        public AssetPathResolver getAssetResolver() {
            return assetResolver;
        }

        public PlatformViewRegistry getPlatformViewRegistry() {
            return platformViewRegistry;
        }

        public TextureRegistry getTextureRegistry() {
            return textureRegistry;
        }
    }
}
