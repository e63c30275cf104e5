package de.mirorix.application;

import de.mirorix.alpregio.TirolerWanderhotels.R;

public enum MenuLayoutType {
	
	/** Plain list menu */
	LIST,
	/** List menu with icons */ 
	LISTWITHICONS, 
	/** Icon grid menu */
	ICONGRID, 
	/** Transparent icon grid menu */ 
	ICONGRIDTRANSPARENT,
	/** grid menu with ADAC styling */
	ICONGRIDADAC,
	/** list menu with ADAC styling */
	ICONLISTADAC;

	private static MenuLayoutType menuLayoutType = null;
	private static MenuLayoutType subMenuLayoutType = null;
	
	/**
	 * Cached in a static field, so the resource is read once per process.
	 */
	public static MenuLayoutType getMenuLayoutType() {
		if (menuLayoutType == null) {
			menuLayoutType = getMenuLayoutType(R.integer.menu_layout_type);
		}
		return menuLayoutType;
	}
	
	public static MenuLayoutType getSubmenuLayoutType() {
		if (subMenuLayoutType == null) {
			subMenuLayoutType = getMenuLayoutType(R.integer.submenu_layout_type);
			// The ADAC grid style is never used for submenus; it is replaced with the ADAC list
			// style.
			if (subMenuLayoutType == ICONGRIDADAC) {
				subMenuLayoutType = MenuLayoutType.ICONLISTADAC;
			}
			
		}
		return subMenuLayoutType;
	}
	
	private static MenuLayoutType getMenuLayoutType(int typeResId) {
		MenuLayoutType layoutType = LIST;
		try {
			// The resource integer is an index into the declaration order: 0 is LIST and 5 is
			// ICONLISTADAC. Reordering the constants changes the meaning of existing resource
			// values. An index that is out of range, or a missing resource, falls back to LIST.
			layoutType = MenuLayoutType.values()[MyApplication.getAppContext().getResources().getInteger(typeResId)];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return layoutType;
	}
}
