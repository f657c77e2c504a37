package com.inet.report.formula.javafunctions;

import com.inet.classloader.LoaderUtils;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.formula.UserDefinedFunction;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Uses a list of {@link Class}es to invoke their methods. The list of classes will be
 * loaded on the first call of an method of the {@link MethodProvider}-Interface.
 *
 * All public, non-abstract methods of a public class will be callable as formula,
 * while non-public or abstract methods will not be callable. Interfaces are skipped. Static methods
 * can be invoked directly on abstract classes, normal methods require a public parameterless constructor
 * or a given instance to be executed.
 *
 * All public static fields of the class will be usable as fields.
 */
public class ConfigBasedMethodProvider implements MethodProvider {

    /**
     * Class names separated by ',' or ';'. Whitespace around each name is trimmed.
     */
    private String configuredClasses;

    /**
     * The transient maps are built lazily by initialize. methodsByName doubles as the
     * "initialized" marker, so after deserialization all three are rebuilt on the next access.
     */
    private transient HashMap<String, List<Signature>> methodsByName;

    private transient HashMap<String, List<Signature>> fieldsByName;

    private transient TreeMap<String, List<Signature>> methodsByClass;

    private Set<Class<?>> injectableTypes;

    /**
     * @param configuredClasses the list of classes to read the formulas from
     */
    public ConfigBasedMethodProvider(String configuredClasses) {
        this(configuredClasses, null);
    }

    /**
     * @param configuredClasses the list of classes to read the formulas from
     * @param injectableTypes classes which should be provided to the methods of the instances (ServletRequest, CurrentLocale,...)
     */
    public ConfigBasedMethodProvider(String configuredClasses, Set<Class<?>> injectableTypes) {
        this.configuredClasses = configuredClasses;
        this.injectableTypes = injectableTypes;
    }

    /**
     * Synchronized so only one thread builds the maps; every later call returns at once.
     */
    private synchronized void initialize() {
        if (methodsByName != null) {
            return;
        }
        methodsByName = new HashMap<>();
        fieldsByName = new HashMap<>();
        methodsByClass = new TreeMap<>();

        if (configuredClasses != null && configuredClasses.length() > 0) {
            // Commas are turned into semicolons so both separators work. StringTokenizer skips
            // empty tokens, so "a.B, c.D;;e.F" yields three names.
            StringTokenizer st = new StringTokenizer(configuredClasses.replaceAll(",", ";"), ";");
            ArrayList<String> classes = new ArrayList<>();
            while (st.hasMoreElements()) {
                classes.add(st.nextToken().trim());
            }
            for (String pClass : classes) {
                try {
                    // A class that cannot be loaded is logged and skipped; the remaining classes
                    // are still registered.
                    Class<?> nativeClass = LoaderUtils.classForName(pClass, this);
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("Formula expander class \"" + pClass + "\" found...");
                    }
                    if (nativeClass.isInterface()) {
                        if (BaseUtils.isWarning()) {
                            BaseUtils.warning("Formula expander class \"" + pClass + "\" is an interface and will therefore be skipped.");
                        }
                        continue;
                    }
                    // Configured classes have no instance, so their instance methods need a public
                    // no-arg constructor.
                    registerClass(nativeClass, null);
                } catch (ClassNotFoundException e) {
                    if (BaseUtils.isWarning()) {
                        BaseUtils.warning("Formula expander class \"" + pClass
                                + "\" could not be found please add the class to the classpath of i-net Clear Reports.");
                    }
                }
            }
        }

