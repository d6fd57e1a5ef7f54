/*
 * Feeds a list of PushInfo entries to a list view, one row per entry, with time, ID and info text.
 * The adapter keeps the caller's list reference, so changes made to that list show up here.
 * getView inflates a row only when no recycled view is given. It caches the three TextViews in a
 * ViewHolder stored as the view's tag, so reused rows skip findViewById.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PushInfoAdapter extends BaseAdapter {
		
	private Activity _activity;
    private LayoutInflater myInflater;
    private ArrayList<PushInfo>  _pushInfoList;

    public PushInfoAdapter(Context context, Activity activity, ArrayList<PushInfo> pushInfoList) {
        myInflater = LayoutInflater.from(context);
        this._pushInfoList = pushInfoList;
        this._activity = activity;
    }

    public int getCount() {
        return _pushInfoList.size();
    }

    public Object getItem(int pos) {
        return this._pushInfoList.get(pos);
    }

    public long getItemId(int pos) {
        // indexOf matches by equals, which PushInfo does not override, so this is the first
        // position holding the same object; it equals pos unless one object appears twice.
        return _pushInfoList.indexOf(getItem(pos));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the root layout parameters of the item layout are not
            // applied from a parent.
            convertView  = myInflater.inflate(R.layout.push_info_list_item, null);
            holder = new ViewHolder(this._activity, (TextView) convertView.findViewById(R.id.Push_Info_Time), (TextView) convertView.findViewById(R.id.Push_Info_ID), (TextView) convertView.findViewById(R.id.Push_Info_Info));
            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder in the tag, set when it was first
            // inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        
        // All three fields are set every time, so a recycled row never shows values left over from
        // an earlier entry.
        holder.setTime(_pushInfoList.get(position).getTime());
        holder.setId(_pushInfoList.get(position).getId());
        holder.setInfo(_pushInfoList.get(position).getInfo());
 
        return convertView;
    }

    private class ViewHolder {
        TextView _time;
        TextView _id;
        TextView _info;
        private Activity _activity;

        public ViewHolder(Activity activity, TextView _time, TextView _id, TextView _info) {
            this._time = _time;
            this._id = _id;
            this._info = _info;
            this._activity = activity;
        }

        public void setTime(String time) {
            _time.setText(time);
        }
        public void setId(String id) {
            _id.setText(id);
        }
        public void setInfo(String info) {
            _info.setText(info);
        }
    }
}
