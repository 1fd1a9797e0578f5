package tv.selridor.ptools.string;

/**
 * A pStringAndMore that is only equal to other pWarningString instances.
 */
public class pWarningString extends pStringAndMore {
	public pWarningString(String p_original) {
		super(p_original);
	}
	public pWarningString(StringBuilder p_original) {
		super(p_original);
	}
	@Override
	public boolean equals(Object anObject) {
		// Only another pWarningString can be equal. The content check is left to
		// pStringAndMore.equals.
		if (anObject instanceof pWarningString) {
			if (super.equals(anObject)) {
				return true;
			}
		}
		return false;
	}
}
