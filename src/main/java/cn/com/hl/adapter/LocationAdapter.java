/*
 * Binds SiteBean entries to grid cells that show only the site name, reusing cells through a
 * LocationHolder tag; setSites replaces the list and asks for a redraw.
 */
package cn.com.hl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.hl.R;
import cn.com.hl.model.SiteBean;

import java.util.List;

public class LocationAdapter extends BaseAdapter{
	
	Context context;
	List<SiteBean> sites;
	
	public LocationAdapter(Context context, List<SiteBean> sites){
		this.sites = sites;
		this.context = context;
	}
	
	public SiteBean getSite(int position){
		return sites.get(position);
	}
	
	/**
	 * The list is replaced by reference; notifying afterwards makes the grid ask again for its
	 * count and cells.
	 */
	public void setSites(List<SiteBean> sites){
		this.sites = sites;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return sites.size();
	}

	@Override
	public Object getItem(int position) {
		return getSite(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		LocationHolder holder;
		
		// convertView and view are equal at this point; a null means a fresh cell is inflated and
		// its holder attached.
		if(convertView == null){
			// The inflater is fetched from the context on each new cell, since this adapter keeps
			// none.
			view = LayoutInflater.from(context).inflate(R.layout.index_location_gridview_item, null);
			holder = new LocationHolder();
			holder.nameText = (TextView) view.findViewById(R.id.tx_location);
			view.setTag(holder);
		}else{
			holder = (LocationHolder) view.getTag();
		}
		
		String name = sites.get(position).getName();
		holder.nameText.setText(name);
		
		return view;
		
	}
	
	class LocationHolder{
		
		TextView nameText;
		
	}

}
