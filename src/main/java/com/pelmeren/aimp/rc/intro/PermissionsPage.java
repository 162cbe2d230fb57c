/*
 * Final intro step, which asks for the permissions BillingManager requires and moves on only once
 * they are held. A click requests them with code 1 when the phone-state permission is missing. A
 * grant in the result, or a click when the permission is already held, calls proceed, which sends
 * page number 5 to the navigator.
 */
package com.pelmeren.aimp.rc.intro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.billing.BillingManager;

public class PermissionsPage extends IntroPage {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_page_permissions, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Only the first result is checked; an empty array, as when the request is
            // interrupted, counts as a denial and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                proceed();
            } else {
                Toast.makeText(getContext(), R.string.intro_permissions_denied,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (!BillingManager.hasPhoneStatePermission((Context) getActivity())) {
            requestPermissions(BillingManager.getRequiredPermissions(), 1);
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected int getPageNumber() {
        return 5;
    }
}
