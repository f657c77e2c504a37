/*
 * Holds a signature as plain data, with class names as strings, type codes, name, source class, a
 * help link string and a deprecation flag, so it can be serialized and rebuilt through the private
 * no-argument constructor. The copy constructor reads these from any Signature and, when the
 * source has a help URL, registers that page with the help system and keeps a server-based help
 * link instead. Class objects are resolved from their names again only when getParameterClasses or
 * getReturnClass is called.
 */
package com.inet.report.formula.javafunctions;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.report.BaseUtils;
import com.inet.report.formula.number.NumberConverter;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * {@link Signature} that gets it information from the information of generic form
 */
@JsonData
public class JSONBasedSignature implements Signature, Serializable {
    private static final ConfigValue<String> SERVER_URL = new ConfigValue<String>(ConfigKey.SERVER_URL);

    /**
     * Null, not empty, when the copied signature had null parameter classes, which keeps it filed
     * as a field by JSONBasedMethodProvider.
     */
    private List<String> parameterClasses;

    private int[] parameterTypes;

    private String returnClass;

    private int returnType;

    private String name;

    private String sourceClass;

    /** URL to the Help **/
    private String helpURL;

    private boolean isDeprecated;

    @SuppressWarnings("unused")
    private JSONBasedSignature() {}//only for reflection constructor

    /**
     * Copy-Constructor.
     *
     * @param method to copy information from
     */
    public JSONBasedSignature(Signature method) {
        if (method.getParameterClasses() != null) {
            this.parameterClasses = new ArrayList<String>();
            for (Class<?> pClass : method.getParameterClasses()) {
                this.parameterClasses.add(pClass.getName());
            }
        }
        this.parameterTypes = method.getParameterTypes();
        this.returnClass = method.getReturnClass() != null ? method.getReturnClass().getName() : null;
        this.returnType = method.getReturnType();
        this.name = method.getName();
        URL helpUrl = method.getHelpUrl();
        if (helpUrl != null) {
            try {
                // The link is the configured server URL resolved with help/key/f_ and the
                // lowercased name; for example a function named Round gets help/key/f_round
                // relative to that URL.
                URL hostUrl = new URL(SERVER_URL.get());
                String id = "f_" + name.toLowerCase();
                URL myHelpURL = new URL(hostUrl, "help/key/" + id);
                HelpAdminBackdoor help = ServerPluginManager.getInstance().getSingleInstance(HelpAdminBackdoor.class);
                // The page is added only when the help system has no content for that id in the
                // default locale, so copying the same signature again does not register it twice.
                if (help.getHelpPageContent(Locale.getDefault(), id) == null) {
                    help.addPage(id, helpUrl);
                }
                this.helpURL = myHelpURL.toExternalForm();
            } catch (MalformedURLException e) {
                com.inet.report.BaseUtils.error(e);
            }
        }
        this.isDeprecated = method.isDeprecated();
        sourceClass = method.getSourceClassName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?>[] getParameterClasses() {
        if (parameterClasses == null) {
            return null;
        }
        Class<?>[] classes = new Class[parameterClasses.size()];
        for (int i = 0; i < parameterClasses.size(); i++) {
            String pClass = parameterClasses.get(i);
            try {
                // A class that cannot be loaded becomes Object.class in the array and a warning is
                // logged, so the array length always matches the number of stored names.
                classes[i] = classForName(pClass);
            } catch (ClassNotFoundException e) {
                classes[i] = Object.class;
                com.inet.report.BaseUtils.warning(e);
            }
        }
        return classes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getParameterTypes() {
        return parameterTypes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getReturnClass() {
        if (returnClass == null) {
            return null;
        }
        try {
            return classForName(returnClass);
        } catch (ClassNotFoundException e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }
            // An unloadable return class also falls back to Object.class, but is logged only at
            // debug level.
            return Object.class;
        }
    }

    /**
     * @param name name of the class
     * @return a class based on name
     * @throws ClassNotFoundException
     */
    public Class<?> classForName(String name) throws ClassNotFoundException {
        // Primitive names are mapped by hand because Class.forName does not resolve them; every
        // other name goes to Class.forName.
        switch (name) {
            case "int":
                return Integer.TYPE;
            case "short":
                return Short.TYPE;
            case "byte":
                return Byte.TYPE;
            case "long":
                return Long.TYPE;
            case "float":
                return Float.TYPE;
            case "double":
                return Double.TYPE;
            case "boolean":
                return Boolean.TYPE;
            case "char":
                return Character.TYPE;
            default:
                return Class.forName(name);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReturnType() {
        return returnType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke(Object... parameters)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // Returns a value whose kind is fixed by the stored return type code: a number zero via
        // NumberConverter for codes 6 and 7, false, the current time as Date, Timestamp or
        // java.sql.Date, or an empty string; any other code gives null, and the parameters are
        // ignored.
        switch (getReturnType()) {
            case 6:
                return NumberConverter.createNumber(0.0, false);
            case 7:
                return NumberConverter.createNumber(0.0, true);
            case 8:
                return Boolean.FALSE;
            case 9:
                return new Date();
            case 10:
                return new Timestamp(new Date().getTime());
            case 11:
                return "";
            case 15:
                return new java.sql.Date(new Date().getTime());
            default:
                return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getHelpUrl() {
        if (helpURL == null) {
            return null;
        }
        try {
            // Rebuilt from the stored string on each call; a string that does not parse yields
            // null.
            return new URL(helpURL);
        } catch (MalformedURLException e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }
            return null;
        }
    }

    @Override
    public boolean isDeprecated() {
        return isDeprecated;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSourceClassName() {
        return sourceClass;
    }

}
