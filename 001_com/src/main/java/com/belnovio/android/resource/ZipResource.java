/*
 * A zip resource whose contents are extracted on demand into a folder beside the archive:
 * "data.zip" gives folder "data", and a dotless "data" gives "data_". unZip empties that folder
 * before extracting and returns false when the archive is absent; loading itself does no
 * extraction.
 */
package com.belnovio.android.resource;

import com.belnovio.android.util.Utility;

import java.io.File;

public class ZipResource extends ResourceBase {

	private File _targetFolder = null;

	public ZipResource(ResourceManager manager, IResourceInfo info) {
		super(manager, info);
		int dotIndex = info.getName().lastIndexOf('.');
		String filename = dotIndex >= 0 ? info.getName().substring(0, dotIndex) : info.getName() + "_";
		_targetFolder = new File(Utility.combinePath(manager.getWorkDir().getAbsolutePath(), filename));		
		if(!_targetFolder.exists()){
			_targetFolder.mkdirs();
		}
		
	}

	@Override
	public boolean onLoad() {
		
		return true;
	}
	
	public boolean unZip(){
		boolean ret = false;
		if(getResourceFile().exists()){
			Utility.clearFolder(_targetFolder.getAbsolutePath());
			ret = Utility.unZipFile(getResourceFile().getAbsolutePath(), _targetFolder.getAbsolutePath());
		}
		return ret;
	}
	
	public File getTargetFolder(){
		return _targetFolder;
	}

	@Override
	public boolean unLoad() {
		return true;
	}

}
