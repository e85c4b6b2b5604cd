package com.belnovio.android.net.share;

import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.util.DBApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A Samba server or workgroup, found on the network or added by its smb:// path and kept in the
 * SambaDevice table.
 */
public class SambaDevice extends NetShareDevice {
	public SambaDevice(String name, int type) {
		this("smb://" + name + "/");
	}

	private SambaDevice(String smbPath) {
		super(serverOf(smbPath), smbPath, new SambaDeviceContent(serverOf(smbPath), 0, smbPath, serverOf(smbPath)));
	}

	private static String serverOf(String smbPath) {
		String rest = smbPath.substring("smb://".length());
		return rest.indexOf('/') < 0 ? rest : rest.substring(0, rest.indexOf('/'));
	}

	public String getSambaPath() {
		return mUDN;
	}

	public String getServerName() {
		return mTitle;
	}

	public static SambaDevice addDeviceToDB(String smbPath) {
		// A device object is made only when the insert succeeds.
		return execute("insert into SambaDevice (Path) values (?)", smbPath) ? new SambaDevice(smbPath) : null;
	}

	public static void removeDeviceFromDB(SambaDevice device) {
		execute("delete from SambaDevice where Path=?", device.getSambaPath());
	}

	public static List<SambaDevice> getDeviceFromDB() {
		List<SambaDevice> devices = new ArrayList<SambaDevice>();
		DBApi db = BaseContentProvider.Default == null ? null : BaseContentProvider.Default.getDB();
		if (db != null) {
			for (HashMap<String, Object> row : db.query("select Path from SambaDevice"))
				devices.add(new SambaDevice((String) row.get("Path")));
			db.close();
		}
		return devices;
	}

	private static boolean execute(String sql, String path) {
		DBApi db = BaseContentProvider.Default == null ? null : BaseContentProvider.Default.getDB();
		if (db == null)
			return false;
		// The table is created on first use, so add and remove also work on a fresh database.
		db.executeNonQuery("create table if not exists SambaDevice (Path TEXT)");
		boolean ok = db.executeNonQuery(sql, new Object[] { path });
		db.close();
		return ok;
	}
}
