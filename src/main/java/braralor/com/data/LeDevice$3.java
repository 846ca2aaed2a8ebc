package braralor.com.data;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import braralor.com.data.LeDevice.DeviceLsnr.ConfigStatus;
import braralor.com.data.LeDevice.DeviceLsnr.ConnStatus;
import braralor.com.data.LeDevice.LeChar;
import braralor.com.data.LeDevice.PendingTask;
import braralor.com.ui.UiUtil;
import braralor.com.utils.Hex;
import braralor.com.utils.TaskPool;
import braralor.com.utils.Util;

import static braralor.com.data.LeDevice.Short2UUID;
import static braralor.com.data.LeDevice.TAG;

	/**
	 * GATT callback bound to one LeDevice. Handlers that change device state first compare gatt
	 * with device.gatt, so callbacks from a replaced connection are dropped.
	 */
	class LeDevice$3 extends BluetoothGattCallback {

    	/**
    	 * A 30 000 ms gap (1000 * 30) used by checkGattStatue to throttle the instability toast.
    	 */
    	Util.Gap tipGap = new Util.Gap(1000 * 30);
    	/**
    	 * Descriptors still to be read during beacon setup. It is locked on itself because binder
    	 * callbacks, the handler and the task pool all touch it.
    	 */
    	List<BluetoothGattDescriptor> pendingReadedDescs = new LinkedList<>();
    	final LeDevice device;

		LeDevice$3(LeDevice device) {
			this.device = device;
		}

		/**
		 * Only GATT_ERROR (133) and status 257 raise the toast, and only when tipGap allows it.
		 */
		private void checkGattStatue(int status)
		{
        	if((status==133||status==257)&&tipGap.passedNext())
        		UiUtil.Toast("蓝牙不稳定，请重启手机或蓝牙",true);
		}
		@Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Reachability is refreshed before the stale-gatt check, so even an old connection
            // counts as contact.
            device.updateLastReachableUtc();
            checkGattStatue(status);
            Log.i("TestData", "onConnectionStateChange");
            if (gatt != device.gatt) return;
			// On disconnect before authorisation, or while setting or connecting, a config that
			// already Successed is kept; any other ends as Failed.
			if(newState==BluetoothGatt.STATE_DISCONNECTED)
				if(device.connStatus()!=ConnStatus.AuthorSuccess||device.configStatus()== ConfigStatus.Setting
						||device.configStatus()==ConfigStatus.Connecting)
				{if(device.configStatus()==ConfigStatus.Successed)
					device.setConfigStatus(ConfigStatus.Successed);
				else
				{device.setConfigStatus(ConfigStatus.Failed);
				gatt.disconnect();
				}
				}

            Log.i("TestData", "Connection status changed(" + status + "): " + newState);
            // Only status 0 (GATT_SUCCESS) maps newState to connStatus. Any other status drops the
            // link unless connStatus is already Disconnected.
            if (status == 0)
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTING:
                        device.setConnStatus(ConnStatus.Connecting);
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        device.setConnStatus(ConnStatus.Connected);
                        break;

                    case BluetoothProfile.STATE_DISCONNECTED:
                        device.disconnect();
                        device.setConnStatus(ConnStatus.Disconnected);
                        break;

                    case BluetoothProfile.STATE_DISCONNECTING:
                        device.disconnect();
                        break;

                    // Unknown states return here, so no discovery is posted.
                    default:
                        return;
                }
            else if (device.connStatus() != ConnStatus.Disconnected)
                device.disconnect();

            // Posted to the handler so discovery starts off the binder thread. It runs only if
            // connStatus is still Connected when the post executes.
            device.mHandler.post(() -> {
                if(device.connStatus()==ConnStatus.Connected){
                    if (!gatt.discoverServices()) {
                        Log.i("TestData", "Discover failed, maybe do directly...");
                        // If discoverServices refuses, setup goes on with whatever getServices
                        // already holds.
                        onServicesDiscovered(gatt, status);
                    } else Log.i("TestData", "Start discover services: " + device.leDev);
                }
            });
        }

		@Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            checkGattStatue(status);
            Log.i("TestData", Thread.currentThread().getName());
            Log.i("TestData", "onServicesDiscovered");
            if (gatt != device.gatt) return;
            device.updateLastReachableUtc();
            Log.i(TAG, "ServicesDiscovered:" + status);

            // The list is rebuilt on every discovery. The IO port characteristic (matched by
            // lePortChar) gets notifications and its descriptors are not queued; descriptors of
            // every other characteristic are.
            synchronized (pendingReadedDescs) {
                pendingReadedDescs.clear();
                AtomicLong tAt = new AtomicLong(System.currentTimeMillis());
                for (BluetoothGattService svc : gatt.getServices()) {
                    for (BluetoothGattCharacteristic c : svc.getCharacteristics()) {
                        if (c.getUuid().equals(Short2UUID(device.lePortChar))) {
                            Log.i(TAG, "Found IOPort Char: " + c);
                            gatt.setCharacteristicNotification(c, true);
                            device.lePort = new LeChar(c);
                        } else
                            for (BluetoothGattDescriptor d : c.getDescriptors())
                                pendingReadedDescs.add(d);
                    }
                }
            }
			// Beacon devices then read descriptors to find the UUID and major/minor
			// characteristics. Other devices only tell the pending task whether the IO port was
			// found.
			if(device.beacon!=null)
             checkPendingReadingDescs();
			else
			{
				// mPendingTask is read once so the null check and the call see the same task.
				PendingTask pt = device.mPendingTask;
				if(pt!=null)
					pt.foundIOPort(device.lePort!=null);
			}
        }
		private void checkPendingReadingDescs()
		{
			// Reads only the head. onDescriptorRead removes it and calls this again, so
			// descriptors are read one at a time, in order. An empty list or a null gatt ends the
			// chain.
			TaskPool.DefTaskPool().PushTask(() -> {
				// reads the next descriptor that is still waiting to be read
				synchronized (pendingReadedDescs) {
					if (!pendingReadedDescs.isEmpty() && device.gatt != null)
						device.gatt.readDescriptor(pendingReadedDescs.get(0));
				}
			});
		}
		@Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            checkGattStatue(status);
            Log.i("TestData", "onCharacteristicRead");
            if (gatt != device.gatt) return;
            device.updateLastReachableUtc();
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            checkGattStatue(status);
		Log.i("TestData","onCharacteristicWrite==="+status);
            if (gatt != device.gatt) return;
            device.updateLastReachableUtc();

            // pt is read once, before the branches, so every branch below uses the same task.
            PendingTask pt = device.mPendingTask;
             if (gatt == device.gatt) {
            if (device.uuidChar != null && device.uuidChar.c.getUuid().equals(characteristic.getUuid())) {
                Log.i("TestData", "Written UUID characteristic: " + (Hex.encodeHexStr(device.uuidChar.getChar().getValue())));
                if (pt != null)
                pt.foundMajorMinor(true);
            }
            else if (device.majorMinorChar != null && characteristic.getUuid().equals(device.majorMinorChar.getChar().getUuid()))
            {
                Log.i("TestData", "Written Major&Minor characteristic: " + (Hex.encodeHexStr(device.majorMinorChar.getChar().getValue())));
							// A major/minor write sets AuthorSuccess 1000 ms later on the random
							// task pool.
							TaskPool.DefRandTaskPool().PushTask(() -> {
								device.setConnStatus(ConnStatus.AuthorSuccess);
							}, 1000);
            } else if (device.lePort != null && characteristic.getUuid().equals(device.lePort.getChar().getUuid())) {
                // For isTwo devices the IO port write does not authorise here. The isTwo block
                // below advances the task or the queues after any branch.
                if (!device.isTwo){
					device.setConnStatus(ConnStatus.AuthorSuccess);
					if (pt != null)
                pt.writtenChar();}
            }
            if(device.isTwo){
				if (pt != null){
					Log.i("TestData", "pt!=null");
					pt.writtenChar();
				}
				else {
					Log.i("TestData", "checkQueues");
					device.checkQueues();
				}
            }}
                }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (gatt != device.gatt) return;
            byte[] value=characteristic.getValue();
            // On an encrypted device an 8-byte notification is compared with the password bytes as
            // hex. A match authorises and sets config to Connecting. A mismatch marks the device
            // unqualified, fails both statuses and drops the pending task and the queue.
            if(device.isEncrypt&&value.length==8)
            {
                if(Hex.encodeHexStr(value).equals(Hex.encodeHexStr(device.password.getBytes())))
                    {device.setConnStatus(ConnStatus.AuthorSuccess);
                    device.setConfigStatus(ConfigStatus.Connecting);}
                else
                    {
                        device.isQualified = false;
                        device.setConnStatus(ConnStatus.AuthorFail);
                        device.setConfigStatus(ConfigStatus.Failed);
                        UiUtil.Toast("密码错误",false);
                        device.mPendingTask=null;
                        device.mTaskQueues.clearPendingTask();
                }
            }
          // Values under 2 bytes are ignored. Only a first byte of 0xE0..0xFF (top three bits set)
          // is parsed as a reply: 0xE5 is parsed, 0x7F is not.
          if (value != null && value.length >= 2)
          {
			  int rIdx = value[0] & 0xFF;
			  if ((rIdx & 0xF0) != 0xF0 && (rIdx & 0xE0) != 0xE0) {
				  if ((rIdx & 0xF0) == 0xF1)
					  System.arraycopy(device.moreInfo, 19 * device.cuts, value, 1, 19);
			  }
			  else {
			  // Parsing starts at offset 1, after the selector byte.
			  AnalysisBackData backData = new AnalysisBackData(value, 1);//返回设备数据的分析(设备返回信息)
			  if (backData.isValid()) {
				  int type = backData.getCurrBcTpye();
				  // isValid2 marks a success reply. 0x8080 authorises and moves config to Setting;
				  // 0x6060 applies newName when it is set.
				  if (backData.isValid2()) {
					  switch (type) {
						  case 0x4040:
							  Log.i(TAG, "其他信息");
							  break;

						  case 0x5050:
							  Log.i(TAG, "厂商数据");
							  break;

						  case 0x6060:
							  if(device.newName!=null)
                                device.SetName(device.newName);
							  Log.i("修改名称成功", "厂商数据");
							  break;

						  case 0x7070:
							  Log.i("TestData", "修改密码成功");
							  break;

						  case 0x8080:
							  Log.i("TestData", "授权成功");
							  device.setConnStatus(ConnStatus.AuthorSuccess);
							  device.setConfigStatus(ConfigStatus.Setting);
							  break;

						  default:
							  break;
					  }
				  } else {
					  switch (type) {
						  case 0x5050:
							  device.setConfigStatus(ConfigStatus.Failed);
							  break;
						  case 0x6060:
							  Log.i("TestData", "修改名字失败");
							  device.setConfigStatus(ConfigStatus.Failed);
							  break;

						  case 0x7070:
							  Log.i("TestData", "修改密码失败");
							  device.setConfigStatus(ConfigStatus.Failed);
							  break;

						  case 0x8080:
							  Log.i("TestData", "授权失败");
							  device.setConnStatus(ConnStatus.AuthorFail);
							  device.setConfigStatus(ConfigStatus.Failed);
							  break;

						  case 0x9090:
							  Log.i("TestData", "请求信息失败");
							  device.setConfigStatus(ConfigStatus.Failed);
							  break;

						  default:
							  break;
					  }
					  // Every failure reply ends with config Failed, whatever its type, including
					  // types with no case.
					  device.setConfigStatus(ConfigStatus.Failed);
				  }
				  // Any valid reply, success or failure, clears the pending task.
				  if (device.mPendingTask!=null)device.mPendingTask=null;
			  }
			  else
				  Log.w(TAG, "this callback info is invalid");
			  }
          }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
		Log.i("TestData","onDescriptorRead");
            checkGattStatue(status);
            // Reachability and logging happen before the stale-gatt check below.
            device.updateLastReachableUtc();
            final BluetoothGattCharacteristic c = descriptor.getCharacteristic();
            final BluetoothGattDescriptor d = descriptor;

            Log.i("TestData", "Read Descriptor: " + d + ", value: " + (d.getValue() != null ? Hex.encodeHexStr(d.getValue()) : null));
            if (gatt != device.gatt) return;
            // Removal and matching run on the handler thread. The descriptor text is lowercased
            // and matched by substring: "beacon" plus "uuid" gives the UUID characteristic,
            // "minor" plus "major" the major/minor one. Each slot is filled only once, by the
            // first match.
            device.mHandler.post(() -> {
                synchronized (pendingReadedDescs
                        ) {
                    pendingReadedDescs.remove(d);
                }
                    if (d.getValue() != null) {
                        String desc = new String(d.getValue()).toLowerCase();
                        Log.i("TestData",desc);
                        if ( device.uuidChar == null || device.majorMinorChar == null) {
                            if (device.uuidChar == null && desc.contains("beacon") && desc.contains("uuid"))
                                device.uuidChar = new LeChar(c);
                            else if (device.majorMinorChar == null && desc.contains("minor") && desc.contains("major")) {
                                Log.i("TestData", "minor、major");

                                device.majorMinorChar = new LeChar(c);
                            }
                        }
                    }
                    // pt is read now, so the step 1000 ms later acts on the task current at this
                    // read.
                    if (device.majorMinorChar != null && device.uuidChar != null) {
                        Log.i(TAG, "All Char(UUID, Major&Minor) founded, device is ready!!!");
                        PendingTask pt = device.mPendingTask;
                        device.mHandler.postDelayed(() -> {
                            device.setConnStatus(ConnStatus.AuthorSuccess);
                            if (pt != null)
                                pt.writtenChar();
                        }, 1000);
                    }
                    // The chain goes on even when this descriptor matched nothing.
                    checkPendingReadingDescs();
            });
        }
		@Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            checkGattStatue(status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);

            checkGattStatue(status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            checkGattStatue(status);
            // Only the current connection's RSSI updates the device.
            if (gatt != device.gatt)
				return;
					device.updateRssi(rssi);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            checkGattStatue(status);
        }
    }
