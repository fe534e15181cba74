package com.unity3d.scar.adapter.v2000.c;

import com.google.android.gms.ads.query.QueryInfo;

/**
 * The signal result of one ad unit: its id, and the query or the error that generation gave.
 */
public class b_2 {

    private final String adUnitId;
    private String query;
    private String error;

    public b_2(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String a() {
        return error;
    }

    public String b() {
        return adUnitId;
    }

    public String d() {
        return query;
    }

    public void e(String error) {
        this.error = error;
    }

    public void f(QueryInfo queryInfo) {
        this.query = queryInfo.getQuery();
    }
}
