/*
 * List adapter for synchronisation progress, with header rows and detail rows. mData holds every
 * row. filterredData is the compact view, and setShowDetails chooses which list backs getCount,
 * getItem and getItemViewType. Both lists share the same ListElement objects, so changing an
 * element's message or error updates it in either view. Every mutation calls notifyDataSetChanged.
 */
package ims.mobile.synchro;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ims.mobile.capi.R;

import java.util.ArrayList;

public class SynchroProgressAdapter extends BaseAdapter {
    
	/**
	 * These values double as view-type indexes and must stay within 0..getViewTypeCount()-1.
	 */
	private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    
    public static class ListElement {

    	public boolean header;
    	public String message;
    	public String itemId;
    	public boolean error;
    	
    	public ListElement(String message, boolean header, String itemId) {
    		this.message = message;
    		this.header = header;
    		this.itemId = itemId;
		}
    }
    
    private ArrayList<ListElement> mData = new ArrayList<ListElement>();
    private ArrayList<ListElement> filterredData = new ArrayList<SynchroProgressAdapter.ListElement>();
    private LayoutInflater mInflater;
    private Context context;
    
    private boolean showDetails = false;

    public SynchroProgressAdapter(Context context) {
    	
    	this.context = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A detail row goes into both lists. It stays in the compact view only until the next header
     * is added.
     */
    public void addItem(String item, String itemId) {
    	
    	ListElement listElement = new ListElement(item, false, itemId);
        mData.add(listElement);
        filterredData.add(listElement);
        
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the compact view as headers only. For example, with header H1 and items a and b,
     * the compact list is [H1, a, b]; adding header H2 leaves [H1, H2].
     */
    public void addSectionHeaderItem(String item, String itemId) {
        
    	mData.add(new ListElement(item, true, itemId));
        filterredData.clear();
        for (int i = 0; i < mData.size(); i++) {
        	if (mData.get(i).header) {
            	filterredData.add(mData.get(i));
			}
		}
        notifyDataSetChanged();
    }
    
    public void changeItem(String newMessage, String itemId, boolean error) {
    	
    	// An id that is not found, including null, appends a new detail row to both lists instead
    	// of updating one.
    	ListElement item = getItem(itemId);
    	if (item == null) {
    		item = new ListElement(newMessage, false, itemId);
    		item.error = error;
    		mData.add(item);
    		filterredData.add(item);
		} else {
			item.message = newMessage;
			item.error = error;
		}
    	notifyDataSetChanged();
    }
    
	/**
	 * Searches only mData and returns the first match, so with duplicate ids only the earliest row
	 * is ever updated.
	 */
	private ListElement getItem(String itemId) {
		
		if (itemId == null) {
			return (null);
		}
		
		for (ListElement listItem : mData) {
			if (itemId.equals(listItem.itemId)) {
				return listItem;
			}
		}
		return (null);
	}

	@Override
    public int getItemViewType(int position) {
		if (showDetails) {
			return mData.get(position).header ? TYPE_SEPARATOR : TYPE_ITEM;
		} else {
			return filterredData.get(position).header ? TYPE_SEPARATOR : TYPE_ITEM;
		}
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
    	if (showDetails) {
    		return mData.size();
		} else {
			return filterredData.size();
		}
    }

    @Override
    public ListElement getItem(int position) {
    	if (showDetails) {
    		return mData.get(position);
		} else {
			return filterredData.get(position);
		}
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	ViewHolder holder = null;
        // The type decides the layout. Recycled views are passed in only for the same type, so the
        // cached ViewHolder matches the inflated layout.
        int type = getItemViewType(position);
        
        if (convertView == null) {
        	
        	holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.synchro_item_detail, null);
                    holder.textView = (TextView)convertView.findViewById(R.id.item_detail);
                    holder.dot = (ImageView) convertView.findViewById(R.id.item_detail_dot);
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.synchro_item_main, null);
                    holder.textView = (TextView)convertView.findViewById(R.id.item_main);
                    holder.dot = (ImageView) convertView.findViewById(R.id.item_main_dot);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        ListElement listElement = getItem(position);
        // The message is interpreted as HTML, so markup in it is rendered and not shown literally.
        holder.textView.setText(Html.fromHtml(listElement.message));
        int color = -1;
        // Precedence is error red, then header blue, then grey.
        if (listElement.error) {
        	color = ContextCompat.getColor(context, android.R.color.holo_red_light);
		} else if (listElement.header) {
			color = ContextCompat.getColor(context, R.color.blue);
        } else {
        	color = ContextCompat.getColor(context, R.color.grey);
		}
        if (color != -1) {
            holder.textView.setTextColor(color);
            // mutate gives this view its own drawable state, so recolouring one dot does not
            // change dots in other rows that share the drawable.
            GradientDrawable dot = (GradientDrawable) holder.dot.getDrawable().mutate();
            dot.setColor(color);
		}
        return convertView;
    }
    
    public static class ViewHolder {
        public TextView textView;
        public ImageView dot;
    }
    
    public boolean isShowDetails() {
		return (showDetails);
	}
    
    /**
     * Switching views changes which list positions refer to, hence the refresh.
     */
    public void setShowDetails(boolean showDetails) {
		this.showDetails = showDetails;
		notifyDataSetChanged();
	}
}
