package beldetia.jchem.base.search;

/**
 * What a search needs the target collection's cache to hold before it runs.
 */
public interface NeededData {
}
