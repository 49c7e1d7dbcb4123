/*
 * Declares an empty interface, so implementing it requires no methods.
 */
package beldetia.jchem.db.status.scaffolding;

public interface ObserverListener {

}
