/*
 * Application class built on the multidex base; its init method has an empty body.
 */
package hk.gov.solvalia.ogcmn.ui.application;

import androidx.multidex.MultiDexApplication;

public class OgcmnApplication extends MultiDexApplication {
    private int startupState = -1;

    public void init() {
    }
}
