/*
 * Read access to a sequence of ints: its length and each value by position.
 */
package beldetia.jchem.db.model;

public interface IIntSequence {

	public abstract int length();

	public abstract int get(int index);

}
