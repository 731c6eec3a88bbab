// Stand-in for the telecom one-tap login SDK (a sign-in service, not rebuilt).
package cn.com.chinatelecom.account.api;

public interface ResultListener {
    void onResult(String result);
}
