package com.belnovio.android.resource;

/**
 * A native library resource: loading it loads the downloaded .so file.
 */
public class LibResource extends ResourceBase {

	public LibResource(ResourceManager manager, IResourceInfo info) {
		super(manager, info);
	}

	@Override
	public boolean onLoad() {
		System.load(getResourceFile().getAbsolutePath());
		return true;
	}

	@Override
	public boolean unLoad() {
		return true;
	}
}
