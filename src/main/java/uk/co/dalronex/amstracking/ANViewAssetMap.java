/*
 * Shows one asset on a Google map with an optional trail of its recent events, and returns to the
 * asset list or the login screen. onResume reads the asset ID from the intent, clears the asset's
 * old marker and trail, wires the buttons and attaches a map fragment. A background thread then
 * polls until the map exists and posts the first drawing to the UI thread. Every redraw follows
 * the same order: reset the bounds builder and the point counter, call refresh to place or show
 * markers, widen the bounds around a single point, then animate the camera to them. Trail buttons
 * go through GetTrail, which fetches history from the session only when more hours are asked for
 * than were fetched, and always ends in DidGetTrail.
 */
package uk.co.dalronex.amstracking;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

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
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ANViewAssetMap extends Activity {

	/**
	 * Written by the polling thread once the fragment yields a map, and set to null by onDestroy;
	 * every map call in this class reads it.
	 */
	private GoogleMap _map;
	private MapFragment _mapFragment;
	private int assetID;
	/**
	 * Kept so going back can interrupt the polling loop before it posts any drawing.
	 */
	private Thread buildMapThread;
	/**
	 * Collects the positions of every marker drawn in one pass; it is replaced with a new builder
	 * before each redraw so the camera frames only the current points.
	 */
	private LatLngBounds.Builder builder;
		
	/**
	 * Trail length requested by the user, in hours: 0 after onResume, then 1 to 24 once the trail
	 * is switched on.
	 */
	protected int TrailHourInc;
	/**
	 * Largest trail length already fetched; it only grows, so a shorter trail reuses data already
	 * held instead of fetching again.
	 */
	protected int TrailHourActual;
	
	/**
	 * Count of markers placed or shown by the latest refresh; callers reset it to 0 first and read
	 * it to decide whether the bounds need widening.
	 */
	private int nbPointsDisplayed;
	/**
	 * Read by refresh to choose between hiding every trail marker and showing the recent ones.
	 */
	private boolean privateShowTrail;

	public final boolean getShowTrail() {
		return privateShowTrail;
	}

	public final void setShowTrail(boolean value) {
		privateShowTrail = value;
	}
	
	// Keep the screen locked in portrait
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Re-requests portrait on every configuration change, as onCreate also does.
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onBackPressed() {
		// Interrupting makes the polling loop return, so nothing is drawn after leaving the
		// screen.
		if (buildMapThread != null){
			buildMapThread.interrupt();
			buildMapThread = null;
		}
		// Return back to asset list
		Intent lst = new Intent(this, ANViewAssetList.class);
		// The asset ID goes back to the list screen so it can refer to the asset that was being
		// viewed.
		lst.putExtra("Asset_ID", assetID);
    	startActivity(lst);
    	finish();		
	}
	
	// Add menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The item is created only with a title, so onOptionsItemSelected recognises it by
		// comparing that same text; both strings must stay identical.
		menu.add("Log Out");
		return true;
	}
	
	// Menu click
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {		
		boolean result;
		if (item.getTitle().toString().equals("Log Out")){		
			// Ends the session before opening the login screen; finish removes this screen so back
			// does not return to it.
			PCSession.GetSession().KillSession();
			
			Intent showLogin = new Intent(ANViewAssetMap.this, ANViewLogin.class);
			startActivity(showLogin);
			finish();
			result = true;
		}
		else{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onDestroy() {
		if (_mapFragment != null){
			if (_map != null) {
				// Clearing and nulling _map makes the UI runnable's clear throw, which it ignores,
				// and makes refresh skip adding the asset marker.
				_map.clear();
				_map = null;
			}
			_mapFragment=null;
		}	
		super.onDestroy();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		Log.d("Debug", "OnResume Start");
		// With no extra the ID is 0; AssetWithID may then return null, and every use below checks
		// for that.
		assetID = this.getIntent().getIntExtra("Asset_ID", 0);
		// Each resume starts with the trail hidden and nothing fetched, matching the unchecked
		// toggle set below.
		setShowTrail(false);
		TrailHourActual = 0;
		TrailHourInc = 0;
		
		// Get asset infos
		// If no assets loaded, return to login
		
		final PCSession session = PCSession.GetSession();
		// An empty asset list sends the user to login instead of drawing a map.
		if (session.getAssets().size() == 0){
			Intent showLogin = new Intent(ANViewAssetMap.this, ANViewLogin.class);
			startActivity(showLogin);
			finish();
		} else {
			try {
				PCAsset a = session.AssetWithID(assetID);
				if ((a != null) && (a.gettheMarker() != null))  {
					// Dropping the old marker and trail data makes refresh create new markers on
					// this map instead of moving ones from an earlier one.
					a.settheMarker(null);
				} 
				if ((a != null) && a.getTrailData() != null){
					a.getTrailData().clear();
					a.setTrailData(null);
				}
				
			
				// Show Back button
				Button btnBack = (Button) this.findViewById(R.id.btnBackToAssetList);
				if (btnBack != null) {
					OnClickListener btnBackTapListener =  new OnClickListener() { 
						public void onClick(View v){
				    		btnBack_Click();			    	
				        }
					};
					btnBack.setOnClickListener(btnBackTapListener);
				}
				
				// Init trail button
				ToggleButton btnToggleTrail = (ToggleButton) this.findViewById(R.id.tglBtnTail);
				if (btnToggleTrail != null) {
					OnClickListener btnToggleTrailTapListener = new OnClickListener() { 
						public void onClick(View v){
				    		btnToggleTrail_Click(v);			    	
				        }
					};
					// The toggle is forced unchecked to match the showTrail flag reset above.
					btnToggleTrail.setChecked(false);
					btnToggleTrail.setOnClickListener(btnToggleTrailTapListener);
				}
				
				// Init trail plus and minus buttons to invisible
				Button btnTrailPlus = (Button) this.findViewById(R.id.btnTrailPlus);
				Button btnTrailMinus = (Button) this.findViewById(R.id.btnTrailMinus);
				if ((btnTrailPlus != null) && (btnTrailMinus != null)){
					// The plus and minus buttons appear only while the trail is shown;
					// btnToggleTrail_Click makes them visible.
					btnTrailPlus.setVisibility(View.INVISIBLE);
					btnTrailMinus.setVisibility(View.INVISIBLE);
					
					// Trail plus tap listener
			        OnClickListener btnTrailPlusTapListener = new OnClickListener() { 
			        	public void onClick(View v) {
			        		btnTrailPlus_Click();
			            }
			        };
			        btnTrailPlus.setOnClickListener(btnTrailPlusTapListener);
			        
			        // Trail minus tap listener
			        OnClickListener btnTrailMinusTapListener = new OnClickListener() { 
			        	public void onClick(View v) {
			        		btnTrailMinus_Click();
			            }
			        };
			        btnTrailMinus.setOnClickListener(btnTrailMinusTapListener);
				}
				
				// Import Map
				if (MapsInitializer.initialize(this) != ConnectionResult.SUCCESS) {
					   Toast.makeText(this, "Your installed version of Google Play services is out of date or missing. Update or install to view map.", Toast.LENGTH_LONG).show();    
				} else {
					Log.d("Debug", "OnResume MapInit");
					// Reuses a map fragment already attached under the tag "map", so a resume does
					// not add a second one.
					Fragment taggedFragment = getFragmentManager().findFragmentByTag("map");	
					
					// A tagged fragment of any other type is treated as absent and a new map
					// fragment is created.
					_mapFragment = taggedFragment instanceof MapFragment ? (MapFragment) taggedFragment : null;	

					if(_mapFragment == null){				
						GoogleMapOptions mapOptions = new GoogleMapOptions();
						mapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL)
								 .zoomControlsEnabled(false)
								 .compassEnabled(true)
								 .mapToolbarEnabled(false);	
	
						FragmentTransaction fragTx = this.getFragmentManager().beginTransaction();
						_mapFragment = MapFragment.newInstance(mapOptions);
						fragTx.add(R.id.mapWithOverlay, _mapFragment, "map");
						// commit() is asynchronous, so the map may not be ready yet. The thread
						// below waits for it.
						fragTx.commit();
					}
					Log.d("Debug", "OnResume Fragment Done");
					// Starts empty; the first refresh fills it with the asset's position.
					builder = new LatLngBounds.Builder();
					
					// Load map
					final MapFragment mapFragment = _mapFragment;
					buildMapThread = new Thread(new Runnable() {
						
						public void run() {
							Log.d("Debug", "In thread");
							if (mapFragment == null){
								// Nothing to draw
								Log.d("Debug", "MapFragment Is dead");
							} else {
								Log.d("Debug", "MapFragment is ok"); 
									// Polls the fragment every 100 ms until it returns a map. Going
									// back interrupts the wait, and then nothing is drawn.
									try {
										while (_map == null) {
											// Sleeping before the first getMap means the map is
											// asked for only after at least 100 ms.
											Thread.sleep(100);
											_map = mapFragment.getMap();
										}
									} catch (InterruptedException e) {
										return;
									}
									Log.d("Debug", "OnResume WaitDone");
									// The background thread only waits. All map work must run on
									// the UI thread, so it is posted here.
									runOnUiThread(new Runnable(){
										public void run() {
											// The counter starts at 0 so refresh's count covers
											// only this first drawing.
											nbPointsDisplayed = 0;
									           
											try {
									            // _map is null again if the screen was destroyed
									            // meanwhile, so the NullPointerException is
									            // ignored here.
									            _map.clear();
									        } catch (NullPointerException e) {}
											
											// Refresh map
											refresh();
											
											// If only 1 points displayed (localisation incorrect)
											// Artificially Zoom to 0.2 degree around the point center
											
											if(nbPointsDisplayed == 1){
												// One point gives a zero-size box; the two added
												// points lie 0.02 degrees of longitude west and east
												// of the asset, so the bounds span 0.04 degrees.
												PCAsset asset = session.AssetWithID(assetID);
												if (asset != null){
													builder.include(new LatLng(asset.getLatitude(), asset.getLongitude()-0.02));
													builder.include(new LatLng(asset.getLatitude(), asset.getLongitude()+0.02));
												}
											}
											
											// Automatically resize and zoom to show all points
											try {
												// LatLngBounds.Builder.build throws
												// IllegalStateException when nothing was included,
												// such as a missing asset; that is caught below and
												// the camera is left as it is.
												LatLngBounds bounds = builder.build();
												// Keeps the markers 50 pixels inside the map edges.
												int padding = 50;
												CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
												_map.animateCamera(cu);
											} catch (RuntimeException re) {}
											Log.d("Debug", "OnResume WaitFinished");
										}
									
									});
								}
						
						}
					});
					buildMapThread.start();
					Log.d("Debug", "OnResume Thread");	
				}
			}
			catch(Exception ee){
				// Any other failure while setting up the screen is only shown as a message; the
				// screen stays open.
				Toast.makeText(this, "Exception: " + ee.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/** Build screen */
	@Override
	protected void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		// full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                			 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.anviewassetmap);	
	}	
	/** Minus trail tap event */
	private void btnTrailMinus_Click(){
		// The trail never goes below 1 hour; at 1 the tap only redraws.
		if (TrailHourInc > 1)
		{
			TrailHourInc--;
		}
		// A new builder drops the bounds of hours no longer shown, so the camera fits the shorter
		// trail.
		builder = new LatLngBounds.Builder();
    	// Builds the message from the count, for example 1 gives "Trail 1 hour" and 3 gives "Trail
    	// 3 hours".
    	Toast.makeText(this, "Trail " + TrailHourInc + " hour" + ((TrailHourInc > 1) ? "s" : ""), Toast.LENGTH_SHORT).show();
        // TrailHourActual is never below TrailHourInc after a decrease, so GetTrail fetches
        // nothing and goes straight to redrawing with the shorter time limit.
        GetTrail();	
	}
	
	private void btnTrailPlus_Click(){
		// Run on main thread
		runOnUiThread(new Runnable() {
			public void run() {
				// Trail plus tapped: add hours to max 24
				if (TrailHourInc < 24)
				{
					TrailHourInc++;
				}
				// Trigger an update
				builder = new LatLngBounds.Builder();
		    	Toast.makeText(ANViewAssetMap.this, "Trail " + TrailHourInc + " hour" + ((TrailHourInc > 1) ? "s" : ""), Toast.LENGTH_SHORT).show();
		        // Going above TrailHourActual makes GetTrail fetch history from the new start
		        // time.
		        GetTrail();	
			}
		});
	}
	

	/** Show trail tap event */
	private void btnToggleTrail_Click(Object sender){
		
		// Get toggle button status
		ToggleButton btn = (ToggleButton) sender;
    	
    	// Init buttons 
    	Button btnTrailPlus = (Button) this.findViewById(R.id.btnTrailPlus);
		Button btnTrailMinus = (Button) this.findViewById(R.id.btnTrailMinus);
    	
		// If button checked, fetch and show the trail
		// Else hide the trail
		if (btn.isChecked()){
			this.setShowTrail(true);
	    	
	    	// Trigger an update
	    	// if set back to 0, set back to 1
			if (TrailHourInc == 0){
				TrailHourInc = 1;
			}
			btnTrailPlus.setVisibility(View.VISIBLE);
			btnTrailMinus.setVisibility(View.VISIBLE);
			builder = new LatLngBounds.Builder();
			nbPointsDisplayed = 0;
			
			// GetTrail fetches or reuses the trail and then redraws through DidGetTrail.
			GetTrail();
			Toast.makeText(this, "Trail " + TrailHourInc + " hour" + ((TrailHourInc > 1) ? "s" : ""), Toast.LENGTH_SHORT).show();
		} else {
			this.setShowTrail(false);
			
			// Set buttons to invisible
			btnTrailPlus.setVisibility(View.INVISIBLE);
			btnTrailMinus.setVisibility(View.INVISIBLE);
			builder = new LatLngBounds.Builder();
			nbPointsDisplayed = 0;
			// With the flag off, refresh hides every trail marker and counts only the asset
			// marker.
			refresh();
			
			// If only 1 points remains (ie: localisation incorrect)
			// Artificially Zoom to 0.2 degree around the point center
			if(nbPointsDisplayed == 1){
				PCSession session = PCSession.GetSession();
				PCAsset asset = session.AssetWithID(assetID);
				if (asset != null){
					builder.include(new LatLng(asset.getLatitude(), asset.getLongitude()-0.02));
					builder.include(new LatLng(asset.getLatitude(), asset.getLongitude()+0.02));
				}
			}
			// Building fails when nothing was included, and animateCamera fails if _map is null;
			// both leave the camera unchanged.
			try {
				LatLngBounds bounds = builder.build();
				int padding = 50; 
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
				_map.animateCamera(cu);
			} catch (Exception e) {
			}
		}
    }
    
    /** Back tap event */
	private void btnBack_Click(){		
		// Same exit path as onBackPressed: stop the polling thread, then return to the list with
		// the asset ID.
		if (buildMapThread != null){
			buildMapThread.interrupt();
			buildMapThread = null;
		}
		
    	Intent lst = new Intent(ANViewAssetMap.this, ANViewAssetList.class);
    	lst.putExtra("Asset_ID", assetID);
    	startActivity(lst);
    	finish();
    }
    
    /** Refresh map method */
    protected final void refresh(){
        
        PCSession session = PCSession.GetSession();
        // Nothing is drawn when the asset is not found in the session.
        PCAsset a = session.AssetWithID(assetID);
        
        if (a != null){
            // Create vehicle rego icon
            
        	// Declare icon, use descriptors
        	BitmapDescriptor icon;
        	
            // The icon is chosen by the start of the status label; a label matching none of the
            // listed prefixes gets the idle icon.
            if (a.StatusLabel().startsWith("Idle") || a.StatusLabel().startsWith("Stationary") || a.StatusLabel().startsWith("Starting")){
            	icon = BitmapDescriptorFactory.fromResource(R.drawable.idle);
            }
            else if (a.StatusLabel().startsWith("Moving") || a.StatusLabel().startsWith("Heading")){
            	icon = BitmapDescriptorFactory.fromResource(R.drawable.moving);
            }
            else if (a.StatusLabel().startsWith("Parked")){
            	icon = BitmapDescriptorFactory.fromResource(R.drawable.parked);
            }
            else if (a.StatusLabel().startsWith("Panic")){
            	icon = BitmapDescriptorFactory.fromResource(R.drawable.panic);	
            }
            else{
            	icon = BitmapDescriptorFactory.fromResource(R.drawable.idle);
            }
            
	        // Create PCMarker
            if (a.gettheMarker() == null){
		        	
            	// New marker options
            	MarkerOptions mapOption = new MarkerOptions()
            			.position(new LatLng(a.getLatitude(), a.getLongitude()))
            			.rotation(a.getHeading())
            			.icon(icon)
            			.flat(true)
            			.snippet(String.format("%1$s", a.StatusLabel()))
            			.title(String.format("%1$s", a.getAssetReg()));            			

	            // The build thread waits for the map before the first refresh; without one (the
	            // screen destroyed) no marker is added.
	            // Add marker
            	if (_map != null) { 
	            	a.settheMarker(_map.addMarker(mapOption));
	            	
	            	// include in builder for zooming
	            	builder.include(mapOption.getPosition());
	            	nbPointsDisplayed++;
	            }
            } else {
            	// Update position
            	a.gettheMarker().setPosition(new LatLng(a.getLatitude(), a.getLongitude()));
            	builder.include(a.gettheMarker().getPosition());
            	nbPointsDisplayed++;
            }
            
            // Draw trail on the map
            if (!getShowTrail()){
            	// Hide all previous trail
            	if (a.getTrailData() != null){
            		// Trail markers are hidden, not removed, so switching the trail back on can
            		// show them again without adding new ones.
            		for(int i=0; i < a.getTrailData().size(); i++){
            			TrailHistory t = (TrailHistory) a.getTrailData().get(i);
                		
                		if (t != null){
                			if (t.gettheMarker() != null){
                				t.gettheMarker().setVisible(false);
                			}
                		}
            		}
            	}
            }
            else{
            	// Check if new trail data to be added
            	
            	if (a.getTrailData() != null) {
            		// Calculate dt for displaying points in trail
            		Date sourceDate = new Date();
            						
            		// The time limit is TrailHourInc + 1 hours before now, in UTC; for example 3
            		// hours at 12:00 hides points earlier than 08:00.
            		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            		cal.setTime(sourceDate);
            		cal.add(Calendar.HOUR_OF_DAY, (TrailHourInc + 1) * -1);
            		Date flooring = cal.getTime();
            		
            		for(int i=0; i < a.getTrailData().size(); i++){
            			TrailHistory t = (TrailHistory) a.getTrailData().get(i);
                		
                		if (t != null){
                			
                			// Only process if not reached the dt limit
                			Date pointDate = t.getUTCDate();
                			
                			// A point exactly at the limit compares as 0 and is shown; only
                			// earlier points are hidden.
                			if(pointDate.compareTo(flooring) < 0){
                				// Hide older portion of the trail
                  				if (t.gettheMarker() != null){
                  					t.gettheMarker().setVisible(false);
                    			}
                			} 
                			else{
                			
	                			// Declare icon, use descriptors
	                        	BitmapDescriptor tIcon; 
								// Stays 0, pointing north, for every event other than 1 and for
								// any direction not listed below, including "N".
								int direction = 0;
	                			
								// New trail marker
								switch (t.getEventID()){
								case 1:
	                            {
	                                // Standard data
	                                tIcon = BitmapDescriptorFactory.fromResource(R.drawable.reddot);
	                                
	                                // Compass points map to clockwise degrees from north in
	                                // 45-degree steps, used as the marker rotation.
	                                switch (t.getDirection()){
	                                case "NE": 
	                                	direction = 45; 
	                                	break;
	                                case "E": 
	                                	direction = 90; 
	                                	break;
	                                case "SE": 
	                                	direction = 135; 
	                                	break;
	                                case "S": 
	                                	direction = 180; 
	                                	break;
	                                case "SW": 
	                                	direction = 225; 
	                                	break;
	                                case "W": 
	                                	direction = 270; 
	                                	break;
	                                case "NW": 
	                                	direction = 315; 
	                                	break;
	                                default:
	                                	break;
	                                }
	                                break;
	                            }
	                            case 3:
	                            {
	                            	tIcon = BitmapDescriptorFactory.fromResource(R.drawable.journeystart);
	                                break;
	                            }
	                            case 4:
	                            {
	                            	tIcon = BitmapDescriptorFactory.fromResource(R.drawable.journeyend);
	                                break;
	                            }
	                            case 11:
	                            {
	                                // Idle
	                            	tIcon = BitmapDescriptorFactory.fromResource(R.drawable.idle3);
	                                break;
	                            }
	                           	case 12:
	                            {
	                                // Idle
	                            	tIcon = BitmapDescriptorFactory.fromResource(R.drawable.idle5);
	                                break;
	                            }
	                            case 35:
	                            {
	                            	tIcon = BitmapDescriptorFactory.fromResource(R.drawable.ignitionon);
	                                break;
	                            }
	                            case 36:
	                            {
	                            	tIcon = BitmapDescriptorFactory.fromResource(R.drawable.ignitionoff);
	                                break;
	                            }
	                            case 6100:
	                            {
	                            	tIcon = BitmapDescriptorFactory.fromResource(R.drawable.enteredwaypoint);
	                            	break;
	                            } 
	                            case 6101:
	                            {
	                            	tIcon = BitmapDescriptorFactory.fromResource(R.drawable.exitwaypoint);
	                            	break;
	                            }
	                            default:
	                            {
	                            	tIcon = BitmapDescriptorFactory.fromResource(R.drawable.caution);
	                              	break;
	                            }
							}
	                		
							// A trail point gets a marker the first time it is inside the time
							// limit; later passes only make it visible again.
							if (t.gettheMarker() == null){
																		
								// New marker options
				            	MarkerOptions tmapOption = new MarkerOptions()
				            			.position(new LatLng(t.getLatitude(), t.getLongitude()))
				            			.rotation(direction)
				            			.icon(tIcon)
				            			.snippet(String.format("%1$s", t.getLocalDate().toString()))
				            			.title(String.format("%1$s", t.getEventName() + " - " + t.getSpeed() + "mph"));            			

								t.settheMarker(_map.addMarker(tmapOption)); 
								// Visible trail points are added to the bounds and the count, so
								// the camera frames the whole shown trail.
								builder.include(t.gettheMarker().getPosition());
								nbPointsDisplayed++;
							} else {
								t.gettheMarker().setVisible(true);
								builder.include(t.gettheMarker().getPosition());
								nbPointsDisplayed++;
							}
                			}
                		}
            		}
            	}
            } 
        }      
	}
	       
    /** Get trail history */
	@SuppressWarnings("unchecked")
	protected final void GetTrail(){
		
		// Disable the toggle button and +/- buttons
		ToggleButton btnToggleTrail = (ToggleButton) this.findViewById(R.id.tglBtnTail);
		Button btnTrailPlus = (Button) this.findViewById(R.id.btnTrailPlus);
		Button btnTrailMinus = (Button) this.findViewById(R.id.btnTrailMinus);
		// The buttons stay disabled until DidGetTrail runs, so no new request starts while one is
		// pending.
		btnToggleTrail.setEnabled(false);
		btnTrailPlus.setEnabled(false);
		btnTrailMinus.setEnabled(false);
		
		Date sourceDate = new Date();
		final Date trailStart;
		
		// History is fetched only when more hours are asked for than were fetched; otherwise the
		// data held is redrawn.
		if (TrailHourActual < TrailHourInc){
            
            // Calculate the date to apply for trail
            
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.setTime(sourceDate);
			// The fetch starts TrailHourInc - 1 hours before now in UTC; for example 3 hours at
			// 12:00 asks for data from 10:00.
			cal.add(Calendar.HOUR_OF_DAY, (TrailHourInc -1) * -1);
			trailStart = cal.getTime();

			final PCSession session = PCSession.GetSession();
			// The trail passed to the callback is not used here; DidGetTrail redraws from the
			// asset's trail data.
			session.AssetTrail(new EventFiringSource.AssetTrailCallbackDelegate() {
				public void invoke(WSTrail trail) {
					DidGetTrail();
				}
			}, this, assetID, trailStart);
		} 
		else{
            // No need to get the trail again
            DidGetTrail();
        }
    }
    
    /** Called back when data received from WS */
    public final void DidGetTrail(){
        
    	// All work is posted with runOnUiThread, so the views and the map are reached only from
    	// the UI thread, whichever thread calls this.
    	runOnUiThread(new Runnable() {
			public void run() {
				
				// Enable toggle Button and buttons again
				ToggleButton btnToggleTrail = (ToggleButton) ANViewAssetMap.this.findViewById(R.id.tglBtnTail);
				Button btnTrailPlus = (Button) ANViewAssetMap.this.findViewById(R.id.btnTrailPlus);
				Button btnTrailMinus = (Button) ANViewAssetMap.this.findViewById(R.id.btnTrailMinus);
				// The buttons are enabled again before the map check, so they work even when no
				// redraw happens.
				btnToggleTrail.setEnabled(true);
				btnTrailPlus.setEnabled(true);
				btnTrailMinus.setEnabled(true);
			   
		    	// Make sure map is initialised
		    	try{
		    		// Throws if _map is still null, in which case nothing is redrawn.
		    		_map.getProjection();
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    		return;
		    	}
		    	
		    	// check Trail hour
		    	if (TrailHourActual < TrailHourInc) {
		    		// Records the fetched length so later taps up to this length skip fetching.
		    		TrailHourActual = TrailHourInc;
		    	}

		    	// The counter is reset here, but the builder keeps what the trail button put in
		    	// it, which was a new empty builder.
		    	nbPointsDisplayed = 0;
		    	
		    	// Calls refresh
		    	refresh();
		    		
		    	// If at least 1 point displayed
		    	if(nbPointsDisplayed >= 1){
		    		PCSession session = PCSession.GetSession();
		    		PCAsset asset = session.AssetWithID(assetID);
		    		if (asset != null){
		    			builder.include(new LatLng(asset.getLatitude(), asset.getLongitude()-0.02));
		    			builder.include(new LatLng(asset.getLatitude(), asset.getLongitude()+0.02));
		    		}
		    	}
		
		    	// Automatically resize and zoom to show all points
		    	try {
		    		// An empty builder throws here, and the error is only printed; the camera
		    		// keeps its view.
		    		LatLngBounds bounds = builder.build();
		    		int padding = 50; 
		    		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
		    		_map.animateCamera(cu);
		    	} 
		    	catch(Exception ex) {
		    		ex.printStackTrace();
		    	}
			}
        });
    }
}
