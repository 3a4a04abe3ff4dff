/*
 * Signs the user in and walks the session through its start-up loads before opening the asset
 * list. Credentials come from the text fields on a tap, or from private shared preferences when
 * the screen resumes with a saved username or password, in which case login starts without a tap.
 * Either way PCSession.Authenticate is called, and its callback chain runs DidAuthenticate, then
 * DepotList, AssetList and Options in turn. Each step starts the next one from its callback on the
 * UI thread. Only after Options completes is ANViewAssetList started and this activity finished.
 */
package uk.co.dalronex.amstracking;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class ANViewLogin extends Activity {

    /**
     * Runs on every resume, so the version label is refreshed and saved credentials trigger
     * another automatic login each time the screen comes back.
     */
    @Override public void onResume() {
        super.onResume();

        final EditText txtUsername = (EditText)findViewById(R.id.ANViewLogin_Username);
        final EditText txtPassword = (EditText)findViewById(R.id.ANViewLogin_Password);
        final TextView txtVersion = (TextView)findViewById(R.id.ANViewLogin_txtVersion);

        try {
            // If the package's own info cannot be found, the label falls back to the OS version
            // alone.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            txtVersion.setText("App v" +  pInfo.versionName + " | OS v" + Build.VERSION.RELEASE);
        } catch (PackageManager.NameNotFoundException e) {
            txtVersion.setText("OS v" + Build.VERSION.RELEASE);
        }

        Button btnLogin = (Button)findViewById(R.id.ANViewLogin_btnLogin);
        if (btnLogin != null) {
            Button.OnClickListener btnLogin_Tap = new View.OnClickListener() {
                public void onClick(View viewParam) {
                    btnLogin_Tap();
                }
            };
            btnLogin.setOnClickListener(btnLogin_Tap);

            // Reads the same preference file and keys that btnLogin_Tap writes; a missing key
            // yields an empty string.
            SharedPreferences userDetails = getSharedPreferences("AMSTracking", MODE_PRIVATE);
            String u = userDetails.getString("AMSUsername", "");
            String p = userDetails.getString("AMSPassword", "");

            // Automatic login starts when either stored value is non-empty, so a saved username
            // with an empty password still triggers it.
            if (!u.equals("") || !p.equals("")) {
                LinearLayout llOverlay = (LinearLayout)findViewById(R.id.ANViewLogin_llOverlay);
                // The overlay stays visible while authentication runs, and DidAuthenticate hides
                // it only on failure.
                llOverlay.setVisibility(View.VISIBLE);
                txtUsername.setText(u , TextView.BufferType.EDITABLE);
                txtPassword.setText(p , TextView.BufferType.EDITABLE);
                Toast.makeText(ANViewLogin.this, "Authenticating in progress...", Toast.LENGTH_SHORT).show();
                final PCSession session = PCSession.GetSession();
                // Session credentials are read back from the fields just filled, so they equal the
                // stored values.
                session.setUsername(txtUsername.getText().toString());
                session.setPassword(txtPassword.getText().toString());
                session.Authenticate(new EventFiringSource.AuthenticateCallbackDelegate() {
                    public void invoke(WSAuth sender) {
                        DidAuthenticate(sender);
                    }
                }, this);
            }
        }
        else {
            Log.d("Login", "Button doesn't exists");
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is initialised before any of the window setup.
        Fabric.with(this, new Crashlytics());
        // Title removal must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.anviewlogin);
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // The developer label is shown only when the maps key in the manifest meta-data
            // differs from the placeholder text. A missing meta-data bundle or key throws, and the
            // catch leaves the label as the layout defines it.
            if (!ai.metaData.getString("com.google.android.maps.v2.API_KEY").equals("YOUR_MAPS_API_KEY")) {
                TextView txtApi = (TextView)findViewById(R.id.developer);
                txtApi.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onStop() {
        super.onStop();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * The fields and button are disabled first so a second tap cannot start another login. They
     * are re-enabled here on empty input, or by DidAuthenticate once a result arrives.
     */
    void btnLogin_Tap() {
        final EditText txtUsername = (EditText)findViewById(R.id.ANViewLogin_Username);
        final EditText txtPassword = (EditText)findViewById(R.id.ANViewLogin_Password);
        final Button btnLogin = (Button)findViewById(R.id.ANViewLogin_btnLogin);

        txtUsername.setEnabled(false);
        txtPassword.setEnabled(false);
        btnLogin.setEnabled(false);

        // Both fields must be non-empty. A blank in either one shows a prompt and returns before
        // anything is stored or sent.
        if (txtUsername.getText().toString().equals("") || txtPassword.getText().toString().equals("")) {
            Toast.makeText(ANViewLogin.this, "Please enter your username and password.", Toast.LENGTH_SHORT).show();
            txtUsername.setEnabled(true);
            txtPassword.setEnabled(true);
            btnLogin.setEnabled(true);
            return;
        }
        else {
            LinearLayout llOverlay = (LinearLayout)findViewById(R.id.ANViewLogin_llOverlay);
            llOverlay.setVisibility(View.VISIBLE);
            SharedPreferences userDetails = getSharedPreferences("AMSTracking", MODE_PRIVATE);
            SharedPreferences.Editor edit = userDetails.edit();
            // Clearing first removes every other key in this preference file, so only the two
            // credential strings remain after the commit.
            edit.clear();
            edit.putString("AMSUsername", txtUsername.getText().toString());
            edit.putString("AMSPassword", txtPassword.getText().toString());
            // commit writes synchronously, so the values are saved before authentication starts.
            edit.commit();
        }

        Toast.makeText(ANViewLogin.this, "Authenticating in progress...", Toast.LENGTH_SHORT).show();

        final PCSession session = PCSession.GetSession();
        session.setUsername(txtUsername.getText().toString());
        session.setPassword(txtPassword.getText().toString());
        session.Authenticate(new EventFiringSource.AuthenticateCallbackDelegate() {
            public void invoke(WSAuth sender) {
                DidAuthenticate(sender);
            }
        }, this);
    }

    /**
     * Handles the result on the UI thread because it touches views. A failure hides the overlay
     * and chooses its toast by getNoConnection: true gives the no-internet message, false the
     * bad-credentials one. A success stores the token and its validity in the session, then
     * requests the depot list.
     */
    public final void DidAuthenticate(final WSAuth a) {
        runOnUiThread(new Runnable() {
            public void run() {
                final EditText txtUsername = (EditText)findViewById(R.id.ANViewLogin_Username);
                final EditText txtPassword = (EditText)findViewById(R.id.ANViewLogin_Password);
                final Button btnLogin = (Button)findViewById(R.id.ANViewLogin_btnLogin);

                txtUsername.setEnabled(true);
                txtPassword.setEnabled(true);
                btnLogin.setEnabled(true);

                if (!a.getResult()) {
                    final LinearLayout llOverlay = (LinearLayout)findViewById(R.id.ANViewLogin_llOverlay);
                    llOverlay.setVisibility(View.GONE);
                    if (!a.getNoConnection())
                        Toast.makeText(ANViewLogin.this, "Unknown Username/Password.", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(ANViewLogin.this, "No Internet Access.", Toast.LENGTH_SHORT).show();
                    return;
                }
                final PCSession session = PCSession.GetSession();
                session.setToken(a.getToken());
                session.setTokenEol(a.getValidity());
                session.DepotList(new EventFiringSource.DepotListCallbackDelegate() {
                    public void invoke(WSDepot sender) {
                        DidReceiveDepotList();
                    }
                }, this);
            }
        });
    }

    /**
     * This handler and the next two each load the next piece of session data in order, assets
     * after depots and options after assets. The asset list screen opens only once all of them
     * have finished.
     */
    public final void DidReceiveDepotList() {
        runOnUiThread(new Runnable(){
            public void run() {
                PCSession session = PCSession.GetSession();
                session.AssetList(new EventFiringSource.AssetListCallbackDelegate() {
                    public void invoke(WSAsset sender) {
                        DidLoadAssets();
                    }
                }, this);
            }
        });
    }

    public final void DidLoadAssets() {
        runOnUiThread(new Runnable() {
            public void run() {
                PCSession session = PCSession.GetSession();
                session.Options(new EventFiringSource.OptionsCallbackDelegate() {
                    public void invoke(WSOptions sender) {
                        DidGetOptions();
                    }
                }, this);
            }
        });
    }

    /**
     * Final step: the asset list replaces the login screen, and finishing this activity keeps back
     * from returning to it.
     */
    public final void DidGetOptions() {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent showList = new Intent(ANViewLogin.this, ANViewAssetList.class);
                startActivity(showList);
                finish();
            }
        });
    }
}
