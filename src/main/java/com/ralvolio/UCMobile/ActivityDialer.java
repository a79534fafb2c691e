/*
 * Turns an incoming tel: link into a phone number, passes it to the Rt service as a start request,
 * and closes without showing anything.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.briveza.log.UcLog;

public class ActivityDialer extends Activity {

	private static final String strIdentity = "UC.ActivityDialer";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UcLog.init(this, "iLinkPro");

		Intent callingIntent = getIntent();
		Uri data = callingIntent.getData();
		String number = null;
		Bundle extras = null;
		String action = "com.ralvolio.UCMobile.ACT_DIALER";

		if (data != null) {
			UcLog.i(strIdentity, "Got data");
			if ("tel".equals(data.getScheme())) {
				UcLog.i(strIdentity, "Scheme is 'tel'");
				// Only the dialable network portion is kept before formatting. An empty result
				// becomes null, so the plain action is sent with no extras.
				number = PhoneNumberUtils.extractNetworkPortion(data.getSchemeSpecificPart());
				number = PhoneNumberUtils.formatNumber(number);
				if (!TextUtils.isEmpty(number)) {
					UcLog.i(strIdentity, "Phone number extracted, length: " + String.valueOf(number.length()));
				} else {
					number = null;
				}
			}
		}

		if (number != null) {
			// The number is appended to the action, which makes the action differ for each number.
			// It also travels in the extras under the PHONENO key.
			action = "com.ralvolio.UCMobile.ACT_DIALER" + number;
			extras = new Bundle();
			extras.putString("com.ralvolio.UCMobile.PHONENO", number);
		}

		Rt.serviceStart(this, action, extras);
		finish();
	}
}
