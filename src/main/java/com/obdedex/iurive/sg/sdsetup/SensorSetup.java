/*
 * Reuses VideoSetup's screen, loading and saving, and changes only section, key and title in the
 * constructor, which runs before onCreate reads them.
 */
package com.obdedex.iurive.sg.sdsetup;

import com.obdedex.iurive.sg.R;

/**
 * Edits SENSOR/SENSITIVITY of the setup file, the shock sensor's sensitivity: "HIGH", "NORMAL"
 * or "LOW", on VideoSetup's screen.
 */
public class SensorSetup extends VideoSetup {

	public SensorSetup() {
		section = "SENSOR";
		key = "SENSITIVITY";
		title = R.string.st_sensor_sens;
	}
}
