/*
 * Binds a list of RemoteSettingPushListItem objects to rows, each with a name and a checkbox.
 * Toggling a checkbox writes the new state straight into the item at that row. The adapter keeps
 * the list it is given rather than a copy, so changes the caller makes to that list show up the
 * next time rows are bound.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

public class RemoteSettingPushListAdapter extends BaseAdapter {
	private LayoutInflater myInflater;
	private ArrayList<RemoteSettingPushListItem> _pushDeviceList;
	private CheckBox checked;
	private Activity _activity;

	private boolean isTwoPages = false;

	public RemoteSettingPushListAdapter(Context context, ArrayList<RemoteSettingPushListItem> pushDeviceList, Activity activity) {
		myInflater = LayoutInflater.from(context);
		_pushDeviceList = pushDeviceList;
		_activity = activity;
	}

	public void setTwoPages(boolean twoPages) {
		this.isTwoPages = twoPages;
	}

	@Override
	public int getCount() {
		return _pushDeviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return _pushDeviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item has no equals of its own here, so indexOf matches by identity. The result
		// equals the position unless the same object appears earlier in the list.
		return _pushDeviceList.indexOf(getItem(position));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Copied into a final local so the checkbox listener below can capture the row's position.
		final int index = position;
		ViewHolder holder;
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.remote_setting_push_list_item, null);
			holder = new ViewHolder(_activity, (TextView) convertView.findViewById(R.id.Push_List_name), (CheckBox) convertView.findViewById(R.id.Push_List_Checked));		

			checked = (CheckBox)convertView.findViewById(R.id.Push_List_Checked);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Rows are recycled, so the name and check state are set on every call, not only when a
		// row is first inflated.
		holder.setName(_pushDeviceList.get(position).getName());
		// Detach the listener so a recycled row does not write this state into its previous item
		holder.checked.setOnCheckedChangeListener(null);
		holder.setChecked(_pushDeviceList.get(position).getChecked());
		// A new listener is attached on each bind. It always writes to the item at this call's
		// position.
		holder.checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_pushDeviceList.get(index).setChecked(isChecked);
			}
		});
		return convertView;
	}

	/**
	 * Holds the row's views, looked up once when the row is inflated and stored as the view's tag,
	 * so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView pushName;
		CheckBox checked;
		private Activity _activity;

		public ViewHolder(Activity activity, TextView name, CheckBox check) {
			this.pushName = name;
			this.checked = check;
			this._activity = activity;
		}

		public void setName(String name) {
			pushName.setText(name);
		}

		public void setChecked(boolean check) {
			checked.setChecked(check);	
		}
	}
}
