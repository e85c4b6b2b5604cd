/*
 * Fragment holding one button that shows whether a device address is bound, judged by a row in the
 * MacAdresse table of main.db. When unbound, a tap opens RemoteControllerActivity. When bound, a
 * confirmation dialog deletes every row and resets the button text. The last created fragment is
 * published through a static field so other code can reach it, and a MSG_BOUNDED message switches
 * the button to its bound text.
 */
package com.belnovio.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnovio.android.activity.RemoteControllerActivity;
import com.belnovio.android.fragment.MRBaseFragment;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.util.DBHelper;
import com.molivideo.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MiDownload extends MRBaseFragment
{
	/**
	 * Set only in onActivityCreated, so getInstance returns null until a view has been created and
	 * afterwards returns the last fragment created.
	 */
	public static MiDownload mInstance = null;
	public static final int MSG_BOUNDED = 10001;
	@Override
	public void onCreateOptionsMenu(Menu menu)
	{
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	return false;
    }
	
	@Override
	public void handleMessage(Message msg)
	{
		// Needs the fragment view to still be attached, since the button is looked up through
		// getView.
		switch (msg.what)
        {
            case MSG_BOUNDED:
            	Toast.makeText(getActivity(), getResources().getString(R.string.mi_bound_success), Toast.LENGTH_SHORT).show();
            	Button shootBtn = (Button)getView().findViewById(R.id.shoot_button);
            	shootBtn.setText(R.string.menu_outdowned);
                break;
           
            default:
                break;
        }
	}

	public static MiDownload getInstance()
	{
		return mInstance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.midownload, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setCustomActionBar(R.layout.mrtitleview_layout).setTitle(getString(R.string.menu_outdown));
		Button btnShoot = (Button)getView().findViewById(R.id.shoot_button);
		// Binding state is read from the database each time the view is created, so the label
		// follows the stored row rather than an in-memory flag.
		if (isBound())
		{
		    btnShoot.setText(R.string.menu_outdowned);
		}

		btnShoot.setOnClickListener(new ViewClick());
		mInstance = this;
	}
	
	class ViewClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.shoot_button:
				 // State is re-queried on every tap, so a binding stored in the meantime switches
				 // the tap to the delete dialog.
				 if (isBound())
				 {
					 showDeleteOneDialog();
				 }
				 else
				 {
					 Intent intent = new Intent(getActivity(),
			                  RemoteControllerActivity.class);
	                // The title resource id travels as an int extra under "titleId".
	                intent.putExtra("titleId", R.string.mi_shoot);
	                try
	                {
	                    startActivity(intent);
	                }
	                catch (ActivityNotFoundException e)
	                {
	            
	                }
				 }
				
				break;

			default:
			    break;
			}

		}
		
		public void showDeleteOneDialog()
		{
		     Dialog dialog = new MyDialog(getActivity())
		            .setIcon(R.drawable.dialog_info)
		            .setTitle(R.string.delete_bingding_title)
		            .setMessage(R.string.delete_bingding_msg)
		            .setPositiveButton(R.string.ok, new View.OnClickListener() {
		                public void onClick(View arg0) {
		                    //clear bingding
		                    clearBingding();
		                    Toast.makeText(getActivity(), getResources().getString(R.string.clear_bing), Toast.LENGTH_LONG).show();
		                    Button btnShoot = (Button)getView().findViewById(R.id.shoot_button);
		                    btnShoot.setText(R.string.mi_shoot);
		                }
		            })
		            .setNegativeButton(R.string.cancel, new View.OnClickListener() {

		                public void onClick(View arg0) {
		                }
		            })
		            .create(null);
		        dialog.show();
		}
		
		/**
		 * Removes all stored addresses, not only the first one isBound reads, then closes the
		 * helper; with no helper instance it does nothing.
		 */
		public void clearBingding()
		{
		    DBHelper badb = DBHelper.getInstance("main.db");
		    if(badb == null)
		        return;
		    
		    String sqlString = "delete from MacAdresse";
		    badb.executeNonQuery(sqlString);
		    badb.close();
		}
		
	}
	
/**
 * Bound means the first returned row has a non-null "adresse" value; an empty table or a missing
 * helper yields false. The helper is closed after the query.
 */
public boolean isBound()
{
	boolean isBound = false;
	String macAdresseString = null;
	DBHelper badb = DBHelper.getInstance("main.db");
    if(badb == null)
        return isBound;
    
    String sqlString = String.format("select * from MacAdresse");
    ArrayList<HashMap<String, Object>> data = badb.query(sqlString);
    if (data.size() > 0) {
		Map<String, Object> item = data.get(0);
		macAdresseString = (String) item.get("adresse");
    }
    badb.close();
    if (macAdresseString != null)
    {
       isBound = true;
    }
    
    return isBound;
}

/**
 * Wraps the type in a fresh Message and hands it to MainHandler; MSG_BOUNDED is the type
 * handleMessage acts on.
 */
public void SendMessage(int messageType)
{
    Message msg = new Message();
    msg.what = messageType;
    MainHandler.sendMessage(msg);
}

}
