/*
 * Game activity that starts the game as a non-store launch and offers hooks to reset ad retry
 * counts and obtain a persisted device id.
 */
package com.telneza.Kickoff;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;

import com.telneza.SimpleGame.GL2JNIActivity;

public class Kickoff extends GL2JNIActivity {
    private static final String TAG = "Kickoff";
    private static SharedPreferencesHelper sharedPreferencesHelper;
    private static final String PE_ADID_KEY = "tfm_adid";

    /**
     * Any startup exception is reported to TASDK instead of being thrown further.
     */
    @Override
    protected void startGame() {
        try {
            boolean fromStore = false;
            startGame(fromStore);
        }
        catch (Exception e){
            TASDK.trackStartStep("start_game_error", e.toString());
        }
    }

    /**
     * The dialog cannot be cancelled from outside its buttons. OK redirects to Google Play, and
     * Cancel only closes it.
     */
    private void showSideLoadWarning() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.download_from_google_play)
                .setCancelable(false)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_ok, (dialog, which) -> redirectToGooglePlay())
                .show();
    }

    @Keep
    public void resetAdmobRetryTimes() {
        AdsAgent.getInstance().resetRetryTimes();
    }
    /**
     * Returns the stored id when one exists. Otherwise it takes the advertising id, falls back to
     * getDeviceMac when that is empty, and saves a non-null result so later calls reuse it.
     */
    @Keep
    public static String initSharedPreferencesHelper() {
        String deviceId = "";
        sharedPreferencesHelper = new SharedPreferencesHelper(ContextManager.getApplication(),"TFM_ADID");
        if(sharedPreferencesHelper.contain(PE_ADID_KEY)){
            deviceId = sharedPreferencesHelper.getSharedPreference(PE_ADID_KEY,"").toString().trim();
        }else{
            deviceId = AdsAgent.getDeviceADID();
            if(deviceId.isEmpty()){
                Log.i(TAG,"getDeviceADID is empty");
                deviceId = getDeviceMac();
            }
            if(deviceId!=null) sharedPreferencesHelper.save(PE_ADID_KEY,deviceId);
        }
        return deviceId;
    }
}
