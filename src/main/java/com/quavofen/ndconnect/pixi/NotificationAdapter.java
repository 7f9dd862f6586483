/*
 * Supplies RecyclerView rows for notification events, choosing a snapshot row or a sensor-value
 * row from each item's service and type codes. A row shows a date header when its item falls on a
 * different calendar day than the item before it. buildSections separately groups items into
 * per-day SectionHeader entries, which getHeaderPosition and findSectionPosition look up.
 * Filtering by motion goes through a NotificationFilter that replaces the items list.
 */
package com.quavofen.ndconnect.pixi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.EventItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class NotificationAdapter 
		extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

	private Context context;
	List<EventItem> items = null;
	private SparseArray<SectionHeader> sectionHeaders = new SparseArray<SectionHeader>();
	
	private NotificationFilter filter = new NotificationFilter(this);
	
	/**
	 * Static, so each new adapter overwrites the listener for every instance.
	 */
	static ItemActionListener listener = null;

	public NotificationAdapter(Context context, List<EventItem> items, ItemActionListener listener) {
		this.context = context;
		setItems(items);
		NotificationAdapter.listener = listener;
	}

	public void setItems(List<EventItem> values) {
		items = values;
	}

	/**
	 * Each item is keyed by whole days between it and the midnight after sessionStart. With
	 * sessionStart at 15:00, an item at 10:00 the same day gives 14h/24h = 0, and one at 20:00 the
	 * day before gives 28h/24h = 1. Items up to a day later than that midnight give a negative
	 * quotient that truncates to 0 as well.
	 */
	public void buildSections(long sessionStart) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d kk:mm:ss");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(sessionStart);
		GregorianCalendar todayStart = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		long nextDayStart = todayStart.getTimeInMillis() + (24 * 60 * 60 * 1000);
		int index = 0;
		int tag = 0;
		// Rebuilt from scratch on every call; 7 is only the initial capacity.
		sectionHeaders = new SparseArray<SectionHeader>(7);
		for(int i=0; i<items.size(); i++) {
			EventItem item = items.get(i);
			boolean hasMotion = item.hasMotion;
			int diff = (int) ((nextDayStart - item.timestamp) / (24 * 60 * 60 * 1000));
			// A new header starts at the first item and whenever the day key changes. If a key
			// reappears after a different one, the later run replaces the earlier header.
			if(i == 0 || diff != index) {
				index = diff;
				
				cal.setTimeInMillis((long)item.timestamp);
				GregorianCalendar dateToDisplay = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				
				SectionHeader header = new SectionHeader(this, i, hasMotion, dateToDisplay.getTimeInMillis());
				tag = index;
				sectionHeaders.put(tag, header);
			}
			// A section's motion flag ends up true if any item in its run has motion.
			if(hasMotion) {
				sectionHeaders.get(tag).hasMotion = true;
			} 
		}
	}
	
	/**
	 * index is a day key from buildSections (0 for the session's day, 1 for the day before), not
	 * an adapter position; the method returns -1 when no section has that key.
	 */
	public int getHeaderPosition(int index) {
		SectionHeader header = sectionHeaders.get(index);
		return (header == null) ? -1 : header.position;
	}
	
	/**
	 * Linear scan comparing calendar year, month and day in the default time zone. It returns the
	 * first adapter position of the matching section, or -1 if none matches.
	 */
	public int findSectionPosition(long timestamp) {
		Calendar lhs = Calendar.getInstance();
		Calendar rhs = Calendar.getInstance();
		lhs.setTimeInMillis(timestamp);
		for(int i=0; i<sectionHeaders.size(); i++) {
			int index = sectionHeaders.keyAt(i);
			rhs.setTimeInMillis(sectionHeaders.get(index).dayStartMillis);
			if(lhs.get(Calendar.YEAR) == rhs.get(Calendar.YEAR) &&
					lhs.get(Calendar.MONTH) == rhs.get(Calendar.MONTH) &&
					lhs.get(Calendar.DAY_OF_MONTH) == rhs.get(Calendar.DAY_OF_MONTH)) {
				return sectionHeaders.get(index).position;
			}
		}
		return -1;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if(holder instanceof SnapshotViewHolder) {
			((SnapshotViewHolder) holder).bind(context, items.get(position));
			// Headers follow the current items list through isFirstOfDay, not sectionHeaders, so
			// they stay correct after filtering.
			if(isFirstOfDay(position)) {
				((SnapshotViewHolder) holder).setHeaderVisible(true);
				((SnapshotViewHolder) holder).setTimestamp(items.get(position).timestamp);
			} else {
				((SnapshotViewHolder) holder).setHeaderVisible(false);
			}
		} else if(holder instanceof SensorValueViewHolder) {
			((SensorValueViewHolder) holder).bind(context, items.get(position));
			if(isFirstOfDay(position)) {
				((SensorValueViewHolder) holder).setHeaderVisible(true);
				((SensorValueViewHolder) holder).setTimestamp(items.get(position).timestamp);
			} else {
				((SensorValueViewHolder) holder).setHeaderVisible(false);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = null;
		RecyclerView.ViewHolder viewHolder = null;
		// viewType values are NotificationItemType ordinals from getItemViewType. GENERAL and any
		// other value fall back to the snapshot layout.
		if(NotificationItemType.ITEM_TYPE_MOTION.ordinal() == viewType) {
			view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_notification, null);
			viewHolder = new SnapshotViewHolder(view);
		} else if(NotificationItemType.ITEM_TYPE_THERMO.ordinal() == viewType) {
			view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_thermo_notification, null);
			viewHolder = new SensorValueViewHolder(view);
		} else {
			view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_notification, null);
			viewHolder = new SnapshotViewHolder(view);
		}
		return viewHolder;
	}
	
	@Override
	public int getItemViewType(int position) {
		int viewType = NotificationItemType.ITEM_TYPE_GENERAL.ordinal();
		EventItem item = items.get(position);
		String service = item.srvType;
		String character = item.type;
		// For service ff01, types 22 and 25 become motion rows and types 10 and 11 become thermo
		// rows. Every other combination stays general.
		if("ff01".equalsIgnoreCase(service)) {
			if(!"22".equalsIgnoreCase(character) && 
					!"25".equalsIgnoreCase(character)) {
				if("11".equalsIgnoreCase(character) |
						"10".equalsIgnoreCase(character)) {
					viewType = NotificationItemType.ITEM_TYPE_THERMO.ordinal();
				}
			} else {
				viewType = NotificationItemType.ITEM_TYPE_MOTION.ordinal();
			}
		}
		return viewType;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}
	
	/**
	 * Compares year and day of year with the previous item, so the same date in two different
	 * years still counts as a new day.
	 */
	private boolean isFirstOfDay(int position) {
		boolean isFirst = false;
		if(position == 0)
			isFirst = true;
		else {
			Calendar lhs = Calendar.getInstance();
			Calendar rhs = Calendar.getInstance();
			
			lhs.setTimeInMillis(items.get(position - 1).timestamp);
			rhs.setTimeInMillis(items.get(position).timestamp);
			if(lhs.get(Calendar.YEAR) != rhs.get(Calendar.YEAR) ||
					lhs.get(Calendar.DAY_OF_YEAR) != rhs.get(Calendar.DAY_OF_YEAR)) {
				isFirst = true;
			}
		}
		return isFirst;
	}
}
