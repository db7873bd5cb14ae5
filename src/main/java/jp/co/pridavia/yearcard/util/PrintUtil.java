/*
 * Describes print states and a fixed set of print-service plugins, and checks with the package
 * manager whether a plugin's package is installed. Each PluginType pairs a package name, returned
 * by getType, with a display name.
 */
package jp.co.pridavia.yearcard.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PrintUtil {

    public enum PrintStatus {
        NOT_PRINT, NOT_REGISTER_PRINT, PRINT, NOT_OTAMESHI,
    }

    public enum PluginType {
        HP("com.hp.android.printservice", "hp"),
        CANON("jp.co.canon.android.printservice.plugin", "Canon"),
        BROTHER("com.brother.mfc.brprint", "Brother"),
        EPSON("com.epson.mobilephone.android.epsonprintserviceplugin", "EPSON");
        /**
         * The package name looked up by isPluginInstalled.
         */
        private final String type;
        private final String printName;

        PluginType(final String type, final String printName) {
            this.type = type;
            this.printName = printName;
        }

        public String getPrintName() {
            return printName;
        }

        /**
         * Although called on one constant, this returns the display names of every constant in
         * declaration order, so four names.
         */
        public String[] getPrintNameArray() {
            String[] array = new String[values().length];
            for (int i = 0; i < values().length; i++) {
                array[i] = values()[i].printName;
            }
            return array;
        }

        public String getType() {
            return type;
        }

    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
     * the only case that gives false.
     */
    public static boolean isPluginInstalled(Context context, PluginType pluginType) {
        boolean isInstalled = true;
        final PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(pluginType.getType(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }

        return isInstalled;
    }
}
