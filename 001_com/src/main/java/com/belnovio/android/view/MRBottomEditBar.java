/*
 * Runs a bottom bar for multi-select editing. It tracks which of a list's items are selected and
 * reports select-all, delete and done taps to a delegate. The host first passes the full item list
 * to setAllItems, then reports each row's selection with setItemSelected. The bar keeps its own
 * copies of both lists and derives from them whether the delete area is enabled and whether the
 * select-all image shows as selected. setEditing resets the selection and shows or hides the bar.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belnovio.android.activity.WebVideoInfoActivity;
import com.molivideo.android.R;

import java.util.ArrayList;

public class MRBottomEditBar extends LinearLayout {
    
    private Context _context;
    private boolean _showDone;
    /**
     * Items the host currently shows. The select-all state compares only this list's size with the
     * size of _selectedItems.
     */
    private ArrayList<Object> _items;
    private ArrayList<Object> _selectedItems;
    
    /**
     * Receives the tap callbacks. While it is null, select-all, delete and done taps are ignored
     * entirely, including the selection change that select-all would make.
     */
    public MRBottomEditBarDelegate delegate = null;
    
    public interface MRBottomEditBarDelegate
    {
        void onSelectAll(boolean selected);
        void onDelete(ArrayList<Object> items);
        void onDone();
    }

    public MRBottomEditBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._context = context;
        // Only when hosted in WebVideoInfoActivity is the layout with a done button inflated and
        // its listener attached.
        this._showDone = this._context instanceof WebVideoInfoActivity;
        LayoutInflater.from(this._context).inflate(this._showDone ? R.layout.bottom_edit_done : R.layout.bottom_edit, this, true);
        this._items = new ArrayList<Object>();
        this._selectedItems = new ArrayList<Object>();
        // Starts disabled because nothing is selected yet.
        findViewById(R.id.DeleteContainer).setEnabled(false);
        attachEventListener();
    }

    public MRBottomEditBar(Context context) {
        super(context);
        this._context = context;
        this._showDone = this._context instanceof WebVideoInfoActivity;
        LayoutInflater.from(this._context).inflate(this._showDone ? R.layout.bottom_edit_done : R.layout.bottom_edit, this, true);
        this._items = new ArrayList<Object>();
        this._selectedItems = new ArrayList<Object>();
        findViewById(R.id.DeleteContainer).setEnabled(false);
        attachEventListener();
    }
    
    private void attachEventListener()
    {
        // Listeners are skipped in the layout editor preview.
        if(!isInEditMode()) {
            findViewById(R.id.AllSelectContainer).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    allSelectContainerSelected();
                }
            });
            findViewById(R.id.DeleteContainer).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    deleteContainerSelected();
                }
            });
            
            if(_showDone) {
                findViewById(R.id.DoneButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doneButtonSelected();
                    }
                });
            }
        }
    }
    
    public void allSelectContainerSelected() {
        if(delegate != null) {
            // Works as a toggle: equal sizes mean everything is selected, so the tap clears;
            // otherwise it selects all. Example: 3 items with 1 selected gives false, so all 3 are
            // added and onSelectAll(true) is sent. With 0 items both sizes are 0, so it clears and
            // sends false.
            boolean selectAll = _selectedItems.size() == _items.size();
            _selectedItems.clear();
            if(!selectAll)
                _selectedItems.addAll(_items);
            findViewById(R.id.DeleteContainer).setEnabled(!selectAll);
            findViewById(R.id.AllSelectImageView).setSelected(!selectAll);
            delegate.onSelectAll(!selectAll);
        }
    }
    
    public void deleteContainerSelected() {
        if(delegate != null && _selectedItems.size() > 0) {
            // Passes the bar's own selection list, not a copy, so any change the delegate makes to
            // it alters the bar's state.
            delegate.onDelete(_selectedItems);
        }
    }
    
    public void doneButtonSelected() {
        if(delegate != null)
            delegate.onDone();
    }
    
    public void setAllItems(ArrayList<?> items)
    {
        _items.clear();
        _selectedItems.clear();
        // A null list leaves the bar with no items.
        if(items != null)
            _items.addAll(items);
        findViewById(R.id.AllSelectImageView).setSelected(false);
        findViewById(R.id.DeleteContainer).setEnabled(false);
    }
    public void setItemSelected(Object item, boolean selected)
    {
        // Selecting an item that is already selected leaves the list unchanged. Membership uses
        // equals.
        if(selected && !_selectedItems.contains(item)) {
            _selectedItems.add(item);
            findViewById(R.id.DeleteContainer).setEnabled(true);
        } else if(!selected) {
            _selectedItems.remove(item);
            // Delete is disabled again only once the last selection is removed.
            if(_selectedItems.size() <= 0) {
                findViewById(R.id.DeleteContainer).setEnabled(false);
            }
        }
        // Recomputed on every call, so selecting the last unselected item lights the select-all
        // image. For example, 2 items with both selected gives true.
        boolean allSelectd = _selectedItems.size() == _items.size();
        findViewById(R.id.AllSelectImageView).setSelected(allSelectd);
    }
    public boolean isItemSelected(Object item)
    {
        return _selectedItems.contains(item);
    }
    
    public void setEditing(boolean editing)
    {
        _selectedItems.clear();
        findViewById(R.id.AllSelectImageView).setSelected(false);
        findViewById(R.id.DeleteContainer).setEnabled(false);
        // Selection is cleared whether showing or hiding. GONE makes the hidden bar take no layout
        // space.
        this.setVisibility(editing ? View.VISIBLE : View.GONE);
    }
}
