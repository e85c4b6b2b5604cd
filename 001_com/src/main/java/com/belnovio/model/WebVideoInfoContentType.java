/*
 * Two values that name episode content and cache-list content.
 */
package com.belnovio.model;

public enum WebVideoInfoContentType {
    Episode,
    CacheList
}
