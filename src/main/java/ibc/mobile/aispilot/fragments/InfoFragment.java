/*
 * Shows a reorderable grid of navigation information boxes whose rows come from a loader, with box
 * sizes picked from the screen size and stored preferences. onCreate starts the loader,
 * onCreateView builds the grid and registers for "location_update" broadcasts, and onLoadFinished
 * hands the loaded rows to the grid's adapter. Each onResume recomputes columns, text size and box
 * height, then broadcasts "infoChangeSignal". A long press starts grid edit mode together with a
 * contextual action bar; when that bar closes, the current box order is saved under
 * "informacion_full_set". Location broadcasts that carry valid coordinates are relayed as
 * "infoChangeSignal" unless the grid is in edit mode.
 */
package ibc.mobile.aispilot.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.adapters.DynamicFullInfoAdapter;
import ibc.mobile.aispilot.loaders.InfoFullLoader;
import ibc.mobile.aispilot.services.LocationService;
import ibc.mobile.aispilot.utils.MapUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;

/**
 * The fragment is its own loader callback, so the rows come back as a list of string maps, one map
 * per info box.
 */
public class InfoFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<HashMap<String,String>>> {
	
	private ImageView rightMenuButton;
	/**
	 * Preference key read in cleanInfoBoxes: a stored 0 (also the default) selects the darker grid
	 * background.
	 */
	public static final String INFOLIGHT = "InfoLight";
	public static final String INFOLIGHT_SETTING = "InfoLightSetting";
    /**
     * onCreate registers the loader under this id, and onLoadFinished only uses results whose
     * loader has this id.
     */
    private static final int INFOLOADER_ID = 1;
    private DynamicFullInfoAdapter infoAdapter;
    private DynamicGridView infoGrid;
    /**
     * Non-null only while the contextual bar is shown; the long-click listener checks it so that a
     * second bar is not started.
     */
    private ActionMode mActionMode = null;
    /**
     * Callbacks for the contextual bar shown while boxes are dragged; closing the bar is what
     * saves the new order.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.info_boxes_menu_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(getActivity().getResources().getString(R.string.menu_done));
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so the next long press can open a new bar.
            mActionMode = null;
            // The order is saved only if the grid is still in edit mode when the bar closes.
            if (infoGrid.isEditMode()) {
                infoGrid.stopEditMode();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                // Each adapter item is a map; the key of its first entry is stored as the box
                // identifier. An empty map would make next() throw here.
                Iterator iterator = infoAdapter.getItems().iterator();
                JSONArray arr = new JSONArray();
                while(iterator.hasNext()) {
                    HashMap<String, String> entry = (HashMap<String, String>)iterator.next();
                    Set set = entry.entrySet();
                    Map.Entry entryElem = (Map.Entry)set.iterator().next();
                    arr.put(entryElem.getKey());
                }

                // Stored as a JSON array string in grid order, e.g. ["speed","position"].
                editor.putString("informacion_full_set", arr.toString());
                // commit writes synchronously on this thread and returns only when done, so the
                // order is stored before anything else reads it.
                editor.commit(); // Immediate
            }
        }
    };
	
	 /**
	  * Turns raw location updates into the "infoChangeSignal" broadcast whenever both coordinates
	  * are present.
	  */
	 private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	 	
	 	@Override
	 	public void onReceive(Context c, Intent intent) {
	 	
	 		try {
	 			
	 			// Missing extras fall back to the service's not-available sentinels, which the
	 			// check below tests for.
	 			double receiverLatitude = intent.getDoubleExtra("latitude", LocationService.LATITUDE_NOT_AVAILABLE);
	 	        double receiverLongitude = intent.getDoubleExtra("longitude", LocationService.LONGITUDE_NOT_AVAILABLE);

	 	        String latstr = intent.getStringExtra("lath");
	 	        String lonstr = intent.getStringExtra("lonh");
	 	       float track = intent.getFloatExtra("bearing",-1);
	 	       int heading = intent.getIntExtra("heading",LocationService.HEADING_NO_DISPONIBLE);
	 	       double rot  = intent.getDoubleExtra("rot", 0);
	 	       float accuracy = intent.getFloatExtra("accuracy",-1);
	 	       double speed = intent.getDoubleExtra("speed",0);
	 	        
	 	       Date local_date_time = (Date)intent.getSerializableExtra("datetime");

	 	        double []dimension_boat = intent.getDoubleArrayExtra("dimensions");
	 	        
	 	        // Orientation prefers the integer heading; without it the GPS bearing is used,
	 	        // which is -1 when that extra is absent.
	 	        double boat_orientation = 0;
	 	        
	 	        if (heading!=LocationService.HEADING_NO_DISPONIBLE)
	 	        	boat_orientation = Double.parseDouble(Integer.toString(heading));
	 	        else
	 	        	boat_orientation = track;
	 	       
	 	       // Both coordinates must differ from their sentinels; a fix with only one of them is
	 	       // ignored.
	 	       if ((receiverLatitude != LocationService.LATITUDE_NOT_AVAILABLE) && (receiverLongitude != LocationService.LONGITUDE_NOT_AVAILABLE)) {

	 	    	   Intent newintent = new Intent();
	 	    	   newintent.setAction("infoChangeSignal");

	 	    	   // No signal is sent while the grid is in edit mode.
	 	    	   if (!infoGrid.isEditMode())
	 	    	   getActivity().sendBroadcast(newintent);
	 	       }
	 	      	 	       
	 		} catch (Exception e) {
	 			// Any failure while reading extras or sending is printed and dropped, so one bad
	 			// intent does not crash the receiver.
	 			e.printStackTrace();
	 		}
	 	}
	 };
    
	public static InfoFragment newInstance() {
		InfoFragment fragment = new InfoFragment();
		return fragment;
	}
	
	
	/**
	 * initLoader reuses an existing loader with the same id, so a recreated fragment does not
	 * start a second load.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Inicializa el cargador de información.
        getLoaderManager().initLoader(INFOLOADER_ID, null, this);
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so that onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);
    }
    
    
    @Override
    public void onAttach(Activity activity) {
        // The host must implement ITripActivity; the cast below throws ClassCastException
        // otherwise.
        super.onAttach(activity);
        // Close all AIS windows
 	   ((ITripActivity) getActivity()).hideAisWindows();
    }    
    
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * Inflates the layout, wires the right-drawer button, registers the location receiver and
	 * builds the grid before returning the view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View infoView = inflater.inflate(R.layout.fragment_info, container, false);
		rightMenuButton = (ImageView) infoView.findViewById(R.id.rightMenuButton);
		rightMenuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ITripActivity) getActivity()).openRightDrawer();
			}
		});
		
        // Register broadcast to update view
        getActivity().registerReceiver(mReceiver, new IntentFilter("location_update"));
        
        initializeDynamicGrid(infoView);
        return infoView;	
		}
	
	 /**
	  * Lays out a horizontal row holding the number, a "m" unit label and an arrow image, then
	  * renders that row into a bitmap.
	  */
	 public BitmapDrawable createThumbDrawable(String text) {
	        LinearLayout ll = new LinearLayout(getActivity());
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        ll.setLayoutParams(params);
	        ll.setOrientation(LinearLayout.HORIZONTAL);
	        ll.setGravity(Gravity.CENTER);
	      
	        TextView tv = new TextView(getActivity());
	        MapUtils.setBackground(ll, getActivity().getResources().getDrawable(R.drawable.xtk_thumb_background));
	        tv.setGravity(Gravity.CENTER);
	        tv.setMaxEms(20);
	        // text must parse as an integer, or NumberFormatException is thrown; "150" gets size
	        // 24, while "42" gets 36.
	        if (Integer.parseInt(text)>99)
	        	tv.setTextSize(24f);
	        else
	        	tv.setTextSize(36f);
	        tv.setTextColor(Color.DKGRAY);
	        tv.setText(text);
	        ll.addView(tv);
	        
	        TextView tv1 = new TextView(getActivity());
	        tv1.setGravity(Gravity.CENTER);
	        tv1.setMaxEms(20);
	        tv1.setTextSize(16f);
	        tv1.setTextColor(Color.DKGRAY);
	        tv1.setText("m");
	        ll.addView(tv1);
	        
	        ImageView img = new ImageView(getActivity());
	        img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.xtkright));
	        ll.addView(img);
	        
	        // The row has not been measured yet, so both arguments are 0, which as a measure spec
	        // means UNSPECIFIED; the row therefore takes its content size.
	        ll.measure(View.MeasureSpec.getSize(ll.getMeasuredWidth()), View.MeasureSpec.getSize(ll.getMeasuredHeight()));
	        ll.layout(0, 0, ll.getMeasuredWidth(), ll.getMeasuredHeight());

	        ll.setDrawingCacheEnabled(true);
	        // The cache bitmap is copied so the drawable still holds the image after the cache is
	        // disabled on the next line.
	        BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(), Bitmap.createBitmap(ll.getDrawingCache()));
	        ll.setDrawingCacheEnabled(false);

	        return drawable;
	    }
	 
	 /**
	  * Returns the resource image centred at the top of a new bitmap, with the text plus " >"
	  * drawn underneath it.
	  */
	 public BitmapDrawable writeOnDrawable(int drawableId, String text){

		    // Copied as mutable ARGB_8888 because the decoded resource bitmap is not always
		    // mutable.
		    Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);
		    text = text+" >";
		    Typeface tf = Typeface.create("Arial", Typeface.BOLD);

		    Paint paint = new Paint();
		    paint.setAntiAlias(true);
		    paint.setTypeface(tf);
		    paint.setStyle(Paint.Style.FILL);
		    paint.setColor(Color.BLACK);
		    paint.setTextSize(48);
		    // Glyphs are stretched horizontally by the screen density, e.g. twice as wide at
		    // density 2.0.
		    paint.setTextScaleX(getActivity().getResources().getDisplayMetrics().density);
		    Rect textRect = new Rect();
		    paint.getTextBounds(text, 0, text.length(), textRect);
		    int bmWidth = bm.getWidth();
		    // The bitmap width is the larger of the image and text widths; its height adds the
		    // text height below the image.
		    int textWidth = bmWidth > textRect.width() ? bmWidth : textRect.width();
		    Bitmap mutableBitmap = Bitmap.createBitmap(textWidth, bm.getHeight()+textRect.height(), Bitmap.Config.ARGB_8888);
		    mutableBitmap.eraseColor(Color.TRANSPARENT);
		    Canvas canvas = new Canvas(mutableBitmap);

		    Paint imagePaint = new Paint();
		    imagePaint.setAntiAlias(true);
		    imagePaint.setFilterBitmap(true);
		    Matrix matrix = new Matrix();
		    // Integer division centres the image, e.g. a 300 px canvas and a 200 px image give an
		    // offset of 50.
		    matrix.postTranslate( mutableBitmap.getWidth()/2 - bm.getWidth()/2, 0);
		    canvas.drawBitmap(bm, matrix, imagePaint);
		    
		    // Text x is centred the same way, and its baseline sits on the bitmap's bottom edge.
		    canvas.drawText(text, mutableBitmap.getWidth()/2 - textRect.width()/2, mutableBitmap.getHeight(), paint);
		    BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(), mutableBitmap);
		    return drawable;
		    }


	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a rotation or a changed preference is applied when the fragment
		// becomes visible again.
		cleanInfoBoxes();
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
        // If in contextual mode quit from it.
        if (mActionMode != null) {
            // Finishing the mode runs onDestroyActionMode, which saves the order if the grid is
            // still being edited.
            mActionMode.finish();
        }		
	}
    
    private void initializeDynamicGrid(View root) {
    	
    	infoGrid = (DynamicGridView) root.findViewById(R.id.dynamic_grid);
    	// Background follows the activity's invert setting, but cleanInfoBoxes, run on resume,
    	// then sets it again from the INFOLIGHT preference.
    	int bg_color = ((ITripActivity)getActivity()).isInvertEnabled() ? getActivity().getResources().getColor(R.color.ui_light) : getActivity().getResources().getColor(R.color.ui_dark);
    	infoGrid.setBackgroundColor(bg_color);

    
 
        // The adapter starts empty with 8 columns; cleanInfoBoxes later sets the real column count
        // and the loader fills the rows.
        infoAdapter = new DynamicFullInfoAdapter(getActivity(), new ArrayList<>(),
                8);
        infoGrid.setAdapter(infoAdapter);
        
        infoGrid.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
            }
        });

        infoGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                // Edit mode starts before the check below, so a long press while the bar is
                // already open still enters edit mode but returns false.
                infoGrid.startEditMode(position);
               // Start the CAB using the ActionMode.Callback defined above
                if (mActionMode != null) {
                    return false;
                }
                mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(mActionModeCallback);
                view.setSelected(true);
                return true;
            }
        });

        infoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Shows the clicked item's toString, which for a map reads like {key=value}.
                Toast.makeText(getActivity(), parent.getAdapter().getItem(position).toString(),
                        Toast.LENGTH_SHORT).show();
            }
        });
        
    }
    
	 @Override
	 public void onDestroy() {
	    super.onDestroy();
 	    // Pairs with the registerReceiver call in onCreateView.
 	    getActivity().unregisterReceiver(mReceiver);
	 }


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
		inflater.inflate(R.menu.menu_info, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	 @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			item.getItemId();
			return super.onOptionsItemSelected(item);
		}
	 
	 /**
	  * Applies the invert colour again and broadcasts "infoChangeSignal" so listeners redraw.
	  */
	 public void refreshList() {
		 int bg_color = ((ITripActivity)getActivity()).isInvertEnabled() ? getActivity().getResources().getColor(R.color.ui_light) : getActivity().getResources().getColor(R.color.ui_dark);
		 	infoGrid.setBackgroundColor(bg_color);
	    
	    	Intent newintent = new Intent();
	    	newintent.setAction("infoChangeSignal");
	    	getActivity().sendBroadcast(newintent);
	    }
	  
	  /**
	   * Works out the screen size in dp and from it the column count, text size and box height,
	   * then pushes them to the grid and adapter.
	   */
	  private void cleanInfoBoxes() {
		
		int dpHeight = 0, dpWidth = 0;
  		Display display = getActivity().getWindowManager().getDefaultDisplay();  
  		DisplayMetrics outMetrics = new DisplayMetrics ();  
  		display.getMetrics(outMetrics);  
  		float density  = getResources().getDisplayMetrics().density;  
  		// Pixels divided by density give dp, e.g. 2560x1600 px at density 2 gives 1280x800 dp.
  		float dpHeight1 = outMetrics.heightPixels / density;  
  		float dpWidth2  = outMetrics.widthPixels / density;
  		dpHeight = (int)dpHeight1;
  		dpWidth = (int)dpWidth2;
						
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		int informacion_font = prefs.getInt("informacion_size", 32);
		Integer columns = 2;

		// Default order of 18 box keys, used when no order has been saved yet.
		String infos_def = "[\"position\", \"time\", \"speed\", \"course\", \"heading\", \"bearing\", \"nextcourse\", \"dist\", \"wptnext\", \"nextete\", \"nexteta\", \"favete\", \"faveta\", \"destete\", \"totaleta\", \"xtk\", \"rot\", \"rotp\"]";
		
		String sel_infos = prefs.getString("informacion_full_set", infos_def);
			
		JSONArray arr_infos = null;
		// If parsing fails, the error is printed and arr_infos stays null.
		try {
			arr_infos = new JSONArray(sel_infos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Integer txt_size = 2;
		
		int boxHeight = 0;
        System.out.println("DIMEN: "+dpWidth+", "+dpHeight);

		// Taller than wide counts as portrait with 2 columns; a square screen falls into the
		// 3-column branch.
		if (dpHeight>dpWidth){
			columns = 2;
			if (dpWidth<=480){
				txt_size = 48;				
				System.out.println("DIMEN CHANGE <= 480");
				// The product is cast to int, so density 2.625 gives a box height of 210.
				boxHeight = (int)(density*80);
			} else
				if (dpWidth<=600){
					txt_size = 78;
					System.out.println("DIMEN CHANGE <= 600");
					boxHeight = (int)(density*160);
				} else if (dpWidth<=800){
					txt_size = 96;
					System.out.println("DIMEN CHANGE <= 800");
					boxHeight = (int)(density*200);
				} else if (dpWidth<=1024){
					System.out.println("DIMEN CHANGE <= 1024");
					txt_size = 96;
					boxHeight = (int)(density*180);
				} else {
					System.out.println("DIMEN CHANGE >= 1024");
					txt_size = 96;
					boxHeight = (int)(density*180);
				}
		} else {
			columns = 3;
			System.out.println("DIMEN DPWIDTH: "+dpWidth);
			// Low width
			if (dpWidth<=360){
				System.out.println("DIMEN CHANGE <= 360");
				txt_size = 48;
				boxHeight = (int)(density*60);
			}
			else 
				if (dpWidth<=720){
					System.out.println("DIMEN CHANGE <= 720");
					txt_size = 56;
					boxHeight = (int)(density*90);
				} else
					if (dpWidth<=1024){
						txt_size = 96;
						System.out.println("DIMEN CHANGE <= 1024");
						boxHeight = (int)(density*180);
					} else
						if (dpWidth<=1280){
							System.out.println("DIMEN CHANGE <= 1280");
							txt_size = 112;
							boxHeight = (int)(density*200);
						} else
							// Big width
							{
								System.out.println("DIMEN CHANGE DEFAULT > 1280");
								txt_size = 112;
								boxHeight = (int)(density*180);
							}
		}
		
		int info_color = prefs.getInt(INFOLIGHT, 0);
				
		// A stored 0 gives #CCCCCC and any other value gives #EFEFEF; this replaces the colour set
		// in initializeDynamicGrid.
		int bg_color = info_color == 0 ? Color.parseColor("#CCCCCC") : Color.parseColor("#EFEFEF");
		infoGrid.setBackgroundColor(bg_color);
        // The grid and the adapter are given the same column count so that both lay out the same
        // number of columns.
        infoGrid.setNumColumns(columns);
		infoAdapter.setColumnCount(columns);

        infoAdapter.setTextSize(txt_size);
        infoAdapter.setBoxHeight(boxHeight);
        
    	Intent newintent = new Intent();
    	newintent.setAction("infoChangeSignal");
    	// Tells listeners to redraw with the new sizes.
    	getActivity().sendBroadcast(newintent);		
	}
	
	@Override
	public Loader<ArrayList<HashMap<String, String>>> onCreateLoader(int id,
			Bundle args) {
		// The id and args are ignored; only one loader type is created.
		return new InfoFullLoader(getActivity());
	}

	@Override
	public void onLoadFinished(
			Loader<ArrayList<HashMap<String, String>>> loader,
			ArrayList<HashMap<String, String>> data) {
		
		if (loader.getId() == INFOLOADER_ID) {
            infoAdapter.set(data);
            infoAdapter.notifyDataSetChanged();
        } 		
	}

	@Override
	public void onLoaderReset(
			Loader<ArrayList<HashMap<String, String>>> loader) {
        // Empties the adapter so it keeps no rows from the loader being reset.
        infoAdapter.set(new ArrayList<>());
        infoAdapter.notifyDataSetChanged();		
	}
}
