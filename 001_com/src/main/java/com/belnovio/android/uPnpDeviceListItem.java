/*
 * Tree node for items found on a UPnP device, holding display and media fields, a parent link, and
 * children keyed by title. addChild either creates a new child linked back to this node or, when
 * the title already exists, overwrites that child's fields in place, so titles act as unique keys.
 * clear() blanks the node's own fields and drops its children but keeps the parent link.
 */
package com.belnovio.android;

import java.util.HashMap;

public class uPnpDeviceListItem 
{
	private uPnpDeviceListItem _parent = null;
	private String _title = "";
	private String _id = "";
	private String _res = "";
	private String _udn = "";
	private int _upnptype = 0;
	private String _protocolInfo = "";
	private String _timestr = "";
	
	
	/**
	 * Keyed by title; getChildren returns this map itself, so changes made through it affect the
	 * node.
	 */
	private HashMap<String,uPnpDeviceListItem> _children;
	
	/**
	 * Short form: id, res, protocol and time stay empty strings, and the type is set to 1.
	 */
	public uPnpDeviceListItem(uPnpDeviceListItem parent, String udn, String title)
	{
		_parent = parent;
		set_title(title);
		set_udn(udn);
		set_upnptype(1);
		_children = new HashMap<String,uPnpDeviceListItem>();
	}
	
	public uPnpDeviceListItem(uPnpDeviceListItem parent, String udn, String title, String id, String res, int upnptype, String protocol, String time)
	{
		_parent = parent;
		set_title(title);
		set_id(id);
		set_res(res);
		set_udn(udn);
		set_upnptype(upnptype);
		set_protocol(protocol);
		set_timestr(time);
		_children = new HashMap<String,uPnpDeviceListItem>();
	}
	
	public void set_title(String _title)
	{
		this._title = _title;
	}
	public String get_title()
	{
		return _title;
	}
	public void set_id(String _id)
	{
		this._id = _id;
	}
	public String get_id()
	{
		return _id;
	}
	public void set_res(String _res)
	{
		this._res = _res;
	}
	public String get_res()
	{
		return _res;
	}
	public void set_udn(String _udn)
	{
		this._udn = _udn;
	}
	public String get_udn()
	{
		return _udn;
	}
	public void set_upnptype(int type)
	{
		_upnptype = type;
	}
	public int get_upnptype()
	{
		return _upnptype;
	}
	public void set_protocol(String protocol)
	{
		_protocolInfo = protocol;
	}
	public String get_protocol()
	{
		return _protocolInfo;
	}
	public void set_timestr(String timestr)
	{
		_timestr = timestr;
	}
	public String get_timestr()
	{
		return _timestr;
	}
	
	/**
	 * A repeated title keeps the existing child object, so references to it and to its own
	 * children stay valid while its fields are replaced.
	 */
	public void addChild(String udn, String title, String id, String res, int upnptype, String protocol, String time)
	{
		if(_children.containsKey(title))
		{
			uPnpDeviceListItem child = _children.get(title);
			child.set_res(res);
			child.set_id(id);
			child.set_title(title);
			child.set_udn(udn);
			child.set_upnptype(upnptype);
			child.set_protocol(protocol);
			child.set_timestr(time);
			_children.put(title, child);
		}
		else
		{
			uPnpDeviceListItem child = new uPnpDeviceListItem(this, udn, title, id, res, upnptype, protocol, time);
			_children.put(title, child);
		}
	}
	
	/**
	 * Returns null when no child has this title.
	 */
	public uPnpDeviceListItem getChild(String title)
	{
		uPnpDeviceListItem child = null;
		if(_children.containsKey(title))
		{
			child = _children.get(title); 
		}
		return child;
	}
	
	public uPnpDeviceListItem getParent()
	{
		return _parent;
	}
	
	public HashMap<String,uPnpDeviceListItem> getChildren()
	{
		return _children;
	}
	
	public void clear()
	{
		set_title("");
		set_id("");
		set_res("");
		set_udn("");
		set_upnptype(0);
		set_protocol("");
		set_timestr("");
	
		_children.clear();
	}
}
