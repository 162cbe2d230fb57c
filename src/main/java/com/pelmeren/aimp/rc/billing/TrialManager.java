/*
 * Tracks a trial for each device in the Firebase Realtime Database, under trials/<MD5 hex of the
 * device id>, storing the start time in milliseconds. checkTrial signs in anonymously, reads the
 * stored start, writes the current time when none exists, and reports through a TrialCallback. The
 * verified and checking flags make further calls do nothing while a check runs or after one has
 * succeeded. trialStart is -1 until loaded and 0 or a timestamp afterwards, and the day helpers
 * derive the trial state from it.
 */
package com.pelmeren.aimp.rc.billing;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelmeren.aimp.rc.misc.AnalyticsHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

public class TrialManager {
    public static final String TAG = "e";
    private boolean verified;
    private boolean checking;
    /**
     * True only when this run wrote a new start record.
     */
    private boolean trialStarted;
    /**
     * -1 means not loaded yet (isTrialRecorded is false), 0 means loaded with no record, and a
     * positive value is the start time in epoch milliseconds.
     */
    private long trialStart = -1;
    private Context context;
    private final DatabaseReference trialsRef;

    public TrialManager(Context context) {
        this.context = context.getApplicationContext();
        trialsRef = FirebaseDatabase.getInstance()
                .getReference()
                .child("trials");
    }

    public long recordTrialStart() {
        long currentTimeMillis = System.currentTimeMillis();
        // The write is not awaited; the returned time is used locally right away.
        this.trialsRef.child(hashedDeviceId())
                .setValue(currentTimeMillis);
        return currentTimeMillis;
    }


    private String hashedDeviceId() {
        String deviceId = getDeviceId2();
        try {
            // Hashes the id's bytes in the platform default charset and hex-encodes the digest.
            MessageDigest m= MessageDigest.getInstance("MD5");
            m.update(deviceId.getBytes());
            return toHex(m.digest());
        } catch (NoSuchAlgorithmException e) {
            AnalyticsHelper.logEvent("Trial_Hash_Failed");
            // When MD5 is unavailable the raw id is used as the key, which differs from the hashed
            // form.
            return deviceId;
        }
    }

    private static String toHex(byte[] data) {
        StringBuffer sb= new StringBuffer();
        for (int i= 0; i < data.length; i++)
        {
            // Adding 0x100 forces three hex digits, so substring(1) keeps two zero-padded digits.
            // For example, byte 0x0A gives 266, then "10a", then "0a"; byte -1 gives 255+256=511,
            // then "1ff", then "ff".
            sb.append(Integer.toString((data[i] & 0xFF)+0x100, 16).substring(1));
        }
        return sb.toString();
    }

    private String getDeviceId2() {
        TelephonyManager tm =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Prefers the telephony device id and falls back to ANDROID_ID when that is null.
        String deviceId = tm.getDeviceId();
        if (deviceId == null) {
            deviceId= Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    public long getTrialStart() {
        return trialStart;
    }

    public void fetchTrialStart(final TrialCallback callback) {
        final String hashedUid = hashedDeviceId();
        trialsRef.child(hashedUid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Long startDate = (Long) dataSnapshot.getValue();
                        // A missing node reads as 0, which hasTrialStarted treats as no trial.
                        long trialStart = startDate != null ? startDate : 0;
                        callback.onSuccess(trialStart);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        callback.onError(new TrialException(databaseError));
                    }
                });
    }

    private int daysElapsed() {
        long trialTime = System.currentTimeMillis() - getTrialStart();
        // toDays truncates: a start 2.9 days ago gives 2, so daysRemaining returns 5.
        return (int) TimeUnit.MILLISECONDS.toDays(trialTime);
    }

    // the trial lasts 7 days
    private int daysRemaining() {
        return Math.max(7 - daysElapsed(), 0);
    }

    public boolean hasTrialStarted() {
        // False both before loading (-1) and when no record exists (0).
        return getTrialStart() > 0;
    }

    public boolean isTrialActive() {
        // With trialStart at -1 or 0 the elapsed days are huge, so this is false. A start 10 days
        // ago gives max(7-10, 0) = 0, which is also false.
        return daysRemaining() != 0;
    }

    public boolean isTrialRecorded() {
        return getTrialStart() != -1;
    }

    public boolean isNewTrial() {
        return trialStarted;
    }

    void checkTrial(final TrialCallback callback) {
        // Returns without calling back while a check is running or after one has been verified.
        if (verified || checking) {
            return;
        }
        checking = true;
        // Loading starts only while trialStart is still -1.
        if (trialStart == -1) {
            verifyAuth(callback);
        }
    }

    private void verifyAuth(TrialCallback trialCallback) {
        final TrialCallback callback = trialCallback;
        //verify authentication to let trial verification work
        FirebaseAuth.getInstance().signInAnonymously()
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // Failures go to the failure listener. On success the database read runs
                        // as the signed-in user.
                        if (task.isSuccessful()) {
                            loadTrial(callback);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        callback.onError(e);
                    }
                });
    }

    private void loadTrial(final TrialCallback trialCallback) {
        final TrialCallback callback = trialCallback;
        fetchTrialStart(new TrialCallback() {

            @Override
            public void onSuccess(long trialStart) {
                TrialManager.this.trialStart = trialStart;
                // A value of 0 means this is the first run, so the current time is written and the
                // trial is marked as new.
                if (!hasTrialStarted()) {
                    TrialManager.this.trialStart = recordTrialStart();
                    trialStarted = true;
                }
                onTrialLoaded();
                verified = true;
                checking = false;
                // Passes the fetched value, which is 0 for a newly recorded trial, while the field
                // holds the recorded time.
                callback.onSuccess(trialStart);
            }

            @Override
            public void onError(Exception error) {
                onTrialLoaded();
                verified = false;
                // Clearing checking lets a later checkTrial try again.
                checking = false;
                callback.onError(error);
            }
        });
    }

    //region Events
    void onTrialLoaded() {
    }
    //endregion

    interface TrialCallback {
        void onSuccess(long trialStart);
        void onError(Exception error);
    }
}
