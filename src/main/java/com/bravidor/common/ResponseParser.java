/*
 * Decodes reply packets from the device into ResponseModel objects. parseResponse reads a command
 * id and a status byte and maps known non-zero statuses to error messages for each command; for
 * commands 3 and 4 it also reads a payload. parseDeviceInfo decodes a fixed device-info packet
 * into a MAC address string and a device type. Command 3 also copies the user id into the shared
 * AppUtils.buffer, so other code reading that buffer sees the latest id.
 */
package com.bravidor.common;

import com.bravidor.model.ResponseModel;

public class ResponseParser {
    String tag = getClass().getSimpleName();

    // data[0] is the command id, data[1] the status byte (0 means success)
    public ResponseModel parseResponse(byte[] data) {
        // Input shorter than the two header bytes yields null, and the model created here is
        // discarded.
        ResponseModel responseModel = new ResponseModel();
        if (data == null || data.length < 2) {
            return null;
        } else {
            byte cmdId = data[0];
            byte status = data[1];
            responseModel.setCmdId(cmdId);
            // Ids outside 1 to 7 return a model with only cmdId set. In each case a non-zero
            // status sets status false, but only the listed codes also set an error code and
            // message. For example, status 2 for command 1 leaves both unset.
            switch (cmdId) {
                case 1:
                    if (status == 0) {
                        responseModel.setStatus(true);
                    } else {
                        responseModel.setStatus(false);
                        if (status == 1) {
                            responseModel.setErrorCode(status);
                            responseModel.setErrorMessage("Device already registered");
                        } else if (status == 3) {
                            responseModel.setErrorCode(status);
                            responseModel.setErrorMessage("MAC not match");
                        } else if (status == 4) {
                            responseModel.setErrorCode(status);
                            responseModel.setErrorMessage("Invalid User ID");
                        }
                    }
                    break;
                case 2:
                    if (status == 0) {
                        responseModel.setStatus(true);
                    } else {
                        responseModel.setStatus(false);
                        if (status == 2) {
                            responseModel.setErrorCode(status);
                            responseModel.setErrorMessage("Device already un-registered ");
                        } else if (status == 5) {
                            responseModel.setErrorCode(status);
                            responseModel.setErrorMessage("User ID not match");
                        }
                    }
                    break;
                case 3:
                    if (status == 0) {
                        responseModel.setStatus(true);
                    } else {
                        responseModel.setStatus(false);
                        if (status == 2) {
                            responseModel.setErrorCode(status);
                            responseModel.setErrorMessage("Device not registered");
                        } else if (status == 3) {
                            responseModel.setErrorCode(status);
                            responseModel.setErrorMessage("MAC not match");
                        }
                    }
                    //------extracting user id from user data packet and copying it in buffer  --------------
                    if (data.length < 12) {
                        // Command 3 needs 12 bytes: two header bytes plus a 10-byte user id. A
                        // shorter successful reply yields null, while a shorter failed reply still
                        // returns its error model.
                        return status == 0 ? null : responseModel;
                    }
                    byte[] userIdBytes = new byte[10];
                    // Bytes 2 to 11 become the user id. new String decodes them with the platform
                    // default charset, and any zero bytes in the field stay in the string as
                    // characters.
                    System.arraycopy(data, 2, userIdBytes, 0, 10);
                    // The same 10 bytes also overwrite the first 10 positions of the shared
                    // AppUtils.buffer. userIdBytes holds a separate copy for the user id string.
                    System.arraycopy(data, 2, AppUtils.buffer, 0, 10);
                    responseModel.setUserId(new String(userIdBytes));
                    break;
                // Commands 4 to 7 share the same error codes: 2 for an unregistered device and 5
                // for a user id mismatch.
                case 4:
                    if (status == 0) {
                        responseModel.setStatus(true);
                    } else {
                        responseModel.setStatus(false);
                        if (status == 2) {
                            responseModel.setErrorCode(status);
                            responseModel.setErrorMessage("Device not registered");
                        } else if (status == 5) {
                            responseModel.setErrorCode(status);
                            responseModel.setErrorMessage("User ID not match");
                        }
                    }
                    // Command 4 carries its record count in byte 2. A successful reply without that
                    // byte yields null.
                    if (data.length < 3) {
                        return status == 0 ? null : responseModel;
                    }
                    // The count is a signed byte, so a raw 0xFF arrives as -1.
                    responseModel.setNumberOfData(data[2]);
                    break;
                case 5:
                    if (status == 0) {
                        responseModel.setStatus(true);
                    } else {
                        responseModel.setStatus(false);
                        if (status == 2) {
                            responseModel.setErrorCode(status);
                            responseModel.setErrorMessage("Device not registered");
                        } else if (status == 5) {
                            responseModel.setErrorCode(status);
                            responseModel.setErrorMessage("User ID not match");
                        }
                    }
                    break;
                case 6:
                    if (status == 0) {
                        responseModel.setStatus(true);
                    } else {
                        responseModel.setStatus(false);
                        if (status == 2) {
                            responseModel.setErrorCode(status);
                            responseModel.setErrorMessage("Device not registered");
                        } else if (status == 5) {
                            responseModel.setErrorCode(status);
                            responseModel.setErrorMessage("User ID not match");
                        }
                    }
                    break;
                case 7:
                    if (status == 0) {
                        responseModel.setStatus(true);
                    } else {
                        responseModel.setStatus(false);
                        if (status == 2) {
                            responseModel.setErrorCode(status);
                            responseModel.setErrorMessage("Device not registered");
                        } else if (status == 5) {
                            responseModel.setErrorCode(status);
                            responseModel.setErrorMessage("User ID not match");
                        }
                    }
                    break;

            }
        }
        return responseModel;
    }

    /**
     * Decodes a device-info packet of at least 14 bytes. Byte 0 is the command id and byte 1 the
     * status (0x00 success, anything else failure). Byte 2 is the data number, bytes 3 to 8 the
     * MAC address and byte 9 the device type. Null or shorter input yields null.
     */
    public ResponseModel parseDeviceInfo(byte[] data) {
        if (data == null || data.length < 14) {
            return null;
        } else {
            ResponseModel model = new ResponseModel();
            model.setCmdId(data[0]);
            if (data[1] == 0x00) {
                model.setStatus(true);
            } else {
                model.setStatus(false);
            }
            model.setDataNumber(data[2]);
            byte[] macAddress = new byte[6];
            System.arraycopy(data, 3, macAddress, 0, 6);
            String mac = AppUtils.bytesToHex(macAddress);
            // Splits the hex text into five two-character pairs and the rest, joined by colons, so
            // AABBCCDDEEFF becomes AA:BB:CC:DD:EE:FF.
            mac = mac.substring(0, 2) + ":" + mac.substring(2, 4) + ":" + mac.substring(4, 6) + ":" + mac.substring(6, 8) + ":" + mac.substring(8, 10) + ":" + mac.substring(10, mac.length());
            model.setMacAddress(mac);

            // Only 0x01 means Band; any other value is reported as Mobile Phone.
            if (data[9] == 0x01) {
                model.setTypeOfDevice("Band");
            } else {
                model.setTypeOfDevice("Mobile Phone");
            }

            return model;
        }
    }
}
