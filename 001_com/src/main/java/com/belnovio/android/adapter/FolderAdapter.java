/*
 * Binds file and folder entries, each a HashMap keyed by strings such as IsDirectory, FilePath,
 * FileName and Icon, into rows of a folder browser. Folders can offer an enter button and a
 * selection checkbox that call back into the running FolderListActivity; files show their size and
 * an icon, with a video thumbnail when VideoData has one. One flag hides the checkboxes, the other
 * switches to a popup style that shows the full path and no icon for folders.
 */
package com.belnovio.android.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.activity.FolderListActivity;
import com.belnovio.android.util.Utility;
import com.belnovio.model.FileItem;
import com.belnovio.util.VideoData;
import com.molivideo.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FolderAdapter extends BaseAdapter {
	private LayoutInflater _inflater;
	private ArrayList<HashMap<String, Object>> _mData;
	private OnClickListener _onClickListener;
	private boolean _diableCheckBox;
	private boolean _isPopup;
	
	public FolderAdapter(Context context, ArrayList<HashMap<String, Object>> data, OnClickListener onClickListener, boolean diableCheckBox, boolean isPopup) {
        _inflater = LayoutInflater.from(context);
        _mData = data;
        _onClickListener = onClickListener;
        _diableCheckBox = diableCheckBox;
        _isPopup = isPopup;
    }

    public int getCount() {
        return _mData.size();
    }

    public Object getItem(int position) {
        return _mData.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	View view=convertView;
    	
        if (view==null) {
            view = _inflater.inflate(R.layout.folder_item_layout, null);
        }
        HashMap<String, Object> map=_mData.get(position);
        ImageView folderItemEnter=(ImageView)view.findViewById(R.id.FolderItemEnter);
        final CheckBox cb = (CheckBox)view.findViewById(R.id.FolderItemCheckBox);
        // Every entry needs IsDirectory and FilePath; a missing IsDirectory value fails when
        // unboxed.
        boolean isDirectory = ((Boolean)map.get("IsDirectory")).booleanValue();
        final String folderPath = (String)map.get("FilePath");
        if(isDirectory) {
	        if(_diableCheckBox) {
	        	folderItemEnter.setVisibility(View.GONE);
	        	cb.setVisibility(View.GONE);
	        }
	        else {
	        	// Looked up once per bind and captured by both click handlers, which skip their
	        	// callback when it is null.
	        	final FolderListActivity instance = FolderListActivity.getInstance();
	        	if(_isPopup){
	        		folderItemEnter.setVisibility(View.GONE);
	        	}else {
	        		folderItemEnter.setVisibility(View.VISIBLE);
		        	// Listeners are set again on every bind because rows are recycled and the
		        	// captured folderPath must match the entry now shown.
		        	folderItemEnter.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(instance != null)
								instance.EnterFolder(folderPath);
						}
					});
				}
	        	// Only folders Utility.isApplicableFolder accepts get a checkbox; the rest hide
	        	// it.
	        	if(Utility.isApplicableFolder(folderPath)) {
		            cb.setVisibility(View.VISIBLE);
		            cb.setChecked((Boolean)map.get("Selected"));
		            cb.setOnClickListener(new OnClickListener() {
		            	
						public void onClick(View v) {
							// Prefers the clicked view and falls back to the checkbox captured at
							// bind time.
							CheckBox thisCb = cb;
							if(v!=null) {
								CheckBox tmpCb = (CheckBox)v;
								if(tmpCb != null) {
									thisCb = tmpCb;
								}
							}
							if(thisCb.isChecked()) {
								if(instance != null)
								instance.AddFolder(folderPath);
							}
							else {
								if(instance != null)
								instance.RemoveFolder(folderPath);
							}
							// Writes the new state into the first entry whose path matches
							// ignoring case, so when a recycled row re-reads Selected after
							// scrolling it shows the same tick.
							int count = getCount();
							for (int i = 0; i < count; i++) {
								if(folderPath.equalsIgnoreCase((String)_mData.get(i).get("FilePath"))) {
									_mData.get(i).put("Selected", thisCb.isChecked());
									break;
								}
							}
							// The outer listener runs last, once the activity and the data already
							// reflect the change.
							if(_onClickListener != null)
								_onClickListener.onClick(v);
						}
					});
	        	}
	        	else {
		        	cb.setVisibility(View.GONE);
	        	}
	        }
         	// Popup rows show the full path in place of the date.
         	if(_isPopup)
         		((TextView)view.findViewById(R.id.FolderItemPath)).setText(folderPath);
         	else
        		((TextView)view.findViewById(R.id.FolderItemPath)).setText((String)map.get("Date"));
        	ImageView iconView =(ImageView)view.findViewById(R.id.FolderItemIcon);
        	if(_isPopup){
        		iconView.setVisibility(View.GONE);
        	}else {
        		iconView.setVisibility(View.VISIBLE);
            	iconView.setImageResource((Integer)map.get("Icon"));
			}
        	
	    } else {
            if(VideoData.isVideo(folderPath)) {
	        	folderItemEnter.setVisibility(View.GONE);
	            if(_diableCheckBox) {
		        	cb.setVisibility(View.GONE);
	            }
	            else {
	            	// INVISIBLE keeps the checkbox's space so file rows line up with folder rows,
	            	// while GONE removes it when checkboxes are disabled.
	            	cb.setVisibility(View.INVISIBLE);
	            }
        		((TextView)view.findViewById(R.id.FolderItemPath)).setText((String)map.get("FileSize"));
            	ImageView iconView =(ImageView)view.findViewById(R.id.FolderItemIcon);
            	iconView.setVisibility(View.VISIBLE);
    	        FileItem fileItem = VideoData.getContainsVideo(folderPath);
    	        // The Sample URI is used as thumbnail only when it is non-null and non-empty;
    	        // otherwise the Icon resource id is shown.
    	        if(fileItem != null && fileItem.Sample != null && !"".equals(fileItem.Sample)) {
    	        	iconView.setImageURI(Uri.parse(fileItem.Sample));
    	        }
    	        else {
    	        	iconView.setImageResource((Integer)map.get("Icon"));
    	        }
            }
            else {
            	folderItemEnter.setVisibility(View.GONE);
	            if(_diableCheckBox) {
		        	cb.setVisibility(View.GONE);
	            }
	            else {
		            cb.setVisibility(View.INVISIBLE);
	            }
        		((TextView)view.findViewById(R.id.FolderItemPath)).setText((String)map.get("FileSize"));
            	ImageView iconView =(ImageView)view.findViewById(R.id.FolderItemIcon);
            	iconView.setVisibility(View.VISIBLE);
            	iconView.setImageResource((Integer)map.get("Icon"));
            }
        }
		((TextView)view.findViewById(R.id.FolderItemName)).setText((String)map.get("FileName"));
    	
        return view;
    }
}
