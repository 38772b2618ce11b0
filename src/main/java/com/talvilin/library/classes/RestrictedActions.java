package com.talvilin.library.classes;

/**
 * This is the interface that defines a function for running restricted actions from a menu.
 * This function should be implemented in the menu's Activity.
 */
public interface RestrictedActions
{
	/**
	 * Run the action the menu is supposed to perform.
	 * 
	 * @param id The menu item identifier.
	 */
	void performRestrictedAction(int id);
}
