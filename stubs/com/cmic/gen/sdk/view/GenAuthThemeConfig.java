// Stand-in for the mobile carrier's one-tap login SDK (a sign-in service, not rebuilt): the auth
// page's configuration. The stand-in page keeps the content view and the listeners; the look
// (colours, sizes, offsets, texts, images) is taken and not drawn.
package com.cmic.gen.sdk.view;

import android.view.View;

public class GenAuthThemeConfig {
    public final View authContentView;
    public final GenLoginClickListener loginClickListener;
    public final GenCheckBoxListener checkBoxListener;
    public final GenCheckedChangeListener checkedChangeListener;
    public final int clauseLayoutResId;
    public final String clauseBackViewName;

    private GenAuthThemeConfig(Builder b) {
        authContentView = b.authContentView;
        loginClickListener = b.loginClickListener;
        checkBoxListener = b.checkBoxListener;
        checkedChangeListener = b.checkedChangeListener;
        clauseLayoutResId = b.clauseLayoutResId;
        clauseBackViewName = b.clauseBackViewName;
    }

    public static class Builder {
        private View authContentView;
        private GenLoginClickListener loginClickListener;
        private GenCheckBoxListener checkBoxListener;
        private GenCheckedChangeListener checkedChangeListener;
        private int clauseLayoutResId;
        private String clauseBackViewName;

        public Builder setAuthContentView(View view) { authContentView = view; return this; }
        public Builder setLogBtnClickListener(GenLoginClickListener l) { loginClickListener = l; return this; }
        public Builder setGenCheckBoxListener(GenCheckBoxListener l) { checkBoxListener = l; return this; }
        public Builder setGenCheckedChangeListener(GenCheckedChangeListener l) { checkedChangeListener = l; return this; }
        public Builder setClauseLayoutResID(int layoutResId, String backViewName) {
            clauseLayoutResId = layoutResId;
            clauseBackViewName = backViewName;
            return this;
        }
        /**
         * This setter and the look setters after it discard their arguments, so a config built
         * with any values for them is the same. The carrier SDK draws its page with those values.
         */
        public Builder setFitsSystemWindows(boolean fits) { return this; }
        public Builder setLogBtn(int width, int height) { return this; }
        public Builder setLogBtnImgPath(String path) { return this; }
        public Builder setLogBtnText(String text, int color, int size, boolean bold) { return this; }
        public Builder setLogBtnOffsetY(int y) { return this; }
        public Builder setNumberColor(int color) { return this; }
        public Builder setNumberSize(int size, boolean bold) { return this; }
        public Builder setNumFieldOffsetY(int y) { return this; }
        public Builder setPrivacyAlignment(String text, String name1, String url1, String name2, String url2,
                                           String name3, String url3, String name4, String url4) { return this; }
        public Builder setPrivacyText(int size, int color, int clauseColor, boolean center, boolean bold) { return this; }
        public Builder setPrivacyMargin(int left, int right) { return this; }
        public Builder setPrivacyOffsetY(int y) { return this; }
        public Builder setCheckBoxImgPath(String checked, String unchecked, int width, int height) { return this; }
        public Builder setNavTextColor(int color) { return this; }
        public Builder setNavColor(int color) { return this; }
        public Builder setNavTextSize(int size) { return this; }

        public GenAuthThemeConfig build() {
            return new GenAuthThemeConfig(this);
        }
    }
}
