// Adapter under the minified name that NetworkFile reaches: the response body (a bytes), handing
// on to OkHttp from Maven Central.
package p;

import java.io.IOException;

import okhttp3.ResponseBody;

public final class h0 {
    private final ResponseBody body;

    h0(ResponseBody body) {
        this.body = body;
    }

    public byte[] a() throws IOException {
        return body.bytes();
    }
}
