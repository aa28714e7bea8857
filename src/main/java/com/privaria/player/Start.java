/*
 * Splash screen that asks for permission to read external storage and opens MainActivity 1.5
 * seconds after that permission is held, or right away on versions that grant it at install.
 */
package com.privaria.player;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class Start extends AppCompatActivity {

    /**
     * Set by checkPermissions or by the permission callback; startApplication does nothing while
     * it is false.
     */
    private boolean permissions_granted = false;
    private final int DELAY_MILLIS = 1500; // (1.5 seconds)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        checkPermissions();
        // While the request dialog is open, the flag is still false and this returns at once; the
        // callback calls startApplication again once the permission is granted.
        startApplication();
    }

    private void startApplication(){
        if(permissions_granted){
            /* Open the main screen and close this screen after a short delay. */
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    /* Create an Intent that will start MainActivity. */
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(mainIntent);
                    // finish removes the splash, so going back from the main screen does not
                    // return to it.
                    finish();
                }
            }, DELAY_MILLIS);
        }
    }

    /**
     * Registered as a field initializer, before the activity starts, as the result API requires; a
     * denial only shows a toast and leaves this screen open.
     */
    ActivityResultLauncher<String> resultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if(isGranted){
            permissions_granted = true;
            startApplication();
        }else{
            Toast.makeText(getApplicationContext(), getString(R.string.allow_all_permissions_string), Toast.LENGTH_LONG).show();
        }
    });

    private void checkPermissions(){
        // Before Android 6.0, permissions are granted at install, so no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                resultLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                permissions_granted = true;
            }
        } else {
            permissions_granted = true;
        }
    }
}
