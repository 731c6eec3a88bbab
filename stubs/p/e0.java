// Adapter under the minified name that NetworkFile uses: the request (with its builder a: h url,
// b GET, a build), handing on to OkHttp from Maven Central.
package p;

import okhttp3.Request;

public final class e0 {
    final Request request;

    e0(Request request) {
        this.request = request;
    }

    public static final class a {
        private final Request.Builder builder = new Request.Builder();

        public a h(String url) {
            builder.url(url);
            return this;
        }

        public a b() {
            builder.get();
            return this;
        }

        public e0 a() {
            return new e0(builder.build());
        }
    }
}
