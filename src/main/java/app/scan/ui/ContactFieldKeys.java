/*
 * Key names for three phone and three email fields, in order primary, secondary, tertiary.
 */
package app.scan.ui;

public final class ContactFieldKeys {
	public static final String[] phoneKeys = new String[] {
		"phone",
		"secondary_phone",
		"tertiary_phone"
	};

	public static final String[] emailKeys = new String[] {
		"email",
		"secondary_email",
		"tertiary_email"
	};

}
