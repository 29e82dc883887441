package com.zenratro.secnotes.security;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.zenratro.secnotes.EnvInitiatorHelper;
import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.utils.DatabaseHelper;
import com.zenratro.secnotes.utils.Tea;
import com.zenratro.secnotes.utils.Utils;

/**
 * This will hold all methods that is necessary to store/retrieve password etc...
 */

public class SecurityHelper {

	public static final String NOSEC_PASSWORD = "nopassword";
	
	private Context context;
	private DatabaseHelper mDbHelper;
	public static final byte SECLEVEL_NORMAL = 0;
	public static final byte SECLEVEL_SHOWPROTECTED = 1;
	public static final byte SECLEVEL_HIDEPROTECTED = 2;
	
	public static final byte SECTYPE_NEW = 10;	//New user
	public static final byte SECTYPE_PSSWD = 11;	//Normal user with password
	public static final byte SECTYPE_PATTERN = 12;	//Normal user with pattern
	public static final byte SECTYPE_NONE = 13;	//no password
	public static final byte SECTYPE_PIN= 14;	//Normal user with pin
	
	
	public SecurityHelper(Context context, DatabaseHelper dbhelper) {
		this.context = context;
		mDbHelper = dbhelper;
	}

	public SecurityHelper(Context context) {
		this.context = context;
		mDbHelper = DatabaseHelper.getInstance(context);
	}
	
	
	public byte getSecurityType(){
		// Only works when context is an Activity; any other Context throws ClassCastException here
		// and in every accessor below.
		return ((SecnotesApplication)((Activity)context).getApplication()).getSecType();
	}
	/**
	 * Important change the password and change the variable SECRITY_TYPE This
	 * has to match.
	 * 
	 * The original password is bydefault encrypted by a fixed key
	 * in SSEC_VAL. This will be useful to get the original
	 * password even if user dont have the password. Useful if we want to export
	 * he all the password protected contents elsewhere.
	 * 
	 * @param secType
	 * @param psswd
	 */
	public void changePsswd(byte secType, String psswd) {

		if (psswd.length() < 4) {
			Toast.makeText(context, "Password should be atleast 4 characters!!!", Toast.LENGTH_SHORT).show();
		}
		// The password is its own key, so the stored value can only be reproduced by entering the
		// same password again, as setPsswd does.
		Tea tea = new Tea(psswd);
		String encryptPass = tea.encryptString(psswd);
		
		((SecnotesApplication)((Activity)context).getApplication()).setSecPsswd(encryptPass);	///change global value
		((SecnotesApplication)((Activity)context).getApplication()).setPasword(psswd);
		((SecnotesApplication)((Activity)context).getApplication()).setSecType(secType);
		((SecnotesApplication)((Activity)context).getApplication()).setSsecval(psswd);
		
		//Update database as well
		EnvInitiatorHelper.saveEnv(context, EnvInitiatorHelper.ENV_SECPSSWD);
		EnvInitiatorHelper.saveEnv(context, EnvInitiatorHelper.ENV_SECTYPE);
		
		// Changing the password counts as a successful login for the current session.
		this.setAuthenticated(true);	//Setting authentication as true since user has entered correct password

		/** IMPORTANT ***/
		// Since this is entering a new password the original is stored as
		// encrypted and can be decrypted by
		// our static key for further use/export protected content
		tea = new Tea("ssecval-key-placeholder");
		// This copy uses a fixed key instead of the password, so it can be decrypted without
		// knowing the password.
		String psswd2 = tea.encryptString(psswd);
		EnvInitiatorHelper.upsert(mDbHelper, EnvInitiatorHelper.ENV_SSECVAL, psswd2);
	}

	/**
	 * Stores the entered password and checks it against the stored entry.
	 * 
	 * The entered password is encrypted with itself as key and compared with
	 * the stored encrypted password; on a match the user is authenticated.
	 * @param password
	 */
	public void setPsswd(String password) {
		
		((SecnotesApplication)((Activity)context).getApplication()).setPasword(password);
		
		// Reads the in-memory value that changePsswd sets, not the database row directly.
		String dbPass = getSecEntry();
		Tea tea = new Tea(password);
		String encrypted = tea.encryptString(password);
		// Cleared first so that a wrong attempt also drops any earlier authentication.
		this.setAuthenticated(false);
		// A match needs encryptString to give the same output for the same key and input as when
		// the entry was stored.
		if(dbPass.equals(encrypted)){
			Utils.logData("Got correct password");
			this.setAuthenticated(true);
		}else{
			Utils.logData("Got in-correct password");
		}
	}

	public String getPsswd() {
		return ((SecnotesApplication)((Activity)context).getApplication()).getPassword();
	}

	public String getSsecval() {
		return ((SecnotesApplication)((Activity)context).getApplication()).getSsecval();
	}
	
	
	public String getSecEntry() {
		return ((SecnotesApplication)((Activity)context).getApplication()).getSecPsswd();
	}
	
	public void setAuthenticated(boolean authenticated) {
		((SecnotesApplication)((Activity)context).getApplication()).setAuthenticated(authenticated);
		
	}

}
