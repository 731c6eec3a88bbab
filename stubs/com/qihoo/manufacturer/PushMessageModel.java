// Stand-in for the push SDK's message model (the push server is not rebuilt).
package com.qihoo.manufacturer;

import java.io.Serializable;

public class PushMessageModel implements Serializable {
    public String title;
    public String description;
    public String content;
    public String icon;
    public String messageId;
    public String messageSource = "qpush";
    public int messageType;
    public String token;
    public String alias;
    public String notify_image;
    public int passThrough;
    public boolean isRing;
    public boolean isLight;
    public boolean isVibrate;
    public boolean isClearable = true;
    public int laterAction;
    public String jumpTo;
    public String jumpData;
    public String selfChannelId;
    public boolean aliasSuccess;

    @Override
    public String toString() {
        return "PushMessageModel{messageId=" + messageId + ", title=" + title + ", content=" + content
                + ", alias=" + alias + ", token=" + token + ", source=" + messageSource + "}";
    }
}
