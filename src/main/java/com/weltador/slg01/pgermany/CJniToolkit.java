package com.weltador.slg01.pgermany;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Iterator;

public class CJniToolkit {

	// Asks whether to quit: yes finishes the activity, no dismisses the dialog.
	public static void ExitDialog(final Activity tActivity) {
		new AlertDialog.Builder(tActivity)
				.setMessage(R.string.exit_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tActivity.finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	// Deletes the file, or the folder and all it holds.
	public static void DeleteForAll(File tFile) {
		File[] tChildren = tFile.listFiles();
		if (tChildren != null) {
			for (File tChild : tChildren) {
				DeleteForAll(tChild);
			}
		}
		tFile.delete();
	}

	public static String getPackageVersion() {
		try {
			return MainGame.s_AppContext.getPackageManager()
					.getPackageInfo(MainGame.s_AppContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// A message with a title is queued by NotificationService. One without a title removes the
	// pending messages of its special ID, and null removes all of them.
	public static void SendNotificationService(NotificationMessage tMessage) {
		if (tMessage != null && tMessage.getTitle() != null) {
			Intent tIntent = new Intent(MainGame.s_AppContext, NotificationService.class);
			tIntent.putExtra("com.weltador.slg01.pen", tMessage);
			MainGame.s_AppContext.startService(tIntent);
			return;
		}
		synchronized (NotificationService.m_PendingMessages) {
			if (tMessage == null) {
				NotificationService.m_PendingMessages.clear();
				return;
			}
			Iterator<NotificationMessage> tIt = NotificationService.m_PendingMessages.iterator();
			while (tIt.hasNext()) {
				if (tIt.next().getSpecialID() == tMessage.getSpecialID()) {
					tIt.remove();
				}
			}
		}
	}
}
