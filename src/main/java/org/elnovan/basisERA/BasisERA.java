/*
 * Paper plugin entry point that builds the core services in a fixed order, hands each one this
 * plugin instance, and then loads feature modules and the admin command. ConfigManager runs first,
 * so Messages (the "language" key) and ModuleManager (the "modules.<id>" toggles) read a config
 * that is already migrated. Database is started before ProfileService receives it and creates its
 * schema. Modules are registered before enableAll so that it sees the full list. The accessors
 * hand the same instances to modules and commands, and shutdown disables modules before the
 * database is closed.
 */
package org.elnovan.basisERA;

import org.bukkit.plugin.java.JavaPlugin;
import org.elnovan.basisERA.core.command.CoreCommands;
import org.elnovan.basisERA.core.config.ConfigManager;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.ModuleManager;
import org.elnovan.basisERA.core.profile.ProfileService;
import org.elnovan.basisERA.core.storage.Database;

/**
 * BasisERA main plugin class.
 *
 * Boots the core services (config, messages, storage, profiles, modules) and
 * registers the module set. Feature modules live under org.elnovan.basisERA.modules
 * and are loaded by class name through {@link ModuleManager} when enabled in config.
 */
public final class BasisERA extends JavaPlugin {

    /**
     * These stay null until onEnable assigns them, and they stay null for good if onEnable throws
     * before reaching them.
     */
    private ConfigManager configManager;
    private Messages messages;
    private Database database;
    private ProfileService profileService;
    private ModuleManager moduleManager;

    @Override
    public void onEnable() {
        this.configManager = new ConfigManager(this);
        configManager.load();

        this.messages = new Messages(this);
        messages.load();

        this.database = new Database(this);
        database.start();

        this.profileService = new ProfileService(this, database);
        profileService.initSchema();
        // registerEvents needs a Listener, so ProfileService also handles server events as well as
        // storage.
        getServer().getPluginManager().registerEvents(profileService, this);

        this.moduleManager = new ModuleManager(this);
        // Registration must come before enableAll, because enableAll only walks ids that are
        // already registered.
        registerModules();
        moduleManager.enableAll();

        new CoreCommands(this).register();

        getLogger().info("BasisERA enabled (storage: " + database.type() + ").");
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that failed partway through, which left later services
        // unset.
        if (moduleManager != null) {
            // Modules shut down first, so anything a module does in onDisable still runs while the
            // database is open.
            moduleManager.disableAll();
        }
        if (database != null) {
            database.close();
        }
    }

    /**
     * Each id is also the config key modules.<id>. Registration order is the enable order, and
     * disabling runs in reverse. Classes are given as strings so that a module's class is only
     * loaded by Class.forName once its toggle passes.
     */
    private void registerModules() {
        moduleManager.register("utility", "org.elnovan.basisERA.modules.utility.UtilityModule");
        moduleManager.register("teleport", "org.elnovan.basisERA.modules.teleport.TeleportModule");
        moduleManager.register("economy", "org.elnovan.basisERA.modules.economy.EconomyModule");
        moduleManager.register("kit", "org.elnovan.basisERA.modules.kit.KitModule");
        moduleManager.register("mail", "org.elnovan.basisERA.modules.mail.MailModule");
        moduleManager.register("moderation", "org.elnovan.basisERA.modules.moderation.ModerationModule");
        moduleManager.register("afk", "org.elnovan.basisERA.modules.afk.AfkModule");
        moduleManager.register("chat", "org.elnovan.basisERA.modules.chat.ChatModule");
        moduleManager.register("sign", "org.elnovan.basisERA.modules.sign.SignModule");
        moduleManager.register("placeholders", "org.elnovan.basisERA.modules.placeholder.PlaceholdersModule");
        moduleManager.register("info", "org.elnovan.basisERA.modules.info.InfoModule");
        moduleManager.register("nick", "org.elnovan.basisERA.modules.nick.NickModule");
        moduleManager.register("vanish", "org.elnovan.basisERA.modules.vanish.VanishModule");
        moduleManager.register("jail", "org.elnovan.basisERA.modules.jail.JailModule");
        moduleManager.register("staff", "org.elnovan.basisERA.modules.staff.StaffModule");
        moduleManager.register("tips", "org.elnovan.basisERA.modules.tips.TipsModule");
        moduleManager.register("alts", "org.elnovan.basisERA.modules.alts.AltsModule");
        moduleManager.register("enchant", "org.elnovan.basisERA.modules.enchant.EnchantModule");
    }

    /**
     * These return null if they are called before onEnable has run.
     */
    public ConfigManager configManager() { return configManager; }
    public Messages messages() { return messages; }
    public Database database() { return database; }
    public ProfileService profiles() { return profileService; }
    public ModuleManager modules() { return moduleManager; }
}
