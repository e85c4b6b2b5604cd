/*
 * Keeps a resource's metadata in a JSON sidecar file stored next to the resource as "<path>.json".
 * The getters read from an in-memory JSONObject that starts empty and is filled either by tryLoad
 * from disk or by setInfo from another description; save writes that object back. ResourceBase
 * calls tryLoad to learn the installed version, and after a successful download it calls setInfo
 * followed by save.
 */
package com.belnovio.android.resource;

import com.belnovio.android.util.Utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalResourceInfo implements IResourceInfo {
    private File mResourceInfoFile;
    private JSONObject mInfoObj;

    public LocalResourceInfo(File resourceFile) {
        mResourceInfoFile = new File(resourceFile.getAbsoluteFile() + ".json");
        mInfoObj = new JSONObject();
    }

    public boolean exists() {
        return mResourceInfoFile.exists();
    }

    /**
     * Returns true when the sidecar exists and either a name is already held in memory or the file
     * parses as JSON. A missing file, a read error or malformed JSON returns false and leaves the
     * previous object in place. The getters then keep returning what they held before, for example
     * empty strings and version 0 on a fresh instance.
     */
    public synchronized boolean tryLoad() {
        boolean ret = false;
        if(mResourceInfoFile.exists()) {
            if(!Utility.stringIsEmpty(getName())) {
                // already load
                ret =  true;
            } else {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(mResourceInfoFile));

                    StringBuilder jsonInfoBuilder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        jsonInfoBuilder.append(line);
                        jsonInfoBuilder.append(System.getProperty("line.separator"));
                    }

                    // The whole file is parsed at once; the added line separators are only
                    // whitespace to the JSON parser.
                    mInfoObj = new JSONObject(jsonInfoBuilder.toString());
                    reader.close();
                    ret = true;
                } catch (IOException e) {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (JSONException ex) {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Overwrites the sidecar with the current object. An existing but unwritable file throws
     * IllegalArgumentException; write errors are printed and not rethrown.
     */
    public synchronized void save() {
        if(mResourceInfoFile == null) {
            throw new IllegalArgumentException("resource info file should not be null.");
        }

        if ((mResourceInfoFile.exists()) && (!mResourceInfoFile.canWrite())) {
            throw new IllegalArgumentException("File cannot be written: " + mResourceInfoFile);
        }

        if(mInfoObj == null) {
            throw new NullPointerException("info json is null");
        }


        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(mResourceInfoFile));
            writer.write(mInfoObj.toString());
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if(writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public String getName() {
        return mInfoObj.optString("name");
    }

    @Override
    public String getUrl() {
        return mInfoObj.optString("url");
    }

    @Override
    public String getMd5() {
        return mInfoObj.optString("md5");
    }

    @Override
    public long getVersion() {
        return mInfoObj.optLong("version");
    }

    @Override
    public ResourceType getType() {
        // A missing type key defaults to ordinal 2, which is Dex; stored values outside the
        // ordinal range become File.
        return ResourceType.valueOfInt(mInfoObj.optInt("type", 2));
    }

    /**
     * Copies the five fields of the given description, storing the type as its ordinal. org.json's
     * put drops a key whose value is null, so a null MD5 from LibUrlResInfo reads back as an empty
     * string.
     */
    public void setInfo(IResourceInfo info) {
        if(mInfoObj == null) {
            mInfoObj = new JSONObject();
        }

        try {
            mInfoObj.put("name", info.getName());
            mInfoObj.put("url", info.getUrl());
            mInfoObj.put("md5", info.getMd5());
            mInfoObj.put("version", info.getVersion());
            mInfoObj.put("type", ResourceType.intValue(info.getType()));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
