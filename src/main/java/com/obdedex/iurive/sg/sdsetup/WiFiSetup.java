package com.obdedex.iurive.sg.sdsetup;

import android.app.Activity;

/**
 * Wi-Fi setup entry of OptionActivity. OptionActivity hides that entry, so this screen is only
 * declared.
 */
public class WiFiSetup extends Activity {
}
