package ibc.mobile.aispilot.utils;

/**
 * The Class BuoyItem holds the position, name and image of a buoy.
 */

public class BuoyItem {

    /** The instance of the latitude. */
    public double latitude;

    /** The instance of the longitude. */
    public double longitude;

    /** The Instance of the name of the buoy. */
    public String name = null;
	
	/**
	 * Image of the buoy, stored as passed and possibly null.
	 */
	public String imagen = null;
	


    /**
     * Instantiates a new buoy item.
     *
     * @param _latitude the _latitude
     * @param _longitude the _longitude
     * @param _name the _name
     * @param _imagen the _image
     */
    public BuoyItem (double _latitude, double _longitude, String _name, String _imagen) {
        // Values are stored as passed, with no range or null checks.
        this.latitude  = _latitude;
        this.longitude = _longitude;
        this.name      = _name;
		this.imagen = _imagen;		
    }

}
