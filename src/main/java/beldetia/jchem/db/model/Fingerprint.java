package beldetia.jchem.db.model;

/**
 * A fingerprint: a sequence of ints whose bits mark the features of a structure.
 */
public class Fingerprint implements IIntSequence {

	private int[] values;

	/** For subclasses that keep their own ints, as FingerprintColumn's views do. */
	protected Fingerprint() {
		this(new int[0]);
	}

	private Fingerprint(int[] values) {
		this.values = values;
	}

	public static Fingerprint fromIntArray(int[] values) {
		return new Fingerprint(values.clone());
	}

	@Override
	public int length() {
		return values.length;
	}

	@Override
	public int get(int index) {
		return values[index];
	}

	public int[] asArray() {
		int[] ret = new int[length()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = get(i);
		}
		return ret;
	}
}
