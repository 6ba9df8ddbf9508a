/*
 * Runs a background thread that opens a USB serial scale through the FTDI D2xx driver and polls it
 * for weight. Each reply is parsed into a ScaleWeight, and changes and connection state are posted
 * to a ScaleListener through the handler. start creates and launches the thread. stop ends its
 * loop by clearing a flag, because interrupt is overridden. Bytes of a partial reply are carried
 * between passes in a buffer until the end marker arrives.
 */
package com.calvotro.scale;

import android.content.Context;
import android.os.Handler;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Scale {
    final Context context;
    private Handler handler;
    /**
     * Read inside each posted runnable, so a listener set after start still receives later posts.
     */
    ScaleListener listener = null;
    /**
     * Replaced on each start; stop acts only on the most recently made thread.
     */
    Thread thread;

    public Scale(Context context) {
        this.context = context;
        // new Handler() binds to the calling thread's Looper, so a Scale must be built on a thread
        // that has one, and every listener callback runs on that thread.
        handler = new Handler();
    }

    public void start() {
        thread = new Thread() {
            D2xxManager ftD2xx = null;
            FT_Device ftDev = null;
            int devCount = 0;
            // volatile so the loop sees the change made by interrupt from another thread.
            volatile boolean started = true;

            @Override
            public void run() {
                try {
                    ftD2xx = D2xxManager.getInstance(context);
                    // Registers the scale's USB IDs with the driver before the device list is
                    // built, so the list can include it.
                    ftD2xx.setVIDPID(0x28F3, 0xD001);
                    devCount = ftD2xx.createDeviceInfoList(context);
                    // With no device found the thread ends without posting any connection state.
                    if (devCount > 0) {
                        ftDev = ftD2xx.openByDescription(context, "Clover Scale");
                        // Opening by description failed; the thread ends and no connection state
                        // is posted.
                        if (ftDev == null) {
                            return;
                        }
                        postConnection(true);

                        // The port is configured only when the device reports open; otherwise the
                        // loop still runs with the driver's current settings.
                        if (ftDev.isOpen()) {
                            ftDev.setBitMode((byte) 0, (byte) 0);
                            ftDev.setBaudRate(9600);
                            ftDev.setDataCharacteristics((byte) 7, (byte) 0, (byte) 2);
                            ftDev.setFlowControl((short) 0, (byte) 0x0B, (byte) 0x0D);
                        }
                        ByteArrayOutputStream data = null;
                        ScaleWeight oldWeight = null;
                        // Each pass sends a request, reads up to 16 bytes and tries to parse a
                        // complete message; leftover partial bytes are kept in data for the next
                        // pass.
                        while (started) {
                            ScaleWeight weightObj = null;
                            // The request is sent on every pass, also after an empty read, so
                            // polling continues until a reply arrives.
                            ftDev.write(new byte[]{0x57, 0x0D});
                            byte[] readBuffer = new byte[16];
                            int readCount = ftDev.read(readBuffer);
                            // An empty read skips parsing and loops straight back to send another
                            // request, with no delay between passes.
                            if (readCount == 0) {
                                continue;
                            }
                            byte[] currentMessage = new byte[readCount];
                            System.arraycopy(readBuffer, 0, currentMessage, 0, readCount);

                            // When an earlier pass left an incomplete message, the new bytes are
                            // appended and the whole buffer is parsed as one.
                            if (data != null) {
                                try {
                                    data.write(currentMessage);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                currentMessage = data.toByteArray();
                            }

                            // 0x03 marks the end of a weight message; fields are at fixed offsets before it
                            for (int i = 0; i < currentMessage.length; i += 1) {
                                // i >= 14 keeps every fixed offset in range. For example, an end
                                // byte at index 15 takes weight from bytes 1 to 6, units from 7 to
                                // 8, and status from 12 and 13. An end byte before index 14 is
                                // skipped and the scan goes on.
                                if (currentMessage[i] == 0x03 && i >= 14) {
                                    byte[] byteWeight = new byte[6];
                                    System.arraycopy(currentMessage, i - 14, byteWeight, 0, 6);
                                    // Decoded with the platform default charset; ScaleWeight later
                                    // parses this text as a double.
                                    String swegihtStr = new String(byteWeight);

                                    byte[] byteUnit = new byte[2];
                                    System.arraycopy(currentMessage, i - 8, byteUnit, 0, 2);
                                    String swegihtUnits = new String(byteUnit);

                                    byte motionStatus = currentMessage[i - 3];
                                    byte capacityStatus = currentMessage[i - 2];
                                    // Each flag needs one exact pair of status bytes, so at most
                                    // one of the five is true; any other pair leaves all five
                                    // false.
                                    boolean scaleStable = (motionStatus == 0x30 && capacityStatus == 0x30);
                                    boolean scaleInMotion = (motionStatus == 0x31 && capacityStatus == 0x30);
                                    boolean scaleZero = (motionStatus == 0x32 && capacityStatus == 0x30);
                                    boolean scaleUnderCapacity = (motionStatus == 0x30 && capacityStatus == 0x31);
                                    boolean scaleOverCapacity = (motionStatus == 0x30 && capacityStatus == 0x32);

                                    // build parses the weight text; text that is not a number
                                    // throws, and the catch below ends the loop.
                                    weightObj = new ScaleWeight.Builder().weightStr(swegihtStr)
                                            .unitStr(swegihtUnits)
                                            .stable(scaleStable)
                                            .motion(scaleInMotion)
                                            .zero(scaleZero)
                                            .underCapacity(scaleUnderCapacity)
                                            .overCapacity(scaleOverCapacity)
                                            .build();
                                    // Only the first complete message is used; any bytes after it
                                    // are dropped when data is reset.
                                    break;
                                }
                            }

                            // No complete message yet: currentMessage already holds the old buffer
                            // plus the new bytes, so rebuilding data from it keeps every byte
                            // exactly once.
                            if (weightObj == null) {
                                data = new ByteArrayOutputStream();
                                try {
                                    data.write(currentMessage);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (data != null) {
                                    try {
                                        data.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                data = null;
                                // The listener hears only changes in weight, units, stable, zero
                                // or capacity; a change in motion alone is not posted.
                                if (!weightObj.equals(oldWeight)) {
                                    // oldWeight starts null and equals(null) is false, so the
                                    // first parsed reading is always posted.
                                    oldWeight = weightObj;
                                    final ScaleWeight finalWeightObj = weightObj;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.scaleUpdate(finalWeightObj);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Access or parsing failed, so the connection has ended.
                    postConnection(false);
                } finally {
                    // Closes the device however the loop ends.
                    if (ftDev != null) {
                        ftDev.close();
                    }
                }
            }

            // Posts the state through the handler. true is posted once after opening; false is
            // posted only when an exception ends the loop, and stopping through stop posts
            // nothing.
            private void postConnection(final boolean connected) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.scaleConnectionEstablished(connected);
                        }
                    }
                });
            }

            // Overrides Thread.interrupt to clear the loop flag instead of setting the thread's
            // interrupt status; the loop ends after finishing its current pass.
            @Override
            public void interrupt() {
                this.started = false;
            }
        };
        thread.start();
    }

    /**
     * The thread itself closes the device when it leaves run.
     */
    public void stop() {
        thread.interrupt();
    }

    public void setScaleListener(ScaleListener listener) {
        this.listener = listener;
    }
}
