// Stand-in for the Flutter engine's MethodChannel under the minified name that QPushPlugin uses
// (the engine is a host that is not to be had): c(method, args) calls Dart, e(handler) sets the
// handler; the result d_2 has b success, a error and c not implemented.
package l.a.d.a;

import io.flutter.plugin.common.BinaryMessenger;

public class j_2 {
    public interface c {
        void onMethodCall(i_2 call, d_2 result);
    }

    public interface d_2 {
        void b(Object result);

        void a(String errorCode, String errorMessage, Object errorDetails);

        void c();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public j_2(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void c(String method, Object arguments) {
        messenger.sendToDart(name, method, arguments);
    }

    public void e(c handler) {
        messenger.setHandler(name, handler == null ? null
                : (method, arguments, reply) -> handler.onMethodCall(new i_2(method, arguments), new d_2() {
                    @Override
                    public void b(Object result) {
                        reply.success(result);
                    }

                    @Override
                    public void a(String errorCode, String errorMessage, Object errorDetails) {
                        reply.error(errorCode, errorMessage, errorDetails);
                    }

                    @Override
                    public void c() {
                        reply.notImplemented();
                    }
                }));
    }
}
