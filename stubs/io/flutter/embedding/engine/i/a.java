// Stand-in for the Flutter engine's FlutterPlugin under the minified name that QPushPlugin uses
// (the engine is a host that is not to be had). b is the binding: a() the context, b() the messenger.
package io.flutter.embedding.engine.i;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public interface a {
    void onAttachedToEngine(b binding);

    void onDetachedFromEngine(b binding);

    class b {
        private final Context context;
        private final BinaryMessenger messenger;

        public b(Context context, BinaryMessenger messenger) {
            this.context = context;
            this.messenger = messenger;
        }

        public Context a() {
            return context;
        }

        public BinaryMessenger b() {
            return messenger;
        }
    }
}
