/*
 * Manages SDK plugins through one lazily built singleton. Construction fills three category lists,
 * first with built-in plugins and then with any the store platform supplies, routed by type. Each
 * initLogin, initPayment or initAnalytics call runs its category once. For each plugin in that
 * category it creates the instance, skips it if it is null or not installed, registers it with the
 * category's manager, then initializes it. Analytics trackers that are not ready are unregistered,
 * and ready ones are initialized on a worker thread.
 */
package com.sf.sdk.plugin;

import android.content.Context;

import com.sf.sdk.common.log.Logger;
import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.analytics.AnalyticsTracker;
import com.sf.sdk.appsflyer.AppsFlyerPlugin;
import com.sf.sdk.firebase.FirebasePlugin;
import com.sf.sdk.facebook.FacebookLogin;
import com.sf.sdk.google.GoogleLogin;
import com.sf.sdk.google.PlayGamesLogin;
import com.sf.sdk.googlepay.GooglePay;
import com.sf.sdk.login.LoginManager2;
import com.sf.sdk.payment.PaymentManager;
import com.sf.sdk.platform.Platform;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.thinkingdata.ThinkingDataPlugin;
import com.sf.sdk.util.PluginFactory;
import com.sf.sdk.visitor.VisitorLogin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginManager {
    private LoginManager2 loginManager;
    private PaymentManager paymentManager;
    private AnalyticsManager analyticsManager;
    /**
     * Each flag is set after initPlugins returns, even if plugins failed inside it, so a second
     * call for that category does nothing.
     */
    private boolean loginInitialized = false;
    private boolean paymentInitialized = false;
    private boolean analyticsInitialized = false;

    /**
     * Copy-on-write lists let iteration run over a snapshot, so additions made during a loop
     * cannot cause a ConcurrentModificationException.
     */
    private final List loginPlugins = new CopyOnWriteArrayList();
    private final List paymentPlugins = new CopyOnWriteArrayList();
    private final List analyticsPlugins = new CopyOnWriteArrayList();

    /**
     * The holder class is initialized on the first call, which gives lazy, thread-safe creation
     * under JVM class-initialization rules.
     */
    public static PluginManager getInstance() {
        return PluginManager.SingletonHolder.instance;
    }

    private PluginManager() {
        registerDefaultPlugins();
    }

    /**
     * Built-ins are added first, so they initialize before platform-supplied plugins; duplicate
     * names are not filtered.
     */
    private void registerDefaultPlugins() {
        paymentPlugins.add(PluginInfo.createPayment("Google", GooglePay.class));

        loginPlugins.add(PluginInfo.createLogin("Google", GoogleLogin.class));
        loginPlugins.add(PluginInfo.createLogin("PlayGames", PlayGamesLogin.class));
        loginPlugins.add(PluginInfo.createLogin("Facebook", FacebookLogin.class));
        loginPlugins.add(PluginInfo.createLogin("Visitor", VisitorLogin.class));

        analyticsPlugins.add(PluginInfo.createAnalytics("ThinkingData", ThinkingDataPlugin.class));
        analyticsPlugins.add(PluginInfo.createAnalytics("Firebase", FirebasePlugin.class));
        analyticsPlugins.add(PluginInfo.createAnalytics("AppsFlyer", AppsFlyerPlugin.class));
        // This runs inside the constructor, so SFPlatformImpl must be usable by the first
        // getInstance call.
        loadRemotePlugins();
    }

    private void loadRemotePlugins() {
        final Platform platform = SFPlatformImpl.getInstance().getStorePlatform();
        final List products = platform == null ? null : platform.getProducts();
        // With no platform, or a null or empty product list, only the built-ins are used.
        if (products == null || products.isEmpty()) {
            return;
        }

        // Every product must be a PluginInfo, or the cast throws during construction; unrecognized
        // types are silently dropped by the branches below.
        for (PluginInfo product : (List<PluginInfo>) products) {

            final String type = product.getType();

            if ("login".equals(type)) {
                loginPlugins.add(product);
            } else if ("payment".equals(type)) {
                paymentPlugins.add(product);
            } else if ("analytics".equals(type)) {
                analyticsPlugins.add(product);
            }
        }
    }

    public AnalyticsManager getAnalyticsManager() {
        if(analyticsManager == null){
            analyticsManager = new AnalyticsManager();
        }
        return analyticsManager;
    }

    public LoginManager2 getLoginManager() {
        if (loginManager == null) {
            loginManager = new LoginManager2();
        }
        return loginManager;
    }

    public PaymentManager getPaymentManager() {
        if (paymentManager == null) {
            paymentManager = new PaymentManager();
        }
        return paymentManager;
    }

    /**
     * Calls after the first are ignored, whether or not the plugins succeeded.
     */
    public void initLogin(Context context) {
        if (!loginInitialized) {
            Logger.i("SFSDK", "Start initializing the login plugins.");
            initPlugins(context, loginPlugins);
            loginInitialized = true;
        }
    }

    public void initAnalytics(Context context) {
        if (!analyticsInitialized) {
            Logger.i("SFSDK", "Start initializing the analytics plugins.");
            initPlugins(context, analyticsPlugins);
            analyticsInitialized = true;
        }
    }

    public void initPayment(Context context) {
        if (!paymentInitialized) {
            Logger.i("SFSDK", "Start initializing the payment plugins.");
            initPlugins(context, paymentPlugins);
            paymentInitialized = true;
        }
    }

    /**
     * One try covers the whole loop, so an exception from the factory or a plugin stops the
     * remaining plugins in that list. It is only printed.
     */
    private void initPlugins(Context context, List plugins) {
        try {
            if (plugins == null || plugins.isEmpty()) {
                return;
            }

            for (PluginInfo pluginInfo : (List<PluginInfo>) plugins) {
                // Creates the instance only when a class is known and no instance exists yet.
                if (pluginInfo.getPluginClass() != null && pluginInfo.getPlugin() == null) {
                    pluginInfo.setPlugin((SdkPlugin) PluginFactory.create(pluginInfo.getPluginClass()));
                }

                // A null class or a null factory result leaves the plugin unset, and it is skipped
                // with an error log.
                if (pluginInfo.getPlugin() == null) {
                    Logger.e("SFSDK", pluginInfo.getName() + " " + pluginInfo.getType() + " initialization failed. The plugin is null.");
                    continue;
                }

                // Plugins that report themselves not installed are neither registered nor
                // initialized.
                if (!pluginInfo.getPlugin().isInstalled()) {
                    Logger.e("SFSDK", pluginInfo.getName() + " " + pluginInfo.getType() + " initialization failed. The plugin is not installed.");
                    continue;
                }

                // Registration comes before initialization, so the category manager already holds
                // the plugin while it initializes, possibly on a worker thread.
                registerPlugin(pluginInfo);
                initPlugin(context, pluginInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerPlugin(PluginInfo pluginInfo) {
        Logger.i("SFSDK", "Start registering new " + pluginInfo.getType() + " type plugin: " + pluginInfo.getName());
        // A null type throws a NullPointerException here; any other unknown type is only logged.
        switch (pluginInfo.getType()) {
            case "analytics":
                AnalyticsManager.getInstance().registerPlugin(pluginInfo);
                break;
            case "payment":
                PaymentManager.getInstance().registerPlugin(pluginInfo);
                break;
            case "login":
                LoginManager2.getInstance().registerHandler(pluginInfo);
                break;
        }
    }

    private void initPlugin(final Context context, final PluginInfo pluginInfo) {
        // Analytics trackers are checked for readiness after registration. Unready ones are
        // unregistered, and ready ones initialize on a worker thread, so initPlugins can return
        // before they finish.
        if (pluginInfo.getPlugin() instanceof AnalyticsTracker) {
            if (!pluginInfo.getPlugin().isReady()) {
                AnalyticsManager.getInstance().unregisterPlugin(pluginInfo);
                return;
            }

            AppExecutors.executeOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    pluginInfo.getPlugin().initialize(context, pluginInfo.getName());
                }
            });
            return;
        }

        // Non-tracker plugins initialize synchronously on the caller's thread.
        pluginInfo.getPlugin().initialize(context, pluginInfo.getName());
    }

    private abstract static class SingletonHolder {
        private static final PluginManager instance = new PluginManager();
    }
}
