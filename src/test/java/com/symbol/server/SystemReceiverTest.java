/*
 * Robolectric tests that broadcast update-package and service-command intents under both action
 * prefixes, then check the recovery command file, the latest toast and the recorded reboot
 * reasons. Each send clears the command file, delivers the broadcast, drains the main looper and
 * waits for any "Reboot" thread, so assertions see finished work.
 */
package com.symbol.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemReceiverTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final File command = new File("/cache/recovery/command");

	private void send(String sAction, String sKey, String sValue) throws Exception {
		// Deleting first means a missing file afterwards shows this send wrote nothing.
		command.delete();
		context.sendBroadcast(new Intent(sAction).putExtra(sKey, sValue));
		shadowOf(Looper.getMainLooper()).idle();
		// Work may finish on a thread named "Reboot", so joining it keeps the file write and
		// reboot ahead of the checks.
		for (Thread thr : Thread.getAllStackTraces().keySet())
			if (thr.getName().equals("Reboot"))
				thr.join();
	}

	private String command() throws Exception {
		return new String(Files.readAllBytes(command.toPath()));
	}

	/**
	 * Reasons accumulate over every send in a test, so lists follow send order.
	 */
	private List<String> reboots() {
		return shadowOf(context.getSystemService(PowerManager.class)).getRebootReasons();
	}

	@Test
	public void updatePackage() throws Exception {
		send("com.symbol.intent.action.UPDATE_PACKAGE", "file", "/sdcard/update.zip");
		assertEquals("--update_package=/sdcard/update.zip\n", command());
		send("com.motorolasolutions.intent.action.UPDATE_PACKAGE", "file", "/data/local/tmp/full.zip");
		assertEquals("--update_package=/data/local/tmp/full.zip\n", command());
		// An embedded newline would add a second recovery argument, so no command file is
		// expected.
		send("com.symbol.intent.action.UPDATE_PACKAGE", "file", "/sdcard/a.zip\n--wipe_data");
		assertFalse(command.exists());
		// The path sits under "name" rather than "file", so a failure toast is expected instead.
		send("com.symbol.intent.action.UPDATE_PACKAGE", "name", "/sdcard/update.zip");
		assertEquals("Can't perform update package:\nUpdate file doesn't specify", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("recovery", "recovery-update"), reboots());
	}

	@Test
	public void execCmd() throws Exception {
		send("com.motorolasolutions.intent.action.EXEC_CMD", "cmd", "osupdate");
		assertEquals("--inspect_update\n", command());
		send("com.symbol.intent.action.EXEC_CMD", "cmd", "reboot");
		assertFalse(command.exists());
		send("com.symbol.intent.action.EXEC_CMD", "cmd", "wipe");
		assertEquals("Can't perform service command:\nCommand is not supported.", ShadowToast.getTextOfLatestToast());
		// The null entry is the reason expected from the plain reboot command.
		assertEquals(Arrays.asList("recovery", null), reboots());
	}
}
