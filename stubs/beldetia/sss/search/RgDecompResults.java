/*
 * Stand-in for the maker's search library: the R-group decomposition of search hits, through CDK.
 * The query is a scaffold with R-group atoms (see StructureMatcher). Each hit is matched with the
 * scaffold; of its matches, the one that leaves the fewest substituents at scaffold atoms without
 * an R-group is taken (the first of equals). The ligand of an R-group is the part of the hit that
 * hangs on the atom matched by the R-group's scaffold neighbour (its first substituent outside the
 * scaffold not taken by another R-group, and all that is connected to it outside the scaffold), a
 * hydrogen where there is none. Scaffold and ligands are cut from the hit as they are there, with
 * the attachment marks that the attachment type asks for.
 */
package beldetia.sss.search;

import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.TreeSet;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;

public class RgDecompResults {

    /** Scaffold and ligands without attachment marks. */
    public static final int ATTACHMENT_NONE = 0;

    /** In the place of each cut bond, an attachment point: a "*" atom mapped with the R-group number. */
    public static final int ATTACHMENT_POINT = 1;

    /** In the place of each cut bond, an R-group atom labelled with its number, R1, as a molfile's R#. */
    public static final int ATTACHMENT_RLABEL = 2;

    private final IAtomContainer query;
    private final StructureMatcher matcher;
    private final int attachmentType;
    private final int[] rgroups;
    private final List<Molecule> scaffolds = new ArrayList<Molecule>();
    private final List<Molecule[]> ligands = new ArrayList<Molecule[]>();

    /**
     * @param query a molecule: the scaffold with its R-group atoms
     * @param attachmentType ATTACHMENT_NONE, ATTACHMENT_POINT or ATTACHMENT_RLABEL
     * @throws SearchException if the query is a reaction or cannot be made a pattern
     */
    public RgDecompResults(Molecule query, int attachmentType) throws SearchException {
        if (query.isReaction()) {
            throw new SearchException("The R-group decomposition needs a molecule query");
        }
        if (attachmentType < ATTACHMENT_NONE || attachmentType > ATTACHMENT_RLABEL) {
            throw new IllegalArgumentException("Unknown attachment type: " + attachmentType);
        }
        this.query = query.getAtomContainer();
        this.matcher = new StructureMatcher(query);
        this.attachmentType = attachmentType;
        TreeSet<Integer> numbers = new TreeSet<Integer>();
        for (IAtom atom : this.query.atoms()) {
            if (StructureMatcher.getRgroupNumber(atom) > 0) {
                numbers.add(StructureMatcher.getRgroupNumber(atom));
            }
        }
        rgroups = new int[numbers.size()];
        int i = 0;
        for (int number : numbers) {
            rgroups[i++] = number;
        }
    }

