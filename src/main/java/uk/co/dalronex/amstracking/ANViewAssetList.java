/*
 * An Android screen that lists the session's depots and their assets, keeps the list fresh by
 * polling `PCSession.AssetUpdate`, and from a tapped asset offers a popup to view it on a map,
 * call its driver or toggle immobilisation. Polling is controlled by the `handler` field.
 * `onResume` creates a handler and posts `onTimerTick`, each reply reaches `didGetLocations`, and
 * that method schedules the next tick only while `handler` is non-null. The chat button either
 * loads messages for a stored `contactId` or fetches contacts so the user can pick a name, and it
 * sets up a Google Cloud Messaging registration ID along the way. Several paths send the user back
 * to `ANViewLogin` when the session has no assets.
 */
package uk.co.dalronex.amstracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;

public class ANViewAssetList extends Activity {
	/**
	 * Non-null while polling is active. `onPause` and each navigation handler null it, so
	 * `didGetLocations` stops rescheduling, and `onResume` replaces it.
	 */
	private Handler handler = new Handler();
	private ANAssetListAdapter mAdapter;
	
	/**
	 * Asset ID of the current selection. It is taken from the `Asset_ID` extra on resume and from
	 * tapped rows, and it is read by the map, call and immob actions.
	 */
	private int privateAsset_Selected;
	public final int getAsset_Selected() {
		return privateAsset_Selected;
	}
	public final void setAsset_Selected(int value) {
		privateAsset_Selected = value;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
    	// When this callback runs, portrait is requested again, matching the orientation set in
    	// `onCreate`.
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        // The item is recognised only by its title, so this text must match the string compared in
        // `onOptionsItemSelected`.
        menu.add("Log Out");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getTitle().toString().equals("Log Out")) {
    		PCSession session=PCSession.GetSession();
    		// This menu path ends the `PCSession`, while the Log Out button below clears the
    		// `AMSTracking` preferences and does not touch the session.
    		session.KillSession();
    		
    		Intent showLogin = new Intent(this,ANViewLogin.class);
    		startActivity(showLogin);
    		finish();

            return true;
    	}
    	return super.onOptionsItemSelected(item);
    }

    @Override
	protected void onResume() {
		super.onResume();

		// Resetting to 0 and then reading the extra, which defaults to 0 when absent, means each
		// resume takes its selection only from the launching intent.
		this.setAsset_Selected(0);
		this.setAsset_Selected(this.getIntent().getIntExtra("Asset_ID", 0));

		ListView lst=(ListView)findViewById(R.id.lstAssets);
		final EditText text=(EditText)findViewById(R.id.txtFilterAssets);
		Button btnViewChat=(Button)findViewById(R.id.btnChat);
		Button btnViewAllMap=(Button)findViewById(R.id.btnMap);
		Button btnLogout=(Button)findViewById(R.id.btnLogout);

		// Any `RuntimeException` while wiring the views, such as one thrown by a view lookup that
		// returned null, sends the user to login instead of showing a half-wired screen.
		try {
			findViewById(R.id.anviewassetlist_view).requestFocus();
			
			View.OnClickListener btnViewChatTapListener = new View.OnClickListener() {
				public void onClick(View v) {
					btnViewChat_Click();
				}
			};
			btnViewChat.setOnClickListener(btnViewChatTapListener);
			
			View.OnClickListener btnViewAllMapTapListener = new View.OnClickListener() {
				public void onClick(View v) {
					btnViewAllMap_Click();
				}
			};
			btnViewAllMap.setOnClickListener(btnViewAllMapTapListener);
			
			View.OnClickListener btnLogoutTapListener = new View.OnClickListener() {
				public void onClick(View v) {
		    		SharedPreferences mySharedPreferences=getSharedPreferences("AMSTracking", MODE_PRIVATE);
		    		SharedPreferences.Editor editor = mySharedPreferences.edit(); 
		    		editor.clear();
		    		editor.commit();
		    		
		    		Intent showLogin = new Intent(ANViewAssetList.this,ANViewLogin.class);
		    		startActivity(showLogin);
		    		finish();
				}
			};
			btnLogout.setOnClickListener(btnLogoutTapListener);
		}
		catch(RuntimeException e) {
    		Intent showLogin = new Intent(this,ANViewLogin.class);
    		startActivity(showLogin);
    		finish();
    		return;
		}

    	PCSession session=PCSession.GetSession();
    	
    	// An empty asset list is treated as no usable session, so login is shown rather than an
    	// empty list.
    	if(session.getAssets().size() == 0) {
    		Intent showLogin = new Intent(this,ANViewLogin.class);
    		startActivity(showLogin);
    		finish();
    	} else {
			AdapterView.OnItemClickListener lstTapListener = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View v, int index, long id) {
					lst_ItemClick(index, v);
				}
			};
			lst.setOnItemClickListener(lstTapListener);
			
			mAdapter = new ANAssetListAdapter(this, session.getAssets());
			lst.setAdapter(mAdapter);
			
			// A fresh `Handler` is needed because `onPause` sets the field to null. Posting at
			// once runs the first refresh without waiting 30 seconds.
			handler=new Handler();
    		handler.post(onTimerTick);
    	}
	}
    /**
     * One polling step. The next tick is scheduled only from `didGetLocations`, so a new request
     * follows each reply rather than a fixed clock.
     */
    private Runnable onTimerTick = new Runnable() {
    	public void run() {
    		// Removing queued copies first keeps an immediate post from `onResume` and a pending
    		// delayed post from both running.
    		if(handler != null)
    			handler.removeCallbacks(onTimerTick);
    		
    		PCSession session=PCSession.GetSession();

    		session.AssetUpdate(new EventFiringSource.AssetUpdateCallbackDelegate() {
				public void invoke(final WSAssetUpdate data) {
					didGetLocations(data);
				}
			}, this);
    	}
    };

    /**
     * Polling stops whenever the list is left or hidden; onResume starts it again.
     */
    @Override
    protected void onPause() {
		if(handler != null) {
			handler.removeCallbacks(onTimerTick);
			handler = null;
		}
		super.onPause();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LOW_PROFILE);
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.anviewassetlist);

	}

	/**
	 * Called from the update callback, so UI work goes through `runOnUiThread`. A failed update
	 * leads to login only when the session also holds no assets; otherwise the list is just
	 * redrawn.
	 */
	public final void didGetLocations(final WSAssetUpdate ws) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if((ws.getResult() == false) && (PCSession.GetSession().getAssets().size() == 0)) {
		    		Intent showLogin = new Intent(ANViewAssetList.this,ANViewLogin.class);
		    		startActivity(showLogin);
		    		finish();
				} else {
					mAdapter.notifyDataSetChanged();
				}
    		}
		});
		
		// The 30 * 1000 ms (30 s) delay is scheduled only while `handler` is non-null, so a reply
		// arriving after `onPause` or a navigation does not restart polling.
		if(handler != null)
    		handler.postDelayed(onTimerTick, 30 * 1000);
	}
	/**
	 * Polling stops first because every outcome leaves or covers this screen. A stored `contactId`
	 * (default "" when absent) means a name was already picked, so messages are loaded directly;
	 * otherwise the contact list is fetched for the name picker.
	 */
	private void btnViewChat_Click() {
		if(handler != null) {
			handler.removeCallbacks(onTimerTick);
			handler = null;
		}
		
		final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(ANViewAssetList.this);
		String strContactId=prefs.getString("contactId","");
    	if(!strContactId.equals("")) {
        	final PCSession session=PCSession.GetSession();
    		// The message list is emptied before the request so the reply fills a fresh list.
    		session.setMessages(new ArrayList<>());
    		session.MessagesList(new EventFiringSource.MessagesListUpdateCallbackDelegate() {
				public void invoke(final WSMessages data) {
					DidGetMessages(data);
				}
			}, this, this);
    	} else {
    		// A registration is looked up only when Play Services is available. An empty ID,
    		// whether none is stored or the app version changed, starts background registration
    		// alongside the contacts request.
    		if(checkPlayServices()) {
    			gcm = GoogleCloudMessaging.getInstance(this);
    			regid = getRegistrationId(this);
    			
    			if (regid.isEmpty()) {
    				registerInBackground();
                }
    		}
	    		
        	final PCSession session=PCSession.GetSession();
        	session.getContacts().clear();
        	session.ContactsList(new EventFiringSource.ContactsListUpdateCallbackDelegate() {
				public void invoke(final WSContacts data) {
					DidGetContacts(data);
				}
			}, this);
    	}
	}
	/**
	 * On failure, `getNoConnection` picks between two toasts. On success the chat screen opens and
	 * this list finishes.
	 */
	public final void DidGetMessages(final WSMessages m) {
		this.runOnUiThread(new Runnable() {
			public void run() {
	    		if(m.getResult() == false) {
                    if(m.getNoConnection() != true)
                    {
                    	Toast.makeText(ANViewAssetList.this, "No Messages.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                    	Toast.makeText(ANViewAssetList.this, "No Internet Access.", Toast.LENGTH_SHORT).show();
                    }
	    		} else if(!isFinishing()) {
	    			// After a name is picked the chat is already open and the list finishing.
	    			Intent viewchat = new Intent(ANViewAssetList.this,ANViewChat.class);
	    			startActivity(viewchat);
	    			finish();
	    		}
    		}
		});
	}
	/**
	 * On success, shows a single-choice dialog of contact names in the session's order; picking
	 * one links that contact and opens chat.
	 */
	public final void DidGetContacts(final WSContacts c) {
		this.runOnUiThread(new Runnable() {
			public void run() {
	    		if(c.getResult() == false) {
                    if(c.getNoConnection() != true)
                    {
                    	Toast.makeText(ANViewAssetList.this, "Not Set Up For Your Account", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                    	Toast.makeText(ANViewAssetList.this, "No Internet Access", Toast.LENGTH_SHORT).show();
                    }
	    		} else {

	    			final AlertDialog.Builder builderSingle = new AlertDialog.Builder(ANViewAssetList.this);
	    			builderSingle.setTitle("Please Select Your Name");

	    			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ANViewAssetList.this, android.R.layout.select_dialog_singlechoice);
	    			// Session contacts come back untyped, hence the cast to `PCContacts`.
	    			for(Object o : PCSession.GetSession().getContacts()) {
	    				PCContacts m = (PCContacts) o;
	    				arrayAdapter.add(m.getName());
	    			}

	    			builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
	    			        public void onClick(DialogInterface dialog, int which) {
	    			            // The adapter holds only names, so the picked contact is found
	    			            // again below by comparing each contact's name with this string.
	    			            final String strName = arrayAdapter.getItem(which);
	    			            
	    	    		    	if(checkPlayServices()) {
	    	    		    		gcm = GoogleCloudMessaging.getInstance(ANViewAssetList.this);
	    	    		    		regid = getRegistrationId(ANViewAssetList.this);
	    	    		    		// Nothing is saved and no chat opens unless Play Services is
	    	    		    		// available and a registration ID is already stored for this
	    	    		    		// app version. Otherwise the dialog just closes.
	    	    		    		if(!regid.isEmpty()) {
	    	    		    			for(Object o : PCSession.GetSession().getContacts()) {
	    	    		    				PCContacts m = (PCContacts) o;
	    	    		    				if(m.getName().equals(strName)) {
	    	    		    					final SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(ANViewAssetList.this);
	    	    		    					final SharedPreferences.Editor editor=settings.edit();
	    	    		    	                // Once `contactId` is saved, the next chat button
	    	    		    	                // tap skips this picker and loads messages directly.
	    	    		    	                editor.putString("contactId", m.getId().toString());
	    	    		    	                editor.commit();
	    	    		    			        
	    	    		    			        // The message load and `WSLinkContact.Main` run on a
	    	    		    			        // separate thread, and any exception there is only
	    	    		    			        // printed. `regid` is read by that thread when it
	    	    		    			        // runs.
	    	    		    			        final Thread mthread=new Thread(new Runnable() {
	    	    		    			            public void run() {
	    	    		    			                try {
	    	    		    			    		    	final PCSession session=PCSession.GetSession();
	    	    		    			    		    	session.setMessages(new ArrayList<>());
	    	    		    			    		    	session.MessagesList(new EventFiringSource.MessagesListUpdateCallbackDelegate() {
	    	    													public void invoke(final WSMessages data) {
	    	    														DidGetMessages(data);
	    	    													}
	    	    												}, this, ANViewAssetList.this);

	    	    		    			                	WSLinkContact ws=new WSLinkContact();
	    	    		    			                	ws.Main(ANViewAssetList.this, regid);
	    	    		    			                } catch(Exception e) { 
	    	    		    			                    e.printStackTrace();  
	    	    		    			                }
	    	    		    			            }
	    	    		    			        });
	    	    		    			        mthread.start();
	    	    		    			        
	    	    		    					// Chat opens immediately, without waiting for the
	    	    		    					// message reply or the contact link.
	    	    		    					Intent viewchat = new Intent(ANViewAssetList.this,ANViewChat.class);
	    	    		    					startActivity(viewchat);
	    	    		    					finish();
	    	    		    				}
	    	    		    			}
	    	    		    		}
	    	    		    	}

	    			        	dialog.dismiss();
	    			        }
	    			});
	    			builderSingle.show();
	    		}
    		}
		});
	}
	
	/**
	 * Stops polling before replacing this screen with the all-assets map.
	 */
	private void btnViewAllMap_Click() {
		if(handler != null) {
			handler.removeCallbacks(onTimerTick);
			handler = null;
		}

		Intent allmap = new Intent(this,ANViewAllMap.class);
		startActivity(allmap);
		finish();
	}

	/**
	 * Maps a row index back to a depot or asset. Rows are assumed to be each non-null depot
	 * followed by the assets whose depot ID matches it. `minus` and `minus2` rise together, so
	 * both equal the row index. For example, with depot D1 holding assets 5 and 7 and depot D2
	 * holding asset 9, the rows are 0=D1, 1=5, 2=7, 3=D2, 4=9. Tapping 2 gives `typeGot` 0 and
	 * `IDGot` 7, while tapping 3 gives `typeGot` 1, and depot rows open nothing.
	 */
	private void lst_ItemClick(int position, View v) {
    	PCSession session=PCSession.GetSession();
    	
    	// Walk depots and their assets in list order to find the tapped row
    	int minus = -1;
    	int minus2 = -1;
    	int typeGot = 0;
    	int IDGot = 0;
    	for(Object o : session.getDepots()) {
    		PCDepot d = (PCDepot) o;
    		if(d == null)
    			continue;
			minus ++;
			minus2 ++;
    		if(minus == position) {
    			typeGot = 1;
    			IDGot = minus2;
    			break;
    		}
    		for(Object p : session.getAssets()) {
    			PCAsset a = (PCAsset) p;
    			if(a.getDepotID() == d.getDepotID()) {
    				minus ++;
        			minus2 ++;
    				if(minus == position) {
    	    			typeGot = 0;
    	    			IDGot = a.getAssetID();
    	    			// This break leaves only the asset loop. The depot loop goes on counting,
    	    			// but `minus` is then past `position`, so the result already found stays.
    	    			break;
    	    		} 
    			}
    		}
    	}
    	
    	if(typeGot == 0) {
    		// The loop kept only the ID, so the asset object is looked up again. A new `PCAsset`
    		// is used when no ID matches.
    		PCAsset a = new PCAsset();
    		
    		for(Object l : session.getAssets()) {
    			if(((PCAsset) l).getAssetID() == IDGot) {
    				a = (PCAsset) l;
    				break;
    			}
    		}
        	setAsset_Selected(a.getAssetID());
        	// The selection is stored both here, for the popup actions, and in the adapter, and
        	// then the list is redrawn.
        	mAdapter.setAssetIDSelected(a.getAssetID());
        	mAdapter.notifyDataSetChanged();
    		
        	final ActionItem addAction = new ActionItem();
        	addAction.setTitle("View on Map");
            addAction.setIcon(resize(getResources().getDrawable(R.drawable.flat_map)));
            
        	final ActionItem accAction = new ActionItem();
        	accAction.setTitle("Call Driver");
            accAction.setIcon(resize(getResources().getDrawable(R.drawable.flat_phone)));
            
            // Call Driver is greyed out when the phone number is null or empty.
            if(a.getDriverPhone() == null || a.getDriverPhone().equals(""))
            	accAction.setEnabled(false);
            
        	final ActionItem upAction = new ActionItem();
        	// Statuses 0 and 1 are in-progress states shown disabled, and 2 and 3 are idle states
        	// offering a toggle; any other value sets nothing here. Assets without immobilisation
        	// then get a disabled "Immob Off" whatever their status.
        	switch(a.getImmobStatus()) {
        	case 0:
            	upAction.setTitle("Turning Off");
                upAction.setIcon(resize(getResources().getDrawable(R.drawable.flat_immobing)));
                upAction.setEnabled(false);
        		break;
        	case 1:
            	upAction.setTitle("Turning On");
                upAction.setIcon(resize(getResources().getDrawable(R.drawable.flat_freeing)));
                upAction.setEnabled(false);
        		break;
        	case 2:
            	upAction.setTitle("Immob Off");
                upAction.setIcon(resize(getResources().getDrawable(R.drawable.flat_free)));
        		break;
        	case 3:
            	upAction.setTitle("Immob On");
                upAction.setIcon(resize(getResources().getDrawable(R.drawable.flat_immob)));
        		break;
        	}        	
            if(!a.getHasImmobilization()) {
            	upAction.setTitle("Immob Off");
                upAction.setIcon(resize(getResources().getDrawable(R.drawable.flat_free)));
                upAction.setEnabled(false);
            }
            
            final QuickAction mQuickAction 	= new QuickAction(this);
            
            mQuickAction.addActionItem(addAction);
            mQuickAction.addActionItem(accAction);
            mQuickAction.addActionItem(upAction);

            mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
				public void onItemClick(QuickAction quickAction, int pos, int actionId) {
					// `pos` follows the order in which the items were added (0 map, 1 call, 2
					// immob), so reordering the `addActionItem` calls needs matching changes here.
					if(pos == 0) {
						OnViewAssetOnMap();
					} else if(pos == 1) {
						OnBtnCallDriver();
					} else if(pos == 2) {
						OnBtnImmob();
					}
				}
			});
            
            mQuickAction.setAnimStyle(3);
            mQuickAction.show(v);
    	}
	}

	/**
	 * Scales an icon to 64x64 pixels without filtering. The cast throws `ClassCastException` if
	 * the drawable is not a `BitmapDrawable`.
	 */
	private Drawable resize(Drawable image) {
	    Bitmap d = ((BitmapDrawable)image).getBitmap();
	    Bitmap bitmapResized = Bitmap.createScaledBitmap(d, 64, 64, false);
	    return new BitmapDrawable(getResources(), bitmapResized);
	}
	/**
	 * Stops polling and opens the single-asset map, passing the selection under the same
	 * `Asset_ID` key that `onResume` reads.
	 */
	public final void OnViewAssetOnMap() {
		if(handler != null) {
			handler.removeCallbacks(onTimerTick);
			handler = null;
		}

		Intent allmap = new Intent(this,ANViewAssetMap.class);
		allmap.putExtra("Asset_ID", getAsset_Selected());
		startActivity(allmap);
		finish();
	}
	/**
	 * Status 2 sends an immobilise request (true) and sets the local status to 1, and status 3
	 * sends a release request (false) and sets it to 0. Setting the in-progress status first means
	 * the redraw and the next popup show "Turning On" or "Turning Off" disabled. Other statuses
	 * send nothing and only redraw.
	 */
	public final void OnBtnImmob() {
		PCAsset a = PCSession.GetSession().AssetWithID(getAsset_Selected());
		if(a != null) {
			PCSession session=PCSession.GetSession();
			
			boolean bImmobNow = false;
			switch(a.getImmobStatus())
			{
			case 2:
				bImmobNow = true;
				
				a.setImmobStatus(1);
				
				session.Immobilize(new EventFiringSource.ImmobCallbackDelegate() {
					public void invoke(final WSImmob data) {
						OnImmobCallback(data);
					}
				}, this, getAsset_Selected(), bImmobNow);
				break;
			case 3:
				bImmobNow = false;
				
				a.setImmobStatus(0);
				
				session.Immobilize(new EventFiringSource.ImmobCallbackDelegate() {
					public void invoke(final WSImmob data) {
						OnImmobCallback(data);
					}
				}, this, getAsset_Selected(), bImmobNow);
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	public final void OnBtnCallDriver() {
		PCAsset a = PCSession.GetSession().AssetWithID(getAsset_Selected());
		if(a != null) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            try {
                Uri uri = Uri.parse("tel://" + a.getDriverPhone());
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (RuntimeException ee) {
            	Toast.makeText(this, "Error: " + ee.getMessage(), Toast.LENGTH_SHORT).show();
            }
		}
	}

	public final void OnImmobCallback(final WSImmob i) {
		// The asset is looked up on the callback's thread, before posting, and its status text is
		// shown on the UI thread.
		final PCAsset a = PCSession.GetSession().AssetWithID(i.getAssetID());
		this.runOnUiThread(new Runnable() {
			public void run() {
				// The asset is gone when the session ended before the reply came.
				if(a != null)
                	Toast.makeText(ANViewAssetList.this, "Immob " + a.getImmobStringStatus(), Toast.LENGTH_SHORT).show();
    		}
		});
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------------
	// Google Cloud Messaging
	
    GoogleCloudMessaging gcm;
    /**
     * Shared by the chat button, the name dialog, the background registration task and the link
     * thread.
     */
    String regid;

    /**
     * Both keys live in a preferences file named after `ANViewChat`'s simple class name, so any
     * code opening that same name reads the same entries.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
    /**
     * Returns true only on `SUCCESS`. A recoverable error shows the system dialog; otherwise this
     * activity finishes. Both failure cases return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.w("DEBUG", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
        	Log.w("DEBUG", "Registration not found.");
            return "";
        }
        // A stored registration ID is treated as invalid once the app version changes.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
        	Log.w("DEBUG", "App version changed.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(ANViewChat.class.getSimpleName(), Context.MODE_PRIVATE);
    }

	private static int getAppVersion(Context context) {
        try {
            // Reads this package's own `versionCode`. Not finding its own package is rethrown
            // unchecked, so callers need no catch.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
	
    private void registerInBackground() {
        // Registers on a background thread and stores the result with the current version. An
        // `IOException` is dropped, leaving `regid` unchanged and nothing stored, so the next
        // lookup again finds no ID and registers again.
        new AsyncTask() {
            @Override
            protected String doInBackground(Object[] params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(ANViewAssetList.this);
                    }
                    regid = gcm.register("GCM_SENDER_ID");

                    // Persist the regID - no need to register again.
                    storeRegistrationId(ANViewAssetList.this, regid);
                } catch (IOException ex) {
                }
                return regid;
            }

        }.execute(null, null, null);
    }
    
    /**
     * Saving the version together with the ID lets `getRegistrationId` accept the ID only until
     * the app version changes. `apply` writes asynchronously.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("DEBUG", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

	//------------------------------------------------------------------------------------------------------------------------------------------------
}
