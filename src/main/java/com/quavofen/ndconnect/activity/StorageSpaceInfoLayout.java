/*
 * FrameLayout wrapper around the view_storage_info layout that shows a partition name, the free
 * space as readable text, and a bar of used space against total space. setStorageSpace takes both
 * sizes as decimal strings. It formats the free size with binary units and scales both sizes down
 * by the same power of 1024 before they reach the bar.
 */
package com.quavofen.ndconnect.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavofen.ndconnect.R;

import java.text.DecimalFormat;

public class StorageSpaceInfoLayout extends FrameLayout {

	private LayoutInflater inflater;

    private TextView partitionNameView;
    private TextView storageSpaceTextView;
    private ProgressBar freeSpaceBar;
    
    public StorageSpaceInfoLayout(Context context) {
        // The shorter constructors chain down to the three-argument one, so inflation happens on
        // every path.
        this(context, null);
    }
    
    public StorageSpaceInfoLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public StorageSpaceInfoLayout(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	View view = inflater.inflate(R.layout.view_storage_info, null);
    	
    	partitionNameView = (TextView) view.findViewById(R.id.partition_name);
    	storageSpaceTextView = (TextView) view.findViewById(R.id.storage_space_text);
        freeSpaceBar = (ProgressBar) view.findViewById(R.id.free_storage_space_bar);

        // The inflated layout becomes this frame's only child. The three views are looked up in it
        // beforehand.
        this.addView(view);
    }
    
    public void setPartionName(String partitionName) {
    	
    	this.partitionNameView.setText(partitionName);
    }
    
    private void setAvailableSpaceText(String availableSpace) {
        storageSpaceTextView.setText(availableSpace + " ");
    }
    
    public void setStorageSpace(String totalSpace, String freeSpace) {
    	// Both arguments must be decimal byte counts. Long.valueOf throws NumberFormatException on
    	// anything else.
    	long total = Long.valueOf(totalSpace);
    	long free = Long.valueOf(freeSpace);
    	Log.d("HDD",Long.toString(total));
    	setAvailableSpaceText(formatSize(free));
        updateProgress(total, free);
    }
 
    /**
     * Picks the largest power of 1024 not above size. For example, 1536 gives log ratio 1.06, so 1
     * group and "1.5 kB". A size of 0 or less yields "0".
     */
    private String formatSize(long size) {
        String str = "0";
    	
    	if (size > 0) {
            String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
            
            int digitGroups = (int)(Math.log10(size)/Math.log10(1024));
            
            str = new DecimalFormat("#,##0.##").format(
                    size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }
        
		return str;
	}

    private void updateProgress(long total, long free) {
    	// Both values are divided by the power of 1024 that fits the used space, so they fit in
    	// int. For example, total 4 GiB and free 1 GiB give a used 3 GiB, 3 groups, max 4 and
    	// progress 3.
    	long busy = total - free; 
        int digitGroups = (int)(Math.log10(busy)/Math.log10(1024));
        
        int max = (int)(total/Math.pow(1024, digitGroups));
        freeSpaceBar.setMax(max);

        int prog = (int)(busy/Math.pow(1024, digitGroups));
        freeSpaceBar.setProgress(prog);
	}
}
