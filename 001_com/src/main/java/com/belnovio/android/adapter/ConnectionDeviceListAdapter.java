/*
 * Holds the remote servers shown in a device list and marks the one ClientManager reports as
 * current. Servers arrive by append, replace or removal, and each change calls
 * notifyDataSetChanged so the list redraws; getView binds each row's model and host into a
 * ConnectionDeviceListItemView.
 */
package com.belnovio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belnovio.android.net.remote.ClientManager;
import com.belnovio.android.net.remote.RemoteServer;
import com.belnovio.android.view.ConnectionDeviceListItemView;
import com.molivideo.android.R;

import java.util.ArrayList;
import java.util.List;

public class ConnectionDeviceListAdapter extends BaseAdapter{
	private List<RemoteServer> mDataLists = new ArrayList<RemoteServer>();
	private Context mContext;
	public ConnectionDeviceListAdapter(Context context){
		mContext = context;
	}
	
	public void appendDataList(List<RemoteServer> datas){
		mDataLists.addAll(datas);
		notifyDataSetChanged();
	}
	/**
	 * Ignores null and any server whose host equals one already listed, so finding the same host
	 * again adds no second row; appendDataList does no such check.
	 */
	public void appendData(RemoteServer data){
		if (data != null) {
			for (RemoteServer remoteServer : mDataLists) {
				if (remoteServer.host.equals(data.host)) {
					return;
				}
			}
			mDataLists.add(data);
			notifyDataSetChanged();
		}
	}
	
	public void removeData(RemoteServer data){
		// Uses List.remove, so the match rests on RemoteServer's equals.
		mDataLists.remove(data);
		notifyDataSetChanged();
	}
	public void clearAllData(){
		mDataLists.clear();
		notifyDataSetChanged();
	}
	public void setData(ArrayList<RemoteServer> datas){
		try {
			// Passing the held list back only redraws, since clearing first would empty the very
			// list being set.
			if (datas == mDataLists) { notifyDataSetChanged(); return; }
			mDataLists.clear();
			if (datas!=null&&datas instanceof ArrayList) {
				ArrayList<RemoteServer> tmpDatas = (ArrayList<RemoteServer>)datas;
				mDataLists.clear();
				// From here the adapter holds the caller's list itself, not a copy, so later
				// changes through either side are shared; a null argument leaves the adapter
				// empty.
				mDataLists = tmpDatas;
			}
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return mDataLists.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConnectionDeviceListItemView itemView = null;
		if(convertView==null){
			itemView = (ConnectionDeviceListItemView)LayoutInflater.from(mContext).inflate(R.layout.remote_controller_listview_item, null);
		}else{
			itemView = (ConnectionDeviceListItemView)convertView;
		}
		itemView.initData(mDataLists.get(position).model, mDataLists.get(position).host);
		// Selection is by reference identity with the current server, not by host.
		if(getItem(position) instanceof RemoteServer && getItem(position)!=null && (RemoteServer)getItem(position)==ClientManager.Instance.getCurrentServer()){
			itemView.showSelectedIndicator(true);
		}else{
			itemView.showSelectedIndicator(false);
		}
		return itemView;
	}

	public void recycle(){
		
		if (mDataLists != null) {
			mDataLists.clear();
		}
		
	}
	
	
}
