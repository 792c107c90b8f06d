/*
 * Single-method callback; implementers react to onRefresh calls.
 */
package com.torvarel.kisskiss;

public interface RefreshListener {
    void onRefresh();
}
