package com.google.android.gms.ads.query;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for Google Mobile Ads' signal query (an ad service, not rebuilt here): generate hands the
 * callback at once a query made from the format it was asked for.
 */
public class QueryInfo {
    private final String query;

    private QueryInfo(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public static void generate(Context context, AdFormat format, AdRequest request, QueryInfoGenerationCallback callback) {
        Log.i("QueryInfo", "generate " + format);
        callback.onSuccess(new QueryInfo("query:" + format.name().toLowerCase()));
    }
}
