/*
 * Describes one filter as a query parameter name and value, and builds a query-string fragment
 * from a list of them; WebVideoConditionProvider supplies conditions per channel type.
 */
package com.belnovio.model;

import com.belnovio.android.util.Utility;

import java.util.List;

public class WebVideoCondition {

    public String name;
    public String paramName;
    public int id;
    public String paramValue;
    
    public interface WebVideoConditionProvider {
        public List<WebVideoCondition> getConditions(int channelType);
    }
    
    /**
     * Each non-null condition adds "&name=" followed by the encoded value; the name is not
     * encoded. An empty list gives an empty string.
     */
    public static String getQueryString(List<WebVideoCondition> conditions) {
        StringBuilder strConditions = new StringBuilder();
        for (WebVideoCondition condition : conditions) {
            if (condition != null)
                strConditions.append(String.format("&%s=%s", condition.paramName, Utility.encode(condition.paramValue)));
        }
        return strConditions.toString();
    }
}
