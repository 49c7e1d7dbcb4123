/*
 * Stand-in for the maker's descriptor library: the settings of one Markush descriptor, given as
 * the settings text stored for a descriptor table. Its use comes with the caches (job 17).
 */
package beldetia.descriptors;

public class MarkushDescriptorParameters {

    private final String settings;

    public MarkushDescriptorParameters(String settings) {
        this.settings = settings;
    }
}
