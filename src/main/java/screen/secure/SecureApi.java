/*
 * Binds a Messages.SecureHandler to two MethodChannels on the given messenger, one per handler
 * method. Arguments of an apply call are unpacked from their map into a SecureMessage, and the
 * handler's SecureState is packed into a map for the isEnabled reply. An exception from the
 * handler becomes an error reply named by its class's simple name.
 */
package screen.secure;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers a SecureHandler on the SecureApi channels: one channel a method, with the message as
 * a map {"enabled": bool}. A null handler unregisters them.
 */
public class SecureApi {
    static final String APPLY = "screen.secure.SecureApi.applySecureMessage";
    static final String IS_ENABLED = "screen.secure.SecureApi.isEnabled";

    public static void setUp(BinaryMessenger messenger, Messages.SecureHandler handler) {
        MethodChannel apply = new MethodChannel(messenger, APPLY);
        MethodChannel isEnabled = new MethodChannel(messenger, IS_ENABLED);
        // Handlers are keyed by channel name, so setUp with null on the same messenger clears both
        // channels.
        if (handler == null) {
            apply.setMethodCallHandler(null);
            isEnabled.setMethodCallHandler(null);
            return;
        }
        apply.setMethodCallHandler((call, result) -> {
            try {
                Map<?, ?> args = (Map<?, ?>) call.arguments;
                Messages.SecureMessage message = new Messages.SecureMessage();
                // Null arguments or a missing key give a null Boolean; a value that is not a
                // Boolean throws ClassCastException and is answered as an error.
                message.setEnabled(args == null ? null : (Boolean) args.get("enabled"));
                handler.applySecureMessage(message);
                result.success(null);
            } catch (Exception e) {
                result.error(e.getClass().getSimpleName(), e.getMessage(), null);
            }
        });
        isEnabled.setMethodCallHandler((call, result) -> {
            try {
                Messages.SecureState state = handler.isEnabled();
                Map<String, Object> reply = new HashMap<>();
                // A null state still replies with a map, {enabled: null}.
                reply.put("enabled", state == null ? null : state.getEnabled());
                result.success(reply);
            } catch (Exception e) {
                result.error(e.getClass().getSimpleName(), e.getMessage(), null);
            }
        });
    }
}
