// Adapter under the minified name that NetworkFile reaches: the call (D executes it), handing on
// to OkHttp from Maven Central.
package p;

import java.io.IOException;

import okhttp3.Call;

public final class d0 {
    private final Call call;

    d0(Call call) {
        this.call = call;
    }

    public g0 D() throws IOException {
        return new g0(call.execute());
    }
}
