/* Stand-in for the maker's licensing library: marker for classes whose use needs a licence. */
package beldetia.license;

public interface Licensable {
}
