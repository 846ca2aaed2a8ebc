package braralor.com.data;

class LeDevice$3$3 implements Runnable {
    final LeDevice$3 gattCallback;
    final LeDevice.PendingTask val$task;

    LeDevice$3$3(LeDevice$3 callback, LeDevice.PendingTask pendingTask) {
        this.gattCallback = callback;
        this.val$task = pendingTask;
    }

    @Override
    public void run() {
        // A null task does nothing. Otherwise the task reports foundIOPort(true).
        if (this.val$task != null) {
            this.val$task.foundIOPort(true);
        }
    }
}
