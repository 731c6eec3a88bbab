// Stand-in for the unicom one-tap login SDK (a sign-in service, not rebuilt).
package com.unicom.xiaowo.account.shield;

public interface ResultListener {
    void onResult(String result);
}
