package ibc.mobile.aispilot.utils;

/**
 * The Class DrawerItem holds the name and image of a drawer entry.
 */
public class DrawerItem {

	/** Instance of the name of the item. */
	String ItemName;
	
	/** The image resouce identifier. */
	int imgResID;

	/**
	 * Instantiates a new drawer item.
	 *
	 * @param itemName the item name
	 * @param imgResID the img res id
	 */
	public DrawerItem(String itemName, int imgResID) {
		super();
		// ItemName is package-private, so classes in this package may change it without the
		// setter.
		ItemName = itemName;
		// An Android resource identifier, stored as given and not checked.
		this.imgResID = imgResID;
	}

	/**
	 * Get the instance of the name of the item.
	 *
	 * @return - String Instance with the name of the item.
	 */
	public String getItemName() {
		return ItemName;
	}

	/**
	 * Set the instance of the name of the item.
	 *
	 * @param itemName the new item name
	 */
	public void setItemName(String itemName) {
		ItemName = itemName;
	}

	/**
	 * Gets the image resource identifier.
	 *
	 * @return the image resource identifier
	 */
	public int getImgResID() {
		return imgResID;
	}

	/**
	 * Sets the image resource identifier.
	 *
	 * @param imgResID the new image resource id
	 */
	public void setImgResID(int imgResID) {
		this.imgResID = imgResID;
	}
}
