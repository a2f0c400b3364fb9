package app.drive;

/**
 * Shows the download's progress in the manager's dialog, whose bar runs from 0 to 100. Runs on the
 * UI thread.
 */
class ProgressUpdate implements Runnable {
	private final DownloadProgressTask task;

	ProgressUpdate(DownloadProgressTask task) {
		this.task = task;
	}

	public void run() {
		this.task.listener.manager.progressDialog.setProgress((int) Math.round(this.task.progress.getProgress() * 100));
	}
}
