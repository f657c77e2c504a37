/*
 * Keeps signatures in three maps filled by addSignatures: functions by exact name, fields by exact
 * name, and all signatures by source class name in a sorted map. Each signature that is not
 * already a JSONBasedSignature is copied into one first, so the stored entries hold only names,
 * type codes and strings and can be serialized with the provider. The copy constructor rebuilds
 * all three maps from another provider's per-class map, and equals compares two providers through
 * that per-class view only.
 */
package com.inet.report.formula.javafunctions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * {@link MethodProvider} that gets it information from a JSON-datastructure.
 *
 */
public class JSONBasedMethodProvider implements MethodProvider, Serializable {

    /**
     * Keys are signature names exactly as given, with no case change, so lookups through
     * getMethods and getFields must use the same spelling.
     */
    private Map<String, List<Signature>> userDefinedFunctions = new HashMap<String, List<Signature>>();
    private Map<String, List<Signature>> userDefinedFields = new HashMap<String, List<Signature>>();

    /**
     * A TreeMap, so getMethodNames and toString list the source classes in sorted order.
     */
    private Map<String, List<Signature>> userDefinedFunctionsByClass = new TreeMap<String, List<Signature>>();

    /**
     * Constructor sets the signatures to be available.
     *
     * @param jSignatures list to provide
     */
    public JSONBasedMethodProvider(List<Signature> jSignatures) {
        addSignatures(jSignatures);

    }

    /**
     * Copy-Constructor uses signatures from a {@link MethodProvider}.
     *
     * @param methodsByClass other method provider
     */
    public JSONBasedMethodProvider(MethodProvider methodsByClass) {
        // Only the per-class view of the other provider is read; the name maps here are rebuilt
        // from it.
        for (List<Signature> value : methodsByClass.getMethodNames().values()) {
            addSignatures(value);
        }
    }

    /**
     * Adds the signatures to the internal lists.
     *
     * @param signatures to add
     */
    public void addSignatures(List<Signature> signatures) {
        // ConstantSignatures in JSONBasedSignature konvertieren

        for (Signature signature : signatures) {
            if (!(signature instanceof JSONBasedSignature)) {
                signature = new JSONBasedSignature(signature);
            }
            // A signature with non-null parameter classes goes to the function map, otherwise to
            // the field map; every signature is also added to the per-class map, so fields appear
            // there too.
            List<Signature> methods = getOrCreate(signature.getName(), signature.getParameterClasses() != null ? userDefinedFunctions : userDefinedFields);
            methods.add(signature);
            methods = getOrCreate(signature.getSourceClassName(), userDefinedFunctionsByClass);
            methods.add(signature);
        }
    }

    /**
     * Returns the list stored under name, first creating and storing an empty one if there is
     * none, so callers can add to the result directly.
     */
    private List<Signature> getOrCreate(String name, Map<String, List<Signature>> map) {
        List<Signature> signatures = map.get(name);
        if (signatures == null) {
            signatures = new ArrayList<Signature>();
            map.put(name, signatures);
        }
        return signatures;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Signature> getMethods(String name) {
        return userDefinedFunctions.get(name);
    }

    @Override
    public List<Signature> getFields(String name) {
        return userDefinedFields.get(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, List<Signature>> getMethodNames() {
        return userDefinedFunctionsByClass;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MethodProvider)) {
            return false;
        }
        MethodProvider other = (MethodProvider)obj;
        Map<String, List<Signature>> otherSignatures = other.getMethodNames();
        Map<String, List<Signature>> signatures = getMethodNames();
        if (otherSignatures.size() != signatures.size()) {
            return false;
        }
        for (Map.Entry<String, List<Signature>> entry : signatures.entrySet()) {
            List<Signature> signatures1 = entry.getValue();
            List<Signature> signatures2 = otherSignatures.get(entry.getKey());
            // Each class key must exist in both maps with lists of the same size.
            if (signatures2 == null || signatures1.size() != signatures2.size()) {
                return false;
            }
            for (Signature jSignature : signatures1) {
                if (!isSignatureInList(jSignature, signatures2)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isSignatureInList(Signature jSignature, List<Signature> signatures2) {
        for (Signature signature : signatures2) {
            // Two signatures match on name, parameter type codes and return type code; parameter
            // classes, help URL and source class are not compared.
            if (jSignature.getName().equals(signature.getName()) && Arrays.equals(jSignature.getParameterTypes(), signature.getParameterTypes())
                    && jSignature.getReturnType() == signature.getReturnType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "JSON-Method-Provider for: " + Arrays.toString(getMethodNames().keySet().toArray());
    }

}
