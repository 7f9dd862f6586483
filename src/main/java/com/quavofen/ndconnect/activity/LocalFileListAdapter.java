/*
 * Turns a list of FileEntry into rows for a list or grid owned by a FileListFragment. The fragment
 * decides most of each row: its view mode picks the layout, its checked items are dimmed in
 * gallery mode, its current directory picks the description, and its bitmap cache supplies
 * thumbnails. On a cache miss the adapter asks the fragment to start a thumbnail load for that
 * position and shows a type icon meanwhile. The adapter only reads the list it was given; it never
 * copies or changes it.
 */
package com.quavofen.ndconnect.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.ViewMode;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.FileIconUtil;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.LogTrace;

import java.text.SimpleDateFormat;
import java.util.List;

class LocalFileListAdapter extends BaseAdapter {
	
	public LocalFileListAdapter(FileListFragment fileListFragment, Context context, List<FileEntry> files) {
		parentFragment = fileListFragment;
		inflater = LayoutInflater.from(context);
		items = files;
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
	
	@Override
	public int getViewTypeCount()
	{
		return 4;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Entry type 2 becomes view type 1, type 3 becomes 2, and any other type (such as 1)
		// becomes 0. For example, an entry of type 3 gets view type 2.
		return items.get(position).type == 2?1:
			(items.get(position).type == 3?2:0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder wrapper;

		// Views are inflated only when none can be recycled. The holder is stored as the view's
		// tag, so later calls find the child views again without looking them up.
		if (convertView == null) {
			int layoutId;
			// The layout follows the fragment's view mode at the moment of inflation: gallery,
			// icon grid, or the plain list item for any other mode.
			if (parentFragment.viewMode == ViewMode.GALLERY_VIEW)
			{
				layoutId = R.layout.item_gallery;
				convertView = inflater.inflate(layoutId, null);
				wrapper = new ViewHolder(this, convertView);
			}
			else if (parentFragment.viewMode == ViewMode.ICONS_VIEW) {
				layoutId = R.layout.item_grid;
				convertView = inflater.inflate(layoutId, null);
				wrapper = new ViewHolder(this, convertView);
			}
			else {
				layoutId = R.layout.item;
				convertView = inflater.inflate(layoutId, null); // inflate single list item item layout
				wrapper = new ViewHolder(this, convertView);
			}
			
			convertView.setTag(wrapper);
		} else {
			wrapper = (ViewHolder) convertView.getTag();
		}
		
		ImageView icon = wrapper.getIcon();
		TextView name = wrapper.getName();
		
		if (parentFragment.viewMode == ViewMode.GALLERY_VIEW)
		{
			// Only in gallery mode do checked positions show at half opacity. Unchecked ones are
			// reset to full opacity because a recycled view may still be dimmed.
			if (parentFragment.activeList.isItemChecked(position) == true)
				icon.setAlpha(0.5f);
			else
				icon.setAlpha(1.0f);
		}

		name.setText(items.get(position).name);

		TextView desc = wrapper.getDesc();
		String descText;
		// With no current directory the entries are shown at the top level and described by their
		// path. Otherwise the description is the modified time, formatted like "MMM dd, yyyy,
		// h:mm:ss aaa".
		if (parentFragment.currentDirectory == null) {
			descText = items.get(position).path;
		} else {
			descText = new SimpleDateFormat("MMM dd, yyyy, h:mm:ss aaa").format(items.get(position).modifiedTime);
			// Only type 3 entries add a readable size after " | ", so folders and partitions show
			// just the time.
			if (items.get(position).type == 3) {
				descText = descText + " | " + FileUtil.formatFileSize(context, items.get(position).size);
			}
		}
		desc.setText(descText);

		// Type 1 gets the partition icon and type 2 the folder icon. Every other type is treated
		// as a file and gets its icon from its name.
		if (items.get(position).type == 1) {
			// partition
			icon.setImageDrawable(parentFragment.getDrawableSafe(R.drawable.ic_partition));
		} else if (items.get(position).type == 2) {
			// folder
			icon.setImageDrawable(parentFragment.getDrawableSafe(R.drawable.ic_folder));
		} else {
			// Image files first try the fragment's bitmap cache, keyed by the file path.
			if (FileIconUtil.isImageFile(items.get(position).name)) {
				// image
				Bitmap bitmap = parentFragment.getCachedBitmap(items.get(position).path);
				if (bitmap != null) {
					LogTrace.logTraceDetail("Got thumb in cache, position:" + position);
					icon.setImageBitmap(bitmap);
				}
				else {
					LogTrace.logTraceDetail("Thumb not in cache, position:" + position);
					// A miss starts a thumbnail load for this position and shows the extension
					// icon until then.
					parentFragment.startThumbLoader(position);
					icon.setImageDrawable(parentFragment.getDrawableSafe(FileIconUtil.getIconResId(FileUtil.getExtension(items.get(position).name))));
				}
			}
			else
			{
				icon.setImageDrawable(parentFragment.getDrawableSafe(FileIconUtil.getIconResId(FileUtil
					.getExtension(items.get(position).name))));
			}
		}

		return convertView;
		}

	private LayoutInflater inflater;
	private List<FileEntry> items;
	private Context context;
	final FileListFragment parentFragment;
	}
