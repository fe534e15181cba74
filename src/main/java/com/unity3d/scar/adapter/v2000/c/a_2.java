/*
 * A QueryInfo generation callback. It passes the error string to result.e or the QueryInfo to
 * result.f, and on either path it then calls batch.b(), so each request gets one b call.
 */
package com.unity3d.scar.adapter.v2000.c;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

public class a_2 extends QueryInfoGenerationCallback {

    private b_2 result;
    private d.e.a.a.a.a_2 batch;

    public a_2(b_2 result, d.e.a.a.a.a_2 batch) {
        this.batch = batch;
        this.result = result;
    }

    @Override
    public void onFailure(String error) {
        result.e(error);
        batch.b();
    }

    @Override
    public void onSuccess(QueryInfo queryInfo) {
        result.f(queryInfo);
        batch.b();
    }
}
