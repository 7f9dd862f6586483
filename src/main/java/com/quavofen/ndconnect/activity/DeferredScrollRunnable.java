/*
 * Runnable that, when run, finds the list item view at a stored position and passes it to the
 * owner's highlight animation.
 */
package com.quavofen.ndconnect.activity;

class DeferredScrollRunnable implements Runnable {
    final StorageBrowserFragment owner;
    private final int position;

    DeferredScrollRunnable(StorageBrowserFragment storageBrowserFragment, int i) {
        this.owner = storageBrowserFragment;
        this.position = i;
    }

    @Override // java.lang.Runnable
    public void run() {
        // activeList is read when the runnable runs, not when it is built.
        StorageBrowserFragment.animateHighlight(this.owner, StorageBrowserFragment.getItemViewAt(this.owner, this.position, this.owner.activeList));
    }
}
