package com.service.common.drive;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.drive.DriveBackupManager;

/**
 * Uploads the local copy that DriveBackupManager saved while offline, once WorkManager sees a
 * network (work tagged "Backup"). When the upload cannot be made it is tried again later.
 */
public class UploadWorker extends Worker {
	public UploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		DriveBackupManager backupManager = new DriveBackupManager(getApplicationContext());
		return backupManager.backupFile(backupManager.getLocalBackupFile()) ? Result.success() : Result.retry();
	}
}
