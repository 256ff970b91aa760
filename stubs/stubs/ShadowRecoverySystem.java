// A stand-in for the device's recovery, which Robolectric lacks: it takes an update package
// as the recovery service does, writing its command and rebooting into recovery.
package stubs;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
	@Implementation
	protected static void installPackage(Context context, File packageFile) throws IOException {
		new File("/cache/recovery").mkdirs();
		try (FileWriter command = new FileWriter("/cache/recovery/command")) {
			command.write("--update_package=" + packageFile.getPath() + "\n");
		}
		context.getSystemService(PowerManager.class).reboot(PowerManager.REBOOT_RECOVERY_UPDATE);
	}
}
