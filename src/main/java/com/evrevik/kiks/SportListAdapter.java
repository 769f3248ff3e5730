/*
 * Adapts an array or list of Sport items to list rows, each showing only the sport's name. Rows
 * are inflated from view_sport_item and reused through convertView, with a view holder kept in the
 * row's tag so the name TextView is looked up once per inflated row rather than on every bind.
 */
package com.evrevik.kiks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrevik.R;
import com.evrevik.api.models.Sport;

import java.util.List;

public class SportListAdapter extends ArrayAdapter<Sport> {

	public SportListAdapter(Context context, int textViewResourceId, Sport[] objects) {
		super(context, textViewResourceId, objects);
	}

	public SportListAdapter(Context context, int resource, int textViewResourceId, Sport[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public SportListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public SportListAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public SportListAdapter(Context context, int textViewResourceId, List<Sport> objects) {
		super(context, textViewResourceId, objects);
	}

	public SportListAdapter(Context context, int resource, int textViewResourceId, List<Sport> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	/**
	 * The resource ids given to the constructors do not shape the rows here, because new rows come
	 * from view_sport_item. attachToRoot is false because the list adds the returned row to parent
	 * itself.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SportViewHolder holder;
		
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.view_sport_item, parent, false);
			
			holder = new SportViewHolder();
			holder.sportNameTextView = (TextView) convertView.findViewById(R.id.sounds_pack_name);
			convertView.setTag(holder);
		}
		else 
			holder = (SportViewHolder)convertView.getTag();
		
		Sport sport = getItem(position);
		
		holder.sportNameTextView.setText(sport.getName());
		
		return convertView;
	}
	
	private class SportViewHolder {
		TextView sportNameTextView;
	}
}
