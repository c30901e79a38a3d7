/*
 * Walks the user through runtime permissions one at a time and then moves on to IntroActivity. The
 * OK button requests the first missing one of coarse location, fine location and storage. Each
 * result then requests the next missing one, going from location to storage to camera. Denied
 * location shows an alert whose button ends the process; storage moves on to camera whatever the
 * result, and the camera result opens IntroActivity.
 */
package com.vellario.android.gper.global;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class PermissionGuideActivity extends Activity {
    TextView okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_guide);

        okButton = findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Android M permissions are granted at install, so the button does nothing
                // there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(ContextCompat.checkSelfPermission(PermissionGuideActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // Only one permission is requested per tap, and onRequestPermissionsResult
                        // asks for the rest; if all three are already granted, the tap does
                        // nothing.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100002);
                    } else if(ContextCompat.checkSelfPermission(PermissionGuideActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100006);
                    } else if(ContextCompat.checkSelfPermission(PermissionGuideActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100003);
                    }
                }
            }
        });
    }

    /**
     * Request codes map to permissions: 100002 coarse location, 100006 fine location, 100003
     * storage, 100008 camera. Each case handles its own permission and then asks for the next.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
            return;
        }

        // An empty grantResults means the request was interrupted, and the else branch starts the
        // chain over.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 100002:
                    // Only the first result is read because every request here holds a single
                    // permission.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100006);
                        }
                    } else {
                        // A coarse location denial offers no way to continue: the dialog's only
                        // button ends the process.
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.Common_Alert))
                                .setMessage(getString(R.string.famy_string_0472))
                                .setPositiveButton(getString(R.string.Common_Yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                        finish();
                                    }
                                })
                                .show();
                    }
                    break;
                case 100006:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Once fine location is granted, storage is requested if it is missing;
                        // otherwise the guide ends by opening IntroActivity.
                        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100003);
                        } else {
                            Intent intent = new Intent(PermissionGuideActivity.this, IntroActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.Common_Alert))
                                .setMessage(getString(R.string.famy_string_0472))
                                .setPositiveButton(getString(R.string.Common_Yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                        finish();
                                    }
                                })
                                .show();
                    }
                    break;
                case 100003:
                    // Both grant and denial lead to the camera step, so the app continues without
                    // storage if the user refuses it.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 100008);
                        } else {
                            Intent intent = new Intent(PermissionGuideActivity.this, IntroActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 100008);
                        } else {
                            Intent intent = new Intent(PermissionGuideActivity.this, IntroActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                    break;
                case 100008:
                    // The camera result is not checked; either answer opens IntroActivity and
                    // closes this screen.
                    Intent intent = new Intent(PermissionGuideActivity.this, IntroActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            }
        } else {
            // Requests the first missing permission again, this time checking fine location before
            // coarse.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100006);
                } else if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100002);
                } else if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100003);
                }
            }
        }
    }
}
