package org.elnovan.basisERA.core.module;

import org.elnovan.basisERA.BasisERA;

/**
 * A feature module. Instances are created by reflection from ModuleManager when
 * the module is enabled in config, so subclasses need a public constructor
 * taking {@link BasisERA}.
 */
public abstract class BasisModule {

    protected final BasisERA plugin;

    /**
     * Subclasses need a public constructor with exactly this parameter, since ModuleManager looks
     * it up via getConstructor(BasisERA.class).
     */
    protected BasisModule(BasisERA plugin) {
        this.plugin = plugin;
    }

    /** Stable id matching the config modules.<id> toggle. */
    public abstract String id();

    /**
     * If this throws, the module is never added to active, so its onDisable and onReload are never
     * called.
     */
    public abstract void onEnable();

    public void onDisable() {}

    public void onReload() {}
}
