/*
 * Two holders of a nullable Boolean, one for the request that sets secure mode and one for the
 * reply that reports it, and the handler interface whose two methods SecureApi calls with them.
 */
package screen.secure;

/**
 * The messages that the Dart side and this plugin exchange on the SecureApi channels.
 */
public class Messages {
    public static class SecureMessage {
        private Boolean enabled;

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static class SecureState {
        private Boolean enabled;

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }
    }

    public interface SecureHandler {
        void applySecureMessage(SecureMessage message);

        SecureState isEnabled();
    }
}
