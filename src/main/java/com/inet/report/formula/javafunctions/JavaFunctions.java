package com.inet.report.formula.javafunctions;

import com.inet.report.Engine;
import com.inet.report.bg;
import com.inet.report.formula.d;

/**
 * Helper class to call api functions.
 *
 */
public class JavaFunctions {

    /**
     * This method definies the Methodprovider to use by the engine.
     *
     * @param engine the engine.
     * @param methodprovider a methodprovider.
     */
    public static void setMethodProvider(Engine engine, MethodProvider methodprovider) {
        // Replaces the provider on the engine's formula object returned by bg.getFormula.
        bg.getFormula(engine).setMethodProvider(methodprovider);
    }

    /**
     * This method returns the current methodprovider of the setted engine.
     *
     * @param engine is the current engine.
     * @return returns the current methodprovider.
     */
    public static MethodProvider getMethodProvider(Engine engine) {
        // Reads the provider back from the same formula object that setMethodProvider writes to.
        return bg.getFormula(engine).pQ();
    }

    /**
     * Method to get the default {@link MethodProvider} that directly access the current server-classloader.
     * @return instance of the default {@link MethodProvider}
     */
    public static MethodProvider createDefaultMethodProvider() {
        return d.pJ();
    }


}
