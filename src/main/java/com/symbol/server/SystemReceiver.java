/*
 * Handles broadcasts that either install an update package or reboot the device, and runs the work
 * on a new thread so onReceive returns at once. Update paths starting with /sdcard go through
 * installPackage, and other paths go to RecoverySystem.installPackage. The "osupdate" command maps
 * to --inspect_update and "reboot" maps to a plain reboot, and both go through bootCommand. Errors
 * raised before the thread starts show a short toast, while errors inside the thread are only
 * logged.
 */
package com.symbol.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class SystemReceiver extends BroadcastReceiver {
	/**
	 * The recovery command and log files live here; bootCommand recreates the directory and
	 * replaces both files before a recovery reboot.
	 */
	private File RECOVERY_DIR = new File("/cache/recovery");
	private File COMMAND_FILE = new File(RECOVERY_DIR, "command");
	private File LOG_FILE = new File(RECOVERY_DIR, "log");

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent.getAction().equals("com.symbol.intent.action.UPDATE_PACKAGE") ||
			intent.getAction().equals("com.motorolasolutions.intent.action.UPDATE_PACKAGE")) {
			String sFile = intent.getStringExtra("file");
			try {
				// A missing "file" extra ends here with a toast and no thread.
				if (sFile == null)
					throw new Exception("Update file doesn't specify");
				
				Thread thr = new Thread("Reboot") {
					public void run() {
						try {
							Log.w("SymbolServices", "!!! UPDATE PACKAGE !!!");
							Log.i("SymbolServices", "Update file name = " + sFile);
							// The path prefix picks the route, so "/sdcard/u.zip" becomes a
							// written recovery command while "/data/u.zip" is handed to
							// RecoverySystem.
							if (sFile.startsWith("/sdcard"))
								installPackage(context, sFile);
							else {
								File f = new File(sFile);
								RecoverySystem.installPackage(context, f);
							}
							// Both routes reboot on success, so reaching this line means the
							// reboot did not happen.
							Log.wtf("SymbolServices", "Still running after update package?!");
						}
						catch (Exception e) {
							Log.e("SymbolServices", "Can't perform update package:\n" + e.getMessage());
						}
					}
				};
				
				thr.start();
			}
			catch (Exception e) {
				Toast.makeText(context, "Can't perform update package:\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		else if (intent.getAction().equals("com.symbol.intent.action.EXEC_CMD") ||
				intent.getAction().equals("com.motorolasolutions.intent.action.EXEC_CMD")) {
			String sCmd = intent.getStringExtra("cmd");

			try {
				String sCommand;
				// Any other value throws, giving the "Command is not supported." toast.
				if (sCmd.equals("osupdate"))
					sCommand = "--inspect_update";
				else if (sCmd.equals("reboot"))
					sCommand = "reboot";
				else
					throw new Exception("Command is not supported.");

				Thread thr = new Thread("Reboot") {
					public void run() {
						try {
							Log.w("SymbolServices", "!!! REBOOTING TO EXECUTE " + sCommand + " !!!");
							bootCommand(context, sCommand);
							Log.wtf("SymbolServices", "Still running after reboot action?!");
						}
						catch (Exception e) {
							Log.e("SymbolServices", "Can't perform service command:\n" + e.getMessage());
						}
					}
				};
				
				thr.start();
			}
			catch (Exception e) {
				Toast.makeText(context, "Can't perform service command:\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void installPackage(Context context, String sFileName) throws IOException {
		Log.w("SymbolServices", "!!! REBOOTING TO INSTALL " + sFileName + " !!!");
		// A line break in the file name would add extra recovery commands
		if (sFileName.indexOf('\n') >= 0 || sFileName.indexOf('\r') >= 0)
			throw new IOException("Invalid update file name");
		bootCommand(context, "--update_package=" + sFileName);
	}

	private void bootCommand(Context context, String sCommand) throws IOException {
		// A plain reboot passes a null reason to PowerManager and writes no command file.
		if (sCommand.equals("reboot")) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			pm.reboot(null);
			return;
		}

		RECOVERY_DIR.mkdirs();
		// Old command and log files are removed so recovery sees only this request.
		COMMAND_FILE.delete();
		LOG_FILE.delete();

		FileWriter command = new FileWriter(COMMAND_FILE);
		try {
			command.write(sCommand);
			// The newline ends the single command line, for example
			// "--update_package=/sdcard/u.zip\n".
			command.write("\n");
		} finally {
			command.close();
		}

		// Having written the command file, go ahead and reboot
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		pm.reboot("recovery");

		// A successful reboot does not return, so reaching this line means the reboot was refused,
		// and the calling thread logs it.
		throw new IOException("Reboot failed (no permissions?)");
	}	
}
