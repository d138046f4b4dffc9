/*
 * Gives observers one notification per click: setChangeFlag(true) marks a change, and
 * notifyObservers delivers the data and then clears both flags.
 */
package cn.quavora.android.custom_widget;

import java.util.Observable;
import java.util.Observer;

/**
 * Observable whose changed state is clickFlag, kept in step with Observable's own flag (which
 * some versions of notifyObservers read instead of hasChanged). Each click sets it and each
 * notify clears it, so one click notifies once.
 */
public class CustomObservable extends Observable {
    private boolean clickFlag = false;

    public boolean isChangeFlag() {
        return clickFlag;
    }

    public void setChangeFlag(boolean changeFlag) {
    	clickFlag = changeFlag;
    	// Only true reaches Observable's own flag. Passing false clears clickFlag alone, so
    	// hasChanged turns false while Observable's flag may still be set.
    	if (changeFlag) {
    		setChanged();
    	}
    }

    @Override
    public synchronized void addObserver(Observer observer) {
    	super.addObserver(observer);
    }

    @Override
    public void notifyObservers(Object data) {
    	super.notifyObservers(data);
    	// Cleared after notifying, so a later notify without a new click sends nothing.
    	clearChanged();
    }

		@Override
    public synchronized boolean hasChanged() {
			return clickFlag;
		}
		
		@Override
    protected synchronized void clearChanged() {
			// Resets the local flag first and then Observable's, so the two stay in step.
			clickFlag = false;
			super.clearChanged();
		}
}
