/*
 * Stores string values in SharedPreferences encrypted with an AES/CBC key from the Android
 * KeyStore that needs user authentication, and reads them back after a fingerprint prompt. execute
 * runs each requested action on Cordova's thread pool by finding a method with the signature
 * (JSONArray, CallbackContext) through reflection. set and get record the pending key, data and
 * callback in fields, prepare the shared mCipher and show a dialog fragment holding a CryptoObject
 * over that cipher. The dialog's callback then encrypts or decrypts with mCipher and answers the
 * saved CallbackContext. Each entry's IV is stored next to its ciphertext.
 */
package net.prisara.fingerprint;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BiometricPlugin extends CordovaPlugin {

    /**
     * Alias of the single AES key used for every entry; createKey generates it only when the alias
     * is absent.
     */
    private static final String KEY_NAME = "itx_px.key";
    /**
     * Each entry's IV is kept under this name, a dot and the entry's key. An entry stored when one
     * IV was kept for all of them is read with the IV kept under this name alone.
     */
    private static final String KEY_IV = "itx_px_key_iv";
    private static final String TAG = "BiometricPlugin";
    /**
     * Callback of the pending get or set, answered later from onAuthenticated or onError rather
     * than in the action itself.
     */
    private CallbackContext mCallbackContext;
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    /**
     * One cipher shared by every request: initCipher prepares it for a mode, and the same instance
     * goes into the CryptoObject, so the fingerprint match unlocks it for the later doFinal.
     */
    private Cipher mCipher;
    private KeyguardManager mKeyguardManager;
    private FingerprintManager mFingerprintManager;
    /**
     * Each is non-null from the moment its dialog is shown until its callback clears it;
     * checkNoDialogOpen reads their visibility.
     */
    private FingerprintAuthenticationDialogFragment decryptFragment;
    private FingerprintAuthenticationDialogFragment encryptFragment;
    private SharedPreferences mSharedPreferences;
    /**
     * Built once on first use and reused, so onResume can attach the same instances again.
     */
    private FingerprintUiHelper.Callback onEncryptCallback;
    private FingerprintUiHelper.Callback onDecryptCallback;
    /**
     * Pending request state. It is shared by get and set and read later by the dialog callbacks,
     * so a call made while a dialog is open is refused.
     */
    private String mKey;
    private String mData;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Below API 23 nothing is loaded; isSystemAvailable then returns false, so isAvailable and
        // validateBiometric report code -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
        mFingerprintManager = cordova.getActivity().getSystemService(FingerprintManager.class);

        // Without a FingerprintManager, the keystore, generator, cipher and keyguard manager are
        // not loaded either.
        if (!isSystemAvailable()) {
            return;
        }

        loadEncryptionTools();
        // A key with setUserAuthenticationRequired can only be generated once a secure lock screen
        // is set up, so creation waits for both checks.
        if (isSecure() && hasFingerprints()) {
            createKey();
        }
    }

    /**
     * Each failure is rethrown as a RuntimeException, so initialize fails instead of leaving
     * fields half set.
     */
    private void loadEncryptionTools() {
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException(
                    "Failed to get an instance of KeyStore", e);
        }

        try {
            mKeyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }

        try {
            // AES/CBC/PKCS7Padding must match the block mode and padding given to the key in
            // createKey, or cipher init rejects the key.
            mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
        // mKeyguardManager is assigned only here, so isSecure relies on this method having run.
        mKeyguardManager = cordova.getActivity().getSystemService(KeyguardManager.class);
    }

    private boolean isSecure() {
        if (!mKeyguardManager.isKeyguardSecure()) {
            Log.d(TAG, "Secure lock screen hasn't set up.\n"
                    + "Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint");
            return false;
        }
        return true;
    }

    private boolean hasFingerprints() {
        if (!isSystemAvailable()) {
            return false;
        }
        if (!mFingerprintManager.hasEnrolledFingerprints()) {
            Log.d(TAG, "Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint");
            return false;
        }
        return true;
    }

    private boolean isSystemAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return mFingerprintManager != null;
    }

    private boolean isDetected() {
        if (!isSystemAvailable()) {
            return false;
        }
        if (!mFingerprintManager.isHardwareDetected()) {
            Log.d(TAG, "No Fingerprint hardware detected");
            return false;
        }
        return true;
    }

    /**
     * The checks run in order and the first failure picks the code: -1 no API or manager, 1 no
     * hardware, 2 no enrolled fingerprint, 3 no secure lock screen, 4 cipher not ready, 0 all
     * pass. For example, hardware with no enrolled fingerprint returns 2 without checking the lock
     * screen.
     */
    private int getErrorCode() {

        if (!isSystemAvailable()) {
            return -1;
        }

        if (!isDetected()) {
            return 1;
        }

        if (!hasFingerprints()) {
            return 2;
        }

        if (!isSecure()) {
            return 3;
        }

        // Side effect: mCipher is left initialised for encryption, and the key may be created or
        // replaced.
        if (!initCipher(Cipher.ENCRYPT_MODE)) {
            return 4;
        }

        return 0;
    }

    public Activity getActivity() {
        return cordova.getActivity();
    }

    /**
     * Returns whether mCipher is ready for the mode; checked exceptions are logged and turned into
     * false. Decrypt mode reads mKey, so callers set it first.
     */
    private boolean initCipher(int mode) {

        try {
            // AndroidKeyStore must be loaded before aliases or keys can be read.
            mKeyStore.load(null);
            // Only encryption creates a missing key; decryption never does.
            if (mode == Cipher.ENCRYPT_MODE && !mKeyStore.containsAlias(KEY_NAME)) {
                createKey();
            }
            SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
            if (mode == Cipher.ENCRYPT_MODE) {
                try {
                    mCipher.init(Cipher.ENCRYPT_MODE, key);
                } catch (KeyPermanentlyInvalidatedException invalidated) {
                    mKeyStore.deleteEntry(KEY_NAME);
                    createKey();
                    key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
                    mCipher.init(Cipher.ENCRYPT_MODE, key);
                }
            } else {
                // Decrypt mode needs the IV saved when mKey's entry was encrypted. Here
                // KeyPermanentlyInvalidatedException falls into the InvalidKeyException catch, so
                // the method returns false and leaves the key in place.
                String base64Iv = mSharedPreferences.getString(KEY_IV + "." + mKey, mSharedPreferences.getString(KEY_IV, ""));
                // NO_WRAP matches the encoding used when the IV was written in encrypt.
                byte[] iv = Base64.decode(base64Iv, Base64.NO_WRAP);
                IvParameterSpec spec = new IvParameterSpec(iv);
                // CBC decryption needs the same IV that was used to encrypt the entry.
                mCipher.init(Cipher.DECRYPT_MODE, key, spec);
            }
            return true;
        } catch (CertificateException | IOException | KeyStoreException |
                UnrecoverableKeyException | NoSuchAlgorithmException |
                InvalidAlgorithmParameterException |
                InvalidKeyException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Runs after the fingerprint match, when mCipher is unlocked for encryption. Empty data
     * returns false without using the cipher; exceptions are logged and give false, which the
     * encrypt callback reports as code -9.
     */
    private Boolean encrypt(String key, String data) {
        try {
            if(data.isEmpty())
                return false;
            byte[] bytes = mCipher.doFinal(data.getBytes());
            // The keystore chose the IV when the cipher was initialised, so it is read back here
            // and saved for decryption.
            byte[] iv = mCipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
            String base64Iv = Base64.encodeToString(iv, Base64.NO_WRAP);
            String encodedText = Base64.encodeToString(bytes, Base64.NO_WRAP);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            // Ciphertext and IV go into one commit so they are written together.
            if(!encodedText.isEmpty()) {
                editor.putString(key, encodedText);
                editor.putString(KEY_IV + "." + key, base64Iv);
                editor.commit();
            }
            else {
                return false;
            }
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Failed to encrypt the data with the generated key." + e.getMessage());
        }
        return false;
    }

    /**
     * Empty input is returned as is; any failure returns an empty string, and the decrypt callback
     * reports both as code 52.
     */
    private String decrypt(String encrypted) {

        if(encrypted.isEmpty())
            return encrypted;
        try {
            byte[] toDecrypt = Base64.decode(encrypted, Base64.NO_WRAP);
            byte[] decrypted = mCipher.doFinal(toDecrypt);
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to decrypt the data with the generated key.");
        }
        return "";
    }

    /**
     * Does nothing when the alias exists. Because user authentication is required, each encrypt or
     * decrypt operation must be unlocked through a fingerprint CryptoObject.
     */
    public void createKey() {
        try {
            mKeyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder

            if (!mKeyStore.containsAlias(KEY_NAME)) {

                // Block mode and padding here must match the transformation chosen in
                // loadEncryptionTools.
                mKeyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                mKeyGenerator.generateKey();
            }
        } catch (KeyStoreException
                | NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The work runs off the calling thread and true is returned at once, so Cordova treats
        // every action as accepted and the result arrives only through callbackContext.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Class[] argTypes = new Class[]{JSONArray.class, CallbackContext.class};
                try {
                    // Actions resolve to the methods declared on the runtime class with this
                    // signature, such as isAvailable, validateBiometric, get, set, has and remove.
                    // When no method matches, the exception is printed and no reply is sent.
                    Method m = BiometricPlugin.this.getClass().getDeclaredMethod(action, argTypes);
                    m.invoke(BiometricPlugin.this, args, callbackContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    /**
     * Succeeds when hardware is present and a fingerprint is enrolled; unlike validateBiometric,
     * the lock screen and the key are not checked.
     */
    public void isAvailable(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject result = new JSONObject();

            if(isDetected() && hasFingerprints()) {
                result.put("userEnabled",true);
                callbackContext.success(createResponse(result));
            }
            else{
                // This branch is reached only when isDetected or hasFingerprints failed, so the
                // code here is -1, 1 or 2.
                result.put("code", getErrorCode());
                result.put("message", "No biometrics available");

                callbackContext.error(createResponse(result));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the secure lock screen and a usable encryption cipher to isAvailable's checks;
     * initCipher may create or regenerate the key here.
     */
    public void validateBiometric(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject result = new JSONObject();
            result.put("code", 0);

            if(isDetected() && hasFingerprints() && isSecure() && initCipher(Cipher.ENCRYPT_MODE)) {
                callbackContext.success(createResponse(result));
            }
            else{
                // getErrorCode repeats the checks and may initialise the cipher a second time.
                result.put("code", getErrorCode());
                result.put("message", "Invalid biometrics");
                callbackContext.error(createResponse(result));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismissal errors are swallowed so the callback can still send its reply.
     */
    private void dismissPopup(FingerprintAuthenticationDialogFragment dialog) {
        try {
            dialog.dismissAllowingStateLoss();
        } catch (Exception exc) {

        }
    }

    /**
     * While a fingerprint dialog is showing, the call is refused with code 50 and the pending
     * request stays as it is. Code 52 means no key usable or no stored value; code 50 means an
     * exception occurred.
     */
    public void get(JSONArray args, CallbackContext callbackContext) {
        try {
            checkNoDialogOpen();
            // mKey must be set before initCipher, because decrypt mode looks up the entry's IV
            // through it.
            mKey = args.getString(0);
            mCallbackContext = callbackContext;
            // A cipher that cannot be prepared and an entry that is missing both give code 52.
            if (initCipher(Cipher.DECRYPT_MODE) && mSharedPreferences.contains(mKey)) {

                decryptFragment = new FingerprintAuthenticationDialogFragment();
                // The CryptoObject wraps the shared mCipher, which decrypt uses in
                // onAuthenticated.
                decryptFragment.setCryptoObject(new FingerprintManager.CryptoObject(mCipher))
                        .setParentPlugin(this)
                        .setCallback(getOnDecryptCallback());
                decryptFragment.show(getActivity().getFragmentManager(), TAG);

            } else {
                JSONObject output = new JSONObject();
                output.put("code", 52);
                output.put("message", "No data available");
                callbackContext.error(createResponse(output));
            }
        } catch (Exception e) {
            // Every thrown exception ends here, including the refusal from checkNoDialogOpen.
            try {
                JSONObject output = new JSONObject();
                output.put("code", 50);
                output.put("message", "Error retrieving data.");
                callbackContext.error(createResponse(output));
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Error replies are plain strings, unlike the JSON objects returned by get. While a fingerprint
     * dialog is showing, the call is refused and the pending request stays as it is.
     */
    public void set(JSONArray args, CallbackContext callbackContext) {
        try {
            checkNoDialogOpen();
            mKey = args.getString(0);
            mData = args.getString(1);
            mCallbackContext = callbackContext;
            // Encrypt mode creates a missing key, so the else branch covers keystore and cipher
            // errors.
            if (initCipher(Cipher.ENCRYPT_MODE)) {

                encryptFragment = new FingerprintAuthenticationDialogFragment();
                encryptFragment.setCryptoObject(new FingerprintManager.CryptoObject(mCipher))
                        .setParentPlugin(this)
                        .setCallback(getOnEncryptCallback());
                encryptFragment.show(getActivity().getFragmentManager(), TAG);

            } else {
                callbackContext.error("No data available");
            }
        } catch (Exception e) {
            callbackContext.error("Error retrieving data.");
        }
    }

    /**
     * Only a fragment that is visible counts as open.
     */
    private void checkNoDialogOpen() {
        if ((decryptFragment != null && decryptFragment.isVisible())
                || (encryptFragment != null && encryptFragment.isVisible())) {
            throw new IllegalStateException("A fingerprint dialog is already open");
        }
    }

    /**
     * Checks only whether the preference exists; no authentication and no key check.
     */
    public void has(JSONArray args, CallbackContext callbackContext) {
        try {
            String key = args.getString(0);
            if (mSharedPreferences.contains(key)) {
                callbackContext.success();
            } else {
                callbackContext.error("No data available");
            }
        } catch (Exception e) {
            callbackContext.error("Error retrieving data.");
        }
    }

    /**
     * Removes the entry without authentication. Its IV and the key stay in place.
     */
    public void remove(JSONArray args, CallbackContext callbackContext) {
        try {
            String key = args.getString(0);
            if (mSharedPreferences.contains(key)) {
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.remove(key);
                editor.commit();
                callbackContext.success();
            } else {
                callbackContext.error("No data available");
            }
        } catch (Exception e) {
            callbackContext.error("Error retrieving data.");
        }
    }

    /**
     * Attaches the stored callbacks again to any dialog still referenced; they are never null
     * here, because a fragment exists only after its getter built them.
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if (decryptFragment != null) {
            decryptFragment.setCallback(onDecryptCallback);
        }
        if (encryptFragment != null) {
            encryptFragment.setCallback(onEncryptCallback);
        }
    }

    /**
     * Every JSON reply gets os and device fields.
     */
    private JSONObject createResponse(JSONObject output) throws JSONException {
        output.put("os", "android");

        output.put("device", getDeviceSpec());
        return output;
    }

    /**
     * Reports fingerprint whenever hardware is detected, whether or not a fingerprint is enrolled.
     */
    private JSONObject getDeviceSpec() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("method", "none");
        result.put("handler", "none");
        if (isDetected()) {
            result.put("method", "fingerprint");
            result.put("handler", "fingerprint");
        }
        return result;
    }

    /**
     * onAuthenticated encrypts mKey and mData as captured by set, after the dialog is closed and
     * its field cleared.
     */
    private FingerprintUiHelper.Callback getOnEncryptCallback() {
        if (onEncryptCallback == null) {
            onEncryptCallback = new FingerprintUiHelper.Callback() {

                @Override
                public void onAuthenticated() {
                    dismissPopup(encryptFragment);
                    encryptFragment = null;
                    // A false result, whether from empty data or an exception, is reported as code
                    // -9.
                    if(!encrypt(mKey, mData))
                    {
                        try {
                            JSONObject output = new JSONObject();
                            output.put("code", -9);
                            output.put("message", "Authentication Failed");
                            mCallbackContext.error(createResponse(output));                            
                        }
                        catch(Exception exc)
                        {
                            exc.printStackTrace();
                        }
                    }
                    else{
                        mCallbackContext.success();
                    }
                }

                @Override
                public void onError(int errorCode, CharSequence errString) {
                    try {
                        dismissPopup(encryptFragment);
                        encryptFragment = null;
                    } catch (Exception exc) {

                    }
                    try {
                        JSONObject output = new JSONObject();
                        output.put("code", errorCode);
                        output.put("message", errString);
                        mCallbackContext.error(createResponse(output));
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            };
        }
        return onEncryptCallback;
    }

    /**
     * Mirrors the encrypt callbacks, but reads the ciphertext stored under mKey and replies with
     * the plaintext in data.
     */
    private FingerprintUiHelper.Callback getOnDecryptCallback() {
        if (onDecryptCallback == null) {
            onDecryptCallback = new FingerprintUiHelper.Callback() {
                @Override
                public void onAuthenticated() {
                    try {
                        JSONObject output = new JSONObject();
                        output.put("code", 0);
                        dismissPopup(decryptFragment);
                        decryptFragment = null;
                        // An entry removed between get and the fingerprint match reads as "",
                        // decrypt returns "", and the reply is code 52.
                        String encryptedText = mSharedPreferences.getString(mKey, "");
                        String decryptedText = decrypt(encryptedText);
                        // An empty plaintext and a decryption failure cannot be told apart; both
                        // give code 52.
                        if(decryptedText.isEmpty()) {
                            output.put("code", 52);
                            output.put("message", "No data available");
                            mCallbackContext.error(createResponse(output));                            
                        }
                        else{
                             output.put("data", decryptedText);
                             mCallbackContext.success(createResponse(output));
                        }                        
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, CharSequence errString) {
                    try {
                        dismissPopup(decryptFragment);
                        decryptFragment = null;
                    } catch (Exception exc) {

                    }
                    try {
                        JSONObject output = new JSONObject();
                        output.put("code", errorCode);
                        output.put("message", errString);
                        mCallbackContext.error(createResponse(output));
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            };
        }
        return onDecryptCallback;
    }
}
