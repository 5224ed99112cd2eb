package com.selralin.keyless

import java.util.UUID

/**
 * The keyless GATT service: the app notifies on appToDevice, the vehicle writes to deviceToApp.
 */
class BLeSocketConfiguration(
    val serviceUuid: UUID = UUID.fromString("c1f0a000-5e1a-4b1e-9c2d-6b0e5a7d1000"),
    val appToDeviceCharacteristicUuid: UUID = UUID.fromString("c1f0a001-5e1a-4b1e-9c2d-6b0e5a7d1000"),
    val deviceToAppCharacteristicUuid: UUID = UUID.fromString("c1f0a002-5e1a-4b1e-9c2d-6b0e5a7d1000")
)
