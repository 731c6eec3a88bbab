// Part of the Glide stand-in (see Glide.java): sets the bitmap into its RemoteViews and updates
// the widgets; a failure leaves the views as they are.
package com.bumptech.glide.request.target;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public class AppWidgetTarget implements Target<Bitmap> {
    private final Context context;
    private final int viewId;
    private final RemoteViews remoteViews;
    private final int[] widgetIds;

    public AppWidgetTarget(Context context, int viewId, RemoteViews remoteViews, int... widgetIds) {
        this.context = context;
        this.viewId = viewId;
        this.remoteViews = remoteViews;
        this.widgetIds = widgetIds;
    }

    @Override
    public void onResourceReady(Bitmap resource) {
        remoteViews.setImageViewBitmap(viewId, resource);
        AppWidgetManager.getInstance(context).updateAppWidget(widgetIds, remoteViews);
    }

    @Override
    public void onLoadFailed(Exception error) {
    }
}
