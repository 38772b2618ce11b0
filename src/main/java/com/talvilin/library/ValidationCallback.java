package com.talvilin.library;

/**
 * Listener told when a form's overall validity flips.
 */
public interface ValidationCallback {
	
	/**
	 * Called when validation state of the form changes
	 * 
	 * @param valid
	 *            true if the form is now valid,false otherwise
	 */
	public void onValidationChanged(boolean valid);

}
