package braralor.com.data;

class LeDevice$3$2 implements Runnable {
    final LeDevice$3 gattCallback;

    LeDevice$3$2(LeDevice$3 callback) {
        this.gattCallback = callback;
    }

    @Override
    public void run() {
        // Finishes setup only for a device that is not isTwo and is still Connected.
        if (!this.gattCallback.device.isTwo && this.gattCallback.device.connStatus() == LeDevice.DeviceLsnr.ConnStatus.Connected && !this.gattCallback.device.isTwo) {
            // Listeners are told of success before disconnect is requested.
            this.gattCallback.device.setConnStatus(LeDevice.DeviceLsnr.ConnStatus.AuthorSuccess);
            this.gattCallback.device.setConfigStatus(LeDevice.DeviceLsnr.ConfigStatus.Successed);
            this.gattCallback.device.disconnect();
        }
    }
}
