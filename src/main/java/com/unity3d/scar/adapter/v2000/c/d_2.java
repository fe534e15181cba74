package com.unity3d.scar.adapter.v2000.c;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store of signal results, by ad unit id.
 */
public class d_2 {

    private final Map<String, b_2> results = new ConcurrentHashMap<>();

    public void c(String adUnitId, b_2 result) {
        results.put(adUnitId, result);
    }

    public Map<String, b_2> a() {
        return results;
    }
}
