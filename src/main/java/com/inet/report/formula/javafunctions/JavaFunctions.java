package com.inet.report.formula.javafunctions;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.Engine;
import com.inet.report.ReportBase;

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
        // Replaces the provider on the formula context of the engine.
        ReportBase.getFormulaContext(engine).setMethodProvider(methodprovider);
    }

    /**
     * This method returns the current methodprovider of the setted engine.
     *
     * @param engine is the current engine.
     * @return returns the current methodprovider.
     */
    public static MethodProvider getMethodProvider(Engine engine) {
        // Reads the provider back from the same formula context that setMethodProvider writes to.
        return ReportBase.getFormulaContext(engine).getJavaLookup();
    }

    /**
     * Method to get the default {@link MethodProvider} that directly access the current server-classloader.
     * @return instance of the default {@link MethodProvider}
     */
    public static MethodProvider createDefaultMethodProvider() {
        return new ConfigBasedMethodProvider(new ConfigValue<String>(ConfigKey.FORMULA_EXPANDER_CLASS).get());
    }


}
