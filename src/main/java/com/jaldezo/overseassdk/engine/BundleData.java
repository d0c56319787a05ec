/*
 * Extra HTTP headers handed to CustomWebActivity (extra "BundleData") for its first page load.
 */
package com.jaldezo.overseassdk.engine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BundleData implements Serializable {

    private final HashMap<String, String> newsItems;

    public BundleData(Map<String, String> newsItems) {
        this.newsItems = new HashMap<>(newsItems);
    }

    public Map<String, String> getNewsItems() {
        return newsItems;
    }
}
