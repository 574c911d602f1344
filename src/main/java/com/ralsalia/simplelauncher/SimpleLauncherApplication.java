/*
 * Sets the application theme from a brand check, installs LeakCanary, refreshes the guide page
 * configuration and initialises LauncherAppState. The static instance is assigned in the
 * constructor, and a Launcher reference is kept here so other code can reach it through
 * getInstance().
 */
package com.ralsalia.simplelauncher;

import android.app.Application;

import com.ralsalia.simplelauncher.custom.GuidePageConfig;
import com.ralsalia.simplelauncher.launcher.Launcher;
import com.ralsalia.simplelauncher.permissions.SystemUtils;

public class SimpleLauncherApplication extends Application {

    public static SimpleLauncherApplication instance;
    /**
     * Null until setLauncher is called; getLauncher returns whatever was last stored.
     */
    private  Launcher launcher;

    public SimpleLauncherApplication(){
        instance = this;
    }

    public static SimpleLauncherApplication getInstance(){
        if(instance == null)
            instance = new SimpleLauncherApplication();
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The brand check picks one of two launcher themes before any further setup runs.
        final int themeResId = SystemUtils.isTclBrand()
                ? R.style.LauncherTheme : R.style.AlcatelLauncherTheme;
        setTheme(themeResId);

        // In LeakCanary's analyzer process the rest of setup is skipped, including the guide
        // config refresh and LauncherAppState init.
        if (com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }
        com.squareup.leakcanary.LeakCanary.install(this);
        GuidePageConfig.getInstance(getApplicationContext()).refresh();

        // LauncherAppState.init runs only when no state exists yet.
        if (LauncherAppState.getInstance() == null) {
            LauncherAppState.init(this);
        }
    }

    public Launcher getLauncher(){
        return launcher;
    }

    public void setLauncher(Launcher launcher){
        this.launcher =launcher;
    }
}
