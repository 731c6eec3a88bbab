// Adapter under the minified name that NetworkFile uses: the HTTP client (OkHttpClient, with its
// builder a), handing on to OkHttp from Maven Central.
package p;

import okhttp3.OkHttpClient;

public final class c0 {
    final OkHttpClient client;

    c0(OkHttpClient client) {
        this.client = client;
    }

    /** newCall */
    public d0 y(e0 request) {
        return new d0(client.newCall(request.request));
    }

    public static final class a {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        /** build */
        public c0 b() {
            return new c0(builder.build());
        }
    }
}
