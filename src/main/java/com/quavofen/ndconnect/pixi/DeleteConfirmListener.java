/*
 * Confirm handler for the delete dialog: a positive answer asks the fragment's PixiPanelListener
 * host to delete the recording, and cancelling does nothing.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.util.DualChoiceListener;

class DeleteConfirmListener implements DualChoiceListener {
	
	final EventDetailFragment fragment;
	
	DeleteConfirmListener(EventDetailFragment parent) {
		fragment = parent;
	}
		
		@Override
	        public void onPositive() {

			fragment.callback.onDeleteRequested();
	        }

	        @Override
	        public void onNegative() {

	        }
}
