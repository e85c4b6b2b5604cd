/*
 * Registry of resources by name, which holds the work and temporary directories and one downloader
 * shared by every resource. Resources are created from descriptions by type and cached in a map
 * guarded by the instance lock. A second registration under the same name reuses the existing
 * object.
 */
package com.belnovio.android.resource;

import com.belnovio.android.util.Utility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class ResourceManager {
    private Map<String, ResourceBase> mResList = new HashMap<String, ResourceBase>();
    private File mWorkDir;
    private File mTmpDir;
    private ResourceDownloader mDownloader;

    public ResourceManager(File workDir, File tmpDir)  {
        mWorkDir = workDir;
        mTmpDir = tmpDir;
        mDownloader = new ResourceDownloader(tmpDir);
    }

    public File getWorkDir() {
        return mWorkDir;
    }

    public File getTmpDir() {
        if (!mTmpDir.exists()) {
            mTmpDir.mkdirs();
        }
        return mTmpDir;
    }

    public ResourceDownloader getDownloader() {
        return mDownloader;
    }

    public synchronized boolean hasResource(String resName) {
        assert(mResList != null);
        return mResList.containsKey(resName);
    }

    public synchronized ResourceBase getResourceByName(String resName) {
        assert(mResList != null);
        return mResList.containsKey(resName) ? mResList.get(resName) : null;
    }

    /**
     * Keeps the first resource registered under a name; later ones for the same name are ignored.
     */
    public synchronized void addResource(String resName, ResourceBase resource) {
        assert(mResList != null);

        if(!mResList.containsKey(resName)) {
            mResList.put(resName, resource);
        }
    }

    /**
     * For a known name, the existing resource gets the new info but is not reloaded; a later load
     * or reload compares versions against it. Types that have no resource class yield null, and
     * nothing is stored.
     */
    public synchronized ResourceBase addResource(IResourceInfo info) {
        String resName = info == null ? null : info.getName();
        ResourceBase resource = null;

        if(info == null || Utility.stringIsEmpty(resName)) {
            throw new IllegalArgumentException("invalid resource info input");
        }

        assert(mResList != null);

        if(!mResList.containsKey(resName)) {
            resource = createResByInfo(info);
            if(resource != null) {
                mResList.put(resName, resource);
            }
        } else {
            resource = mResList.get(resName);
            resource.setInfo(info);
        }

        return resource;
    }

    /**
     * Only the Lib and Zip types produce a resource; File and Dex return null. Construction throws
     * if the work directory is missing or is a file.
     */
    public ResourceBase createResByInfo(IResourceInfo info) {
        ResourceBase ret = null;

        if(info != null && !Utility.stringIsEmpty(info.getName())) {
            if(info.getType() == ResourceType.Lib) {
                ret = new LibResource(this, info);
            }
            else if(info.getType() == ResourceType.Zip){
            	ret = new ZipResource(this, info);
            }
        }

        return ret;
    }
}
