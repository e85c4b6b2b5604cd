/*
 * Base for a downloadable resource kept in the manager's work directory under its info name. load
 * either reuses the local file or downloads it again, deciding by comparing the sidecar version
 * with the current info. After a download it records the new sidecar, then hands off to the
 * subclass's onLoad. The loaded flag makes repeat calls return at once until reload clears it.
 */
package com.belnovio.android.resource;

import com.belnovio.android.util.Utility;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class ResourceBase {
    protected IResourceInfo mInfo;
    protected File mResourceFile;
    protected LocalResourceInfo mLocalInfo;

    /**
     * Held weakly, so a resource does not keep its manager alive; once the manager is collected,
     * load can no longer download.
     */
    private WeakReference<ResourceManager> mWeakManager;

    protected boolean mLoaded = false;

    public ResourceBase(ResourceManager manager, IResourceInfo info) {
        if(info == null || manager == null) {
            throw new NullPointerException("info or manager null");
        }

        if(!manager.getWorkDir().exists() || manager.getWorkDir().isFile()) {
            throw new IllegalArgumentException("invalid work dir input");
        }

        if(Utility.stringIsEmpty(info.getName())) {
            throw new IllegalArgumentException("invalid info name");
        }

        mInfo = info;
        mResourceFile = new File(manager.getWorkDir(), info.getName());
        mLocalInfo = new LocalResourceInfo(mResourceFile);
        mWeakManager = new WeakReference<ResourceManager>(manager);
    }

    public ResourceManager getManager() {
        return mWeakManager.get();
    }

    public IResourceInfo getInfo() {
        return mInfo;
    }

    public void setInfo(IResourceInfo newInfo) {
        mInfo = newInfo;
    }

    public File getResourceFile() {
        return mResourceFile;
    }

    public LocalResourceInfo getLocalInfo() {
        return mLocalInfo;
    }

    public synchronized boolean load() {
        if(!mLoaded) {
            // The order of these checks matters: the sidecar is read only if the file exists, and
            // versions are compared only after a successful read. Example: sidecar version 3
            // against info version 5 triggers a download.
            if(!getResourceFile().exists() || !mLocalInfo.tryLoad() || mLocalInfo.getVersion() < getInfo().getVersion()) {
                ResourceManager manager = getManager();
                if(manager != null) {
                    // 同步下载。。。只能在子线程里面lazy load
                    int iRet = manager.getDownloader().downloadSync(getResourceFile(), getInfo());
                    if(iRet == ResourceDownloader.kDownloadSuccess) {
                        // save local info
                        mLocalInfo.setInfo(getInfo());
                        mLocalInfo.save();
                        mLoaded = onLoad();
                    }
                }
            } else {
                mLoaded = onLoad();
            }
        }

        return mLoaded;
    }

    public abstract boolean onLoad();

    public boolean reload() {
        mLoaded = false;
        return load();
    }

    public abstract boolean unLoad();

    public boolean isLoaded() {
        return mLoaded;
    }
}
