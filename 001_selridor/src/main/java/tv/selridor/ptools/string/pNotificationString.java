/*
 * A pStringAndMore subtype made from a String or StringBuilder, with no behavior of its own.
 */
package tv.selridor.ptools.string;

public class pNotificationString extends pStringAndMore {

	public pNotificationString(String p_original) {
		super(p_original);
	}

	public pNotificationString(StringBuilder p_original) {
		super(p_original);
	}
}
