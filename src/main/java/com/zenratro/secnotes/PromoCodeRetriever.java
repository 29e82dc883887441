/*
 * Redeems a promo code by downloading a JSON document named after the code and, if it parses,
 * moving the limited-premium expiry forward and saving it. init must run before execute so the
 * activity and code are set. onPreExecute shows a cancellable progress dialog. doInBackground
 * checks the code and connectivity and reads the response into result. onPostExecute turns
 * errorcode and result into a toast, parsing the JSON only when neither reports a problem.
 */
package com.zenratro.secnotes;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zenratro.secnotes.broadcaster.ReceiverActivity;
import com.zenratro.secnotes.utils.Common;
import com.zenratro.secnotes.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class PromoCodeRetriever extends AsyncTask<String, String, Void>{
	private ProgressDialog dialog;
	private ReceiverActivity context; 
	InputStream inputStream = null;
	private String result = "";
	private String code = "";
	/**
	 * 0 means no problem so far; doInBackground sets 1 for a blank code and 2 for no network,
	 * returning early in both cases.
	 */
	private byte errorcode = 0;		//code of error

	public void init(ReceiverActivity context, String code){
		this.context = context;
		this.code = code;
	}
	
	@Override
	protected void onPreExecute() { 
		dialog = new ProgressDialog(context);
		dialog.setMessage("Redeeming code. Please wait...");
		dialog.show();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// cancel(true) interrupts the background thread, and AsyncTask then skips
				// onPostExecute, so no toast appears after a cancel.
				PromoCodeRetriever.this.cancel(true);
			}
		});
	}
		
	@Override
	protected Void doInBackground(String... params) {
		//check for no promo code 
		if(!this.code.matches("^.*\\S.*"))
		{
			errorcode = 1;
			return null;
		}
		
		if(!Common.isNetworkAvailable(context)){
			errorcode = 2;	//no internet
			return null;
		}
		
        try {
            // The code is URI-encoded so spaces or slashes in it cannot change the request path.
            URL url = new URL("https://app-server.example/promo/"+Uri.encode(this.code)+".json");
            URLConnection urlConnection = url.openConnection();
           
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
            Utils.logData("Got json - "+result);
        } catch (Exception e) {
        	// Any failure to connect or read leaves result empty, which onPostExecute reports as a
        	// general redeem error.
        	result = "";
        } 
        
		return null;
	}
	
  	@Override
  	protected void onPostExecute(Void res){
  		if(errorcode==1){
			context.showToast("No promo code given!!", Toast.LENGTH_SHORT);
			dialog.dismiss();
			return;
		}
		if(errorcode==2){
			context.showToast("No internet connection!!", Toast.LENGTH_SHORT);
			dialog.dismiss();
			return;
		}
  		if(errorcode==3){
			context.showToast("Invalid promo code!!", Toast.LENGTH_SHORT);
			dialog.dismiss();
			return;
		}
  		// An empty result covers both a failed download and an empty response body.
  		if(errorcode==4 || result.isEmpty()) {
  			context.showToast("Error redeeming promo code!!", Toast.LENGTH_SHORT);
  			dialog.dismiss();
			return;
  		}
  		
  		//got result. parse json
  		try{
  			JSONObject jsonObj = new JSONObject(result);
  			
  			int promodays = jsonObj.getInt("promodays");
  			String msg = jsonObj.getString("promomsg");
  			
  			//got promo days and promo msg. Save the promo days
  			Utils.logData("Setting lim premium to "+promodays);
  			// Days become milliseconds from now; 30 days gives 30 × 86,400,000 = 2,592,000,000 ms.
  			// The L suffix keeps the product in long arithmetic so large day counts do not
  			// overflow int.
  			context.mySecnotesApplication.setLimitedPremium(System.currentTimeMillis() + promodays*86400000L);
  			// Only the limited-premium row is saved, so other settings in the table are left as
  			// they are.
  			EnvInitiatorHelper.saveEnv(context, EnvInitiatorHelper.ENV_LIMITEDPREMIUM);
  			context.showToast(msg, Toast.LENGTH_LONG);
  			dialog.dismiss();
  			
  		}catch(Exception e){
  			// A missing promodays or promomsg field or malformed JSON lands here, and the expiry
  			// is left unchanged.
  			Utils.logData("JSONException", e);
  			dialog.dismiss();
  			context.showToast("Error redeeming promo code!!", Toast.LENGTH_SHORT);
			result = "";
  		}
  	}
}
