/*
 * Keeps a local LuaRule table and the rule files on disk in step with a remote rule list. sync
 * reads the saved request time and interval from DatabaseHelper config. Once the interval has
 * passed it asks WebApi for the list; otherwise it only runs checkDownload. parse takes a list
 * JSON, saves the request time, interval and list version, and turns each entry into a LuaRule
 * through parseRule. It then hands them to process, which compares them by id with the rows of the
 * "main.db" table, inserts, replaces or deletes rows and files, and ends with checkDownload.
 */
package com.belnovio.model;

import com.belnovio.android.util.Utility;
import com.belnovio.util.DBHelper;
import com.belnovio.util.DatabaseHelper;
import com.belnovio.util.Setting;
import com.belnovio.util.WebApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LuaRule {
    // lua解析规则ID
    public int id;
    // lua文件名
    public String fileName;
    // lua规则版本
    public int version;
    // lua文件大小
    public int fileSize;
    // 更新时间
    public Date updateTime;
    // 支持的最高解析器版本，高于此版本的规则不处理
    public static final int PARSERVERSION_LUARULE = 0;
    /**
     * Config keys: the last list request time in epoch seconds, the request interval in minutes
     * (sync multiplies it by 60), and the last list version accepted by parse.
     */
    public static final String CONFIG_LUAREQUESTTIME = "lua_rt";
    public static final String CONFIG_LUAREQUESTINTERVAL = "lua_ri";
    public static final String CONFIG_LUAVERSION = "lua_version";

    /**
     * Chooses between refetching the rule list and only checking local files; the helper is closed
     * after either branch.
     */
    public static void sync() {
        DatabaseHelper helper = DatabaseHelper.getInstance();
        if (helper != null) {
            String last_version = helper.getConfig(CONFIG_LUAVERSION);
            int lastUpdateVersion = Integer.parseInt(last_version);
            String lastRequestTime = helper.getConfig(CONFIG_LUAREQUESTTIME);
            int lastTime = Integer.parseInt(lastRequestTime);
            String requestInterval = helper.getConfig(CONFIG_LUAREQUESTINTERVAL);
            int interval = Integer.parseInt(requestInterval);
            // 请求间隔已到则重新请求规则列表，否则只检查本地文件
            if ((lastTime + interval * 60) <= (new Date()).getTime() / 1000) {
                String url = Setting.getLuaJsonUrl(lastUpdateVersion);
                WebApi.getLuaRules(url);

            } else {
                checkDownload();
            }

            helper.close();
        }
    }

    /**
     * Returns the parsed rules, or null when the JSON is empty, its parser version is too high,
     * the database is unavailable, the list version is unchanged or any step throws.
     */
    public static ArrayList<LuaRule> parse(JSONObject jsonDictionary) {
        if (jsonDictionary == null || jsonDictionary.length() == 0)
            return null;

        ArrayList<LuaRule> items = null;
        DatabaseHelper helper = null;
        try {
            // Values are cast straight to Integer, so a missing key or a value of another type
            // throws and the catch below returns null.
            int parserVersion = ((Integer) jsonDictionary.get("iv"))
                    .intValue();
            // With the supported version 0, any "iv" above 0 is rejected before any config is
            // written.
            if (parserVersion > PARSERVERSION_LUARULE)
                return null;

            helper = DatabaseHelper.getInstance();
            if (helper == null)
                return null;

            // The request time and interval are stored before the version check, so an unchanged
            // list still restarts the wait that sync measures.
            helper.setConfig(CONFIG_LUAREQUESTTIME,
                    String.format("%d", (new Date()).getTime() / 1000));
            int requestInterval = ((Integer) jsonDictionary.get("ri"))
                    .intValue();
            helper.setConfig(CONFIG_LUAREQUESTINTERVAL,
                    String.format("%d", requestInterval));

            String lastVersion = helper.getConfig(CONFIG_LUAVERSION);
            int version = ((Integer) jsonDictionary.get("version"))
                    .intValue();
            // An empty stored version skips the comparison; a matching one ends here without
            // touching the rule table.
            if (lastVersion.length() > 0
                    && Integer.parseInt(lastVersion) == version) {
                helper.close();
                return null;
            }
            helper.setConfig(CONFIG_LUAVERSION, String.format("%d", version));

            JSONArray luaItems = jsonDictionary.optJSONArray("items");
            items = new ArrayList<LuaRule>();

            if (luaItems != null) {
                for (int arrayIndex = 0; arrayIndex < luaItems.length(); arrayIndex++) {
                    JSONObject json = luaItems.optJSONObject(arrayIndex);
                    if (json != null) {
                        LuaRule result = parseRule(json);
                        if (result != null)
                            items.add(result);
                    }
                }
            }
            // An empty or fully rejected item list is not passed to process, so local rows and
            // files stay as they are.
            if (items.size() > 0)
                process(items);

            helper.close();

        } catch (Exception e) {
            e.printStackTrace();
            if (helper != null)
                helper.close();
            return null;
        }

        return items;
    }

    /**
     * Plain string concatenation: no separator is inserted between the rule directory and
     * fileName.
     */
    public static String getFilePath(String fileName) {
        String luaFilePath = Setting.getLuaRulePath() + fileName;
        return luaFilePath;
    }

    /**
     * Reads the stored row to get the rule's version for Setting.getLuaRuleUrl. Returns an empty
     * string when the database is unavailable or no row has that id, so a rule must be inserted
     * before its URL can be built.
     */
    public static String getRuleUrl(int luaRuleId) {
        String ruleUrl = "";
        String sql = String
                .format("select Id,FileName,Version,FileSize,UpdateTime from LuaRule where Id=%d",
                        luaRuleId);
        DBHelper helper = DBHelper.getInstance("main.db");
        if (helper == null)
            return ruleUrl;

        ArrayList<HashMap<String, Object>> results = helper.query(sql);
        if (results.size() > 0) {
            HashMap<String, Object> dic = results.get(0);
            LuaRule entity = parseFromDatabase(dic);
            if (entity != null) {
                ruleUrl = Setting.getLuaRuleUrl(entity.id, entity.version);
            }
        }

        helper.close();

        return ruleUrl;
    }

    /**
     * Requires id, version and fileSize as Integer values and fileName as a String. Any missing or
     * differently typed key returns null, as does a file name that leads outside the rule
     * directory.
     */
    public static LuaRule parseRule(JSONObject jsonDictionary) {
        if (jsonDictionary == null || jsonDictionary.length() == 0)
            return null;
        LuaRule luaResult = new LuaRule();
        try {
            luaResult.id = ((Integer) jsonDictionary.get("id")).intValue();
            luaResult.version = ((Integer) jsonDictionary.get("version"))
                    .intValue();
            luaResult.fileSize = ((Integer) jsonDictionary.get("fileSize"))
                    .intValue();
            luaResult.fileName = (String) jsonDictionary.get("fileName");
            if (!isInRuleFolder(luaResult.fileName))
                return null;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return luaResult;
    }

    /**
     * Compares canonical paths, so "../x.lua" resolves above the directory and fails. The
     * separator appended to the base stops a sibling such as "/rules2/a.lua" from passing for base
     * "/rules". A null name passes; an IOException fails.
     */
    private static boolean isInRuleFolder(String fileName) {
        if (fileName == null)
            return true;
        try {
            String basePath = new File(Setting.getLuaRulePath())
                    .getCanonicalPath();
            if (!basePath.endsWith(File.separator))
                basePath = basePath + File.separator;
            String targetPath = new File(getFilePath(fileName))
                    .getCanonicalPath();
            return targetPath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    public static void process(ArrayList<LuaRule> remoteRules) {
        ArrayList<LuaRule> localRules = getLuaRule();
        if (localRules == null)
            localRules = new ArrayList<LuaRule>();

        // Both lists are keyed by the decimal id string; a repeated remote id keeps its last
        // entry.
        HashMap<String, Object> outerdic = new HashMap<String, Object>();
        for (int arrayIndex = 0; arrayIndex < remoteRules.size(); arrayIndex++) {
            LuaRule item = remoteRules.get(arrayIndex);
            outerdic.put(String.format("%d", item.id), item);

        }
        HashMap<String, Object> indic = new HashMap<String, Object>();
        for (int arrayIndex = 0; arrayIndex < localRules.size(); arrayIndex++) {
            LuaRule item = localRules.get(arrayIndex);
            indic.put(String.format("%d", item.id), item);
        }

        // For a new remote id, the row is inserted and then the file is downloaded. For an id with
        // a different version, the old file and row are removed and the new row is inserted; the
        // new file is fetched by checkDownload at the end.
        Iterator<String> rule_it = outerdic.keySet().iterator();
        while (rule_it.hasNext()) {
            String key = rule_it.next();
            if (key == null)
                break;

            LuaRule item = (LuaRule) indic.get(key);
            if (item == null) {

                LuaRule outitem = (LuaRule) outerdic.get(key);
                // The insert comes first because getRuleUrl below reads the version from this row.
                insert(outitem);

                // 下载
                String fileName = outitem.fileName;

                int luaRuleId = Integer.parseInt(key);
                String url = getRuleUrl(luaRuleId);
                String saveFilePath = LuaRule.getFilePath(fileName);
                WebApi.download(url, saveFilePath, WebApi.getInstance(),0);

            } else {
                LuaRule outitem = (LuaRule) outerdic.get(key);
                if (outitem.version != item.version) {
                    String luaFile = LuaRule.getFilePath(item.fileName);
                    File file = new File(luaFile);
                    if (file.exists()) {
                        file.delete();
                    }
                    deleteById(Integer.parseInt(key));
                    insert(outitem);
                }
            }
        }

        // Local ids absent from the remote list lose both their file and their row.
        Iterator<String> dbRule_it = indic.keySet().iterator();
        while (dbRule_it.hasNext()) {
            String key = dbRule_it.next();
            if (key == null)
                break;

            LuaRule item = (LuaRule) indic.get(key);
            LuaRule outitem = (LuaRule) outerdic.get(key);
            if (outitem == null) {
                String luaFile = LuaRule.getFilePath(item.fileName);
                File file = new File(luaFile);
                if (file.exists()) {
                    file.delete();
                }
                deleteById(Integer.parseInt(key));
            }

        }

        // Fetches any rule whose file is missing, including those replaced above.
        checkDownload();
    }

    /**
     * Builds each URL from the stored row and downloads only when no file exists at the rule's
     * path; an existing file is kept as it is.
     */
    public static void checkDownload() {
        ArrayList<LuaRule> luaRules = getLuaRule();
        if (luaRules != null && luaRules.size() > 0) {
            for (int arrayIndex = 0; arrayIndex < luaRules.size(); arrayIndex++) {
                LuaRule luaRule = luaRules.get(arrayIndex);
                String filePath = getFilePath(luaRule.fileName);
                String url = getRuleUrl(luaRule.id);
                File file = new File(filePath);
                if (!file.exists()) {
                    WebApi.download(url, filePath, WebApi.getInstance(), luaRule.id);
                }
            }
        }

    }

    /**
     * Returns null when the database is unavailable or no row has that id.
     */
    public static LuaRule getLuaRuleById(int luaRuleId) {
        LuaRule luaRule = null;
        String sql = String
                .format("select Id,FileName,Version,FileSize,UpdateTime from LuaRule where Id=%d",
                        luaRuleId);
        DBHelper helper = DBHelper.getInstance("main.db");
        if (helper == null)
            return luaRule;

        ArrayList<HashMap<String, Object>> results = helper.query(sql);
        helper.close();

        if (results != null && results.size() != 0) {
            HashMap<String, Object> dic = results.get(0);
            luaRule = parseFromDatabase(dic);
        }

        return luaRule;
    }

    /**
     * Returns an empty list when the database is unavailable but null when the table has no rows,
     * so callers check for both, as process and checkDownload do.
     */
    public static ArrayList<LuaRule> getLuaRule() {
        String sql = String
                .format("select Id,FileName,Version,FileSize,UpdateTime from LuaRule");
        DBHelper helper = DBHelper.getInstance("main.db");
        if (helper == null)
            return new ArrayList<LuaRule>();

        ArrayList<HashMap<String, Object>> results = helper.query(sql);
        helper.close();

        if (results == null || results.size() == 0)
            return null;

        ArrayList<LuaRule> items = new ArrayList<LuaRule>();
        for (int arrayIndex = 0; arrayIndex < results.size(); arrayIndex++) {
            HashMap<String, Object> dic = results.get(arrayIndex);
            LuaRule item = parseFromDatabase(dic);
            if (item != null)
                items.add(item);
        }
        return items;
    }

    public static void insert(LuaRule entity) {
        String fileName = "";
        // Single quotes are doubled for the SQL string literal, so "a'b.lua" becomes "a''b.lua"; a
        // null or empty name is stored as ''.
        if (!Utility.stringIsEmpty(entity.fileName))
            fileName = entity.fileName.replace("'", "''");
        // UpdateTime is stored in epoch milliseconds, which parseFromDatabase turns back into a
        // Date.
        String sql = String
                .format("insert into LuaRule (Id,FileName,Version, fileSize,UpdateTime) values (%d,'%s',%d,%d,%d)",
                        entity.id, fileName, entity.version, entity.fileSize, (new Date()).getTime());
        Utility.LogD("insert sql:%s", sql);
        DBHelper helper = DBHelper.getInstance("main.db");
        if (helper == null)
            return;
        helper.executeNonQuery(sql);
        helper.close();
    }

    public static void deleteById(int luaRuleId) {
        // Locale.US keeps the id formatted with ASCII digits whatever the device locale.
        String sql = String.format(Locale.US, "delete from LuaRule where Id=%d",
                luaRuleId);
        DBHelper helper = DBHelper.getInstance("main.db");
        if (helper == null)
            return;
        helper.executeNonQuery(sql);
        helper.close();
    }

    /**
     * Reads the columns named in the select statements above; returns null for a null or empty row
     * map.
     */
    public static LuaRule parseFromDatabase(HashMap<String, Object> dic) {
        if (dic == null || dic.size() == 0)
            return null;

        LuaRule luaRule = new LuaRule();
        luaRule.id = Utility.parseInt(dic.get("Id"));
        luaRule.fileName = (String) dic.get("FileName");
        luaRule.version = Utility.parseInt(dic.get("Version"));
        luaRule.fileSize = Utility.parseInt(dic.get("FileSize"));
        luaRule.updateTime = new Date(Utility.parseLong(dic.get("UpdateTime")));
        return luaRule;
    }
}
