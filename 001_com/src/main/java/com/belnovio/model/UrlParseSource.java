/*
 * Wraps a page URL as an IParseSource whose parse source is that URL and whose resolution is
 * always VideoDefinition_None. Equality compares the URL, ignoring case, against either a plain
 * String or another UrlParseSource, and hashCode folds case in the same way so that equal objects
 * hash alike.
 */
package com.belnovio.model;

import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.IParseSource;

public class UrlParseSource implements IParseSource {
    private String _pageUrl = null;
    public UrlParseSource(String pageUrl) {
        _pageUrl = pageUrl;
    }
    
    @Override
    public String getParseSource() {
        return _pageUrl;
    }

    @Override
    public VideoDefinition getParseResolution() {
        return VideoDefinition.VideoDefinition_None; 
    }

    /**
     * A null _pageUrl makes the result false for both String and UrlParseSource arguments; other
     * object types fall back to identity comparison.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o == null) result = false;
        else if (o instanceof String) {
            if (_pageUrl != null) {
                result = _pageUrl.equalsIgnoreCase((String)o) ? true : false;
            }
        }
        else if (o instanceof UrlParseSource) {
            if (_pageUrl != null) {
                result = _pageUrl.equalsIgnoreCase(((UrlParseSource)o).getParseSource()) ? true : false;
            }
        }
        else {
            result = super.equals(o);
        }
        
        return result;
    }

    @Override
    public int hashCode() {
        // A null URL hashes to 0, matching the case where equals returns false for every String
        // and UrlParseSource.
        if (_pageUrl == null) return 0;
        int h = 0;
        for (int i = 0; i < _pageUrl.length(); i++) {
            // Each char is passed through upper case and then lower case, so "ABC" and "abc"
            // produce the same hash, as equalsIgnoreCase needs.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(_pageUrl.charAt(i)));
        }
        return h;
    }
}
