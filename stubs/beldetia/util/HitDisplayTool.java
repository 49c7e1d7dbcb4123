/*
 * Stand-in for the maker's utility library: search hits prepared for display, through CDK. With
 * colouring, the atoms and bonds of a hit that the query matches (its first match) get the
 * highlight colour of CDK depictions; with alignment, they get the query's 2D coordinates (laid
 * out first when the query has none) and the rest of the hit is laid out around them. Reactions
 * and hits that the query does not match stay as they are.
 */
package beldetia.util;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.StructureMatcher;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point2d;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.renderer.generators.standard.StandardGenerator;

public class HitDisplayTool {

    private final Molecule query;
    private final HitColoringAndAlignmentOptions options;
    private final StructureMatcher matcher;
    private final List<Molecule> molecules = new ArrayList<Molecule>();
    /** The query with 2D coordinates, made at the first alignment. */
    private IAtomContainer layout;

    /**
     * @param query the search query; null (a query given by its fingerprint) marks nothing
     * @param options null marks nothing
     * @throws SearchException if the query cannot be made a pattern
     */
    public HitDisplayTool(Molecule query, HitColoringAndAlignmentOptions options) throws SearchException {
        this.query = query;
        this.options = options;
        this.matcher = query != null && options != null && (options.coloring || options.alignment)
                ? new StructureMatcher(query) : null;
    }

    /**
     * Prepares the hit, in place, as the options say, and keeps it; null is kept as it is.
     *
     * @throws SearchException if the hit cannot be matched or laid out
     */
    public Molecule add(Molecule hit) throws SearchException {
        molecules.add(hit);
        int[][] matches = hit == null || matcher == null ? new int[0][] : matcher.getMatches(hit);
        if (matches.length == 0) {
            return hit;
        }
        int[] match = matches[0];
        IAtomContainer q = query.getAtomContainer();
        IAtomContainer t = hit.getAtomContainer();
        Set<IAtom> atoms = new HashSet<IAtom>();
        Set<IBond> bonds = new HashSet<IBond>();
        for (int i = 0; i < match.length; i++) {
            if (match[i] >= 0) {
                atoms.add(t.getAtom(match[i]));
            }
        }
        for (IBond bond : q.bonds()) {
            int a = match[q.indexOf(bond.getBegin())];
            int b = match[q.indexOf(bond.getEnd())];
            IBond matched = a >= 0 && b >= 0 ? t.getBond(t.getAtom(a), t.getAtom(b)) : null;
            if (matched != null) {
                bonds.add(matched);
            }
        }
        if (options.coloring) {
            for (IAtom atom : atoms) {
                atom.setProperty(StandardGenerator.HIGHLIGHT_COLOR, Color.RED);
            }
            for (IBond bond : bonds) {
                bond.setProperty(StandardGenerator.HIGHLIGHT_COLOR, Color.RED);
            }
        }
        if (options.alignment) {
            try {
                align(t, match, atoms, bonds);
            } catch (CDKException e) {
                throw new SearchException("Cannot align the hit: " + e.getMessage(), e);
            } catch (CloneNotSupportedException e) {
                throw new SearchException("Cannot align the hit: " + e.getMessage(), e);
            } catch (RuntimeException e) {
                throw new SearchException("Cannot align the hit: " + e.getMessage(), e);
            }
        }
        return hit;
    }

    private void align(IAtomContainer t, int[] match, Set<IAtom> atoms, Set<IBond> bonds)
            throws CDKException, CloneNotSupportedException {
        if (layout == null) {
            layout = query.getAtomContainer();
            if (!GeometryUtil.has2DCoordinates(layout)) {
                layout = layout.clone();
                new StructureDiagramGenerator().generateCoordinates(layout);
            }
        }
        for (int i = 0; i < match.length; i++) {
            if (match[i] >= 0) {
                t.getAtom(match[i]).setPoint2d(new Point2d(layout.getAtom(i).getPoint2d()));
            }
        }
        StructureDiagramGenerator sdg = new StructureDiagramGenerator();
        sdg.setMolecule(t, false, atoms, bonds);
        sdg.generateCoordinates();
    }

    /** The prepared hits, in the order added. */
    public Molecule[] getMolecules() {
        return molecules.toArray(new Molecule[0]);
    }
}
