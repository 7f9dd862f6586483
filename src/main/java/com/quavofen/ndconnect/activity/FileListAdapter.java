/*
 * ListView adapter that renders FileEntry rows for its NextDriveFragment owner. It picks a grid or
 * list row layout from the owner's view mode and recycles rows through ItemHolder tags. For image
 * files it loads thumbnails with Picasso, and other entries get an icon from their type or
 * extension. The row description depends on whether the owner has a current directory: without one
 * it shows the StorageInfo description, and with one it shows the modified time plus the size for
 * files.
 */
package com.quavofen.ndconnect.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavofen.ndconnect.R;
import com.squareup.picasso.Picasso;
import com.quavofen.ndconnect.ViewMode;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.FileIconUtil;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.xmlparser.StorageInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

class FileListAdapter extends BaseAdapter {
	final NextDriveFragment owner;
	
	private LayoutInflater inflater;

	/**
	 * The caller's list itself, not a copy. Changes to it show up here.
	 */
	private List<FileEntry> items;

	private Context context;

	public FileListAdapter(NextDriveFragment owner, Context context, List items) {
		this.owner = owner;
		inflater = LayoutInflater.from(context);
		this.items = items; 
		this.context = context;

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Number of different item layouts
	@Override
	public int getViewTypeCount() {
		// Four view types, matching the four values getItemViewType can return (0 to 3).
		return 1 + 3;
	}

	// This is for display different layouts according to the types in ListView
	@Override
	public int getItemViewType(int position) {

		// Type 2 entries (directories, as LoadFileListTask sets them) map to 0 or 1, and type 3
		// entries (files) map to 3 or 2, depending on visibleFlag.
		if (owner.visibleFlag) { // Picture Mode
			if (items.get(position).type == 2) {
				return 0;
			} else if (items.get(position).type == 3) {
				return 3;
			}
		} else { // File Mode
			if (items.get(position).type == 2) {
				return 1;
			} else if (items.get(position).type == 3) {
				return 2;
			}
		}

		// Any other type, such as 1, shares view type 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ItemHolder holder;
		// Only a fresh row is inflated and gets an ItemHolder. A recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			// The layout follows the owner's viewMode, not the value returned by getItemViewType.
			if (this.owner.viewMode == ViewMode.ICONS_VIEW){
				convertView = inflater.inflate(R.layout.item_grid, null);
			} else {
				convertView = inflater.inflate(R.layout.item, null);
			}
			
			holder = new ItemHolder(this, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		ImageView icon = holder.getIcon();
		// Cancels any Picasso load still aimed at this recycled ImageView, so an earlier row's
		// image cannot land on this row.
		Picasso.with(context).cancelRequest(icon);
		// The type is checked before the file name, so type 1 and type 2 entries never reach the
		// image-file branch.
		if (items.get(position).type == 1) {
			icon.setImageDrawable(this.owner.getDrawableSafe(R.drawable.ic_partition));
		} else if (items.get(position).type == 2) {
			icon.setImageDrawable(this.owner.getDrawableSafe(R.drawable.ic_folder));
		} else if (FileIconUtil.isImageFile(items.get(position).name)) {
			// The image at the owner's URL for this position is cropped to fit the icon. The
			// extension's icon serves as both placeholder and error image, and the request is
			// tagged with the owner.
			Picasso.with(this.owner.getActivity()).load(this.owner.buildFileUrl(position))
				.placeholder(this.owner.getDrawableSafe(FileIconUtil.getIconResId(FileUtil.getExtension(items.get(position).name)).intValue()))
				.error(this.owner.getDrawableSafe(FileIconUtil.getIconResId(FileUtil.getExtension(items.get(position).name)).intValue()))
				.tag(this.owner).fit().centerCrop().into(holder.getIcon());
		} else {
			icon.setImageDrawable(this.owner.getDrawableSafe(FileIconUtil.getIconResId(FileUtil
					.getExtension(items.get(position).name)).intValue()));
		}

		holder.getName().setText(items.get(position).name);

		TextView desc = holder.getDesc();
		String desc0;
		// Null currentPath means partitions are listed. Each item's id is then the index of its
		// StorageInfo in remoteFiles.
		if (owner.currentDirectory == null) {
			desc0 = ((StorageInfo) owner.remoteFiles.get(items.get(position).id)).description;
		} else {
			// Pattern gives an abbreviated month, day, year and a 12-hour time with an AM/PM
			// marker.
			DateFormat df = new SimpleDateFormat("MMM dd, yyyy, h:mm:ss aaa");
			desc0 = df.format(items.get(position).modifiedTime);
			// Only type 3 entries get " | " followed by the formatted size.
			if (items.get(position).type == 3) {
				desc0 = desc0 + " | " + FileUtil.formatFileSize(context, items.get(position).size);
			}
		}
		desc.setText(desc0);

		return convertView;
	}
}
