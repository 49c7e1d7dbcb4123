/*
 * Stand-in for the maker's descriptor library: the settings of one Markush descriptor, given as
 * the settings text stored for a descriptor table. Nothing reads them here: Markush tables cannot
 * be created without their licence, which the licence stand-in refuses.
 */
package beldetia.descriptors;

public class MarkushDescriptorParameters {

    public MarkushDescriptorParameters(String settings) {
    }
}
