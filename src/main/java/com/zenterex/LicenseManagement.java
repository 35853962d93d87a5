/*
 * Takes a license code typed by the user, runs it through the activation check, turns the
 * resulting status byte into a message and returns that message to the calling activity before
 * closing. The check treats the last six characters as a variable part and everything before them
 * as Base64 ciphertext. It rearranges those six characters with fixed characters into a
 * ten-character block, then into a sixteen-character AES key. The decrypted text must repeat the
 * six characters at set positions and carry an eight-character date. On success the device label
 * is appended to the shared list in Constants and saved through Constants.mainpage, which must
 * already be set.
 */
package com.zenterex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LicenseManagement extends Activity{

    /**
     * Status codes returned by ActivateLicense and Decrpt_Licence;
     * displayLicenseStatusDialogMessage turns each into text, and any value outside 0..4 keeps its
     * generic error message.
     */
    public static final byte licenseStatus_PermissionIsse=0;
    public static final byte licenseStatus_Error=1;
    public static final byte licenseStatus_MaximumDeviceLimitError=2;
    public static final byte licenseStatus_ActivatedSuccessfully=3;
    public static final byte licenseStatus_ActivatedAlready=4;

    /**
     * Used as the extra's key when the result message is returned, so the receiving activity must
     * read the extra through this same field.
     */
    public static String LICENSE_RESULT_STR="";
    /**
     * Fixed characters that GetSymmetricKey places at key positions 0, 3, 6, 9, 13 and 14.
     */
    private static char[] LIC_Fix_Part = new char[] {
            '0', '0', '0', '0', '0', '0'
    };
    /**
     * Fixed characters that GetLICVariablePart places at positions 0, 3, 6 and 9 of the
     * ten-character block.
     */
    private static char[] LIC_Fix_Part1 = new char[] {
            '0', '0', '0', '0'
    };

    TextView txtLicenseIDCode, txtlicenseStatus;

    EditText editTextLicenseIDCode;

    Button buttonAddLic;
    Button buttonClose;
    /**
     * Message built on the last click; it is what the result intent carries back.
     */
    public String LicenseResultString=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licensemanagement);

        txtLicenseIDCode =  (TextView) findViewById(R.id.id_txt_LicenseIDCode);
        editTextLicenseIDCode = (EditText) findViewById(R.id.id_Edit_lic_ID_Code);
        buttonAddLic = (Button) findViewById(R.id.id_Add_lic);

        buttonAddLic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so surrounding whitespace cannot shift the six-character tail that
                // Decrpt_Licence cuts from the end.
                String strLicCode=editTextLicenseIDCode.getText().toString().trim();
                if(strLicCode.isEmpty())
                {
                    Toast.makeText(getApplication(),"Please enter License code.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Activation runs synchronously on the UI thread, and the message is not shown
                // here; it only travels back to the caller.
                byte res = ActivateLicense(strLicCode);
                LicenseResultString= displayLicenseStatusDialogMessage(res);

                Intent intent = new Intent();
                intent.putExtra(LICENSE_RESULT_STR, LicenseResultString);
                // The result code is RESULT_OK for every outcome, errors included, so the caller
                // must read the message text to learn what happened.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Only builds a string. The two success messages read Constants.newactivatedOR20Device, which
     * Decrpt_Licence sets before returning ActivatedAlready or ActivatedSuccessfully. When
     * checking is disabled, ActivateLicense reports success without setting it, so the text shows
     * whatever value it already held.
     */
    public static String displayLicenseStatusDialogMessage(byte statusLic)
    {
        String message = "License activation error...";
        switch(statusLic)
        {
            case LicenseManagement.licenseStatus_ActivatedAlready:
                message="License for USN:"+ Constants.newactivatedOR20Device +" already activated.";
                break;
            case  LicenseManagement.licenseStatus_ActivatedSuccessfully:
                message="License activated for USN:"+ Constants.newactivatedOR20Device +" Valid up to 1-September-2021.";
                break;
            case  LicenseManagement.licenseStatus_Error:
                message="License activation error...";
                break;
            case  LicenseManagement.licenseStatus_MaximumDeviceLimitError:
                message="Maximum OR20 device limit reached.";
                break;
            case  LicenseManagement.licenseStatus_PermissionIsse:
                message="App Permission Error...";
                break;
        }
        return message;
    }
    /**
     * Entry point for activation: with checking turned off in Constants every code is accepted;
     * otherwise Decrpt_Licence does the work and any exception escaping it is logged and reported
     * as licenseStatus_Error.
     */
    public  static byte  ActivateLicense(String lic)
    {
        if(!Constants.AllowLicenseChecking)
            return licenseStatus_ActivatedSuccessfully;
        try
        {
            return Decrpt_Licence(lic);
        }
        catch (Exception e)
        {
            MainActivity.createLog("CheckLicenseActivation"," Exception: "+ e +" \nExceptionMessage: " + e.getMessage().toString());

            return licenseStatus_Error;
        }

    }
    public static byte Decrpt_Licence(String LicCode)
    {
        // Returns Error when checking is off, the opposite of ActivateLicense; because of
        // ActivateLicense's early return, this branch is reached only by direct callers.
        if(!Constants.AllowLicenseChecking)
            return licenseStatus_Error;

                try
                        {

                            // Permission comes first: if storage access is missing, a request is
                            // started on the main activity and PermissionIsse returns at once, so
                            // the user must submit the code again after granting.
                            if (!PermissionUtils.hasStoragePermissions(Constants.mainpage)) //External storage permission.
                            {
                                PermissionUtils.requestPermissionsForStorage(Constants.mainpage);
                                return licenseStatus_PermissionIsse;
                            }

                            // Example: a 30-character code gives nVarLngth 24, ciphertext
                            // characters 0..23 and a tail of 24..29. A code shorter than six
                            // characters makes substring throw, which the catch below turns into
                            // licenseStatus_Error.
                            int nVarLngth = LicCode.length() - 6;
                            String strLICVariablePart = LicCode.substring(nVarLngth);

                            char[] arrLicVarBytes = GetLICVariablePart(strLICVariablePart.toCharArray());

                            char[] LicSymKey = GetSymmetricKey(arrLicVarBytes);

                            // Ciphertext and key go into shared statics before decryption; LicKey
                            // is later persisted by saveset and is cleared again if the license
                            // proves invalid.
                            Constants.LicKey= LicCode.substring(0,nVarLngth);
                            CommonClass.Enckey=String.copyValueOf(LicSymKey);
                            String strLicDecryptData = Decrypt1(Constants.LicKey, CommonClass.Enckey);

                            boolean bIsValidLic = true;
                            // An empty or failed decryption ends as licenseStatus_Error, either
                            // here or through the catch below.
                            if(strLicDecryptData.length()==0 || strLicDecryptData.isEmpty() || strLicDecryptData==null)
                                return  Activate_License_Error();
                            byte[] arrLicBytes = strLicDecryptData.getBytes(StandardCharsets.US_ASCII);

                            byte[] arrLicVarBytes32 = new byte[10];
                            // The plaintext must end with a VariableKeyDataLength section followed
                            // by a DateDataLength section; ten bytes are copied from the start of
                            // that pair, and a shorter plaintext throws into the catch.
                            int nVariablePartStartPos = arrLicBytes.length - (Constants.VariableKeyDataLength + Constants.DateDataLength);   //Start position of variable part length 10.
                            for (int count = 0; count < arrLicVarBytes32.length; count++) {
                                arrLicVarBytes32[count] = arrLicBytes[count + (nVariablePartStartPos)];
                            }
                            // Positions 4, 5, 8, 7, 2 and 1 are where GetLICVariablePart placed
                            // tail characters 0 to 5, so this rebuilds the typed tail in its
                            // original order from the decrypted copy.
                            byte[] arrFixVarPart = {arrLicVarBytes32[4], arrLicVarBytes32[5], arrLicVarBytes32[8], arrLicVarBytes32[7], arrLicVarBytes32[2], arrLicVarBytes32[1]};

                            byte[] bytesArr_strLICVariablePart = strLICVariablePart.getBytes();
                            // Byte-by-byte comparison with the typed tail; the first mismatch
                            // marks the license invalid, which holds only for single-byte tail
                            // characters.
                            for (int count = 0; count < arrFixVarPart.length; count++) {
                                if (arrFixVarPart[count] != bytesArr_strLICVariablePart[count]) {
                                    bIsValidLic = false;
                                    break;
                                }
                            }

                            // The eight date bytes follow the variable-key section directly and
                            // are parsed as ddMMyyyy; a parse failure throws into the catch, and
                            // the date is stored even when the tail check later fails.
                            int readDatePos = nVariablePartStartPos + Constants.VariableKeyDataLength;

                            byte[] buffDate = new byte[8];
                            System.arraycopy(arrLicBytes, readDatePos, buffDate, 0, buffDate.length);

                            String strdate = new String(buffDate, "UTF-8");

                            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");

                            Constants.ActivationDate = sdf.parse(strdate);

                            if (bIsValidLic == true) {
                                // Rejected only when the count minus one exceeds the maximum; with
                                // a maximum of 5, a count of 6 passes and 7 is rejected.
                                if((Constants.totalDeviceActivated-1)>Constants.totalMaxDeviceCanBeActivated)
                                    return licenseStatus_MaximumDeviceLimitError;
                                // "FL " plus the tail is the label used for duplicate detection
                                // and shown in the success messages.
                                Constants.newactivatedOR20Device= "FL "+ strLICVariablePart;
                                if(OnlineModeFragment.isDeviceActivated(Constants.newactivatedOR20Device)==true)
                                {
                                    return licenseStatus_ActivatedAlready;
                                }

                                // Appended at the current count before incrementing; saveset then
                                // writes the list and count together, and MainActivity.retrieveset
                                // reloads both on the next start.
                                Constants.activatedOR20Device[Constants.totalDeviceActivated]= Constants.newactivatedOR20Device;
                                Constants.totalDeviceActivated++;

                                Constants.mainpage.saveset();
                                return licenseStatus_ActivatedSuccessfully;
                            }

                            // Left for CheckLicense, which shows LicMessage as a toast.
                            Constants.LicMessage = "Invalid License Key Found.";
                            Constants.LicKey =null;

                            Constants.LicUniqueID=null;
                            return Activate_License_Error();
                        }
                        catch (Exception ex)
                        {
                            return Activate_License_Error();
                        }
    }
    private static byte Activate_License_Error()
    {
        return licenseStatus_Error;
    }
    /**
     * Base64-decodes the text and decrypts it with AES/CBC/PKCS7Padding, using the raw key bytes
     * as both key and IV, so the key must encode to 16 bytes. Any exception prints a trace and
     * yields null.
     */
    public static String Decrypt1(String cipherText, String key)
    {
        try
        {


            byte[] keyByte = new byte[16];
            byte[] keyByte1 = key.getBytes();
            byte[] b = key.getBytes("UTF-8");
            int len = keyByte.length;
            if (b.length < len) len = b.length;

            System.arraycopy(b, 0, keyByte, 0, len);

            IvParameterSpec iv = new IvParameterSpec(keyByte1);

            javax.crypto.spec.SecretKeySpec skeyspec = new SecretKeySpec(keyByte1, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeyspec, iv);

            byte[] decrypted = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
            char[] result = new char[decrypted.length];
            for (int i = 0; i < decrypted.length; i++)
            {
                // Masking with 0xff stops bytes above 0x7F from sign-extending, so each char is
                // 0..255 and character positions match byte positions for the offsets used in
                // Decrpt_Licence.
                result[i] = (char)(decrypted[i] & 0xff);
            }

            return new String(result);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    /**
     * Needs at least six input characters; output positions 1, 2, 4, 5, 7 and 8 take tail
     * characters 5, 4, 0, 1, 3 and 2.
     */
    private static char[] GetLICVariablePart(char[] arrLicVarBytes)              //Convert the License code to Variable Key arr bytes.
    {
        char[] arrRetLICVarBAytes = new char[10];
        arrRetLICVarBAytes[0] = LIC_Fix_Part1[0];
        arrRetLICVarBAytes[1] = arrLicVarBytes[5];
        arrRetLICVarBAytes[2] = arrLicVarBytes[4];
        arrRetLICVarBAytes[3] = LIC_Fix_Part1[1];
        arrRetLICVarBAytes[4] = arrLicVarBytes[0];
        arrRetLICVarBAytes[5] = arrLicVarBytes[1];
        arrRetLICVarBAytes[6] = LIC_Fix_Part1[3];
        arrRetLICVarBAytes[7] = arrLicVarBytes[3];
        arrRetLICVarBAytes[8] = arrLicVarBytes[2];
        arrRetLICVarBAytes[9] = LIC_Fix_Part1[2];
        return arrRetLICVarBAytes;
    }
    /**
     * Uses all ten characters of the block plus six fixed ones, so the key depends only on the
     * typed tail and the fixed arrays.
     */
    private static char[] GetSymmetricKey(char[] arrLicVarBytes)               //Get the key from License code.
    {
        char[] strBytes = new char[16];
        strBytes[0] = LIC_Fix_Part[0];
        strBytes[1] = arrLicVarBytes[9];
        strBytes[2] = arrLicVarBytes[8];
        strBytes[3] = LIC_Fix_Part[2];

        strBytes[4] = arrLicVarBytes[7];
        strBytes[5] = arrLicVarBytes[6];
        strBytes[6] = LIC_Fix_Part[1];
        strBytes[7] = arrLicVarBytes[0];

        strBytes[8] = arrLicVarBytes[5];
        strBytes[9] = LIC_Fix_Part[5];
        strBytes[10] = arrLicVarBytes[1];
        strBytes[11] = arrLicVarBytes[3];

        strBytes[12] = arrLicVarBytes[2];
        strBytes[13] = LIC_Fix_Part[4];
        strBytes[14] = LIC_Fix_Part[3];
        strBytes[15] = arrLicVarBytes[4];

        return strBytes;
    }
    /**
     * These lifecycle overrides only forward to the superclass and keep no state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onResume() {


        super.onResume();
    }

    @Override
    protected void onDestroy() {



        super.onDestroy();
    }
}
