/*
 * Stand-in for the maker's Chemical Terms library: a compiled Chemical Terms expression,
 * evaluated on a molecule. Expressions are parsed and evaluated by org.nfunk.jep, with its
 * standard operators, functions and constants, plus these functions of the molecule computed
 * through CDK: mass(), formula(), atomCount(), atomCount("C") (atoms of one element, implicit
 * hydrogens included), bondCount(), ringCount() (smallest set of smallest rings), logP()
 * (XLogP), donorCount() and acceptorCount() (H-bond donors and acceptors). Not thread-safe:
 * one instance evaluates one molecule at a time.
 */
package beldetia.jep;

import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Stack;

import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;
import org.nfunk.jep.function.PostfixMathCommand;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.qsar.IMolecularDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.HBondAcceptorCountDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.HBondDonorCountDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.XLogPDescriptor;
import org.openscience.cdk.qsar.result.DoubleResult;
import org.openscience.cdk.qsar.result.IDescriptorResult;
import org.openscience.cdk.qsar.result.IntegerResult;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class ChemJEP {

    private final JEP jep = new JEP();

    private final Node node;

    /** The molecule of the evaluation in progress. */
    private IAtomContainer molecule;

    ChemJEP(String expression) throws ParseException {
        jep.addStandardFunctions();
        jep.addStandardConstants();
        jep.addFunction("mass", new MolFunction(0) {
            Object compute(IAtomContainer mol, Object arg) {
                return AtomContainerManipulator.getMass(mol, AtomContainerManipulator.MolWeight);
            }
        });
        jep.addFunction("formula", new MolFunction(0) {
            Object compute(IAtomContainer mol, Object arg) {
                return MolecularFormulaManipulator.getString(formula(mol));
            }
        });
        jep.addFunction("atomCount", new MolFunction(-1) {
            Object compute(IAtomContainer mol, Object arg) throws CDKException {
                if (arg == null) {
                    return (double) MolecularFormulaManipulator.getAtomCount(formula(mol));
                }
                if (Elements.ofString(arg.toString()) == Elements.Unknown) {
                    throw new CDKException("Unknown element: " + arg);
                }
                return (double) MolecularFormulaManipulator.getElementCount(formula(mol), arg.toString());
            }
        });
        jep.addFunction("bondCount", new MolFunction(0) {
            Object compute(IAtomContainer mol, Object arg) {
                return (double) mol.getBondCount();
            }
        });
        jep.addFunction("ringCount", new MolFunction(0) {
            Object compute(IAtomContainer mol, Object arg) {
                return (double) Cycles.sssr(mol).numberOfCycles();
            }
        });
        jep.addFunction("logP", new MolFunction(0) {
            Object compute(IAtomContainer mol, Object arg) throws CDKException {
                return descriptor(new XLogPDescriptor(), mol);
            }
        });
        jep.addFunction("donorCount", new MolFunction(0) {
            Object compute(IAtomContainer mol, Object arg) throws CDKException {
                return descriptor(new HBondDonorCountDescriptor(), mol);
            }
        });
        jep.addFunction("acceptorCount", new MolFunction(0) {
            Object compute(IAtomContainer mol, Object arg) throws CDKException {
                return descriptor(new HBondAcceptorCountDescriptor(), mol);
            }
        });
        try {
            node = jep.parse(expression);
        } catch (Exception e) {
            throw new ParseException(e.getMessage(), e);
        }
    }

    /**
     * Evaluates the expression on the context's molecule: a Double for numbers and truth values
     * (1 or 0), a String for text.
     *
     * @throws ParseException if the expression cannot be evaluated on the molecule
     */
    public Object evaluate(MolContext context) throws ParseException {
        Molecule mol = context.getMolecule();
        if (mol == null || mol.isReaction()) {
            throw new ParseException("Chemical Terms are evaluated on a molecule, not "
                    + (mol == null ? "on nothing" : "a reaction"));
        }
        molecule = mol.getAtomContainer();
        try {
            return jep.evaluate(node);
        } catch (org.nfunk.jep.ParseException e) {
            throw new ParseException(e.getMessage(), e);
        } finally {
            molecule = null;
        }
    }

    private static IMolecularFormula formula(IAtomContainer mol) {
        return MolecularFormulaManipulator.getMolecularFormula(mol);
    }

    /** Computes a descriptor on a copy of the molecule with atom types and aromaticity set. */
    private static Object descriptor(IMolecularDescriptor descriptor, IAtomContainer mol) throws CDKException {
        IAtomContainer copy;
        try {
            copy = mol.clone();
        } catch (CloneNotSupportedException e) {
            throw new CDKException(e.getMessage(), e);
        }
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(copy);
        new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(copy);
        IDescriptorResult result = descriptor.calculate(copy).getValue();
        if (result instanceof IntegerResult) {
            return (double) ((IntegerResult) result).intValue();
        }
        return ((DoubleResult) result).doubleValue();
    }

    /** A function of the molecule with a fixed number of parameters, or -1 for none or one. */
    private abstract class MolFunction extends PostfixMathCommand {

        MolFunction(int numberOfParameters) {
            this.numberOfParameters = numberOfParameters;
        }

        abstract Object compute(IAtomContainer mol, Object arg) throws CDKException;

        @Override
        @SuppressWarnings({"rawtypes", "unchecked"})
        public void run(Stack stack) throws org.nfunk.jep.ParseException {
            checkStack(stack);
            if (curNumberOfParameters > 1) {
                throw new org.nfunk.jep.ParseException("Too many arguments");
            }
            Object arg = curNumberOfParameters == 1 ? stack.pop() : null;
            if (molecule == null) {
                throw new org.nfunk.jep.ParseException("No molecule to evaluate on");
            }
            try {
                stack.push(compute(molecule, arg));
            } catch (Exception e) {
                throw new org.nfunk.jep.ParseException(e.getMessage());
            }
        }
    }
}
