/*
 * Records the status numbers that the Bluetooth GATT and HCI layers already use, keyed by their
 * constant names, and exposes only the numbers as a public set. The name map stays private, so
 * other code sees the values but not which constant each one came from. Entries mix hex and
 * decimal literals, and the highest is 0x0101, which is beyond a single byte.
 */
package com.dorritix.shared.domain.model.errors

// Status codes already used by the Bluetooth GATT and HCI layers.
private val takenBLECodes = mapOf(
        "BluetoothGatt.GATT_SUCCESS" to 0x00,
        "GATT_CONN_L2C_FAILURE" to 0x01,
        "GATT_INVALID_HANDLE" to 0x01,
        "BluetoothGatt.GATT_READ_NOT_PERMITTED" to 0x02,
        "BluetoothGatt.GATT_WRITE_NOT_PERMITTED" to 0x03,
        "GATT_INVALID_PDU" to 0x04,
        "BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION" to 0x05,
        "BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED" to 0x06,
        "BluetoothGatt.GATT_INVALID_OFFSET" to 0x07,
        "GATT_INSUF_AUTHORIZATION" to 0x08,
        "GATT_CONN_TIMEOUT" to 0x08,
        "GATT_INSUF_AUTHORIZATION" to 0x08,
        "GATT_PREPARE_Q_FULL" to 0x09,
        "GATT_NOT_FOUND" to 0x0a,
        "GATT_NOT_LONG" to 0x0b,
        "GATT_INSUF_KEY_SIZE" to 0x0c,
        "BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH" to 0x0d,
        "GATT_ERR_UNLIKELY" to 0x0e,
        "BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION" to 0x0f,
        "GATT_UNSUPPORT_GRP_TYPE" to 0x10,
        "GATT_INSUF_RESOURCE" to 0x11,
        "HCI_ERR_PEER_USER" to 19,
        "HCI_ERR_CONN_CAUSE_LOCAL_HOST" to 22,
        "HCI_ERR_LMP_RESPONSE_TIMEOUT" to 34,
        "HCI_ERR_CONN_FAILED_ESTABLISHMENT" to 62,
        "GATT_NO_RESOURCES" to 0x80,
        "GATT_INTERNAL_ERROR" to 0x81,
        "GATT_WRONG_STATE" to 0x82,
        "GATT_DB_FULL" to 0x83,
        "GATT_BUSY" to 0x84,
        "GATT_ERROR" to 0x85,
        "GATT_CMD_STARTED" to 0x86,
        "GATT_PENDING" to 0x88,
        "GATT_AUTH_FAIL" to 0x89,
        "GATT_MORE" to 0x8a,
        "GATT_INVALID_CFG" to 0x8b,
        "GATT_SERVICE_STARTED" to 0x8c,
        "GATT_ENCRYPED_NO_MITM" to 0x8d,
        "GATT_NOT_ENCRYPTED" to 0x8e,
        "BluetoothGatt.GATT_CONNECTION_CONGESTED" to 0x8F,
        "GATT_PRC_IN_PROGRESS" to 0xfe,
        "GATT_CCC_CFG_ERR" to 0xfd,
        "GATT_OUT_OF_RANGE" to 0xff,
        "GATT_CONN_CANCEL" to 0x0100,
        "BluetoothGatt.GATT_FAILURE" to 0x0101)

/**
 * Several names share one number, so this set is smaller than the map; for example, both names
 * mapped to 0x01 give a single entry. Membership depends only on the integer value, never on a
 * name.
 */
val takenBleCodesSet = takenBLECodes.values.toSet()
