package telephony;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * The user's country, from the SIM, else the mobile network, else the default locale.
 */
public class CountryDetector {

	/**
	 * An upper-case region code: ISO 3166 ("BR") or, from some locales, UN M.49 ("076").
	 */
	public String getCountryCode(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String code = telephony.getSimCountryIso();
		if (TextUtils.isEmpty(code))
			code = telephony.getNetworkCountryIso();
		if (TextUtils.isEmpty(code))
			code = Locale.getDefault().getCountry();
		return code.toUpperCase(Locale.ROOT);
	}

	/**
	 * The international calling code of the country without "+" ("55" for BR), or "" when the
	 * country is unknown.
	 */
	public String getCallingCode(Context context) {
		int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(getCountryCode(context));
		return code == 0 ? "" : String.valueOf(code);
	}
}
