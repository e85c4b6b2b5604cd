/*
 * Builds a resource description from a download URL whose last three path segments hold the
 * version, the MD5 and the file name, in that order. The resource type is chosen from the
 * file-name suffix.
 */
package com.belnovio.android.resource;

import com.belnovio.android.util.Utility;

public class LibUrlResInfo implements IResourceInfo {
    private String mUrl;
    private String mName;
    private String mMD5;
    private long mVersion;
    private ResourceType mType;

    public LibUrlResInfo(String url) {
        if(!Utility.isHttpUrl(url)) {
            throw new IllegalArgumentException("url format err");
        }

        mUrl = url;
        String[] data = url.split("/");
        if(data.length > 3) {
            mName = data[data.length-1];
            // Suffixes are matched without a dot, and a "jar" name is typed as Dex, the same as a
            // "dex" name.
            if(mName.endsWith("so")) {
                mType = ResourceType.Lib;
            } else if(mName.endsWith("dex")) {
                mType = ResourceType.Dex;
            } else if(mName.endsWith("jar")) {
                mType = ResourceType.Dex;
            } else if(mName.endsWith("zip")){
            	mType = ResourceType.Zip;
            } else {
                mType = ResourceType.File;
            }

            String md5Str = data[data.length-2];
            // A segment that is not exactly 32 characters long leaves the MD5 null.
            if(md5Str.length() == 32) {
                mMD5 = md5Str;
            }

            mVersion = Utility.parseLong(data[data.length-3]);
        }


    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String getMd5() {
        return mMD5;
    }

    @Override
    public long getVersion() {
        return mVersion;
    }

    @Override
    public ResourceType getType() {
        return mType;
    }
}
