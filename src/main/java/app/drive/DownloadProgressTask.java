/*
 * Runs on the UI thread for each download progress event of a restore and keeps the progress
 * dialog current. While bytes arrive it posts a ProgressUpdate. On completion it sets the bar to
 * 100 and writes the backup's details into the message. Other download states are ignored.
 */
package app.drive;

import com.service.meetingschedule.R;

import com.google.api.client.googleapis.media.MediaHttpDownloader;

import util.StringUtils;


import app.export.FileExportUtils;

class DownloadProgressTask implements Runnable {
	final DriveBackupManager.DownloadProgressListener listener;
	final MediaHttpDownloader progress;

	DownloadProgressTask(DriveBackupManager.DownloadProgressListener listener, MediaHttpDownloader progress) {
		this.listener = listener;
		this.progress = progress;
	}

	public void run() {
		switch (this.progress.getDownloadState()) {
			case MEDIA_IN_PROGRESS:
				this.listener.manager.activity.runOnUiThread(new ProgressUpdate(this));
				return;
			case MEDIA_COMPLETE:
				StringBuilder builder = new StringBuilder(this.listener.manager.context.getString(
						R.string.downloadComplete));
				builder.append(this.listener.manager.context.getString(R.string.downloadCompleteHint));
				// The device description is shown only when it differs from backupTag; the date
				// and size lines always follow, each behind a bullet.
				if (!StringUtils.isEqual(this.listener.file.getDescription(),
						DriveBackupManager.backupTag)) {
					builder.append("\n   • ").append(this.listener.file.getDescription());
				}
				builder.append("\n   • ").append(this.listener.manager.formatDate(this.listener
						.file.getModifiedTime(), false)).append("\n   • ").append(FileExportUtils.
						formatFileSize(this.listener.file.getSize().longValue(), true));
				this.listener.manager.progressDialog.setProgress(100);
				this.listener.manager.progressDialog.setMessage(builder.toString());
				return;
			default:
				return;
		}
	}
}
