package braralor.com.data;

class LeDevice$3$2 implements Runnable {
    final LeDevice$3 gattCallback;

    LeDevice$3$2(LeDevice$3 callback) {
        this.gattCallback = callback;
    }

    @Override
    public void run() {
        // Finishes setup only for a device that is not isTwo and is still Connected.
        if (!this.gattCallback.this$0.isTwo && this.gattCallback.this$0.connStatus() == LeDevice.DeviceLsnr.ConnStatus.Connected && !this.gattCallback.this$0.isTwo) {
            // Listeners are told of success before disconnect is requested.
            this.gattCallback.this$0.setConnStatus(LeDevice.DeviceLsnr.ConnStatus.AuthorSuccess);
            this.gattCallback.this$0.setConfigStatus(LeDevice.DeviceLsnr.ConfigStatus.Successed);
            this.gattCallback.this$0.disconnect();
        }
    }
}
