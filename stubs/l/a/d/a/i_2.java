// Stand-in for the Flutter engine's MethodCall under the minified name that QPushPlugin uses
// (the engine is a host that is not to be had): a the method, b the arguments.
package l.a.d.a;

public final class i_2 {
    public final String a;
    public final Object b;

    public i_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }

    public Object b() {
        return b;
    }
}
