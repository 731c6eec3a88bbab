// Adapter under the minified name that NetworkFile reaches: the response (a body, y isSuccessful),
// handing on to OkHttp from Maven Central.
package p;

import okhttp3.Response;

public final class g0 {
    private final Response response;

    g0(Response response) {
        this.response = response;
    }

    public h0 a() {
        return response.body() == null ? null : new h0(response.body());
    }

    public boolean y() {
        return response.isSuccessful();
    }
}
