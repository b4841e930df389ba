package com.taltalor.romexis.solanna.tools;

import java.util.Locale;

/**
 * Locale tools...
 *
 */
public class LocaleTools {

	/**
	 * Set default format locale based on system properties containing language and country
	 * separately (user.language.format and user.country.format).
	 *
	 * The format locale is only changed when both properties are set.
	 */
	public static void setDefaultFormatLocale() {

		String languageFormat = SystemProperty.getString("user.language.format", null);
		String countryFormat = SystemProperty.getString("user.country.format", null);

		if (languageFormat != null && countryFormat != null) {
			// Only the FORMAT category changes, so numbers and dates follow these properties while
			// display texts keep the default locale. Empty values count as unset.
			Locale.setDefault(Locale.Category.FORMAT, new Locale(languageFormat, countryFormat));
		}
	}
}
