/*
 * Shows the fingerprint prompt in a dialog and connects it to a FingerprintUiHelper. The caller
 * sets the crypto object and the callback before the dialog is shown: onCreateView hands the
 * callback to the helper it builds, and onResume starts listening with the crypto object. The
 * helper is created in onCreateView, so it exists by the time onResume and onPause use it.
 * Listening runs only between onResume and onPause, so the sensor is released whenever the dialog
 * leaves the foreground.
 */
package net.prisara.fingerprint;

import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prisara.paychextlo.R;

/**
 * The fingerprint dialog: listens with the crypto object while resumed and reports through the
 * callback; the cancel button reports the user-cancel error.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    private FingerprintManager.CryptoObject mCryptoObject;
    private BiometricPlugin mParentPlugin;
    private FingerprintUiHelper.Callback mCallback;
    private FingerprintUiHelper mFingerprintUiHelper;

    /**
     * Returns this so the setters can be chained; setCallback returns nothing, so it has to come
     * last or stand alone.
     */
    public FingerprintAuthenticationDialogFragment setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
        return this;
    }

    public FingerprintAuthenticationDialogFragment setParentPlugin(BiometricPlugin parentPlugin) {
        mParentPlugin = parentPlugin;
        return this;
    }

    public void setCallback(FingerprintUiHelper.Callback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fingerprint_dialog, container, false);
        // The cancel button does not dismiss the dialog here; it only reports the user-cancel
        // error through the callback, so the callback must be set before the view is clicked.
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onError(FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED, "Canceled by user");
            }
        });
        mFingerprintUiHelper = new FingerprintUiHelper(
                getActivity().getSystemService(FingerprintManager.class),
                view.findViewById(R.id.fingerprint_icon),
                view.findViewById(R.id.fingerprint_status), mCallback);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mFingerprintUiHelper.startListening(mCryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        mFingerprintUiHelper.stopListening();
    }
}