    /**
     * Decomposes the next hit; a hit that the scaffold does not match (or null) has no scaffold
     * and no ligands.
     *
     * @throws SearchException if the hit cannot be matched
     */
    public void add(Molecule hit) throws SearchException {
        int[][] matches = hit == null ? new int[0][] : matcher.getMatches(hit);
        if (matches.length == 0) {
            scaffolds.add(null);
            ligands.add(null);
            return;
        }
        IAtomContainer t = hit.getAtomContainer();
        int[] best = null;
        int[] bestStarts = null;
        int bestLeft = Integer.MAX_VALUE;
        for (int[] match : matches) {
            boolean[] taken = new boolean[t.getAtomCount()];
            for (int index : match) {
                if (index >= 0) {
                    taken[index] = true;
                }
            }
            int[] starts = new int[query.getAtomCount()];
            for (int r = 0; r < starts.length; r++) {
                starts[r] = -1;
                int anchor = anchor(match, r);
                List<IAtom> next = anchor < 0 ? List.<IAtom>of() : t.getConnectedAtomsList(t.getAtom(anchor));
                for (IAtom atom : next) {
                    int j = t.indexOf(atom);
                    if (!taken[j] && !isHydrogen(atom)) {
                        starts[r] = j;
                        taken[j] = true;
                        break;
                    }
                }
            }
            int left = 0;
            for (int index : match) {
                for (IAtom next : index < 0 ? List.<IAtom>of() : t.getConnectedAtomsList(t.getAtom(index))) {
                    left += taken[t.indexOf(next)] || isHydrogen(next) ? 0 : 1;
                }
            }
            if (left < bestLeft) {
                best = match;
                bestStarts = starts;
                bestLeft = left;
            }
        }
        boolean[] scaffold = new boolean[t.getAtomCount()];
        for (int index : best) {
            if (index >= 0) {
                scaffold[index] = true;
            }
        }
        IAtomContainer core = clone(t);
        Molecule[] hitLigands = new Molecule[rgroups.length];
        for (int r = 0; r < query.getAtomCount(); r++) {
            int anchor = anchor(best, r);
            if (anchor < 0) {
                continue;
            }
            int number = StructureMatcher.getRgroupNumber(query.getAtom(r));
            int start = bestStarts[r];
            IBond.Order order = start < 0 ? IBond.Order.SINGLE
                    : t.getBond(t.getAtom(anchor), t.getAtom(start)).getOrder();
            IAtomContainer ligand;
            if (start < 0) {
                ligand = t.getBuilder().newAtomContainer();
                IAtom h = t.getBuilder().newInstance(IAtom.class, "H");
                h.setImplicitHydrogenCount(0);
                ligand.addAtom(h);
                attach(ligand, h, order, number);
                Integer count = core.getAtom(anchor).getImplicitHydrogenCount();
                if (attachmentType != ATTACHMENT_NONE && count != null && count > 0) {
                    core.getAtom(anchor).setImplicitHydrogenCount(count - 1); // the R-group takes its place
                }
            } else {
                ligand = clone(t);
                boolean[] keep = new boolean[t.getAtomCount()];
                Deque<Integer> todo = new ArrayDeque<Integer>(List.of(start));
                keep[start] = true;
                while (!todo.isEmpty()) {
                    for (IAtom next : t.getConnectedAtomsList(t.getAtom(todo.pop()))) {
                        int j = t.indexOf(next);
                        if (!keep[j] && !scaffold[j]) {
                            keep[j] = true;
                            todo.push(j);
                        }
                    }
                }
                attach(ligand, ligand.getAtom(start), order, number);
                removeAll(ligand, keep, t.getAtomCount());
            }
            attach(core, core.getAtom(anchor), order, number);
            for (int i = 0; i < rgroups.length; i++) {
                if (rgroups[i] == number && hitLigands[i] == null) {
                    hitLigands[i] = new Molecule(ligand);
                }
            }
        }
        removeAll(core, scaffold, t.getAtomCount());
        scaffolds.add(new Molecule(core));
        ligands.add(hitLigands);
    }

    /** The hit atom matched by the scaffold neighbour of query atom r, or -1 when r is no R-group atom. */
    private int anchor(int[] match, int r) {
        IAtom atom = query.getAtom(r);
        if (StructureMatcher.getRgroupNumber(atom) == 0 || query.getConnectedBondsCount(atom) == 0) {
            return -1;
        }
        return match[query.indexOf(query.getConnectedAtomsList(atom).get(0))];
    }

    /** Bonds the attachment mark of the attachment type to the atom; none for ATTACHMENT_NONE. */
    private void attach(IAtomContainer c, IAtom atom, IBond.Order order, int number) {
        if (attachmentType == ATTACHMENT_NONE) {
            return;
        }
        IPseudoAtom mark = c.getBuilder().newInstance(IPseudoAtom.class,
                attachmentType == ATTACHMENT_POINT ? "*" : "R" + number);
        mark.setImplicitHydrogenCount(0);
        if (attachmentType == ATTACHMENT_POINT) {
            mark.setProperty(CDKConstants.ATOM_ATOM_MAPPING, number);
        }
        c.addAtom(mark);
        c.addBond(c.indexOf(atom), c.getAtomCount() - 1, order);
    }

    /** Removes the first n atoms of c that are not kept (atoms added after them stay). */
    private static void removeAll(IAtomContainer c, boolean[] keep, int n) {
        for (int i = n - 1; i >= 0; i--) {
            if (!keep[i]) {
                c.removeAtom(c.getAtom(i));
            }
        }
    }

    private static IAtomContainer clone(IAtomContainer c) {
        try {
            return c.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isHydrogen(IAtom atom) {
        return atom.getAtomicNumber() != null && atom.getAtomicNumber() == 1;
    }

    /** The R-group numbers of the query, ascending. */
    public int[] getRgroupNumbers() {
        return rgroups.clone();
    }

    /** The scaffold part of the hit at the given position (in the order added); null when not matched. */
    public Molecule getScaffold(int hit) {
        return scaffolds.get(hit);
    }

    /**
     * The ligand of the R-group with the given number in the hit at the given position; null when
     * the hit is not matched or the query has no such R-group.
     */
    public Molecule getLigand(int hit, int rgroup) {
        Molecule[] hitLigands = ligands.get(hit);
        for (int i = 0; hitLigands != null && i < rgroups.length; i++) {
            if (rgroups[i] == rgroup) {
                return hitLigands[i];
            }
        }
        return null;
    }
}
