/*
 * Map screen that shows every session asset as a rotated, status-coloured marker, plus an optional
 * marker for a searched postcode, with a seek bar that hides assets farther than its value from
 * the search point. onResume drops old marker references, adds or finds the "map" MapFragment, and
 * starts a thread that waits for the GoogleMap and then, on the UI thread, calls refresh and fits
 * the camera. refresh places or moves markers and feeds builder and numberOfMarkers, so each
 * caller resets both first and uses them afterwards to frame the camera. A postcode search goes
 * through PCSession.DistanceToPostcode into onSearchCallback, which stores the result and
 * refreshes; releasing the seek bar also refreshes. Back and logout leave for the list and login
 * screens.
 */
package uk.co.dalronex.amstracking;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ANViewAllMap extends Activity implements SeekBar.OnSeekBarChangeListener {

	private MapFragment _mapFragment;
	private GoogleMap _map;

	//Postcode Search
		private double mSearchLongitude;
		/**
		 * Search point; 0,0 stands for no point, and refresh forces both to 0 whenever no search
		 * is active.
		 */
		private double mSearchLatitude;
		/**
		 * Set only by a successful search result; it switches refresh to distance filtering and to
		 * showing the search marker.
		 */
		private boolean mSearchActivated;
		/**
		 * Created once on the current map and then moved and shown or hidden on later refreshes.
		 */
		private Marker searchPostcodeMarker;

	/**
	 * Collects the positions placed during one refresh; it is replaced before each refresh whose
	 * result frames the camera.
	 */
	private LatLngBounds.Builder builder;
	/**
	 * Number of points added to builder in the current pass; the camera is moved only when it is
	 * above 0, because empty bounds cannot be built.
	 */
	private int numberOfMarkers;
	
	private int mNopostcodeAnimCounter;		

	/**
	 * Kept so that leaving the screen can interrupt its wait for the map.
	 */
	private Thread buildMapThread;

	/**
	 * Puts the screen back to portrait after any configuration change it receives.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

	@Override
	public void onBackPressed()
	{
		// Interrupting ends the map wait loop, so nothing is drawn after the screen is left.
		if (buildMapThread!= null)
			buildMapThread.interrupt();
		
		Intent lst=new Intent(ANViewAllMap.this,ANViewAssetList.class);
 		startActivity(lst);
 		finish();		
	}
	
	@Override
	protected void onPause()
	{
		// Clearing the reference makes the later back-press and back-button checks skip the
		// interrupt.
		if (buildMapThread!= null)
		{
			buildMapThread.interrupt();
			buildMapThread=null;
		}
		
		// Closes any activity this screen started with request code 0.
		finishActivity(0);			
		super.onPause();
	}


	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add("Log Out");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuItemToReturn;

        // The single menu entry is matched by its title text, which must equal the string added in
        // onCreateOptionsMenu.
        if(item.getTitle().toString().equals("Log Out")){

            PCSession localSession = PCSession.GetSession();
            // The session is ended before the login screen opens.
            localSession.KillSession();

            Intent showLogin=new Intent(ANViewAllMap.this,ANViewLogin.class);
            startActivity(showLogin);
            finish();

            menuItemToReturn = true;
        }else{
            menuItemToReturn = super.onOptionsItemSelected(item);
        }

        return menuItemToReturn;
    }
    	
	/**
	 * Drops every asset's marker reference and clears the map, so a later map screen creates new
	 * markers instead of moving ones that belonged to this map.
	 */
	@Override protected void onDestroy() 
	{	
		PCSession session=PCSession.GetSession();
	            
		for(int i=0;i<session.getAssets().size();i++)
		{						
			PCAsset a=(PCAsset)session.getAssets().get(i);
			
			if (a!=null)
			{
				if (a.gettheMarker()!=null)
				{									
					a.settheMarker(null);
				}
			}
		}
		
		if (searchPostcodeMarker!=null)
		{
			searchPostcodeMarker=null;
		}

        if (_mapFragment!=null)
        {
            if (_map!=null)
            {
                _map.clear();
                _map=null;
            }

            _mapFragment=null;
        }		
		
		mSearchActivated=false;

		// Resets the session's search flag together with this screen's own search state.
		session.setPostcodeSearchGotResults(false);
		
		super.onDestroy();
		
	}	

	protected void onResume()
	{	
		super.onResume();

		Log.d("Debug","OnResume Start");

		final PCSession session = PCSession.GetSession();

		// With no assets there is nothing to map, so the user goes back to login.
		if (session.getAssets().size()==0)
		{
			Intent showLogin=new Intent(ANViewAllMap.this,ANViewLogin.class);
			startActivity(showLogin);

			finish();
		}
		else
		{
			try
			{
				Button btnBackToList=(Button)findViewById(R.id.btnBackToList);
				
				if (btnBackToList!=null)
				{
					View.OnClickListener btnBackToListTapListener = new View.OnClickListener() {
					        public void onClick(View v) {
					        	back_Click();
					        }
					};
					btnBackToList.setOnClickListener(btnBackToListTapListener);
				}		
				
				
				SeekBar seekBar1=(SeekBar)findViewById(R.id.seekBar1);
				
				// This activity is the listener; of its three callbacks only onStopTrackingTouch
				// does any work.
				if (seekBar1!=null)				
					seekBar1.setOnSeekBarChangeListener(this);
										
				Button btnSearch=(Button)findViewById(R.id.btnSearchAddress);
				
				if (btnSearch!=null)
				{
					View.OnClickListener btnSearchAddressListener = new View.OnClickListener() {
				        public void onClick(View v) {
				        	search_Click();
				        }
					};
					btnSearch.setOnClickListener(btnSearchAddressListener);
				}		

				LinearLayout linearLayout2=(LinearLayout)findViewById(R.id.linearLayout2);
				
				// The panel stays hidden until a search succeeds; onSearchCallback shows it.
				if (linearLayout2!=null)
					linearLayout2.setVisibility(View.GONE);
					
				
				//Deallocate Markers
					for(int i=0;i<session.getAssets().size();i++)
					{						
						PCAsset a=(PCAsset)session.getAssets().get(i);
						
						if (a!=null)
						{
							if (a.gettheMarker()!=null)
							{									
								a.settheMarker(null);
							}
						}
					}
					
					
				//Deallocate Search Marker
				
					if (searchPostcodeMarker!=null)
					{
						searchPostcodeMarker=null;
					}		
				
					mSearchActivated=false;

				
			  /* 	CREATE MAP
			   */
			   if (MapsInitializer.initialize(this) != ConnectionResult.SUCCESS) {
				    Toast.makeText(this, "Your installed version of Google Play services is out of date or missing. Update or install to view map.", Toast.LENGTH_LONG).show();
				    
				} else {

                    // Reuses a fragment already added under the "map" tag, so resuming does not
                    // stack a second map fragment.
                    Fragment taggedFragment = getFragmentManager().findFragmentByTag("map");
                    _mapFragment = (MapFragment) (taggedFragment instanceof MapFragment ? taggedFragment : null);

                    if (_mapFragment==null)
					{
						GoogleMapOptions mapOptions=new GoogleMapOptions();

						 mapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL)
								.zoomControlsEnabled(false)
								.compassEnabled(true)
								.mapToolbarEnabled(false);

						FragmentTransaction fragTx = getFragmentManager().beginTransaction();
						_mapFragment = MapFragment.newInstance(mapOptions);

						fragTx.add(R.id.mapAllWithOverlay, _mapFragment, "map");
						fragTx.commit();
					}

                    // A new builder for this pass, so bounds from an earlier visit are not mixed
                    // in.
                    builder = new LatLngBounds.Builder();

                    // The thread only waits for the fragment's map and posts back; all map and marker
                    // work runs on the UI thread through runOnUiThread.
                    final MapFragment mapFragment = _mapFragment;
                    buildMapThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
		
                            Log.d("Debug", "In thread");
                                if (mapFragment == null)
                                {
                                    Log.d("Debug", "MapFragment Is dead");
                                }
                                else
                                {
                                    Log.d("Debug", "MapFragment is ok");

                                    // Polls the fragment every 100 ms until it has a map. Leaving the
                                    // screen interrupts the wait, and then nothing is drawn.
                                    try {
                                        while (_map == null) {
                                            Thread.sleep(100);
                                            _map = mapFragment.getMap();
                                        }
                                    } catch (InterruptedException e) {
                                        return;
                                    }
                                    Log.d("Debug", "OnResume WaitDone");
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {


                                            // Counter reset before refresh counts the markers it
                                            // places.
                                            numberOfMarkers=0;

                                            try
                                            {
                                                // _map is null again if the screen was destroyed
                                                // meanwhile; the clear then throws and is ignored.
                                                _map.clear();
                                            } catch (NullPointerException e) {}
                                            refresh(); //get fresh data

                                            try
                                            {
                                                LatLngBounds bounds = builder.build();
                                                int padding = 50; // offset from edges of the map in pixels
                                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                                                // Zero markers means the bounds would be empty, so
                                                // the camera is left where it is.
                                                if (numberOfMarkers > 0)
                                                {
                                                    _map.animateCamera(cu);
                                                }
                                            }
                                            catch (RuntimeException e)
                                            {
                                                // Building bounds with no points throws; nothing to show then
                                            }

                                            Log.d("Debug", "OnResume WaitFinished");
                                        }

				        });
				    }
                }
            });
					// The thread is started only after the fragment transaction is committed.
					buildMapThread.start();
						
					Log.d("Debug","OnResume Thread");

				}
			}
			catch (Exception ee)
			{
				// Any failure while setting up the screen is shown as a toast instead of ending
				// the activity.
				Toast.makeText(this, "Exception: " + ee.getMessage(), Toast.LENGTH_LONG).show();
			}

		}
	}
	
	/**
	 * Does nothing when the box is missing or empty; otherwise it locks the box until
	 * onSearchCallback unlocks it.
	 */
	private void search_Click()
	{
		
		PCSession session=PCSession.GetSession();
				
		EditText ds = (EditText) findViewById(R.id.txtAddressSearch);
		if ((ds!=null)&&(!ds.getText().toString().equals("")))
		
		{		
			ds.setEnabled(false);

			// The session performs the lookup with the typed text and hands the result to
			// onSearchCallback.
			session.DistanceToPostcode(new EventFiringSource.DistanceToPostcodeCallbackDelegate() {
					
					@Override
					public void invoke(WSDistanceToPostCode dtp) {
						onSearchCallback(dtp);						
					}
				},
				ANViewAllMap.this,
				ds.getText().toString());						
		}
		
	}	
	
	@Override
	protected void onCreate(Bundle bundle)  {
		super.onCreate(bundle);

        // The title feature must be requested before setContentView, so this order has to stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.anviewallmap);

	}
	
	/**
	 * Same steps as the system back press: stop the map wait, open the list, close this screen.
	 */
	private void back_Click()
	{
		if (buildMapThread!= null)
			buildMapThread.interrupt();
		
		Intent lst=new Intent(ANViewAllMap.this,ANViewAssetList.class);
 		startActivity(lst);
 		finish();		
	}
			
	/**
	 * Reads the distance limit from the seek bar (100 when there is none), then places, moves or
	 * hides each asset marker and finally handles the search marker, adding each shown point to
	 * builder and numberOfMarkers. Callers reset those two before calling.
	 */
	protected final void refresh()
	{
		double maxDistance=100;
		PCSession session=PCSession.GetSession();
	            
            SeekBar seekBar1=(SeekBar)findViewById(R.id.seekBar1);
			
			if (seekBar1!=null)
				maxDistance=seekBar1.getProgress();
	
		if (mSearchActivated==false)
		{
			this.mSearchLongitude=0.0;
			this.mSearchLatitude=0.0;
		}
		
				
		for(int i=0;i<session.getAssets().size();i++)
		{						
			PCAsset a=(PCAsset)session.getAssets().get(i);
							
			if (a!=null)
			{
				// Idle is the default icon, so any label that none of the branches below match,
				// the Agg. ones included, is drawn with it.
				Bitmap b=BitmapFactory.decodeResource( getResources(), R.drawable.idle );

				if ((a.StatusLabel().startsWith("Idle"))||(a.StatusLabel().startsWith("Stationary"))||(a.StatusLabel().startsWith("Starting")))
				{
					b=BitmapFactory.decodeResource( getResources(), R.drawable.idle );
				}
				else if ((a.StatusLabel().startsWith("Moving"))||(a.StatusLabel().startsWith("Heading")))
				{
					b=BitmapFactory.decodeResource( getResources(), R.drawable.moving );
				}
				else if ((a.StatusLabel().startsWith("Parked")))
				{
					b=BitmapFactory.decodeResource( getResources(), R.drawable.parked );
				}
				else if ((a.StatusLabel().startsWith("Panic")))
				{
					b=BitmapFactory.decodeResource( getResources(), R.drawable.panic );
				}

				MarkerOptions mapOption = null;
			    // Shrinks the icon to two thirds of its size; for example a 48x48 bitmap becomes
			    // 32x32.
			    int width = (int) (b.getWidth() / 1.5);
			    int height = (int) (b.getHeight() / 1.5);

			    Bitmap scaledIcon = Bitmap.createScaledBitmap(b, width, height, false);
				
				// Example with progress 25 and a search active: an asset 30 away that already has
				// a marker is hidden, while one 20 away has its marker moved and shown.
				if (this.mSearchActivated==true && a.getDistanceToPostcode()>maxDistance && a.gettheMarker()!=null)
				{					
					a.gettheMarker().setVisible(false);
				}
				else if (a.gettheMarker()==null)
				{	
			        mapOption = new MarkerOptions()
			        .position(new LatLng(a.getLatitude(),a.getLongitude()))
			        .rotation(a.getHeading())
			        .icon(BitmapDescriptorFactory.fromBitmap(scaledIcon))
			        .flat(true)
			        .snippet(String.format("%1$s", a.StatusLabel()))
			        .title(String.format("%1$s", a.getAssetReg()));
	
			        // An asset with latitude or longitude exactly 0 gets no marker and adds no
			        // bounds point.
			        if ((a.getLatitude()!=0)&&(a.getLongitude()!=0))
			        {
			        // The build thread waits for the map before the first refresh; without one
			        // (the screen destroyed) no marker is added.
			        if (_map!=null)
			        {
				        a.settheMarker(_map.addMarker(mapOption));		  				
		        	builder.include(mapOption.getPosition());
		        	numberOfMarkers=numberOfMarkers+1;
			        }

			        }
				}
				else //reuse existing marker
				{

			        // Only the position and visibility of a reused marker change; its icon,
			        // heading and snippet keep the values it was created with.
			        a.gettheMarker().setPosition(new LatLng(a.getLatitude(),a.getLongitude()));
			        a.gettheMarker().setVisible(true);
			        
					builder.include(a.gettheMarker().getPosition());
					numberOfMarkers=numberOfMarkers+1;
				}
			}
		}


		if (this.mSearchActivated==true)
		{
			if (searchPostcodeMarker!=null)
			{
				EditText ds = (EditText) findViewById(R.id.txtAddressSearch);
				
				// The existing search marker is moved to the latest result and titled with the
				// current search text.
				searchPostcodeMarker.setPosition(new LatLng(this.mSearchLatitude,this.mSearchLongitude));
				searchPostcodeMarker.setVisible(true);
		        searchPostcodeMarker.setSnippet("Latitude: " + this.mSearchLatitude + " Longitude: " + this.mSearchLongitude);
		        searchPostcodeMarker.setTitle(ds.getText().toString());

					builder.include(searchPostcodeMarker.getPosition());
					numberOfMarkers=numberOfMarkers+1;

			}
			else
			{											


				EditText ds = (EditText) findViewById(R.id.txtAddressSearch);

				BitmapDescriptor img = BitmapDescriptorFactory.fromResource(R.drawable.marker_red_withletter);
						
		    	     MarkerOptions searchMarkerOptions=new MarkerOptions()
		        .icon(img)
		        .position(new LatLng(this.mSearchLatitude,this.mSearchLongitude))
		        .snippet("Latitude: " + this.mSearchLatitude + " Longitude: " + this.mSearchLongitude)
		        .title(String.format("%1$s",ds.getText()));



					// With a zero coordinate the search marker is not created and no point is
					// added.
					if (this.mSearchLatitude!=0&&this.mSearchLongitude!=0)
					{			
						try
						{
							
						    if (searchMarkerOptions!=null && _map!=null)
								searchPostcodeMarker=_map.addMarker(searchMarkerOptions);
						}	
						catch (Exception e)
						{
							Log.d("Log","Exception " + e.getMessage());
						}
							
						// The point is counted even when the map was missing or addMarker failed,
						// so the camera still frames the search location.
						builder.include(searchMarkerOptions.getPosition());
						numberOfMarkers=numberOfMarkers+1;
					}  
			}
		}
		else
		{
			if (searchPostcodeMarker!=null)
			{
				// With no search active, the search marker is kept on the map but hidden.
				searchPostcodeMarker.setVisible(false);
			}
			else
			{		
				EditText ds = (EditText) findViewById(R.id.txtAddressSearch);

				BitmapDescriptor img = BitmapDescriptorFactory.fromResource(R.drawable.marker_red_withletter);
						
		    	     MarkerOptions searchMarkerOptions=new MarkerOptions()
		        .icon(img)
		        .position(new LatLng(this.mSearchLatitude,this.mSearchLongitude))
		        .snippet("Latitude: " + this.mSearchLatitude + " Longitude: " + this.mSearchLongitude)
		        .title(String.format("%1$s",ds.getText()));



					if (this.mSearchLatitude!=0&&this.mSearchLongitude!=0)
					{			
						try
						{
						    if (searchMarkerOptions!=null && _map!=null)
							{
								searchPostcodeMarker=_map.addMarker(searchMarkerOptions);
								searchPostcodeMarker.setVisible(false);
							}
						}	
						catch (Exception e)
						{
							Log.d("Log","Exception " + e.getMessage());
						}
					}  
			}
		}
		
	}	

	/**
	 * Updates search state from a lookup result. The state fields are written in the calling
	 * thread, while all view and map work is posted to the UI thread; the search box is unlocked
	 * first whatever the result is.
	 */
	public final void onSearchCallback(WSDistanceToPostCode d)
	{
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				   
				EditText ds = (EditText) findViewById(R.id.txtAddressSearch);
				
				if (ds!=null)		
					ds.setEnabled(true);		
			}
		});					
		
		
		if (d.getResult()==true)
		{					
			mSearchActivated=true;				
			mSearchLatitude=d.getLatitude();
			mSearchLongitude=d.getLongitude();
			
			// A result with latitude 0 still turns the search on, but nothing is redrawn until the
			// next refresh.
			if (mSearchLatitude!=0)
			{
				runOnUiThread(new Runnable() {			
					@Override
					public void run() {
						   
						LinearLayout linearLayout2=(LinearLayout)findViewById(R.id.linearLayout2);
						
						if (linearLayout2!=null)
							linearLayout2.setVisibility(View.VISIBLE);

						// Counter and builder are reset so the camera frames only what this
						// refresh places.
						numberOfMarkers=0;

						builder = new LatLngBounds.Builder();
						refresh();
							
						try
		        		{						    		
							LatLngBounds bounds = builder.build();
					        int padding = 50; // offset from edges of the map in pixels
					        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);				        

							Log.d("BuildLatLng",	String.valueOf(bounds.southwest.latitude));	
							
							Log.d("Log",Double.toString(mSearchLatitude));	
							
							if (cu!=null)
							{	
								// Zero markers means nothing was placed, so the camera is not
								// moved.
								if (numberOfMarkers>0)
									_map.animateCamera(cu);
							}
							else
								Log.d("log","no camera update");
			        	}
			        	catch (Exception e)
			        	{
			        		// Building empty bounds throws, which is reported here as having no
			        		// assets to show.
			        		Toast.makeText(ANViewAllMap.this, "No assets to display.", Toast.LENGTH_LONG).show();
			        		e.printStackTrace();
				 		   }	
					}
				
				});	
			}
		}	
		else
		{			
			runOnUiThread(new Runnable() {			
				@Override
				public void run() {

					// A failed lookup turns searching off and zeroes the point, so the next
					// refresh hides the search marker and stops distance filtering.
					mSearchActivated=false;
					mSearchLatitude=0.0;
					mSearchLongitude=0.0;

					runOnUiThread(new Runnable() {			
						@Override
						public void run() {
							   
							LinearLayout linearLayout2=(LinearLayout)findViewById(R.id.linearLayout2);
							
							if (linearLayout2!=null)
								linearLayout2.setVisibility(View.GONE);
													
						}
					
					});						

					Toast.makeText(ANViewAllMap.this, "Could not find address.", Toast.LENGTH_SHORT).show();
				}
			});

		}
		
	}

	/**
	 * Nothing happens while the bar is being dragged; the work is done on release.
	 */
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * On release the new distance is shown, the markers are refreshed against it, and the camera
	 * is fitted only when at least one marker was placed.
	 */
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		Toast.makeText(this, Integer.toString(seekBar.getProgress()), Toast.LENGTH_SHORT).show();
		builder = new LatLngBounds.Builder();
		numberOfMarkers=0;
		refresh();
		
		try
		{
			if (numberOfMarkers>0)
			{					
				LatLngBounds bounds = builder.build();	        			        
	        
		        int padding = 50; // offset from edges of the map in pixels
		        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
		        _map.animateCamera(cu);
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();						
		}
			
	}
}
