/*
 * Describes one SDK plugin: its category string, its display name, its implementing class and,
 * once created, its instance. PluginManager routes each PluginInfo by the category string, which
 * the factory methods fix as "login", "payment" or "analytics".
 */
package com.sf.sdk.plugin;

public class PluginInfo {

    private SdkPlugin plugin;
    private String type;
    private String name;
    private Class pluginClass;

    /**
     * Leaves every field null; registerPlugin switches on the type, so a type must be set before
     * that call.
     */
    public PluginInfo() {
    }

    public PluginInfo(String type, String name, Class pluginClass) {
        this.type = type;
        this.name = name;
        this.pluginClass = pluginClass;
    }

    public static PluginInfo createLogin(String name, Class pluginClass) {
        return new PluginInfo("login", name, pluginClass);
    }

    public static PluginInfo createPayment(String name, Class pluginClass) {
        return new PluginInfo("payment", name, pluginClass);
    }

    public static PluginInfo createAnalytics(String name, Class pluginClass) {
        return new PluginInfo("analytics", name, pluginClass);
    }

    public Class getPluginClass() {
        return pluginClass;
    }

    /**
     * PluginManager calls this once, when the instance is still null, so later initialization
     * reuses the same object.
     */
    public void setPlugin(SdkPlugin plugin) {
        this.plugin = plugin;
    }

    public String getName() {
        return name;
    }

    public SdkPlugin getPlugin() {
        return plugin;
    }

    public String getType() {
        return type;
    }

}
