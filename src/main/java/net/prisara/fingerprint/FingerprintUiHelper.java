/*
 * Runs fingerprint authentication for the dialog, updates its icon and status text, and reports
 * the outcome through Callback after short delays. startListening starts authentication with a
 * CryptoObject and a new CancellationSignal. stopListening cancels it and sets mSelfCancelled, so
 * the error that follows is ignored. Error and help text shows for 1600 ms before the hint
 * returns. A match shows success and calls onAuthenticated 1300 ms later; the third failed match
 * calls onError(-1) after 1000 ms.
 */
package net.prisara.fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisara.paychextlo.R;

public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * How long error text stays before the hint returns, and the delay before a system error
     * reaches onError.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    private static final long SUCCESS_DELAY_MILLIS = 1300;
    private static final long DISMISS_TIMEOUT_MILLIS = 1000;
    /**
     * tries starts at 0, so failures one and two raise it to 2 and the third reaches the reporting
     * branch.
     */
    private static final int MAX_TRIES = 3;

    private final FingerprintManager mFingerprintManager;

    private final TextView mErrorTextView;
    private final ImageView mIcon;

    private final Callback mCallback;
    private CancellationSignal mCancellationSignal;

    /**
     * Set by stopListening so the error caused by its own cancel is not shown or reported.
     */
    private boolean mSelfCancelled;
    private int tries=0;

    FingerprintUiHelper(FingerprintManager fingerprintManager,
                        ImageView icon, TextView errorTextView, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
    }

    public boolean isFingerprintAuthAvailable() {
        return mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // With no hardware or no enrolled fingerprint, no authentication starts and no callback
        // will arrive.
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        mFingerprintManager
                .authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, this, null);
        mIcon.setImageResource(R.drawable.ic_fp_40px);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        // The delay gives the user time to read the message before the caller dismisses the
        // dialog.
        if (!mSelfCancelled) {
            showError(errString);
            mIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onError(errMsgId, errString);
                }
            }, ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help messages only update the text; they do not count as failed tries.
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        showError(mIcon.getResources().getString(
                R.string.fingerprint_not_recognized));
        // Worked example: tries is 0, then 1, then 2; on the third failure 2 < 2 is false, so
        // onError is scheduled.
        if(tries < (MAX_TRIES -1))
        {
            tries++;
        }
        else{
            mIcon.postDelayed(new Runnable() {
              @Override
              public void run() {
                  mCallback.onError(-1, "Authentication Failed");
              }
            }, DISMISS_TIMEOUT_MILLIS);   
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        hideError();
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        // hideError restored the hint colour and text, so the success colour and message are
        // applied after it.
        mIcon.setImageResource(R.drawable.ic_fingerprint_success);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.success_color, null));
        mErrorTextView.setText(
                mErrorTextView.getResources().getString(R.string.fingerprint_success));
        mIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallback.onAuthenticated();
            }
        }, SUCCESS_DELAY_MILLIS);   
    }

    private void showError(CharSequence error) {
        mIcon.setImageResource(R.drawable.ic_fingerprint_error);
        mErrorTextView.setText(error);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.warning_color, null));
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        // The pending reset is removed first, so each new error stays for the full timeout.
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    private void hideError() {
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.hint_color, null));
        mErrorTextView.setText(
                mErrorTextView.getResources().getString(R.string.fingerprint_hint));
        mIcon.setImageResource(R.drawable.ic_fp_40px);
    }

    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            hideError();
        }
    };
    /**
     * Callback interface used by client
     *
     */
    public interface Callback {

        /**
         * Called 1300 ms after a successful match.
         */
        void onAuthenticated();

        /**
         * Receives the system error code, or -1 with a fixed message after too many failed
         * matches.
         */
        void onError(int errorCode, CharSequence error);
    }
}
