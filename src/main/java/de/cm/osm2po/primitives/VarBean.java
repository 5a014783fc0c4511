/*
 * Holds an ordered list of Vars and writes it as a VarNum count followed by each var in
 * VarTypeDesk's typed form, so null entries and mixed types survive a round trip.
 */
package de.cm.osm2po.primitives;

import java.util.ArrayList;
import java.util.List;

/**
 * A bag of vars, each written with its type id.
 */
public class VarBean implements Var<VarBean> {

    private final List<Var<?>> vars = new ArrayList<>();

    public VarBean() {
    }

    public VarBean(Var<?> var) {
        vars.add(var);
    }

    /**
     * Returns the live list, so changes made through it show up in the next write.
     */
    public List<Var<?>> getVars() {
        return vars;
    }

    public void clear() {
        vars.clear();
    }

    @Override
    public void writeToStream(OutStream outStream) {
        VarNum.writeUnsigned(vars.size(), outStream);
        for (Var<?> var : vars) {
            VarTypeDesk.writeTypedVar(var, outStream);
        }
    }

    @Override
    public VarBean readFromStream(InStream inStream) {
        // The list is cleared first, so one bean can be reused for many records.
        vars.clear();
        long n = VarNum.readUnsigned(inStream);
        for (long i = 0; i < n; i++) {
            vars.add(VarTypeDesk.readTypedVar(inStream));
        }
        return this;
    }
}