        // load UserDefinedFunction from the plugins
        List<UserDefinedFunction> userDefinedFunctions = ServerPluginManager.getInstance().get(UserDefinedFunction.class);
        if (userDefinedFunctions != null) {
            for (UserDefinedFunction userDefinedFunction : userDefinedFunctions) {
                // Plugin functions are registered together with their instance, so their instance
                // methods are callable without a default constructor.
                registerClass(userDefinedFunction.getClass(), userDefinedFunction);
            }
        }

    }

    /**
     * Register a single class
     * @param nativeClass the class to register
     * @param instance optionl instance for normal methods
     */
    private void registerClass(Class<?> nativeClass, Object instance) {
        // check modifiers
        String pClass = nativeClass.getName();
        // Non-public classes are skipped entirely, including their public static fields.
        if ((nativeClass.getModifiers() & Modifier.PUBLIC) == 0) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Formula expander class \"" + pClass
                        + "\" is not public and will be ignored.");
            }
            return;
        }
        // Abstract classes, or classes without an instance and without a public no-arg
        // constructor, expose only static methods.
        boolean isStaticsOnly = (nativeClass.getModifiers() & Modifier.ABSTRACT) != 0;
        if (instance == null) {
            try {
                nativeClass.getConstructor();
            } catch (SecurityException | NoSuchMethodException e1) {
                isStaticsOnly = true;
            }
        }
        if (isStaticsOnly && BaseUtils.isDebug()) {
            BaseUtils
                    .debug("Formula expander class \"" + pClass + "\" is abstract or has no default constructor. Only static mathods will be allowed for this class.");
        }

        // getMethods also returns inherited public methods; those declared by Object are excluded
        // below.
        Method[] methods = nativeClass.getMethods();
        List<Signature> list = new ArrayList<>();
        // walk through all methods of this class
        for (Method method : methods) {
            if ((method.getModifiers() & Modifier.PUBLIC) != 0 && (method.getModifiers() & Modifier.ABSTRACT) == 0) {
                if (!isStaticsOnly || (method.getModifiers() & Modifier.STATIC) != 0) {
                    if (method.getDeclaringClass() != Object.class) {
                        String name = method.getName();
                        // Keys are lowercased so lookups are case-insensitive. Overloads share one
                        // list.
                        String nameLowerCase = name.toLowerCase();

                        Signature signature = null;
                        // all methods by name
                        List<Signature> sigs = methodsByName.get(nameLowerCase);
                        if (sigs == null) {
                            // The list is created before the signature is built, so a name whose
                            // signatures all fail stays mapped to an empty list.
                            sigs = new ArrayList<>();
                            methodsByName.put(nameLowerCase, sigs);
                        }
                        try {
                            signature = new MethodBasedSignature(method, getHelpUrl(nativeClass, name), injectableTypes, instance);
                            // all methods by class
                            list.add(signature);
                            sigs.add(signature);
                            if (BaseUtils.isDebug()) {
                                BaseUtils.debug("\t" + nameLowerCase);
                            }
                        } catch (NoClassDefFoundError e) {
                            if (BaseUtils.isDebug()) {
                                BaseUtils.debug("\t NOT USED: " + nameLowerCase + " due to Exception: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        // Only fields declared by the class itself are used, unlike methods, which include
        // inherited ones.
        Field[] fields = nativeClass.getDeclaredFields();

        for (Field field : fields) {
            // Both bits must be set: PUBLIC + STATIC is 9, and a public static final field
            // (modifiers 25) gives 25 & 9 = 9.
            if ((field.getModifiers() & Modifier.PUBLIC + Modifier.STATIC) == Modifier.PUBLIC + Modifier.STATIC) {
                String name = field.getName();
                String nameLowerCase = name.toLowerCase();
                Signature signature = new FieldBasedSignature(field, getHelpUrl(nativeClass, name));
                list.add(signature);
                List<Signature> sigs = fieldsByName.get(nameLowerCase);
                if (sigs == null) {
                    sigs = new ArrayList<>();
                    fieldsByName.put(nameLowerCase, sigs);
                }
                sigs.add(signature);
            }
        }


        // Classes that contribute nothing are left out of the by-class map.
        if (list.size() > 0) {
            // Keyed by fully qualified name in a TreeMap, so getMethodNames iterates sorted by
            // class name. Registering a class twice replaces its entry here, but both sets stay in
            // the by-name maps.
            this.methodsByClass.put(pClass, list);
        }
    }

    private URL getHelpUrl(Class<?> pClass, String functionName) {
        // Looks for a resource beside the class, e.g. class Foo and name bar give "Foo.bar.html";
        // the result is null when it is absent.
        return pClass.getResource(pClass.getSimpleName() + '.' + functionName + ".html");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Signature> getMethods(String name) {
        this.initialize();
        // Unknown names return null.
        return this.methodsByName.get(name.toLowerCase());
    }

    @Override
    public List<Signature> getFields(String name) {
        this.initialize();
        return this.fieldsByName.get(name.toLowerCase());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, List<Signature>> getMethodNames() {
        this.initialize();
        // Returns the internal map itself, not a copy.
        return this.methodsByClass;
    }
}
