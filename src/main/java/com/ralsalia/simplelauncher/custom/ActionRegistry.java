/*
 * Builds a name-to-action map once, in the constructor. It instantiates each class in
 * actionClasses by reflection and keeps only ClickAction objects whose names carry the internal
 * prefix. dispatch then looks an action up by name and runs it with the stored launcher.
 */
package com.ralsalia.simplelauncher.custom;

import android.view.View;

import com.ralsalia.simplelauncher.launcher.Launcher;

import java.util.HashMap;

/**
 * Instantiates the classes in "actionClasses" and dispatches them by their action name.
 */
public class ActionRegistry {
    private static Class[] actionClasses = {SosSettingAction.class, ExitAction.class, MoreAppsAction.class,ControlCenterAction.class};
    private Launcher launcher;
    private HashMap<String, ClickAction> actions;

    public ActionRegistry(Launcher launcher) {
        this.launcher = launcher;
        actions = new HashMap<>();
        // One try covers the whole loop, so a class that fails to instantiate stops every later
        // class from being registered.
        try {
            for (Class c : actionClasses) {
                final Object o = c.newInstance();
                if (o instanceof ClickAction) {
                    String actionName = ((ClickAction) o).getActionName();

                    if (actionName == null || !actionName.startsWith("com.ralsalia.simplelauncher."))
                        continue;
                    // A duplicate action name replaces the earlier entry.
                    actions.put(actionName, (ClickAction) o);
                }
            }
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void dispatch(String action, View v) {
        final ClickAction clickAction = actions.get(action);
        // A name that is not registered is ignored without error.
        if (clickAction != null) {
            clickAction.onClick(v, launcher);
        }
    }

    public static boolean isInternalAction(String actionName) {
        if (actionName == null) return false;
        return actionName.startsWith("com.ralsalia.simplelauncher.");
    }

    interface ClickAction {
        void onClick(View v, Launcher context);

        String getActionName();
    }
}
