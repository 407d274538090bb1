package com.fyber.fairbid.plugin.adtransparency.mediation;

import com.fyber.fairbid.plugin.MediationNetwork;
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Patches one network's SDK classes. A Java class, so that its Kotlin subclasses override
 * getNetwork() and isNetworkFullyTransformed() as functions while callers read them as properties.
 */
public abstract class Injector {
    protected final Function2<String, LogLevel, Unit> logger;

    /** Names of the classes patched so far, over every jar of the network; jars run in parallel. */
    protected final Set<String> transformedClasses = ConcurrentHashMap.newKeySet();

    public Injector(Function2<String, LogLevel, Unit> logger) {
        this.logger = logger;
    }

    public abstract List<CtClass> transform(ClassPool pool, List<String> allClassesInJar)
            throws NotFoundException, CannotCompileException;

    public abstract Set<String> getClassesToTransform();

    public abstract MediationNetwork getNetwork();

    public boolean isNetworkFullyTransformed() {
        return transformedClasses.containsAll(getClassesToTransform());
    }
}
